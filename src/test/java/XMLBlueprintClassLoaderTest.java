/*
 * Checks the two class loaders and the Example entry point. XMLBlueprintClassLoader defines the
 * project's own classes and the Xerces classes itself, but hands back the class path's String and
 * Saxon Processor classes. The context class loader answers from whichever loader defined the
 * outermost caller on the current stack. Example.main is then run with System.out captured, as the
 * host would run it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

class XMLBlueprintClassLoaderTest {
  @Test
  void loadsChildFirstFromTheJavaFolderAndTheXercesJar() throws Exception {
    XMLBlueprintClassLoader loader=new XMLBlueprintClassLoader();
    Class<?> folders=loader.loadClass("XMLBlueprintFolders");

    // The class must be defined by this loader and come from the target/Java folder, not from the
    // test class path's loader.
    assertSame(loader,folders.getClassLoader());
    assertTrue(folders.getProtectionDomain().getCodeSource().getLocation().toString().endsWith("/target/Java/"));

    Class<?> scanner=loader.loadClass("org.apache.xerces.impl.XMLEntityScanner");

    assertSame(loader,scanner.getClassLoader());
    // getSourceCodePath gives the location that a class was loaded from, which here is the Xerces
    // jar.
    assertTrue(loader.getSourceCodePath(scanner).endsWith("/xerces-2_12_2-xml-schema-1.1/xercesImpl.jar"));
    assertSame(String.class,loader.loadClass("java.lang.String"));
    assertSame(net.sf.saxon.s9api.Processor.class,loader.loadClass("net.sf.saxon.s9api.Processor"));
    // An unknown class must throw rather than return null.
    assertThrows(ClassNotFoundException.class,() -> loader.loadClass("NoSuchClass"));

    URL url=loader.getResource("org/apache/xerces/impl/msg/XMLMessages.properties");

    // Resources are also looked up in the jar, so the URL is a jar: URL; a missing resource gives
    // null.
    assertTrue(url.toString().startsWith("jar:file:"),url.toString());
    assertTrue(url.toString().endsWith("xercesImpl.jar!/org/apache/xerces/impl/msg/XMLMessages.properties"));
    assertNull(loader.getResource("no/such/resource.properties"));
  }

  @Test
  void contextClassLoaderAnswersThroughTheOutermostCaller() throws Exception {
    XMLBlueprintContextClassLoader context=new XMLBlueprintContextClassLoader();

    // Here the outermost caller is the test runner's, loaded by the class path's loader.
    assertSame(XMLBlueprintFolders.class,context.loadClass("XMLBlueprintFolders"));
    assertNotNull(context.getResource("XMLBlueprintFolders.class"));

    // On a new thread it is Thread.run, a bootstrap class.
    Object[] answers=new Object[2];
    Thread thread=new Thread(() -> {
      answers[0]=context.getResource("XMLBlueprintFolders.class");
      try {
        context.loadClass("XMLBlueprintFolders");
      } catch(ClassNotFoundException e) {
        answers[1]=e;
      }
    });

    thread.start();
    // join() both waits for the thread and makes its writes to answers visible here.
    thread.join();
    // The bootstrap loader cannot see application classes, so the resource is null and loading
    // fails.
    assertNull(answers[0]);
    assertInstanceOf(ClassNotFoundException.class,answers[1]);
  }

  @Test
  void exampleRunsAsTheHostDoes() throws Exception {
    PrintStream out=System.out;
    // Example.main replaces the thread's context class loader and the output is redirected, so
    // both are saved and restored in finally; otherwise later tests would see them.
    ClassLoader contextClassLoader=Thread.currentThread().getContextClassLoader();
    ByteArrayOutputStream printed=new ByteArrayOutputStream();

    System.setOut(new PrintStream(printed,true,"UTF-8"));
    try {
      Example.main(new String[] {"examples/books.xml","//book/title"});
    } finally {
      System.setOut(out);
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
    // Code 8 is the token that the tokenizer gives for "//"; the second title prints with its node
    // name and text.
    assertTrue(printed.toString("UTF-8").contains("token 8 //\n"));
    assertTrue(printed.toString("UTF-8").contains("item 1 type -1: title Emma\n"));
  }
}
