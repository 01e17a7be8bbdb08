/*
 * Writes lines, formatted text, tab-indented text and stack traces to one static PrintStream
 * wrapping an XMLBlueprintNullOutputStream, flushing after each line. If building that stream
 * fails, out stays null and every write throws NullPointerException.
 */
import java.io.PrintStream;

public class XMLBlueprintConsole {
  private static int indent=0;

  private static PrintStream out;

  static {
    out=null;

    try {
      out=new PrintStream(new XMLBlueprintNullOutputStream());
    } catch(Exception e) {}
  }

  public static void write(String output) {
    out.println(output);
    out.flush();
  }
   
  public static void write(int indent,String output) {
    if(indent<0)
      indent--;
      
    // Prints one tab per unit of the indent argument, and none when it is zero or negative.
    for(int i=0; i<indent; i++)       
      out.print("\t");
        
    out.println(output);
    out.flush();
      
    if(indent>0)
      indent++;
  }

  public static void write(String format,Object... args) {
    write(String.format(format,args));
  }

  public static void write(int indent,String format,Object... args) {
    write(indent,String.format(format,args));
  }

  public static void writeStack() {
    writeStack(new Throwable());
  }

  public static void writeStack(Throwable t) {
    StackTraceElement[] stackTrace=t.getStackTrace();

    for(int i=0; i<stackTrace.length; i++)
      write(stackTrace[i].toString());
    write("");
  }
}
