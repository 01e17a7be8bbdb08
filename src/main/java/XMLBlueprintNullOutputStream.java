import java.io.OutputStream;

/**
 * Discards every byte written to it.
 */
public class XMLBlueprintNullOutputStream extends OutputStream {
  @Override
  public void write(int b) {}
}
