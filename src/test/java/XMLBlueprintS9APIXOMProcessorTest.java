/*
 * Checks XMLBlueprintS9APIXOMProcessor. It opens XML and JSON files from XMLBlueprintXMLInputData,
 * and on a parse failure it returns null and leaves an error record. It reads a DTD through the
 * resolver and finds the node at a line and column. The tests also check that
 * XMLBlueprintRedirector defers open failures to the first read and follows HTTP redirects. Files
 * are written to a temporary folder. Within one test, the records pile up in the same writer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

class XMLBlueprintS9APIXOMProcessorTest {
  /**
   * JUnit supplies a fresh empty folder for each test.
   */
  @TempDir
  Path folder;

  /**
   * JUnit creates a new instance for each test method by default, so records never carry over
   * between tests.
   */
  XMLBlueprintErrorWriter errorWriter=new XMLBlueprintErrorWriter();

  String entity;

  /**
   * Remembers the last systemId the parser asked for, so a test can check which URL a DTD
   * reference resolved to.
   */
  XMLBlueprintResolver resolver=new XMLBlueprintResolver() {
    @Override
    public InputSource resolveEntity(String publicId,String systemId) {
      entity=systemId;
      return super.resolveEntity(publicId,systemId);
    }
  };

  /**
   * Static so that XMLBlueprintS9APIXPathProcessorTest can reuse it. The absolute file URI lets
   * relative references resolve against the file's folder, and a null encoding leaves the encoding
   * to the document.
   */
  static XMLBlueprintXMLInputData data(File file) throws Exception {
    return new XMLBlueprintXMLInputData(file.getAbsoluteFile().toURI().toString(),new FileInputStream(file),null);
  }

  /**
   * The document is written into the temporary folder first, so a relative DTD name resolves
   * beside it.
   */
  Document open(String name,String xml) throws Exception {
    Files.writeString(folder.resolve(name),xml);
    return new XMLBlueprintS9APIXOMProcessor().openXMLInputTree(data(folder.resolve(name).toFile()),resolver,errorWriter);
  }

  XdmItem openJSON(String name,String json) throws Exception {
    Files.writeString(folder.resolve(name),json);
    // The flags true,false read a file as a JSON map or array; findsTheNodeAtALineAndColumn passes
    // false,true and gets an XdmNode tree instead.
    return new XMLBlueprintS9APIXOMProcessor().openXOMInputTree(data(folder.resolve(name).toFile()),true,false,new XMLBlueprintResolver(),errorWriter);
  }

  @Test
  void opensXMLAndReportsMalformedXML() throws Exception {
    assertEquals("books",new XMLBlueprintS9APIXOMProcessor().openXMLInputTree(data(new File("examples/books.xml")),new XMLBlueprintResolver(),errorWriter).getDocumentElement().getNodeName());
    // A well-formed document leaves the writer empty.
    assertEquals("",errorWriter.toString());

    assertNull(open("bad.xml","<a>\n <b></a>"));
    // Only one record is present, so splitting on single marks gives its fields.
    String[] record=errorWriter.toString().split("\uFFFF");

    assertEquals("url="+XMLBlueprintURLHelper.adjustURL(folder.resolve("bad.xml").toUri().toString()),record[0]);
    assertEquals("line=2",record[1]);
    assertEquals("linepos=7",record[2]);
    assertEquals("severity=F",record[6]);
    // split drops trailing empty strings, so exactly 7 parts means url through severity with no
    // reasonParameter.
    assertEquals(7,record.length);
  }

  @Test
  void readsADocumentTypeThroughTheResolver() throws Exception {
    Files.writeString(folder.resolve("ok.dtd"),"<!ENTITY e \"expanded\">");
    assertEquals("expanded",open("dtd.xml","<!DOCTYPE a SYSTEM \"ok.dtd\"><a>&e;</a>").getDocumentElement().getTextContent());
    // Path.toUri gives the three-slash form, while the parser reports the single-slash form, so
    // the latter is adjusted before comparing.
    assertEquals(folder.resolve("ok.dtd").toUri().toString(),XMLBlueprintURLHelper.adjustURL(entity));

    assertNull(open("nodtd.xml","<!DOCTYPE a SYSTEM \"missing.dtd\"><a/>"));
    // A DTD that cannot be read fails the whole document and is reported with the reason "I/O
    // error".
    assertTrue(errorWriter.toString().contains("reason=I/O error"),errorWriter.toString());
  }

  @Test
  void opensJSONAndReportsMalformedJSON() throws Exception {
    assertInstanceOf(XdmMap.class,new XMLBlueprintS9APIXOMProcessor().openXOMInputTree(data(new File("examples/books.json")),true,false,new XMLBlueprintResolver(),errorWriter));
    assertInstanceOf(XdmArray.class,openJSON("a.json","[1, 2]"));
    // Files.writeString writes UTF-8 and no encoding is given, so the non-ASCII characters must
    // come back unchanged.
    assertEquals("D\u00efck \u2013 \u00fc",((XdmMap)openJSON("u.json","{\"t\": \"D\u00efck \u2013 \u00fc\"}")).get("t").itemAt(0).getStringValue());
    assertEquals("",errorWriter.toString());

    assertNull(openJSON("bad.json","{\"a\": [1,"));
    // Truncated JSON gives null and a fatal record.
    assertTrue(errorWriter.toString().contains("severity=F\uFFFF\uFFFF"));
  }

  @Test
  void findsTheNodeAtALineAndColumn() throws Exception {
    XMLBlueprintS9APIXOMProcessor processor=new XMLBlueprintS9APIXOMProcessor();
    // false,true yields a node tree that carries line and column numbers.
    XdmNode document=(XdmNode)processor.openXOMInputTree(data(new File("examples/books.xml")),false,true,new XMLBlueprintResolver(),errorWriter);
    // Each element stands where its start tag ends; a text node where its parent's end tag ends.
    XdmNode title=processor.find(document,4,12);

    assertEquals("title",title.getNodeName().getLocalName());
    assertEquals("Moby Dick",title.getStringValue());
    assertEquals("b2",processor.find(document,6,17).attribute("id"));
    // Inside the title's start tag, before the title starts, the spot stays in the book.
    assertEquals("b1",processor.find(document,4,8).attribute("id"));
    // Between the first title and the second book stands the first title's text.
    assertEquals(XdmNodeKind.TEXT,processor.find(document,5,3).getNodeKind());
    assertEquals("Moby Dick",processor.find(document,5,3).getStringValue());
  }

  @Test
  void redirectorDefersFailuresAndFollowsRedirects() throws Exception {
    String missing=folder.resolve("missing.xml").toFile().toURI().toString();
    // The failure is deferred: redirect still returns an input, and only the first read of its
    // stream throws.
    InputStream stream=new XMLBlueprintRedirector().redirect("",missing).getByteStream();
    FileNotFoundException e=assertThrows(FileNotFoundException.class,() -> stream.read());

    assertTrue(e.getMessage().contains("missing.xml"));
    // The cause is a SAXParseException whose systemId is the URL that failed.
    assertEquals(missing,((SAXParseException)e.getCause()).getSystemId());

    // Port 0 makes the system pick a free port on the loopback address.
    HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);

    server.createContext("/old",exchange -> {
      exchange.getResponseHeaders().add("Location","/new/a.xml");
      // A 301 with a relative Location and a length of -1, meaning no body.
      exchange.sendResponseHeaders(301,-1);
      exchange.close();
    });
    server.createContext("/new",exchange -> {
      exchange.getResponseHeaders().add("Content-Type","application/xml; charset=UTF-8");
      // The declared length 4 matches the four bytes of "<a/>".
      exchange.sendResponseHeaders(200,4);
      exchange.getResponseBody().write("<a/>".getBytes());
      exchange.close();
    });
    server.start();
    try {
      // The base ends in "/", so "a.xml" resolves to /old/a.xml, which redirects to /new/a.xml.
      String base="http://127.0.0.1:"+server.getAddress().getPort()+"/old/";
      LSInput input=new XMLBlueprintRedirector().redirect(base,"a.xml");

      // The systemId is the URL after the redirect, and the encoding is the charset from
      // Content-Type.
      assertEquals("http://127.0.0.1:"+server.getAddress().getPort()+"/new/a.xml",input.getSystemId());
      assertEquals("UTF-8",input.getEncoding());
      assertEquals("<a/>",new String(input.getByteStream().readAllBytes()));
    } finally {
      server.stop(0);
    }
  }
}
