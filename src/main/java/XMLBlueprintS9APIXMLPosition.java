import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * The spot of a node. Its round counts the nodes just before it in document order (attributes
 * follow their element) that stand at the same line and column, 0 for the first node at a spot.
 */
public class XMLBlueprintS9APIXMLPosition implements XMLBlueprintXMLPosition
{

  private XdmNode node;

  private int line;

  private int linepos;

  private int round;

  public XMLBlueprintS9APIXMLPosition(XdmNode node)
  {
    this.node = node;
    this.line = node.getLineNumber();
    this.linepos = node.getColumnNumber();
  }

  @Override
  public int getLine()
  {
    return line;
  }

  @Override
  public int getLinepos()
  {
    return linepos;
  }

  @Override
  public int getRound()
  {
    // counted only when asked for, since it walks the tree
    round = -1;
    walk(node.getRoot());
    return round;
  }

  /**
   * Walks the tree in document order up to the node, counting the run of nodes at its spot.
   * @return <code>true</code> once the node is reached.
   */
  private boolean walk(XdmNode current)
  {
    round = (current.getLineNumber() == line && current.getColumnNumber() == linepos) ? round + 1 : -1;
    if (current.equals(node))
    {
      return true;
    }
    for (Axis axis : new Axis[] { Axis.ATTRIBUTE, Axis.CHILD })
    {
      for (XdmSequenceIterator<XdmNode> iterator = current.axisIterator(axis); iterator.hasNext(); )
      {
        if (walk(iterator.next()))
        {
          return true;
        }
      }
    }
    return false;
  }

}
