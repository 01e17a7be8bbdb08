import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.parser.Token;

/**
 * The checks that keep the tokenizer to XPath 3.1.
 */
public class XMLBlueprintS9APIXPathTokenizerHelper
{

  private static final List<String> AXES = Arrays.asList("ancestor", "ancestor-or-self", "attribute", "child", "descendant", "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding", "preceding-sibling", "self");

  private static final List<String> NODE_KINDS = Arrays.asList("node", "text", "comment", "processing-instruction", "element", "attribute", "document-node", "schema-element", "schema-attribute", "namespace-node");

  /**
   * @return <code>true</code> for the name of a node kind test, which is followed by "(".
   */
  public static boolean isNodeKind(String name)
  {
    return NODE_KINDS.contains(name);
  }

  /**
   * @return <code>Token.AXIS</code> for the name of an XPath axis, else <code>-1</code>.
   */
  public static int isAxis(String name)
  {
    return AXES.contains(name) ? Token.AXIS : -1;
  }

  /**
   * @return <code>true</code> for the keywords that XPath 3.1 allows before "{".
   */
  public static boolean isConstructor(String name)
  {
    return name.equals("map") || name.equals("array");
  }

  /**
   * @return <code>true</code> for the token codes that an XPath 3.1 expression yields.
   */
  public static boolean isToken(int code)
  {
    return (code >= 0 && code <= 16) || (code >= 18 && code <= 27) || (code >= 29 && code <= 47) || (code >= 50 && code <= 60)
        || (code >= 69 && code <= 71) || code == 76 || code == 77 || (code >= 201 && code <= 209) || code == 211 || code == 213
        || code == 215 || code == 216 || (code >= 260001 && code <= 260003);
  }

}
