/*
 * Compiles and runs an XPath expression against a DOM document, an XDM item or no context,
 * returning the result as an XMLBlueprintXPathList, or null after reporting the failure to the
 * error writer. A node context reuses its tree's Saxon configuration; other contexts get a fresh
 * processor with line numbering. The four standard function prefixes are declared first and the
 * caller's namespace context after them, so a caller binding of the same prefix is applied last.
 * Static errors are turned into a column within the expression and an error code.
 */
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyNodeImpl;

import org.w3c.dom.Document;

public class XMLBlueprintS9APIXPathProcessor
{

  public XMLBlueprintXPathList evaluate(String language, String expression, Document context, XMLBlueprintNamespaceContext namespaceContext, XMLBlueprintResolver resolver, XMLBlueprintErrorWriter errorWriter)
  {
    // The document must be a Saxon NodeOverNodeInfo over a tiny-tree node; any other Document
    // makes a cast throw here, outside the try below.
    return evaluate(language, expression, new XdmNode(((TinyNodeImpl) ((NodeOverNodeInfo) context).getUnderlyingNodeInfo())), namespaceContext, resolver, errorWriter);
  }

  public XMLBlueprintXPathList evaluate(String language, String expression, XdmItem context, XMLBlueprintNamespaceContext namespaceContext, XMLBlueprintResolver resolver, XMLBlueprintErrorWriter errorWriter)
  {
    try
    {
      Processor processor = null;
      if (context != null)
      {
        if (context instanceof XdmNode)
        {
          // Keeps the context node and the compiled expression in one Saxon configuration.
          Configuration configuration = ((XdmNode) context).getUnderlyingNode().getConfiguration();
          processor = new Processor(configuration);
        }
        else
        {
          processor = newProcessor();
        }
      }
      else
      {
        processor = newProcessor();
      }
      XPathCompiler compiler = processor.newXPathCompiler();
      compiler.declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");
      compiler.declareNamespace("array", "http://www.w3.org/2005/xpath-functions/array");
      compiler.declareNamespace("math", "http://www.w3.org/2005/xpath-functions/math");
      compiler.declareNamespace("map", "http://www.w3.org/2005/xpath-functions/map");
      for (int i = 0; i < namespaceContext.getCount(); i ++)
      {
        compiler.declareNamespace(namespaceContext.getPrefixByIndex(i), namespaceContext.getNamespaceURIByIndex(i));
      }
      if (context != null)
      {
        if (context instanceof XdmNode)
        {
          // The document URI becomes the static base URI, so relative URIs in the expression
          // resolve against the input document.
          compiler.setBaseURI(((XdmNode) context).getDocumentURI());
        }
      }
      compiler.setLanguageVersion(language);
      XPathSelector selector = compiler.compile(expression).load();
      selector.setURIResolver(resolver);
      if (context != null)
      {
        selector.setContextItem(context);
      }
      XdmValue value = selector.evaluate();
      // Only a context that is not a node gets a router; for a node or no context it stays null
      // and every route of the list comes out null.
      XMLBlueprintS9APIRouter router = null;
      if (context != null)
      {
        if (!(context instanceof XdmNode))
        {
          router = new XMLBlueprintS9APIRouter(context);
        }
      }
      return new XMLBlueprintS9APIXPathList(value, router);
    }
    catch (SaxonApiException saxonApiException)
    {
      // jline stays -1: only a column within the expression is reported.
      String id = "";
      int jline = -1;
      int jcolumn = -1;
      String message = saxonApiException.toString();
      String category = "";
      try
      {
        // Rethrowing the cause lets the catch clauses below dispatch on its type.
        throw saxonApiException.getCause();
      }
      catch (XPathException exception)
      {
        // Most codes report the locator column plus one; XPTY0004 and unlisted codes use it
        // unchanged, and an error without a code gets -1.
        if (exception.getLocator() != null && exception.getLocator().getColumnNumber() != -1)
        {
          if (exception.getErrorCodeQName() != null)
          {
            switch (exception.getErrorCodeQName().getLocalPart())
            {
              case "XPST0003":
                jcolumn = 1 + exception.getLocator().getColumnNumber();
                break;
              // Example: in "1 + $x" with locator column 5, the last '$' at or before it is index
              // 4, giving column 5.
              case "XPST0008":
                // look for prior variable
                jcolumn = 1 + expression.lastIndexOf("$", exception.getLocator().getColumnNumber());
                break;
              case "XPST0017":
                jcolumn = 1 + exception.getLocator().getColumnNumber();
                break;
              // If the text at the locator column starts with "prefix:", that column is used;
              // otherwise the start of the prefix is found by going back from the last ':'.
              // Example: "a/p:b", prefix "p", locator 4: "b" does not match, the last ':' is at 3,
              // so the column is 1 + 3 - 1 = 3.
              case "XPST0081":
                String prefix = XMLBlueprintRegexHelper.find("net.sf.saxon.s9api.SaxonApiException: Namespace prefix '(.*)' has not been declared", message);
                if ((expression.substring(exception.getLocator().getColumnNumber(), Math.min(exception.getLocator().getColumnNumber() + prefix.length() + ":".length(), expression.length())).equals(prefix + ":")))
                {
                  jcolumn = 1 + exception.getLocator().getColumnNumber();
                }
                else
                {
                  jcolumn = 1 + expression.lastIndexOf(":", exception.getLocator().getColumnNumber()) - prefix.length();
                }
                break;
              case "XPTY0004":
                jcolumn = exception.getLocator().getColumnNumber();
                break;
              case "XQST0052":
                jcolumn = 1 + exception.getLocator().getColumnNumber();
                break;
              default:
                jcolumn = exception.getLocator().getColumnNumber();
            }
          }
          else
          {
            jcolumn = -1;
          }
        }
        message = exception.getMessage().trim();
        // An error without a code is reported as "NO_REASON_ID".
        category = exception.getErrorCodeQName() != null ? exception.getErrorCodeQName().getLocalPart() : null;
        if (category == null)
        {
          category = "NO_REASON_ID";
        }
      }
      catch (TransformerException transformerException)
      {
        message = transformerException.getMessage();
      }
      catch (Throwable throwable)
      {
      }
      errorWriter.write("", jline, jcolumn, message, category, null, XMLBlueprintErrorWriter.SEVERITY_ERROR);
      return null;
    }
    catch (Exception exception)
    {
      errorWriter.writeFatal(exception);
      return null;
    }
  }

  /**
   * Same line-numbering setup as the processor used to build the input trees.
   */
  public Processor newProcessor()
  {
    return new XMLBlueprintS9APIXOMProcessor().newProcessor();
  }

}
