/*
 * An empty SAXSource that only carries an error message, for use where no readable source exists.
 */
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.SAXException;

public class XMLBlueprintFileNotFoundSAXSource extends SAXSource {
  private String errorMessage;

  public XMLBlueprintFileNotFoundSAXSource(String errorMessage) throws SAXException {
    super();

    this.errorMessage=errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
