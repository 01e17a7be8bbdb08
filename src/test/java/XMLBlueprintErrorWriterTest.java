/*
 * Checks the record format of XMLBlueprintErrorWriter. Each field is name=value followed by
 * U+FFFF, and a second U+FFFF closes the record. The fields are url, line, linepos, reason,
 * reasonDoc, reasonID and severity, sometimes followed by reasonParameter. The tests cover URL
 * adjustment, reading the ID and parameter from the message, the severity letters, and how
 * writeFatal treats Saxon and other exceptions.
 */
import static org.junit.jupiter.api.Assertions.*;

import net.sf.saxon.s9api.SaxonApiException;

import org.junit.jupiter.api.Test;

class XMLBlueprintErrorWriterTest {
  @Test
  void writesTheFieldsInOrderWithParametersFromTheReason() {
    XMLBlueprintErrorWriter writer=new XMLBlueprintErrorWriter();

    // The single-slash file URL comes out in three-slash form, reasonDoc is built from the ID, and
    // reasonParameter is the attribute name "foo" taken from the reason.
    writer.write("file:/a.xsl",3,7,"Unknown XSLT attribute foo","XTSE0805",null,XMLBlueprintErrorWriter.SEVERITY_ERROR);
    assertEquals("url=file:///a.xsl\uFFFFline=3\uFFFFlinepos=7\uFFFFreason=Unknown XSLT attribute foo\uFFFF"
                 +"reasonDoc=https://www.w3.org/TR/xslt-30/#err-XTSE0805\uFFFFreasonID=XTSE0805\uFFFFseverity=E\uFFFF"
                 +"reasonParameter=foo\uFFFF\uFFFF",writer.toString());

    XMLBlueprintErrorWriter schema=new XMLBlueprintErrorWriter();

    // With an empty URL, both url and reasonParameter are taken from the quoted document name
    // 'a.xsd' in the message.
    schema.write("",-1,-1,"schema_reference.4: Failed to read schema document 'a.xsd', because 1) could not find the document; "
                 +"2) the document could not be read; 3) the root element of the document is not <xsd:schema>.","schema_reference.4",null,XMLBlueprintErrorWriter.SEVERITY_ERROR);
    assertTrue(schema.toString().startsWith("url=a.xsd\uFFFF"));
    assertTrue(schema.toString().endsWith("reasonParameter=a.xsd\uFFFF\uFFFF"));
  }

  @Test
  void readsAndStripsTheIDAndWritesTheSeverityLetters() {
    XMLBlueprintErrorWriter writer=new XMLBlueprintErrorWriter();

    // The ID given is empty, yet FOAR0001 is read from between the U+FFFF marks in the message;
    // the marks and the pieces around them are dropped, leaving "Division by zero".
    writer.write("",-1,-1,"x\uFFFFFOAR0001\uFFFFDivision\uFFFFy\uFFFF by zero","",null,XMLBlueprintErrorWriter.SEVERITY_WARNING);
    // The leading "XPST0017: " and the line break with its indent are removed, giving "no
    // function"; severity D is written and reasonParameter is select.
    writer.write("",-1,-1,"XPST0017: : no\n  function","XPST0017",null,XMLBlueprintErrorWriter.SEVERITY_DIAGNOSTICS);
    // This call adds no record; the four-argument call on the next line writes empty reasonDoc and
    // reasonID and no severity field.
    writer.write("",(short)7);
    writer.write("file:///b.xml",1,2,"other",(short)7);
    assertEquals("url=\uFFFFline=-1\uFFFFlinepos=-1\uFFFFreason=Division by zero\uFFFF"
                 +"reasonDoc=https://www.w3.org/TR/xpath-functions-31/#ERRFOAR0001\uFFFFreasonID=FOAR0001\uFFFFseverity=W\uFFFF\uFFFF"
                 +"url=\uFFFFline=-1\uFFFFlinepos=-1\uFFFFreason=no function\uFFFFreasonDoc=https://www.w3.org/TR/xpath-31/#ERRXPST0017\uFFFF"
                 +"reasonID=XPST0017\uFFFFseverity=D\uFFFFreasonParameter=select\uFFFF\uFFFF"
                 +"url=file:///b.xml\uFFFFline=1\uFFFFlinepos=2\uFFFFreason=other\uFFFFreasonDoc=\uFFFFreasonID=\uFFFF\uFFFF",writer.toString());
  }

  @Test
  void writeFatalKeepsOnlySaxonMessages() {
    XMLBlueprintErrorWriter writer=new XMLBlueprintErrorWriter();

    // A Saxon exception keeps its message, while any other exception is written as "Internal
    // error" with reasonID XMLBP008 and a help page as reasonDoc. Both get severity F.
    writer.writeFatal(new SaxonApiException("bad query"));
    writer.writeFatal(new IllegalStateException("hidden"));
    assertEquals("url=\uFFFFline=-1\uFFFFlinepos=-1\uFFFFreason=bad query\uFFFFreasonDoc=\uFFFFreasonID=\uFFFFseverity=F\uFFFF\uFFFF"
                 +"url=\uFFFFline=-1\uFFFFlinepos=-1\uFFFFreason=Internal error\uFFFFreasonDoc=https://docs.example/help/html/error.htm\uFFFF"
                 +"reasonID=XMLBP008\uFFFFseverity=F\uFFFF\uFFFF",writer.toString());
  }
}
