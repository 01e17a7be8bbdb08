import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Every resource that a document or an expression reaches is read through XMLBlueprintInput, so
 * it is opened through XMLBlueprintRedirector only when the parser first asks for it.
 */
public class XMLBlueprintResolver implements URIResolver,EntityResolver {
  @Override
  public Source resolve(String href,String base) {
    return new SAXSource(newInputSource(new XMLBlueprintInput(base,href)));
  }

  @Override
  public InputSource resolveEntity(String publicId,String systemId) {
    return newInputSource(new XMLBlueprintInput(systemId));
  }

  /**
   * Each getter reads from the input, so nothing is opened before the first call.
   */
  public static InputSource newInputSource(XMLBlueprintInput input) {
    return new InputSource() {
      @Override
      public InputStream getByteStream() { return input.getByteStream(); }

      @Override
      public String getEncoding() { return input.getEncoding(); }

      @Override
      public String getPublicId() { return input.getPublicId(); }

      @Override
      public String getSystemId() { return input.getSystemId(); }
    };
  }
}
