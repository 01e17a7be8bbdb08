import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The host's document, read by a namespace-aware JAXP reader. External entities go through the
 * resolver; each warning and error is written to the error writer, and a fatal one is rethrown.
 */
public class XMLBlueprintSAXSource extends SAXSource {
  public XMLBlueprintSAXSource(XMLBlueprintXMLInputData xmlInputData,XMLBlueprintResolver resolver,XMLBlueprintErrorWriter errorWriter) throws Exception {
    super(XMLBlueprintResolver.newInputSource(new XMLBlueprintInputForXMLBlueprintXMLInputData(xmlInputData)));

    SAXParserFactory factory=SAXParserFactory.newInstance();

    factory.setNamespaceAware(true);

    XMLReader reader=factory.newSAXParser().getXMLReader();

    reader.setEntityResolver(resolver);
    reader.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException e) {
        errorWriter.write(e.getSystemId(),e.getLineNumber(),e.getColumnNumber(),e.getMessage(),XMLBlueprintErrorWriter.SEVERITY_WARNING);
      }

      @Override
      public void error(SAXParseException e) {
        errorWriter.write(e.getSystemId(),e.getLineNumber(),e.getColumnNumber(),e.getMessage(),XMLBlueprintErrorWriter.SEVERITY_ERROR);
      }

      @Override
      public void fatalError(SAXParseException e) throws SAXException {
        errorWriter.write(e.getSystemId(),e.getLineNumber(),e.getColumnNumber(),e.getMessage(),XMLBlueprintErrorWriter.SEVERITY_FATAL_ERROR);

        throw e;
      }
    });
    setXMLReader(reader);
  }
}
