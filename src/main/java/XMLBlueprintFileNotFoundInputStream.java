/*
 * A stream that fails on its first read with a FileNotFoundException carrying the given message.
 * InputStream's array reads call read(), so they fail too.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

public class XMLBlueprintFileNotFoundInputStream extends InputStream {
  private String errorMessage;
  private String URL;
  
  public XMLBlueprintFileNotFoundInputStream(String URL,String errorMessage) {
    super();

    this.errorMessage=errorMessage;
    this.URL=URL; 
  }

  @Override
  public int read() throws IOException {
    if(URL.equals("")==true)
      throw new FileNotFoundException(errorMessage);

    // When a URL is given, the cause is a SAXParseException whose locator names that URL with line
    // and column -1, so a handler can report which load failed.
    LocatorImpl locator=new LocatorImpl();

    locator.setSystemId(URL);
    locator.setLineNumber(-1);
    locator.setColumnNumber(-1);
    
    IOException ex=new FileNotFoundException(errorMessage);
    ex.initCause(new SAXParseException(errorMessage,locator));
    
    throw ex;
  }

}
