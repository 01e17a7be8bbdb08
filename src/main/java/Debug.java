/*
 * Appends diagnostic lines to a text file, which starts each run empty because the static block
 * deletes it when the class loads. write prefixes four spaces per level of a shared indent
 * counter. writeIndent raises that counter after writing and writeUndent lowers it before writing,
 * so matched pairs bracket nested output; write__ ignores the counter. Each call opens, appends to
 * and closes the file, and every method synchronizes on the class, so threads neither interleave
 * lines nor race on the counter.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Debug {
  private static int indent=0;
  static private String path;
  
  static {
    // Backslashes give a Windows-style path to the desktop folder under the home directory.
    path=System.getProperty("user.home")+"\\Desktop\\XMLBlueprint.JAVA.txt";
    
    new File(path).delete();
  }

  synchronized public static void write__(String output) {
    try {
      BufferedWriter writer=new BufferedWriter(new FileWriter(path,true));

      writer.write(output);
      writer.newLine();
      writer.close();
    } catch(Exception e) {}
  }

  synchronized public static void write__(String format,Object... args) {
    write__(String.format(format,args));
  }

  synchronized public static void write(String output) {
    try {
      String indentString="    ".repeat(indent);
      BufferedWriter writer=new BufferedWriter(new FileWriter(path,true));

      writer.write(indentString+output);
      writer.newLine();
      writer.close();
    } catch(Exception e) {}
  }

  synchronized public static void write(String format,Object... args) {
    write(String.format(format,args));
  }

  synchronized public static void writeIndent(String output) {
    write(output);
    indent++;
  }

  synchronized public static void writeIndent(String format,Object... args) {
    write(String.format(format,args));
    indent++;
  }

  synchronized public static void writeUndent(String output) {
    indent--;
    write(output);
  }

  synchronized public static void writeUndent(String format,Object... args) {
    indent--;
    write(String.format(format,args));
  }

  synchronized public static void writeStack() {
    // A fresh Throwable captures the current call stack, including this frame.
    writeStack(new Throwable());
  }

  synchronized public static void writeStack(Throwable t) {
    StackTraceElement[] stackTrace=t.getStackTrace();

    for(int i=0; i<stackTrace.length; i++)
      write(stackTrace[i].toString());
    write("");
  }
}
