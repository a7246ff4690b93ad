package LanneTro;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Loads the operations, formatters, compiled scripts and functions a request names, through the
 * class resolver of the request context.
 */
public class ServiceRegistry {

  public static final int TYPE_OPERATION = 1;
  public static final int TYPE_FORMATTER = 2;
  public static final int TYPE_ITEM_FORMATTER = 3;
  public static final int TYPE_FEED_FORMATTER = 4;
  public static final int TYPE_COMPILED_SCRIPT = 5;

  /**
   * Formatter names are looked up under this prefix before the bare name is tried.
   */
  public static final String FORMATTERS_PREFIX = "rssbus.formatters.";
  public static final String ITEM_FORMATTERS_PREFIX = "rssbus.itemformatters.";
  public static final String FEED_FORMATTERS_PREFIX = "rssbus.feedformatters.";

  private final static Object lock = new Object();
  /**
   * Shared by every instance; all access goes through the lock.
   */
  private static final Hashtable methodCache = new Hashtable();

  public ServiceRegistry() {
  }

  public static Object instantiate(Class c) throws InstantiationException, IllegalAccessException {
    return c.newInstance();
  }

  /**
   * A missing formatter is an error.
   */
  public FunctionDescriptor lookupProcedure(String name, RequestContext context) throws FunctionException {
    FunctionDescriptor f = (FunctionDescriptor) loadExtension(name, TYPE_FORMATTER, context);
    if (f == null)
      throw new FunctionException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");
    return f;
  }

  public ItemValueFormatter lookupDefinition(String name, RequestContext context) throws FunctionException {
    ItemValueFormatter f = (ItemValueFormatter) loadExtension(name, TYPE_ITEM_FORMATTER, context);
    if (f == null)
      throw new FunctionException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");
    return f;
  }

  /**
   * Loads the feed formatter of that name; a missing one is an error.
   */
  public ItemFormatter lookupJoin(String name, RequestContext context) throws FunctionException {
    ItemFormatter f = (ItemFormatter) loadExtension(name, TYPE_FEED_FORMATTER, context);
    if (f == null)
      throw new FunctionException("rsb:load_formatter", "The formatter '" + name + "' could not be found.");
    return f;
  }

  public ProcedureCall lookupCallable(String name, RequestContext context) throws FunctionException {
    ProcedureCall op = (ProcedureCall) loadExtension(name, TYPE_OPERATION, context);
    if (op == null)
      throw new FunctionException("rsb:load_operation", "The operation '" + name + "' could not be found.");
    return op;
  }

  public StreamProcessor lookupSource(String name, RequestContext context) throws FunctionException {
    MethodFinder r = context.getFunctionResolver().getProperty(name, TYPE_COMPILED_SCRIPT);
    // A resolver entry with no target class counts as not found.
    if (r != null && r.targetClass != null) {
      try {
        return (StreamProcessor) instantiate(r.targetClass);
      } catch (Exception ie) {
        throw new FunctionException("rsb:load_compiled_script", "Unable to instantiate class " + name + ". " + ie.getMessage());
      }
    }
    throw new FunctionException("rsb:load_compiled_script", "The compiled script type '" + name + "' could not be found.");
  }

  /**
   * The cache key holds class, method and parameter count, e.g. "C.m:2", so overloads that differ
   * only in parameter types share one entry.
   */
  public Method lookupMethod(String className, String methodName, String[] params, RequestContext context) throws FunctionException {
    String key = className + "." + methodName + ":" + ((params == null) ? 0 : params.length);
    synchronized (lock) {
      if (methodCache.containsKey(key)) {
        return (Method) methodCache.get(key);
      }
    }

    MethodFinder r = context.getFunctionResolver().getProperty(className, TYPE_OPERATION);
    if (r == null || r.targetClass == null)
      throw new FunctionException("rsb:load_function", "The function type '" + className + "' could not be found.");
    Method m = r.findMethod(methodName, params);
    if (m == null)
      throw new FunctionException("rsb:load_function", "The function '" + methodName + "' could not be found.");
    synchronized (lock) {
      methodCache.put(key, m);
    }
    return m;
  }

  /**
   * Returns null when the name is not found, so each caller chooses its own error message. Every
   * call builds a new instance; only the reflection data is cached.
   */
  Object loadExtension(String name, int type, RequestContext context) throws FunctionException {
    PropertyStore resolver = context.getFunctionResolver();
    MethodFinder r = null;
    if (type == TYPE_FORMATTER || type == TYPE_ITEM_FORMATTER || type == TYPE_FEED_FORMATTER) {
      String prefix = type == TYPE_FORMATTER ? FORMATTERS_PREFIX
          : type == TYPE_ITEM_FORMATTER ? ITEM_FORMATTERS_PREFIX : FEED_FORMATTERS_PREFIX;
      // Lookup order: the lower-cased prefixed name, then the prefixed name as given, then the
      // bare name.
      r = resolver.getProperty(prefix + name.toLowerCase(), type);
      if (r == null)
        r = resolver.getProperty(prefix + name, type);
      if (r == null)
        r = resolver.getProperty(name, type);
    } else {
      // Operations try the "rssbus." prefix first, then the bare name.
      r = resolver.getProperty("rssbus." + name, type);
      if (r == null)
        r = resolver.getProperty(name, type);
    }

    if (r == null || r.targetClass == null)
      return null;
    try {
      return instantiate(r.targetClass);
    } catch (Exception ie) {
      throw new FunctionException("rsb:load_operation", "Unable to instantiate class " + name + ". " + ie.getMessage());
    }
  }
}
