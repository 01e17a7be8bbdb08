/*
 * Loads classes child-first from the application's Java folder and the bundled Xerces jars, falls
 * back to the parent loader, and caches each class it returns by name. The constructor adds the
 * search URLs relative to the application URL, then preloads selected Xerces classes so that this
 * loader defines them first. Resources come only from the Xerces jar, probed through jar URLs.
 */
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

class XMLBlueprintClassLoader extends URLClassLoader {
  private URL appURL=null;
   
  private HashMap<String,Class<?>> classes=new HashMap<String,Class<?>>();
  private HashMap<String,URL> resources=new HashMap<String,URL>();

  public XMLBlueprintClassLoader() {
    super(new URL[0]);

    // A failure at any step, such as a null application URL, skips the remaining additions and
    // preloads.
    try {
      appURL=XMLBlueprintFolders.getApplicationURL(); 

      // URLClassLoader searches URLs in the order they were added, so a class in Java/ shadows one
      // of the same name in the jars added below.
      addURL(new URL(appURL,"Java/"));

      final String javaLibPath="JavaLib/xerces-2_12_2-xml-schema-1.1/";

      addURL(new URL(appURL,javaLibPath+"cupv10k-runtime.jar"));
      addURL(new URL(appURL,javaLibPath+"org.eclipse.wst.xml.xpath2.processor_1.2.1.jar"));
      addURL(new URL(appURL,"JavaLib/xerces-2_12_2-xml-schema-1.1/xercesImpl.jar"));
      
      /* Load the patched classes through this loader before anything else asks for them.
       */
      loadClassFromPatch("org.apache.xerces.impl.XMLEntityScanner");
      loadClassFromPatch("org.apache.xerces.impl.XMLEntityScanner$1");
      loadClassFromPatch("org.apache.xerces.impl.xs.traversers.XSDAttributeTraverser");
    } catch(Exception e) {}  
  }

  @Override
  public URL getResource(String name) {
    /* Resources are looked up inside the bundled Xerces JAR and cached.
     */
    String[] jarFiles=new String[] {
      "JavaLib/xerces-2_12_2-xml-schema-1.1/xercesImpl.jar",
    };

    // Only hits are cached, so a missing name is probed again on every call; the parent loader and
    // the Java/ folder are never consulted.
    URL url=resources.get(name);

    if(url!=null)
      return url;

    for(String file:jarFiles) {
      URL resourceFromJar=getResourceFromJarFile(file,name);

      if(resourceFromJar!=null) {
        resources.put(name,resourceFromJar);

        return resourceFromJar;
      }
    }

    return null;
  }

  protected URL getResourceFromJarFile(String fileName,String resourceName) {
    try {
      // For a resource a/b.txt this forms jar:<jar URL>!/a/b.txt; any failure to resolve it,
      // including an absent entry, yields null.
      URL url=new URL("jar:"+(new URL(appURL,fileName).toString())
                          +"!/"
                          +resourceName);

      JarURLConnection connection=(JarURLConnection)url.openConnection();

      if(connection.getJarEntry()==null) 
        return null;

      return url;
    } catch(Exception e) {}

    return null;
  }

  @Override
  public synchronized Class<?> loadClass(String name,boolean resolve) throws ClassNotFoundException {    
    Class<?> cls=classes.get(name);
    
    if(cls!=null) { /* already loaded */
      return cls;
    }
    
    try {
      // findClass searches only this loader's URLs, so their classes win over any copies the
      // parent can see.
      cls=findClass(name);
      
      classes.put(name,cls);
      
      if(resolve)
        resolveClass(cls);
      
      return cls;
    } catch(Exception e) {}      
    
    try {
      cls=getParent().loadClass(name);
      
      classes.put(name,cls);
      
      if(resolve)
        resolveClass(cls);
      
      return cls;      
    } catch(Exception e) {}      

    throw new ClassNotFoundException(name);
  }

  protected void loadClassFromPatch(String name) {
    try {
      loadClass(name,false);
    } catch(Exception e) {}
  }

  /**
   * Returns "?" when the class has no code source, as for classes from the bootstrap loader.
   */
  protected String getSourceCodePath(Class<?> cls) {
    try {
      return XMLBlueprintURLHelper.adjustURL(cls.getProtectionDomain().getCodeSource().getLocation().toString());
    } catch(Exception e2) {}
    
    return "?";
 }

}
