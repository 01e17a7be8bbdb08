/*
 * Adapts an XMLBlueprintXMLInputData to XMLBlueprintInput by overriding every getter to read from
 * it, so the redirector is never invoked; the public ID is always empty.
 */
import java.io.InputStream;

public class XMLBlueprintInputForXMLBlueprintXMLInputData extends XMLBlueprintInput {
  private XMLBlueprintXMLInputData input;
  
  public XMLBlueprintInputForXMLBlueprintXMLInputData(XMLBlueprintXMLInputData input) {
    super(input.getURL());
    
    this.input=input;
  }
  
  @Override
  public InputStream getByteStream() {
    return input.getInputStream();
  }
  
  @Override
  public String getEncoding() {
      return input.getEncoding();
  }
  
  @Override
  public String getPublicId() {
     return "";
  }
  
  @Override
  public String getSystemId() {
     return input.getURL();
  }
}
