/*
 * Checks XMLBlueprintS9APIXPathProcessor.evaluate against examples/books.xml and
 * examples/books.json. Each failing expression yields null and exactly one error record. A result
 * list finds its items by node and by line, column and round, and gives types and texts for items
 * that are not nodes. For a JSON context, the route of each item selects that item again. The
 * tests change language and namespaceContext before calling evaluate.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.xml.transform.Source;

import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLBlueprintS9APIXPathProcessorTest {
  XMLBlueprintErrorWriter errorWriter=new XMLBlueprintErrorWriter();

  XMLBlueprintNamespaceContext namespaceContext=new XMLBlueprintNamespaceContext();

  String language="3.1";

  String resolved;

  /**
   * Records the href that doc() asks for, so the test can check that the relative name reached the
   * resolver unchanged.
   */
  XMLBlueprintResolver resolver=new XMLBlueprintResolver() {
    @Override
    public Source resolve(String href,String base) {
      resolved=href;
      return super.resolve(href,base);
    }
  };

  /**
   * The document is reopened on every call, and the current language, namespaceContext and
   * errorWriter are used.
   */
  XMLBlueprintXPathList evaluate(String expression) throws Exception {
    Document document=new XMLBlueprintS9APIXOMProcessor().openXMLInputTree(XMLBlueprintS9APIXOMProcessorTest.data(new File("examples/books.xml")),resolver,errorWriter);

    return new XMLBlueprintS9APIXPathProcessor().evaluate(language,expression,document,namespaceContext,resolver,errorWriter);
  }

  @Test
  void writesOneRecordForEachError() throws Exception {
    // Each row holds an expression, a field its record must contain, and its reasonID. For
    // example, "//book[" is 7 characters long and fails at column 8, just past its end.
    String[][] errors={
      {"//book[","linepos=8","reasonID=XPST0003"},
      {"//p:book","linepos=3","reasonID=XPST0081"},
      {"a/p:x","linepos=3","reasonID=XPST0081"},
      {"//book[$x]","linepos=8","reasonID=XPST0008"},
      {"nothing(1)","linepos=1","reasonID=XPST0017"},
      {"1 div (count(//book) - 2)","reasonDoc=https://www.w3.org/TR/xpath-functions-31/#ERRFOAR0001","reasonID=FOAR0001"},
      {"doc('missing.xml')","reasonDoc=https://www.w3.org/TR/xpath-functions-31/#ERRFODC0002","reasonID=FODC0002"},
    };

    for(String[] error:errors) {
      // A fresh writer is used for each row, so splitting on the double mark must give exactly 1
      // record.
      errorWriter=new XMLBlueprintErrorWriter();
      assertNull(evaluate(error[0]));
      assertEquals(1,errorWriter.toString().split("\uFFFF\uFFFF").length);
      assertTrue(errorWriter.toString().contains(error[1]+"\uFFFF"),error[0]+": "+errorWriter);
      assertTrue(errorWriter.toString().contains(error[2]+"\uFFFF"),error[0]+": "+errorWriter);
    }
    assertEquals("missing.xml",resolved);

    errorWriter=new XMLBlueprintErrorWriter();
    // A language the processor does not know is reported as "Internal error".
    language="9.9";
    assertNull(evaluate("1"));
    assertTrue(errorWriter.toString().contains("reason=Internal error\uFFFF"));
  }

  @Test
  void findsResultNodesByNodeAndBySpot() throws Exception {
    XMLBlueprintXPathList list=evaluate("//book/title");

    assertEquals(2,list.getLength());
    for(int i=0; i<list.getLength(); i++) {
      assertEquals("title",((Element)list.item(i)).getTagName());
      // find(Node) returns the index of that node in the list.
      assertEquals(i,list.find(list.item(i)));
    }
    assertEquals(1,list.find(7,12,0));
    assertEquals(-1,list.find(7,13,0));
    assertEquals(-1,list.find(7,12,1));

    // The attributes stand at their element's spot, counted by round after it.
    namespaceContext.add("b","urn:b");
    list=evaluate("//@* | //b:none");
    assertEquals(0,list.find(3,17,1));
    assertEquals(1,list.find(6,17,1));
    assertEquals(-1,list.find(6,17,0));
    assertEquals("",errorWriter.toString());
  }

  @Test
  void typesAndTextsOfItems() throws Exception {
    XMLBlueprintXPathList list=evaluate("count(//book), 'a', map{'k':1}, [1,2,3], concat#2, true()");

    // Type codes: number 4, string 5, map 3, array 1, function 2, boolean -1. Strings are quoted,
    // maps list their keys, arrays show their index range, and functions show their name and
    // arity.
    assertArrayEquals(new int[] {4,5,3,1,2,-1},new int[] {list.itemType(0),list.itemType(1),list.itemType(2),list.itemType(3),list.itemType(4),list.itemType(5)});
    assertArrayEquals(new String[] {"2","\"a\"","{k}","[1 .. 3]","fn:concat()#2","true"},
                      new String[] {list.itemText(0),list.itemText(1),list.itemText(2),list.itemText(3),list.itemText(4),list.itemText(5)});
    // A non-node item has no DOM node, and with a document as context it has no route.
    assertNull(list.item(0));
    assertNull(list.route(0));
  }

  @Test
  void routesLeadBackToTheItemsOfAJSONContext() throws Exception {
    XdmItem json=new XMLBlueprintS9APIXOMProcessor().openXOMInputTree(XMLBlueprintS9APIXOMProcessorTest.data(new File("examples/books.json")),true,false,new XMLBlueprintResolver(),errorWriter);
    XMLBlueprintS9APIXPathProcessor processor=new XMLBlueprintS9APIXPathProcessor();
    // The items are the two titles, the context itself, and a newly built map.
    XMLBlueprintXPathList list=processor.evaluate("3.1","?store?book?*?title, ., map{'x':1}",json,namespaceContext,new XMLBlueprintResolver(),errorWriter);

    assertEquals("?store?book?2?title",list.route(1));
    for(int i=0; i<2; i++)
      assertEquals(list.itemText(i),processor.evaluate("3.1",list.route(i),json,namespaceContext,new XMLBlueprintResolver(),errorWriter).itemText(0));
    assertEquals("",list.route(2));
    // The new map is not inside the context, so it has no route; the context itself has the empty
    // route.
    assertNull(list.route(3));

    // A key that is no NCName is written as a string literal.
    XdmMap map=new XdmMap().put(new XdmAtomicValue("a \"b"),new XdmArray(new XdmValue[] {new XdmAtomicValue("x")}));

    // ?*?* selects "x". Its key is not an NCName, so the step is written as a string literal with
    // the quote doubled, and evaluating that route returns "x".
    assertEquals("?(\"a \"\"b\")?1",processor.evaluate("3.1","?*?*",map,namespaceContext,new XMLBlueprintResolver(),errorWriter).route(0));
    assertEquals("\"x\"",processor.evaluate("3.1","?(\"a \"\"b\")?1",map,namespaceContext,new XMLBlueprintResolver(),errorWriter).itemText(0));
  }
}
