import java.io.InputStream;

/**
 * The document that the host hands over. The stream is the same on every call: the processor
 * reads it, then closes it. A null encoding leaves it to the document.
 */
public class XMLBlueprintXMLInputData {
  private String URL;
  private InputStream inputStream;
  private String encoding;

  public XMLBlueprintXMLInputData(String URL,InputStream inputStream,String encoding) {
    this.URL=URL;
    this.inputStream=inputStream;
    this.encoding=encoding;
  }

  public String getURL() {
    return URL;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getEncoding() {
    return encoding;
  }
}
