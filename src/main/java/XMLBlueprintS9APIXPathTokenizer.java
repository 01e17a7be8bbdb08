/*
 * Tokenizes an XPath 3.1 expression completely in the constructor, after which a caller moves a
 * cursor with first and next and reads the code and text of the token under it. Compound Saxon
 * tokens are split into their parts, such as a function name and "(", an axis and "::", or
 * "instance of" into two words, and some codes are recoded. Text is rebuilt where Saxon's value
 * differs from the source: string literals get their quotes back, wildcards get "*:" or ":*", and
 * braced URI names get their URI. The first failure stops tokenizing and keeps its message in
 * error; tokens stored before it stay readable.
 */
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;

/**
 * Flattens the Saxon tokenizer's output into parallel arrays, with the real tokens from index 1.
 * Slot 0 holds a sentinel with token -1, so the predecessor check for Token.LT always has a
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
    // Room for the sentinel, one entry per input character and the closing EOF entry.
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
      if (tokenizer.currentToken == Token.RCURLY)
      {
        tokenizer.lookAhead();
      }
      while (tokenizer.currentToken != Token.EOF)
      {
        addToken(tokenizer);
        tokenizer.next();
        if (tokenizer.currentToken == Token.RCURLY)
        {
          tokenizer.lookAhead();
        }
      }
      // The EOF token is stored as well, giving the cursor an end entry.
      addToken(tokenizer);
    }
    catch (Exception e)
    {
      error = e.getMessage();
    }
  }

  /**
   * Without a recorded error this returns true on every entry, EOF included, so the caller tests
   * getToken for Token.EOF; with an error it turns false on an EOF entry.
   */
  public boolean first()
  {
    current = 1;
    return (token[current] != Token.EOF) || (error.equals(""));
  }

  public boolean next()
  {
    current ++;
    return (token[current] != Token.EOF) || (error.equals(""));
  }

  public String getError()
  {
    return error;
  }

  /**
   * Every stored offset is -1, the sentinel's included.
   */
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

  /**
   * Stores the tokenizer's current token at the cursor, recodes and rewrites it, checks it,
   * advances, then appends the parts a compound token stands for. Text falls back to the fixed
   * spelling in Token.tokens when Saxon gives no value.
   */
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
      tokenText[current] = Token.tokens[tokenizer.currentToken];
    }
    switch (tokenizer.currentToken)
    {
      // A "<" at the start, where the sentinel's -1 is the previous code, or right after an
      // opening bracket, operator or keyword is rejected with "XPATH ERROR 3".
      case Token.LT:
        // this token is not allowed directly after any of these tokens
        switch (token[current - 1])
        {
          case -1:
          case Token.LSQB:
          case Token.LPAR:
          case Token.EQUALS:
          case Token.COMMA:
          case Token.GT:
          case Token.LT:
          case Token.GE:
          case Token.LE:
          case Token.DIV:
          case Token.MOD:
          case Token.IS:
          case Token.NE:
          case Token.RETURN:
          case Token.THEN:
          case Token.TO:
          case Token.IN:
          case Token.PRECEDES:
          case Token.FOLLOWS:
          case Token.FEQ:
          case Token.IDIV:
          case Token.ASSIGN:
          case Token.LCURLY:
          case Token.COLON:
            throw new Exception("XPATH ERROR 3");
          default:
            break;
        }
        break;
      // Multiplication is stored with the same code as the star wildcard.
      case Token.MULT:
        token[current] = Token.STAR;
        break;
      case Token.FUNCTION:
        if (tokenText[current].length() >= 2 && tokenText[current].charAt(0) == 'Q' && tokenText[current].charAt(1) == '{')
        {
          adjustBracedURILiteral(tokenizer, 260003);
        }
        break;
      case Token.KEYWORD_LBRA:
        if (!XMLBlueprintS9APIXPathTokenizerHelper.isNodeKind(tokenText[current]))
        {
          // Names that are not node kinds are recoded to Token.FUNCTION. The splitting below still
          // follows the tokenizer's code, Token.KEYWORD_LBRA.
          token[current] = Token.FUNCTION;
        }
        break;
      // Reads the following name here, so the main loop's next moves past it; a failed read is
      // ignored and the text then uses whatever value the tokenizer holds.
      case Token.SUFFIX:
        // merge the following name into this token
        try
        {
          tokenizer.next();
        }
        catch (Exception e)
        {}
        tokenText[current] = "*:" + tokenizer.currentTokenValue;
        break;
      case Token.NAME:
        if (tokenText[current].length() >= 2 && tokenText[current].charAt(0) == 'Q' && tokenText[current].charAt(1) == '{')
        {
          adjustBracedURILiteral(tokenizer, 260002);
        }
        break;
      // The quote used is doubled inside the value, as XPath escapes it. Example: the source
      // 'it''s' has the value it's, rebuilt as 'it''s'.
      case Token.STRING_LITERAL:
        // restore the quotes of the string literal
        switch (tokenizer.input.charAt(tokenizer.currentTokenStartOffset))
        {
          case '\"':
            tokenText[current] = "\"" + tokenizer.currentTokenValue.replace("\"", "\"\"") + "\"";
            break;
          case '\'':
            tokenText[current] = "'" + tokenizer.currentTokenValue.replace("'", "''") + "'";
            break;
        }
        break;
      // A prefix wildcard holds only the prefix, so "p" becomes "p:*".
      case Token.PREFIX:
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
    // An unknown code is stored as EOF before throwing, so the cursor finds an end entry there.
    if (!XMLBlueprintS9APIXPathTokenizerHelper.isToken(token[current]))
    {
      token[current] = Token.EOF;
      throw new Exception("XPATH ERROR 1");
    }
    // Advancing first puts the appended parts after this entry and lets addPairedToken rewrite it
    // at current - 1.
    current ++;
    // split compound tokens into their parts
    switch (tokenizer.currentToken)
    {
      case Token.FUNCTION:
        addSingleToken(tokenizer, "(", Token.LPAR);
        break;
      case Token.AXIS:
        // The axis entry takes the code isAxis gives for its name.
        token[current - 1] = XMLBlueprintS9APIXPathTokenizerHelper.isAxis(tokenText[current - 1]);
        addSingleToken(tokenizer, "::", Token.COLONCOLON);
        break;
      case Token.IF:
        addSingleToken(tokenizer, "(", Token.LPAR);
        break;
      case Token.NAMED_FUNCTION_REF:
        addSingleToken(tokenizer, "#", Token.HASH);
        break;
      case Token.INSTANCE_OF:
        // "instance of" arrives as one token: its entry is rewritten to "instance" and an "of"
        // entry with code 450001 follows.
        addPairedToken(tokenizer, "instance", Token.INSTANCE_OF, "of", 450001);
        break;
      case Token.CAST_AS:
        addPairedToken(tokenizer, "cast", Token.CAST_AS, "as", 460001);
        break;
      case Token.TREAT_AS:
        addPairedToken(tokenizer, "treat", Token.TREAT_AS, "as", 470001);
        break;
      case Token.CASTABLE_AS:
        addPairedToken(tokenizer, "castable", Token.CASTABLE_AS, "as", 570001);
        break;
      // A keyword followed by "{" is accepted only for names isConstructor accepts; any other
      // raises "XPATH ERROR 2".
      case Token.KEYWORD_CURLY:
        if (!XMLBlueprintS9APIXPathTokenizerHelper.isConstructor(tokenText[current - 1]))
        {
          throw new Exception("XPATH ERROR 2");
        }
        addSingleToken(tokenizer, "{", Token.LCURLY);
        break;
      case Token.KEYWORD_LBRA:
        addSingleToken(tokenizer, "(", Token.LPAR);
        break;
    }
  }

  /**
   * Rewrites the entry just stored as the first word and appends the second as a new entry.
   */
  private void addPairedToken(Tokenizer tokenizer, String firstText, int firstCode, String secondText, int secondCode)
  {
    token[current - 1] = firstCode;
    tokenText[current - 1] = firstText;
    offset[current] = -1;
    token[current] = secondCode;
    tokenText[current] = secondText;
    current ++;
  }

  private void addSingleToken(Tokenizer tokenizer, String text, int code)
  {
    offset[current] = -1;
    token[current] = code;
    tokenText[current] = text;
    current ++;
  }

  private void addBracedToken(Tokenizer tokenizer, String text)
  {
    tokenText[current - 1] = text;
    offset[current] = -1;
    token[current] = token[current - 1];
    tokenText[current] = tokenizer.currentTokenValue;
    current ++;
    offset[current] = -1;
    token[current] = Token.LCURLY;
    tokenText[current] = "{";
    current ++;
  }

  /**
   * Joins the raw input from the token start through its first "}" with the value's text after its
   * own "}". Example: input "Q{u}n" and value "n": indexOf gives -1, so the whole value is the
   * tail and the text becomes "Q{u}n".
   */
  private void adjustBracedURILiteral(Tokenizer tokenizer, int code)
  {
    String uri = tokenizer.input.substring(tokenizer.currentTokenStartOffset, tokenizer.input.indexOf("}", tokenizer.currentTokenStartOffset) + 1);
    String tail = tokenText[current].substring(tokenText[current].indexOf('}') + 1);
    token[current] = code;
    tokenText[current] = uri + tail;
  }

}
