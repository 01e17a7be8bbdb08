import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.sf.saxon.s9api.XdmItem;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Does the native host's part: loads the classes through XMLBlueprintClassLoader with an
 * XMLBlueprintContextClassLoader as the thread's context class loader, then opens FILE, evaluates
 * EXPRESSION on it as XPath 3.1 and prints the tokens, the result list and the error records.
 * Usage: java -cp "target/Java:target/JavaLib/*" Example FILE EXPRESSION
 */
public class Example {
  public static void main(String[] args) throws Exception {
    ClassLoader loader=new XMLBlueprintClassLoader();

    Thread.currentThread().setContextClassLoader(new XMLBlueprintContextClassLoader());
    loader.loadClass("Example").getMethod("run",String[].class).invoke(null,(Object)args);
  }

  public static void run(String[] args) throws Exception {
    File file=new File(args[0]).getAbsoluteFile();
    XMLBlueprintXMLInputData data=new XMLBlueprintXMLInputData(file.toURI().toString(),new ByteArrayInputStream(Files.readAllBytes(file.toPath())),null);
    XMLBlueprintResolver resolver=new XMLBlueprintResolver();
    XMLBlueprintErrorWriter errorWriter=new XMLBlueprintErrorWriter();
    XMLBlueprintS9APIXPathProcessor processor=new XMLBlueprintS9APIXPathProcessor();
    XMLBlueprintXPathList list=null;

    if(file.getName().endsWith(".json")) {
      XdmItem json=new XMLBlueprintS9APIXOMProcessor().openXOMInputTree(data,true,false,resolver,errorWriter);

      if(json!=null)
        list=processor.evaluate("3.1",args[1],json,new XMLBlueprintNamespaceContext(),resolver,errorWriter);
    } else {
      Document document=new XMLBlueprintS9APIXOMProcessor().openXMLInputTree(data,resolver,errorWriter);

      if(document!=null)
        list=processor.evaluate("3.1",args[1],document,new XMLBlueprintNamespaceContext(),resolver,errorWriter);
    }

    XMLBlueprintS9APIXPathTokenizer tokenizer=new XMLBlueprintS9APIXPathTokenizer(args[1]);

    // The end of the expression is a token of code 0.
    for(boolean more=tokenizer.first(); more&&tokenizer.getToken()!=0; more=tokenizer.next())
      System.out.println("token "+tokenizer.getToken()+" "+tokenizer.getTokenText());
    if(!tokenizer.getError().equals(""))
      System.out.println("token error: "+tokenizer.getError());

    for(int i=0; list!=null&&i<list.getLength(); i++) {
      Node node=list.item(i);

      System.out.println("item "+i+" type "+list.itemType(i)+": "+(node!=null?node.getNodeName()+" "+node.getTextContent():list.itemText(i))
                         +(list.route(i)!=null?" route "+list.route(i):""));
    }

    // A record ends with a second U+FFFF after its last field.
    for(String record:errorWriter.toString().split("\uFFFF\uFFFF"))
      if(!record.equals(""))
        System.out.println("record "+record.replace("\uFFFF"," | "));
  }
}
