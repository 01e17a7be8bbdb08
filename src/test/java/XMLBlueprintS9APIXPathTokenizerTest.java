/*
 * Checks the XPath tokenizer by flattening its token stream into one string of code and text
 * pairs, then the error text, and comparing it with expected output. It covers plain paths,
 * compound tokens, and inputs it stops on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XMLBlueprintS9APIXPathTokenizerTest {
  static String tokens(String expression) {
    XMLBlueprintS9APIXPathTokenizer tokenizer=new XMLBlueprintS9APIXPathTokenizer(expression);
    String tokens="";

    // The loop runs while first and next report another token. Code 0 is appended before the
    // break, so the end token shows once.
    for(boolean more=tokenizer.first(); more; more=tokenizer.next()) {
      tokens+=tokenizer.getToken()+" "+tokenizer.getTokenText()+", ";
      if(tokenizer.getToken()==0)
        break;
    }

    // Failing cases show the tokens read before the stop: "(<a/>)" yields two tokens, then the
    // error.
    return tokens+tokenizer.getError();
  }

  @Test
  void tokenizesAPath() {
    assertEquals("8 //, 201 book, 4 [, 3 @, 201 id, 6 =, 202 \"a\", 203 ], 2 /, 36 child, 41 ::, 201 title, 0 <eof>, ",tokens("//book[@id=\"a\"]/child::title"));
  }

  @Test
  void splitsAndRecodesCompoundTokens() {
    assertEquals("69 element, 5 (, 201 a, 204 ), 45 instance, 450001 of, 35 item, 5 (, 204 ), 0 <eof>, ",tokens("element(a) instance of item()"));
    assertEquals("60 map, 59 {, 202 \"a\", 76 :, 209 1, 215 }, 213 ?, 201 a, 0 <eof>, ",tokens("map{\"a\":1}?a"));
    assertEquals("43 count, 44 #, 209 1, 0 <eof>, ",tokens("count#1"));
    assertEquals("70 *:x, 1 |, 208 p:*, 1 |, 260002 Q{u}x, 0 <eof>, ",tokens("*:x | p:* | Q{u}x"));
    assertEquals("-1 foo, 41 ::, 201 x, 0 <eof>, ",tokens("foo::x"));
    assertEquals("202 'it''s', 0 <eof>, ",tokens("'it''s'"));
  }

  @Test
  void stopsAtWhatXPath31DoesNotHave() {
    assertEquals("5 (, 12 <, XPATH ERROR 3",tokens("(<a/>)"));
    assertEquals("60 ordered, XPATH ERROR 2",tokens("ordered {1}"));
    assertEquals("XPATH ERROR 1",tokens("switch(1) case 1 return 2 default return 3"));
    // Only the 1 is emitted. The tokenizer reports the error at 0x1F instead of returning a token
    // for it.
    assertEquals("209 1, Separator needed after numeric literal",tokens("1 + 0x1F"));
  }
}
