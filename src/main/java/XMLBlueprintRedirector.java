import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * Opens a resource and follows its HTTP redirects, from http to https and back too, which the JDK
 * does not do. A resource that cannot be opened gets a stream that fails at its first read.
 */
public class XMLBlueprintRedirector {
  public LSInput redirect(String baseURI,String systemId) {
    String url=systemId;
    LSInput input=null;

    try {
      input=((DOMImplementationLS)DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()).createLSInput();
      input.setPublicId("");

      URL location=baseURI==null||baseURI.equals("")?new URL(systemId):new URL(new URL(baseURI),systemId);

      url=location.toString();

      URLConnection connection=location.openConnection();

      // Redirects are followed here, at most 20 like the JDK's own.
      for(int i=0; i<20&&connection instanceof HttpURLConnection; i++) {
        ((HttpURLConnection)connection).setInstanceFollowRedirects(false);

        int code=((HttpURLConnection)connection).getResponseCode();
        String next=connection.getHeaderField("Location");

        if(code<300||code>399||next==null)
          break;

        location=new URL(location,next);
        url=location.toString();
        connection=location.openConnection();
      }

      input.setByteStream(connection.getInputStream());

      String charset=XMLBlueprintRegexHelper.find("charset=\"?([^\";\\s]+)",String.valueOf(connection.getContentType()));

      input.setEncoding(charset.equals("")?null:charset);
    } catch(Exception e) {
      input.setByteStream(new XMLBlueprintFileNotFoundInputStream(url,e.getMessage()));
    }

    input.setSystemId(url);

    return input;
  }
}
