/**
 * Writes the single-slash file URLs that Java gives (file:/home/a.xml) in the three-slash form
 * (file:///home/a.xml). Every other string is returned as it is.
 */
public class XMLBlueprintURLHelper {
  public static String adjustURL(String url) {
    return url.replaceFirst("^file:/(?!/)","file:///");
  }
}
