/*
 * Returns the parent folder of this class's code-source location as the application URL, or null
 * on failure.
 */
import java.net.URL;

class XMLBlueprintFolders {
  public static URL getApplicationURL() {
    try {
      return new URL(XMLBlueprintFolders.class.getProtectionDomain().getCodeSource().getLocation(),"..");
    } catch(Exception e) {}
  
    return null;
  }  
}
