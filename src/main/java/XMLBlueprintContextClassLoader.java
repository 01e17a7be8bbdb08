/*
 * Acts as a class loader that serves each request through the loader that defined the class at the
 * bottom of the current thread's stack, not the immediate caller's loader. Only loadClass(String)
 * and getResource are overridden.
 */
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

public class XMLBlueprintContextClassLoader extends ClassLoader {
  @Override
  public String getName() { return ""; }

  /* Delegates to the class loader of the class in the outermost stack frame.
   */

  @Override
  public URL getResource(String path) {  
    // RETAIN_CLASS_REFERENCE is required for getDeclaringClass, and the last frame in the list is
    // the bottom of the stack.
    final List<StackWalker.StackFrame> frames=StackWalker
                                                  .getInstance(
                                                    StackWalker.Option.RETAIN_CLASS_REFERENCE)
                                                      .walk(s -> s.collect(Collectors.toList()));
    ClassLoader caller=frames.get(frames.size()-1).getDeclaringClass().getClassLoader();

    // A null loader means the bootstrap loader; in that case getResource returns null and
    // loadClass throws ClassNotFoundException.
    if(caller==null)
      return null;

    return caller.getResource(path);
  }
  
  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    final List<StackWalker.StackFrame> frames=StackWalker
                                                .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                                                    .walk(s -> s.collect(Collectors.toList()));
    ClassLoader caller=frames.get(frames.size()-1).getDeclaringClass().getClassLoader();

    if(caller==null)
      throw new ClassNotFoundException(name);

    return caller.loadClass(name);
  }
}
