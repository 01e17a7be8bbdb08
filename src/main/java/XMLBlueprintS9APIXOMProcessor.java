import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.dom.DocumentOverNodeInfo;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmFunctionItem;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.iter.AxisIterator;

import org.w3c.dom.Document;

public class XMLBlueprintS9APIXOMProcessor {

  /**
   * Compares the given location with a node's location.
   * @param line A line.
   * @param column A column.
   * @param nodeLine The line of the node.
   * @param nodeColumn The column of the node.
   * @return If the location equals the node location, return <code>0</code>, or if the node location is right of the location, then return <code>-1</code> and if it is on the left, then return <code>1</code>.
   */
  public int compare(int line, int column, int nodeLine, int nodeColumn)
  {
    if (line < nodeLine)
    {
      return -1;
    }
    else if (line == nodeLine)
    {
      if (column < nodeColumn)
      {
        return -1;
      }
      else if (column == nodeColumn)
      {
        return 0;
      }
      else
      {
        return 1;
      }
    }
    else
    {
      return 1;
    }
  }

  /**
   * Finds the node that encloses the given location.
   * @param line A line.
   * @param column A column.
   * @return A node that contains the given location.
   */
  public XdmNode find(XdmNode node, int line, int column)
  {
    // The search always starts at the outermost element, whichever node of the tree was passed in.
    XdmNode outermostElement = node.getOutermostElement();
    return new XdmNode(find(outermostElement.getUnderlyingNode(), line, column));
  }

  /**
   * Returns a node whose start equals the location, or else the deepest node that starts before
   * it. Children must come in ascending start order, because the location is taken to lie in the
   * last child that starts before it.
   */
  public NodeInfo find(NodeInfo node, int line, int column)
  {
    if (compare(line, column, node.getLineNumber(), node.getColumnNumber()) == 0)
    {
      return node;
    }
    // iterate the children
    AxisIterator iterator = node.iterateAxis(AxisInfo.CHILD);
    // The first child is read ahead. A location before its start stays in this node; one before
    // the second child descends into the first.
    NodeInfo previousChild = iterator.next();
    if (previousChild != null && compare(line, column, previousChild.getLineNumber(), previousChild.getColumnNumber()) == -1)
    {
      return node;
    }
    NodeInfo child = iterator.next();
    while (child != null)
    {
      switch (compare(line, column, child.getLineNumber(), child.getColumnNumber()))
      {
        case -1:
          // the location lies before this child, so descend into the previous one
          return find(previousChild, line, column);
        case 0:
          return child;
        default:
          previousChild = child;
          child = iterator.next();
      }
    }
    // This is null only when the node has no children at all.
    if (previousChild == null)
    {
      return node;
    }
    return find(previousChild, line, column);
  }

  public Document openXMLInputTree(XMLBlueprintXMLInputData xmlInputData, XMLBlueprintResolver xmlInputDataResolver, XMLBlueprintErrorWriter errorWriter)
  {
    // Always takes the XML path: no JSON mapping, with validation on. A null result means opening
    // failed.
    XdmItem xmlInputTree = openXOMInputTree(xmlInputData, false, true, xmlInputDataResolver, errorWriter);
    if (xmlInputTree == null)
    {
      return null;
    }
    return (Document) DocumentOverNodeInfo.wrap(((XdmNode) xmlInputTree).getUnderlyingNode());
  }

  public XdmItem openXOMInputTree(XMLBlueprintXMLInputData xmlInputData, boolean mapAndArrayToJSON, boolean validate, XMLBlueprintResolver xmlInputDataResolver, XMLBlueprintErrorWriter errorWriter)
  {
    // JSON mapping takes precedence over validate. With both false, nothing is read and null is
    // returned.
    if (mapAndArrayToJSON)
    {
      return openJSONInputTree__INTERNAL__(xmlInputData, xmlInputDataResolver, errorWriter, newProcessor());
    }
    else if (validate)
    {
      return openXMLInputTree__INTERNAL__(xmlInputData, xmlInputDataResolver, errorWriter, newProcessor());
    }
    return null;
  }

  public XdmItem openJSONInputTree__INTERNAL__(XMLBlueprintXMLInputData xmlInputData, XMLBlueprintResolver xmlInputDataResolver, XMLBlueprintErrorWriter errorWriter, Processor processor)
  {
    try
    {
      // JSON is read as UTF-8.
      String jsoninput = new String(xmlInputData.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      XdmFunctionItem parseJSON = XdmFunctionItem.getSystemFunction(processor, new QName("http://www.w3.org/2005/xpath-functions", "parse-json"), 1);
      XdmValue value = parseJSON.call(processor, new XdmAtomicValue(jsoninput));
      if (value == null)
      {
        return null;
      }
      // parse-json yields at most one item, so the result is cast to a single item.
      return (XdmItem) value;
    }
    catch (Exception e)
    {
      errorWriter.writeFatal(e);
      return null;
    }
    finally
    {
      try
      {
        // The stream is closed on success and on failure alike. Failures while closing are
        // ignored.
        xmlInputData.getInputStream().close();
      }
      catch (Exception e)
      {}
    }
  }

  public XdmItem openXMLInputTree__INTERNAL__(XMLBlueprintXMLInputData xmlInputData, XMLBlueprintResolver xmlInputDataResolver, XMLBlueprintErrorWriter errorWriter, Processor processor)
  {
    try
    {
      DocumentBuilder builder = processor.newDocumentBuilder();
      // Whitespace-only text nodes are dropped. Child iteration in find therefore never meets
      // them.
      builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
      return builder.build(new XMLBlueprintSAXSource(xmlInputData, xmlInputDataResolver, errorWriter));
    }
    catch (Exception e)
    {
      // only a missing file is reported here
      Throwable cause = e.getCause();
      while (cause != null)
      {
        if (cause instanceof FileNotFoundException)
        {
          // The message of the outer exception is written, not that of the FileNotFoundException.
          // Any other failure returns null with nothing written.
          errorWriter.write("", -1, -1, e.getMessage(), "", null, XMLBlueprintErrorWriter.SEVERITY_ERROR);
          break;
        }
        cause = cause.getCause();
      }
      return null;
    }
    finally
    {
      try
      {
        xmlInputData.getInputStream().close();
      }
      catch (Exception e)
      {}
    }
  }

  public Processor newProcessor()
  {
    // find and the result list read the line and column of each node
    Processor processor = new Processor(false);
    processor.setConfigurationProperty(Feature.LINE_NUMBERING, true);
    return processor;
  }

}
