/*
 * Finds plugin classes by walking directories and jar files, loading each class, and filing it
 * into one of four tables by the first plugin base type it extends or implements; jars also feed a
 * table of connectors. Each table maps lower-cased names to descriptors, which the getters read
 * back by exact key. In a servlet context, the filled tables are stored as context attributes. The
 * first load scans the web application, and later loaders reuse the stored tables instead of
 * scanning again. Outside a servlet context, scanning happens only when forced.
 */
package LanneTro;

import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class PluginLoader {
  //#region public static constants
  public static final String BIN_DIR = "bin_dir";
  public static final String ROOT_DIR = "root_dir";
  /**
   * Attribute names under which the five tables are shared in the servlet context.
   */
  public static final String OPERATIONS_KEY = "RSSBUS_OPERATIONS";
  public static final String FORMATTERS_KEY = "RSSBUS_FORMATTERS";
  public static final String ITEM_FORMATTERS_KEY = "RSSBUS_ITEM_FORMATTERS";
  public static final String FEED_FORMATTERS_KEY = "RSSBUS_FEED_FORMATTERS";
  public static final String CONNECTORS_KEY = "RSSBUS_CONNECTORS";
  //#endregion

  //#region private instance fields
  private Hashtable operations = new Hashtable();
  private Hashtable formatters = new Hashtable();
  private Hashtable itemFormatters = new Hashtable();
  private Hashtable feedFormatters = new Hashtable();
  /**
   * Connector names map to NamedFile entries; the other four tables map names to TypeDescriptor
   * entries.
   */
  private Hashtable connectors = new Hashtable();
  //#endregion

  //#region public methods
  
  public PluginLoader() {
  	
  }
  
  /**
   * Passes forceLoad as false, so outside a servlet context this loads nothing.
   */
  public void load(RequestContext ctx) {   	 
    this.loadFromContext(ctx, false);
  }
  
  /// Load plugin types based on the context.
  public void loadFromContext(RequestContext ctx, boolean forceLoad) {
    ServletRequestContext srvctx;
    // The servlet context comes from RequestContext2.get() and not from ctx; ctx only supplies the
    // root paths.
    srvctx = (ServletRequestContext)RequestContext2.get();
    if (srvctx != null)
    {
      // Only the operations attribute decides whether loading already happened; the other four are
      // read on the basis that the else branch below stored all five together.
      if (srvctx.getAttribute(PluginLoader.OPERATIONS_KEY) != null) {
        // operations are already initialized.
        this.operations = (Hashtable)srvctx.getAttribute(PluginLoader.OPERATIONS_KEY);
        this.formatters = (Hashtable)srvctx.getAttribute(PluginLoader.FORMATTERS_KEY);
        this.itemFormatters = (Hashtable)srvctx.getAttribute(PluginLoader.ITEM_FORMATTERS_KEY);
        this.feedFormatters = (Hashtable)srvctx.getAttribute(PluginLoader.FEED_FORMATTERS_KEY);
        this.connectors = (Hashtable)srvctx.getAttribute(PluginLoader.CONNECTORS_KEY);
      }
      else {
        
        // Jars in WEB-INF/lib are scanned before class files under WEB-INF/classes, both starting
        // with an empty namespace; a later registration under the same key replaces an earlier
        // one.
        String webInfDir = NameUtils.join(ctx.getOptions().webRoot, "WEB-INF");
        
        this.scanPackage(NameUtils.join(webInfDir, "lib"), "");
        this.scanPackage(NameUtils.join(webInfDir, "classes"), "");
        
        // Store the tables in the context.
        srvctx.setAttribute(PluginLoader.OPERATIONS_KEY, this.operations);
        srvctx.setAttribute(PluginLoader.FORMATTERS_KEY, this.formatters);
        srvctx.setAttribute(PluginLoader.ITEM_FORMATTERS_KEY, this.itemFormatters);
        srvctx.setAttribute(PluginLoader.FEED_FORMATTERS_KEY, this.feedFormatters);
        srvctx.setAttribute(PluginLoader.CONNECTORS_KEY, this.connectors);
      }
    }
    else { // un-managed context.
      if (forceLoad) {
        // The jar or directory this class was loaded from is found through its code source, and
        // that location's parent directory is scanned.
        String binDir = new File(URI.create(this.getClass().getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
        
        // Load from binary folder.
        this.scanPackage(binDir, "");
        // Load from application path.
        this.scanPackage(ctx.getOptions().fallbackRoot, "");
      }
    }
  }
  
  /// Returns the absolute path of a file in WEB-INF/lib.
  public static String getLibPath(RequestContext ctx, String categoryName) {
    // For example, a categoryName of x.jar resolves to the absolute path of x.jar inside
    // WEB-INF/lib under webRoot; the file need not exist.
    String libDir = NameUtils.join(NameUtils.join(ctx.getOptions().webRoot, "WEB-INF"), "lib");
    return new File(libDir, categoryName).getAbsolutePath();
  }

  //#region getters
  public synchronized TypeDescriptor getOperation(String name) {
    return (TypeDescriptor)this.operations.get(name);
  }
  public synchronized TypeDescriptor getFormatter(String name) {
    return (TypeDescriptor)this.formatters.get(name);
  }
  public synchronized TypeDescriptor getItemFormatter(String name) {
    return (TypeDescriptor)this.itemFormatters.get(name);
  }
  public synchronized TypeDescriptor getFeedFormatter(String name) {
    return (TypeDescriptor)this.feedFormatters.get(name);
  }
  public synchronized NamedFile getConnector(String name) {
    return (NamedFile)this.connectors.get(name);
  }

  /**
   * These arrays hold one element per key, so a descriptor whose class name and type name differ
   * appears twice.
   */
  public TypeDescriptor[] getOperations() { return toArray(this.operations); }
  public TypeDescriptor[] getFormatters() { return toArray(this.formatters); }
  public TypeDescriptor[] getItemFormatters() { return toArray(this.itemFormatters); }
  public TypeDescriptor[] getFeedFormatters() { return toArray(this.feedFormatters); }
  public synchronized NamedFile[] getConnectors()
  {
    // Synchronized, so the array size and the enumeration see the same table while the adders,
    // also synchronized on this loader, wait.
    NamedFile[] file = new NamedFile[this.connectors.size()];
    Enumeration em;
    em = this.connectors.elements();
    for (int index = 0; em.hasMoreElements(); index++) {
      file[index] = (NamedFile)em.nextElement();
    }
    return file;
  }
  //#endregion

  public void scanPackage(String binDir, String namespaceScope) {
    scanDirectory(new File(binDir), namespaceScope);
  }
  
  /**
   * Walks the tree depth first, extending the dotted namespace with each directory name; for
   * example, namespace a and folder b give a.b for classes inside b. A directory that cannot be
   * listed gives null and is skipped.
   */
  public void scanDirectory(File sourceDir, String namespace) {
    File[] files = sourceDir.listFiles();

    if (files == null) return;

    for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          String subNamespace = namespace.length() > 0 ? namespace + "." + files[i].getName() : files[i].getName();
          scanDirectory(files[i], subNamespace);
        }

        String filename = files[i].getName().toLowerCase();

        // Only jars whose lower-cased name starts with rssbus are opened; for example,
        // RSSBus.Core.JAR passes while core.jar is ignored.
        if (filename.endsWith(".jar") && filename.startsWith("rssbus")) {
          this.scanJar(files[i]);
        }
        else if (filename.endsWith(".class")) {
          String name = files[i].getName();
          // Drops the six characters of .class, so Foo.class yields Foo, which is loaded as
          // namespace.Foo.
          String className = name.substring(0, name.length() - 6); //".class".length()
          loadClass(namespace + "." + className, "");
        }
    }
  }

  /**
   * Loads every class entry of the jar; entry names use slashes, so com/x/Y.class becomes com.x.Y.
   * A class filed as an operation also becomes a connector named by NamedFile.stripExtension of
   * its class name, and the first jar to supply a name keeps it. Any Throwable ends the scan of
   * this jar silently, leaving the classes found before it registered.
   */
  public void scanJar(File file){
    JarFile jar;
    String apCaseClassName;
    String className;
    Class typ;
    Enumeration enumJar;

    try
    {
      jar = new JarFile(file.getAbsolutePath());

      for (enumJar = jar.entries(); enumJar.hasMoreElements();)
      {
        apCaseClassName = ((ZipEntry)enumJar.nextElement()).getName().replace('/', '.');

        if (apCaseClassName.endsWith(".class"))
        {
          className = apCaseClassName.substring(0, (apCaseClassName.length() - ".class".length()));

          typ = loadClass(className, file.getName());

          if (typ == ProcedureCall.class)
          {
            className = NamedFile.stripExtension(className);
            if (!this.connectors.containsKey(className))
            {
              this.addConnector(className, file);
            }
          }
        }
      }
    }
    catch (Throwable ex)
    {
      return;
    }
  }
  
  /**
   * Class.forName loads and initializes the class through this class's loader. Interfaces, any
   * class that fails to load or initialize, and classes that match no plugin base type in register
   * all give null.
   */
  public Class loadClass(String fullClassName, String jarName)
  {
    try
    {
      Class typ = Class.forName(fullClassName);

      if (typ.isInterface())
      {
        return null;
      }
      return register(typ, jarName);
    }
    catch (Throwable ex)
    {
      return null;
    }
  }
  
  /**
   * The base types are tried in a fixed order and only the first match counts, so a class that is
   * both an operation and a formatter is filed as an operation only. Returns the matched base
   * type, which scanJar checks against ProcedureCall, or null when none matches.
   */
  public Class register(Class typ, String jarName)
  {

    Class valueType = null;
    Class operationType = ProcedureCall.class;
    Class formatter = FunctionDescriptor.class;
    Class itemFormatter = ItemValueFormatter.class;
    Class createDataReaderType = ItemFormatter.class;
    if (operationType.isAssignableFrom(typ))
    {
      this.addOperation(typ, jarName);
      valueType = operationType;
    }
    else
    {
    	if (formatter.isAssignableFrom(typ))
	    {
	      this.addFormatter(typ, jarName);
	      valueType = formatter;
	    }
    	else
    	{
    		if (itemFormatter.isAssignableFrom(typ))
	    	{
	      		this.addItemFormatter(typ, jarName);
	      		valueType = itemFormatter;
	    	}
    		else
    		{	      
	      		if (createDataReaderType.isAssignableFrom(typ))
		      	{
		       		this.addFeedFormatter(typ, jarName);
		        	valueType = createDataReaderType;
		      	}
    		}
    	}
    }
    
    return valueType;
  }
  
  //#region private methods
  private synchronized void addOperation(Class typ, String jarName) {
    // Each descriptor is stored under both its lower-cased class name and its lower-cased type
    // name, so either one finds it. When the two names are equal there is a single entry, and a
    // later class with the same name replaces this one.
    TypeDescriptor descriptor = new TypeDescriptor(typ, jarName, 1);
    this.operations.put(descriptor.getClassName().toLowerCase(), descriptor);
    this.operations.put(descriptor.getTypeName().toLowerCase(), descriptor);
  }
  private synchronized void addFormatter(Class typ, String jarName) {
    TypeDescriptor descriptor = new TypeDescriptor(typ, jarName, 2);
    this.formatters.put(descriptor.getClassName().toLowerCase(), descriptor);
    this.formatters.put(descriptor.getTypeName().toLowerCase(), descriptor);
  }
  private synchronized void addItemFormatter(Class typ, String jarName) {
    TypeDescriptor descriptor = new TypeDescriptor(typ, jarName, 3);
    this.itemFormatters.put(descriptor.getClassName().toLowerCase(), descriptor);
    this.itemFormatters.put(descriptor.getTypeName().toLowerCase(), descriptor);
  }
  private synchronized void addFeedFormatter(Class typ, String jarName) {
    TypeDescriptor descriptor = new TypeDescriptor(typ, jarName, 4);
    this.feedFormatters.put(descriptor.getClassName().toLowerCase(), descriptor);
    this.feedFormatters.put(descriptor.getTypeName().toLowerCase(), descriptor);
  }
  private synchronized void addConnector(String connectorName, File assembly) {
    NamedFile descriptor = new NamedFile(connectorName, assembly);
    // A later connector with the same name would replace this one, though scanJar only adds names
    // not yet present.
    this.connectors.put(descriptor.getName(), descriptor);
  }

  /**
   * Sized by key count, so the enumeration fills the array exactly; the order follows the
   * Hashtable and is not sorted.
   */
  private synchronized TypeDescriptor[] toArray(Hashtable types) {
    TypeDescriptor[] descriptors = new TypeDescriptor[types.size()];
    Enumeration em;
    em = types.elements();
    for (int index = 0; em.hasMoreElements(); index++) {
      descriptors[index] = (TypeDescriptor)em.nextElement();
    }
    return descriptors;
  }

  //#endregion
}
