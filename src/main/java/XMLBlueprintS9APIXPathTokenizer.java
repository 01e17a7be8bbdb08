import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;

/**
 * Flattens the Saxon tokenizer's output into parallel arrays, with the real tokens from index 1.
 * Slot 0 holds a sentinel with token -1, so the predecessor check for token 12 always has a
 * previous entry.
 */
public class XMLBlueprintS9APIXPathTokenizer
{

  private int current;

  private String error;

  private int[] offset;

  private int[] token;

  private String[] tokenText;

  public XMLBlueprintS9APIXPathTokenizer(String xpathexpression)
  {
    this.current = 0;
    this.error = "";
    offset = new int[1 + xpathexpression.length() + 1];
    token = new int[1 + xpathexpression.length() + 1];
    tokenText = new String[1 + xpathexpression.length() + 1];
    offset[current] = -1;
    token[current] = -1;
    tokenText[current] = "";
    current ++;
    Tokenizer tokenizer = new Tokenizer();
    tokenizer.isXQuery = false;
    tokenizer.languageLevel = 31; // XPath 3.1
    try
    {
      tokenizer.tokenize(xpathexpression, 0, -1);
      if (tokenizer.currentToken == 215)
      {
        // The same look-ahead is applied before the loop and after each next(), so the first token
        // is treated like the others.
        tokenizer.lookAhead();
      }
      while (tokenizer.currentToken != 0/*Token.EOF*/)
      {
        addToken(tokenizer);
        tokenizer.next();
        if (tokenizer.currentToken == 215)
        {
          tokenizer.lookAhead();
        }
      }
      // The final EOF token is recorded too.
      addToken(tokenizer);
    }
    catch (Exception e)
    {
      // Tokens recorded before the failure are kept, and error holds the message.
      error = e.getMessage();
    }
  }

  public boolean first()
  {
    // Index 0 is the sentinel, so iteration starts at 1.
    current = 1;
    return (token[current] != 0/*Token.EOF*/) || (error.equals(""));
  }

  public boolean next()
  {
    current ++;
    return (token[current] != 0/*Token.EOF*/) || (error.equals(""));
  }

  public String getError()
  {
    return error;
  }

  public int getOffset()
  {
    return offset[current];
  }

  public int getToken()
  {
    return token[current];
  }

  public String getTokenText()
  {
    return tokenText[current];
  }

  private void addToken(Tokenizer tokenizer) throws Exception
  {
    offset[current] = -1;
    token[current] = tokenizer.currentToken;
    if (tokenizer.currentTokenValue != null && !tokenizer.currentTokenValue.isEmpty())
    {
      tokenText[current] = tokenizer.currentTokenValue;
    }
    else
    {
      // Without a token value, Saxon's fixed text for the token code is used.
      tokenText[current] = Token.tokens[tokenizer.currentToken];
    }
    switch (tokenizer.currentToken)
    {
      case 12:
        // this token is not allowed directly after any of these tokens
        switch (token[current - 1])
        {
          case -1:
          case 4:
          case 5:
          case 6:
          case 7:
          case 11:
          case 12:
          case 13:
          case 14:
          case 18:
          case 19:
          case 20:
          case 22:
          case 25:
          case 26:
          case 29:
          case 31:
          case 38:
          case 39:
          case 50:
          case 56:
          case 58:
          case 59:
          case 76:
            throw new Exception("XPATH ERROR 3");
          default:
            break;
        }
        break;
      case 17:
        token[current] = 207;
        break;
      case 35:
        // A name written in braced Q{...} form gets its text rebuilt from the raw input.
        if (tokenText[current].length() >= 2 && tokenText[current].charAt(0) == 'Q' && tokenText[current].charAt(1) == '{')
        {
          adjustBracedURILiteral(tokenizer, 260003);
        }
        break;
      case 69:
        if (!XMLBlueprintS9APIXPathTokenizerHelper.isNodeKind(tokenText[current]))
        {
          // Names that are not node kinds are recoded to 35. The splitting below still follows the
          // tokenizer's code, 69.
          token[current] = 35;
        }
        break;
      case 70:
        // merge the following name into this token
        try
        {
          // This consumes the following name. If next() fails, the current value is used as it
          // stands.
          tokenizer.next();
        }
        catch (Exception e)
        {}
        tokenText[current] = "*:" + tokenizer.currentTokenValue;
        break;
      case 201:
        if (tokenText[current].length() >= 2 && tokenText[current].charAt(0) == 'Q' && tokenText[current].charAt(1) == '{')
        {
          adjustBracedURILiteral(tokenizer, 260002);
        }
        break;
      case 202:
        // restore the quotes of the string literal
        switch (tokenizer.input.charAt(tokenizer.currentTokenStartOffset))
        {
          case '\"':
            // Quotes are doubled as XPath writes them inside a literal. For example, a"b becomes
            // "a""b".
            String tokenTextAsText = tokenizer.currentTokenValue.replace("\"", "\"\"");
            tokenText[current] = "\"" + tokenTextAsText + "\"";
            break;
          case '\'':
            tokenTextAsText = tokenizer.currentTokenValue.replace("'", "''");
            tokenText[current] = "'" + tokenTextAsText + "'";
            break;
        }
        break;
      case 208:
        if (tokenText[current].length() >= 2 && tokenText[current].charAt(0) == 'Q' && tokenText[current].charAt(1) == '{')
        {
          adjustBracedURILiteral(tokenizer, 260001);
        }
        else
        {
          tokenText[current] = tokenText[current] + ":*";
        }
        break;
    }
    // A code the helper rejects is stored as EOF, and tokenizing stops with an error.
    if (!XMLBlueprintS9APIXPathTokenizerHelper.isToken(token[current]))
    {
      token[current] = 0 /*Token.EOF*/;
      throw new Exception("XPATH ERROR 1");
    }
    current ++;
    // split compound tokens into their parts
    switch (tokenizer.currentToken)
    {
      case 35:
        addSingleToken(tokenizer, "(", 5);
        break;
      case 36:
        // The code of the previous token is replaced by the helper's result for its text.
        token[current - 1] = XMLBlueprintS9APIXPathTokenizerHelper.isAxis(tokenText[current - 1]);
        addSingleToken(tokenizer, "::", 41);
        break;
      case 37:
        addSingleToken(tokenizer, "(", 5);
        break;
      case 43:
        addSingleToken(tokenizer, "#", 44);
        break;
      case 45:
        // Rewrites the previous slot to "instance" and appends "of". The other pairs work the same
        // way.
        addPairedToken(tokenizer, "instance", 45, "of", 450001);
        break;
      case 46:
        addPairedToken(tokenizer, "cast", 46, "as", 460001);
        break;
      case 47:
        addPairedToken(tokenizer, "treat", 47, "as", 470001);
        break;
      case 57:
        addPairedToken(tokenizer, "castable", 57, "as", 570001);
        break;
      case 60:
        // The token before the brace must name a constructor.
        if (!XMLBlueprintS9APIXPathTokenizerHelper.isConstructor(tokenText[current - 1]))
        {
          throw new Exception("XPATH ERROR 2");
        }
        addSingleToken(tokenizer, "{", 59);
        break;
      case 69:
        addSingleToken(tokenizer, "(", 5);
        break;
    }
  }

  private void addPairedToken(Tokenizer tokenizer, String t1, int _t1, String t2, int _t2)
  {
    token[current - 1] = _t1;
    tokenText[current - 1] = t1;
    offset[current] = -1;
    token[current] = _t2;
    tokenText[current] = t2;
    current ++;
  }

  private void addSingleToken(Tokenizer tokenizer, String t1, int _t1)
  {
    offset[current] = -1;
    token[current] = _t1;
    tokenText[current] = t1;
    current ++;
  }

  /**
   * The appended value token keeps the previous token's code, and "{" follows it.
   */
  private void addBracedToken(Tokenizer tokenizer, String t1)
  {
    tokenText[current - 1] = t1;
    offset[current] = -1;
    token[current] = token[current - 1];
    tokenText[current] = tokenizer.currentTokenValue;
    current ++;
    offset[current] = -1;
    token[current] = 59;
    tokenText[current] = "{";
    current ++;
  }

  private void adjustBracedURILiteral(Tokenizer tokenizer, int _token)
  {
    // uri runs from the token start through the first '}' of the raw input. tail is the token text
    // after its first '}'. For example, "Q{u}x" gives "Q{u}" + "x".
    String uri = tokenizer.input.substring(tokenizer.currentTokenStartOffset, tokenizer.input.indexOf("}", tokenizer.currentTokenStartOffset) + 1);
    String tail = tokenText[current].substring(tokenText[current].indexOf('}') + 1);
    token[current] = _token;
    tokenText[current] = uri + tail;
  }

}
