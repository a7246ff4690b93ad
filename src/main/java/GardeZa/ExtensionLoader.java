/*
 * Finds and instantiates operations, formatters and compiled scripts by name through the
 * ResultStore reached from the request context, and resolves functions to reflected methods. Each
 * load asks the store with a type code and one or more candidate names. It returns a new instance
 * of the class found, and the public loaders turn a missing class into an ApiException2 with an
 * rsb: code. Resolved methods are cached in a process-wide table keyed by class, method and
 * argument count, guarded by a shared lock.
 */
package GardeZa;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ExtensionLoader {

  /**
   * Prefixes tried before formatter names during lookup; the type constants below select which one
   * applies.
   */
  public static final String FORMATTERS_PREFIX = "rssbus.formatters.";
  public static final String ITEM_FORMATTERS_PREFIX = "rssbus.itemformatters.";
  public static final String FEED_FORMATTERS_PREFIX = "rssbus.feedformatters.";

  public static final int TYPE_OPERATION = 1;
  public static final int TYPE_FORMATTER = 2;
  public static final int TYPE_ITEM_FORMATTER = 3;
  public static final int TYPE_FEED_FORMATTER = 4;
  public static final int TYPE_COMPILED_SCRIPT = 5;
  
  private DataProviderLogger logger;
  
  /**
   * Static like methodCache, so one lock guards the cache for all instances.
   */
  private final static Object lock = new Object();
  private static final Hashtable methodCache = new Hashtable();
  
  public ExtensionLoader() {
  }
  
  public ExtensionLoader(String userId, boolean isAdmin, DataProviderLogger logger) {
    this.logger = logger;
  }
  
  /**
   * The class is initialized through this class's loader; when it is not found the error is logged
   * and null is returned instead of thrown.
   */
  Class loadClass(String className) {
    Class cls = null;
    try {
      cls = Class.forName(className, true, this.getClass().getClassLoader());
    } catch (ClassNotFoundException ce) {
      if (logger != null)
        logger.logException("Error while looking up extension class", ce);
    }
    return cls;
  }
  
  /**
   * Uses the public no-argument constructor; its exceptions reach the callers, which wrap them.
   */
  public static Object instantiate(Class c) throws InstantiationException, IllegalAccessException {
    return c.newInstance();
  }

  public Formatter loadFeedFormatter(String ft, RequestContext context) throws ApiException2 {
    // The object is cast to the loader's interface, so a class of another type fails with
    // ClassCastException, and null becomes a not-found error.
    Formatter f = (Formatter) loadExtension(ft, TYPE_FEED_FORMATTER, context);
    if (f == null)
      throw new ApiException2("rsb:load_formatter", "The formatter '"+ft+"' could not be found.");
    return f;
  }
  
  public Formatter2 loadFormatter(String ft, RequestContext context) throws ApiException2 {
    Formatter2 f = (Formatter2) loadExtension(ft, TYPE_FORMATTER, context);
    if (f == null)
      throw new ApiException2("rsb:load_formatter", "The formatter '"+ft+"' could not be found.");
    return f;
  }

  public ItemFormatter loadItemFormatter(String ft, RequestContext context) throws ApiException2 {
    ItemFormatter f = (ItemFormatter) loadExtension(ft, TYPE_ITEM_FORMATTER, context);
    if (f == null)
      throw new ApiException2("rsb:load_formatter", "The formatter '"+ft+"' could not be found.");
    return f;
  }

  public ExpressionSource loadOperation(String op, RequestContext context) throws ApiException2 {
    ExpressionSource eo = (ExpressionSource)loadExtension(op, TYPE_OPERATION, context);
    if (eo == null)
      throw new ApiException2("rsb:load_operation", "The operation '"+op+"' could not be found.");
    return eo;
  }

  public CursorSource loadCompiledScript(String op, RequestContext context) throws ApiException2 {
    ResultStore reflector = context.options.parent;
    // Compiled scripts are looked up by the exact name only, with no prefix or registry mapping.
    ReflectiveMethodCache r = reflector.get(op,TYPE_COMPILED_SCRIPT);
    if (r!=null && r.targetClass!=null) {
      try {
        return (CursorSource)instantiate(r.targetClass);
      } catch (Exception ie) {
        if (logger != null)
          logger.logException("Error while instantiating compiled script object", ie);
        throw new ApiException2("rsb:load_compiled_script", "Unable to instantiate class " + op + ". " + ie.getMessage());
      }
    }
    throw new ApiException2("rsb:load_compiled_script", "The compiled script type '"+op+"' could not be found.");
  }
  
  public java.lang.reflect.Method loadFunction(String fc, String fm, String[] params, RequestContext context) throws ApiException2 {
    // Class Math, method abs and two parameters give the key Math.abs:2; null params count as
    // zero, so overloads with the same argument count share one entry.
    String key = fc+"."+fm+":"+((params==null) ? 0 : params.length);
    // Only the cache read and write hold the lock; the store lookup and method search run outside
    // it.
    synchronized(lock) {
      if (methodCache.containsKey(key)) {
        java.lang.reflect.Method m = (java.lang.reflect.Method)methodCache.get(key);
        return m;
      }
    }

    ResultStore reflector = context.options.parent;
    ReflectiveMethodCache r = reflector.get(fc,TYPE_OPERATION);
    if (r==null || r.targetClass==null)
      throw new ApiException2("rsb:load_function", "The function type '"+fc+"' could not be found.");
    java.lang.reflect.Method m = r.findMethod(fm, params);
    if (m == null)
      throw new ApiException2("rsb:load_function", "The function '"+fm+"' could not be found.");
    synchronized(lock) {
      methodCache.put(key, m);
    }
    return m;
  }
  
  Object loadExtension(String op, int type, RequestContext context) throws ApiException2 {
    ResultStore reflector = context.options.parent;
    // A name found in the Operation3 registry is swapped for its mapped name, which only the
    // operation lookup uses.
    String op2 = (String) Operation3.getRegistry().get(op);
    if (op2==null)
      op2 = op;
    // r starts null, so each null test below passes until a lookup succeeds.
    ReflectiveMethodCache r = null;
    String fp = "";
    if (r==null)
      if (type==TYPE_FORMATTER || type==TYPE_ITEM_FORMATTER || type==TYPE_FEED_FORMATTER) {
        if (type==TYPE_FORMATTER)
          fp = FORMATTERS_PREFIX;
        else if (type==TYPE_ITEM_FORMATTER)
          fp = ITEM_FORMATTERS_PREFIX;
        else if (type==TYPE_FEED_FORMATTER)
          fp = FEED_FORMATTERS_PREFIX;
        // For item formatter Csv this tries rssbus.itemformatters.csv, then
        // rssbus.itemformatters.Csv, then Csv.
        if (r==null)
          r = reflector.get(fp+op.toLowerCase(), type); // <- look up the operation with a lower case version
        if (r==null)
          r = reflector.get(fp+op, type); // <- look up the operation normally (with prefix)
        if (r==null)
          r = reflector.get(op, type); // <- look up the operation without prefixes
      } else {
        // Operations try rssbus. plus the mapped name, then the mapped name alone.
        if (r==null)
          r = reflector.get("rssbus."+op2, type); // <- look up the operation using the rssbus prefix
        if (r==null)
          r = reflector.get(op2, type); // <- look up the operation without prefixes
      }
    
    Object obj = null;
    try {
      // A missing entry or class gives null, which the public loaders turn into their not-found
      // error.
      if (r==null || r.targetClass==null)
        return null;
      
      obj = instantiate(r.targetClass);
    } catch (Exception ie) {
      // Instantiation failures are logged when a logger exists and rethrown with the requested
      // name.
      if (logger != null)
        logger.logException("Error while instantiating operation/formatter object", ie);
      throw new ApiException2("rsb:load_operation", "Unable to instantiate class " + op + ". " + ie.getMessage());
    }
    return obj;
  }
}
