import net.sf.saxon.om.NameChecker;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmMap;
import net.sf.saxon.s9api.XdmValue;

/**
 * Finds where an item stands inside a context map or array, written as the lookups that select it
 * again from the context.
 */
public class XMLBlueprintS9APIRouter
{

  private XdmItem context;

  public XMLBlueprintS9APIRouter(XdmItem context)
  {
    this.context = context;
  }

  /**
   * Finds the route to an item, such as <code>?store?book?2?title</code>.
   * @param item An item.
   * @return The route, "" for the context itself, or <code>null</code> where the item does not stand inside the context.
   */
  public String find(XdmItem item)
  {
    return find(context, item, "");
  }

  private String find(XdmValue value, XdmItem item, String route)
  {
    // An item is recognised by the identity of its underlying value, depth first.
    if (value instanceof XdmItem && ((XdmItem) value).getUnderlyingValue() == item.getUnderlyingValue())
    {
      return route;
    }
    if (value instanceof XdmMap)
    {
      for (XdmAtomicValue key : ((XdmMap) value).keySet())
      {
        String name = key.getStringValue();
        String step = NameChecker.isValidNCName(name) ? "?" + name : "?(\"" + name.replace("\"", "\"\"") + "\")";
        String found = find(((XdmMap) value).get(key), item, route + step);
        if (found != null)
        {
          return found;
        }
      }
    }
    else if (value instanceof XdmArray)
    {
      // array members are counted from 1
      for (int i = 0; i < ((XdmArray) value).arrayLength(); i ++)
      {
        String found = find(((XdmArray) value).get(i), item, route + "?" + (i + 1));
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

}
