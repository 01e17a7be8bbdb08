/*
 * Wraps an XPath result sequence for access by index, turning an item into a DOM node or a route
 * string only on first request and caching the outcome, a null from a failed conversion included.
 * find(line, column, round) binary-searches the items by node position, so it expects nodes sorted
 * by line, then column, then round; find(Node) scans through item instead. itemText and itemType
 * describe items that are not nodes: numbers, strings, arrays, maps and function items.
 */
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmFunctionItem;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Node;

public class XMLBlueprintS9APIXPathList implements XMLBlueprintXPathList
{

  /**
   * Filled lazily by item; nodesStored tells a cached null apart from a slot not yet computed.
   */
  private Node[] nodes;

  private boolean[] nodesStored;

  private XMLBlueprintS9APIRouter router;

  private String[] routes;

  private boolean[] routesStored;

  private XdmValue value;

  /**
   * Every cache is sized once from value.size(), so the length reported by getLength is fixed at
   * construction.
   */
  public XMLBlueprintS9APIXPathList(XdmValue value, XMLBlueprintS9APIRouter router)
  {
    this.nodes = new Node[value.size()];
    this.nodesStored = new boolean[value.size()];
    this.router = router;
    this.routes = new String[value.size()];
    this.routesStored = new boolean[value.size()];
    this.value = value;
  }

  /**
   * Returns the index of the node whose line, column and round all match, or -1. Example:
   * positions (1,5,0), (2,1,0), (2,8,0) and a query of (2,8,0): i=1 has the same line but column 8
   * > 1, so min=2; i=2 matches and 2 is returned.
   */
  @Override
  public int find(int line, int column, int round)
  {
    int min = 0;

    int max = value.size();
    int i;
    int the_line;
    int the_column;
    int the_round;

    // binary search over line, column and round
    while (min < max)
    {
      i = (min + max) / 2;
      // Meeting any item that is not a node ends the whole search with -1, even if a matching node
      // exists elsewhere.
      if (!(value.itemAt(i) instanceof XdmNode))
      {
        // can't compare
        return -1;
      }
      XMLBlueprintXMLPosition position = new XMLBlueprintS9APIXMLPosition((XdmNode) value.itemAt(i));
      the_line = position.getLine();
      if (line < the_line)
      {
        max = i;
        continue;
      }
      if (line > the_line)
      {
        min = i + 1;
        continue;
      }
      the_column = position.getLinepos();
      if (column < the_column)
      {
        max = i;
        continue;
      }
      if (column > the_column)
      {
        min = i + 1;
        continue;
      }
      the_round = position.getRound();
      if (round < the_round)
      {
        max = i;
        continue;
      }
      // Reached only with round equal to the_round, since a smaller round already continued; a
      // larger one moves min past i.
      if (round <= the_round)
      {
        return i;
      }
      min = i + 1;
    }
    return -1;
  }

  /**
   * Compares by identity through item, so every node up to the match gets wrapped and cached on
   * the way.
   */
  @Override
  public int find(Node node)
  {
    for (int i = 0; i < getLength(); i ++)
    {
      if (item(i).isSameNode(node))
      {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int getLength()
  {
    return nodes.length;
  }

  @Override
  public Node item(int index)
  {
    // For an item that is not a node the cast throws; the null is cached so the wrap is not tried
    // again.
    if (!nodesStored[index])
    {
      try
      {
        nodes[index] = NodeOverNodeInfo.wrap(((XdmNode) value.itemAt(index)).getUnderlyingNode());
        nodesStored[index] = true;
      }
      catch (Exception exception)
      {
        nodes[index] = null;
        nodesStored[index] = true;
      }
    }
    return nodes[index];
  }

  /**
   * Strings are quoted and numbers left bare; an array shows its size as "[1 .. n]", a map its key
   * set with toString's brackets swapped for braces, e.g. "[a, b]" becomes "{a, b}", and a
   * function name()#arity. Any other item, or one whose description throws, falls back to its Java
   * class name.
   */
  @Override
  public String itemText(int index)
  {
    XdmItem item = value.itemAt(index);
    if (item.isAtomicValue())
    {
      AtomicValue value = (AtomicValue) item.getUnderlyingValue();
      if (value instanceof NumericValue)
      {
        return item.getStringValue();
      }
      else if (value instanceof StringValue)
      {
        return "\"" + item.getStringValue() + "\"";
      }
      else
      {
        return item.getStringValue();
      }
    }
    else
    {
      try
      {
        if (item instanceof XdmArray)
        {
          return ((XdmArray) item).arrayLength() == 0 ? "[]" : String.format("[1 .. %d]", ((XdmArray) item).arrayLength());
        }
        else if (item instanceof XdmMap)
        {
          return "{" + ((XdmMap) item).keySet().toString().substring(1, ((XdmMap) item).keySet().toString().length() - 1) + "}";
        }
        else if (item instanceof XdmFunctionItem)
        {
          return ((XdmFunctionItem) item).getName() + "()#" + ((XdmFunctionItem) item).getArity();
        }
      }
      catch (Throwable e)
      {}
      return item.getClass().getName();
    }
  }

  /**
   * Codes: 1 array, 2 function item, 3 map, 4 number, 5 string, -1 anything else. Arrays and maps
   * are tested before function items because s9api models them as subclasses of XdmFunctionItem.
   */
  @Override
  public int itemType(int index)
  {
    XdmItem item = value.itemAt(index);
    if (item.isAtomicValue())
    {
      AtomicValue value = (AtomicValue) item.getUnderlyingValue();
      if (value instanceof NumericValue)
      {
        return 4;
      }
      else if (value instanceof StringValue)
      {
        return 5;
      }
      else
      {
        return -1;
      }
    }
    else
    {
      try
      {
        if (item instanceof XdmArray)
        {
          return 1;
        }
        else if (item instanceof XdmMap)
        {
          return 3;
        }
        else if (item instanceof XdmFunctionItem)
        {
          return 2;
        }
        else
        {
          return -1;
        }
      }
      catch (Throwable e)
      {
        return -1;
      }
    }
  }

  /**
   * Asks the router once per index and caches the answer; any exception, one from a null router
   * included, stores null for that index.
   */
  @Override
  public String route(int index)
  {
    if (!routesStored[index])
    {
      try
      {
        routes[index] = router.find(value.itemAt(index));
        routesStored[index] = true;
      }
      catch (Exception exception)
      {
        routes[index] = null;
        routesStored[index] = true;
      }
    }
    return routes[index];
  }

}
