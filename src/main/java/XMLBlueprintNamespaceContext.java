import java.util.ArrayList;

/**
 * The prefixes that the host declares for an expression, in the order added.
 */
public class XMLBlueprintNamespaceContext {
  private ArrayList<String> prefixes=new ArrayList<String>();
  private ArrayList<String> namespaceURIs=new ArrayList<String>();

  public void add(String prefix,String namespaceURI) {
    prefixes.add(prefix);
    namespaceURIs.add(namespaceURI);
  }

  public int getCount() {
    return prefixes.size();
  }

  public String getPrefixByIndex(int index) {
    return prefixes.get(index);
  }

  public String getNamespaceURIByIndex(int index) {
    return namespaceURIs.get(index);
  }
}
