import org.w3c.dom.Node;

/**
 * The result list of an XPath evaluation, as the host reads it.
 */
public interface XMLBlueprintXPathList {
  public int find(int line,int column,int round);

  public int find(Node node);

  public int getLength();

  public Node item(int index);

  public String itemText(int index);

  public int itemType(int index);

  public String route(int index);
}
