import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLBlueprintRegexHelper {
  /**
   * Returns group 1 of the first match of pattern in s, or "" when nothing matches.
   */
  public static String find(String pattern,String s) {
    Matcher m=Pattern.compile(pattern).matcher(s);

    if(m.find())
      return m.group(1);

    return "";
  }
}
