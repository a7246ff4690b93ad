package GardeZa;

import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import javax.servlet.ServletContext;

/**
 * Finds the operations, formatters and connector modules in the jars and class folders of the
 * application, and keeps them by lower-cased class name and label.
 */
class OperationRegistry {
  public static final String OPERATIONS_KEY = "RSSBUS_OPERATIONS";
  public static final String FORMATTERS_KEY = "RSSBUS_FORMATTERS";
  public static final String ITEM_FORMATTERS_KEY = "RSSBUS_ITEM_FORMATTERS";
  public static final String FEED_FORMATTERS_KEY = "RSSBUS_FEED_FORMATTERS";
  public static final String CONNECTORS_KEY = "RSSBUS_CONNECTORS";

  private Hashtable operations = new Hashtable();
  private Hashtable formatters = new Hashtable();
  private Hashtable itemFormatters = new Hashtable();
  private Hashtable feedFormatters = new Hashtable();
  private Hashtable sources = new Hashtable();

  public OperationRegistry() {
  }

  public void initialize(RequestContext ctx) {
    this.load(ctx, false);
  }

  /**
   * In a web container the tables are kept in the servlet context, so they are scanned once;
   * outside one they are scanned on each call with forceLoad.
   */
  public void load(RequestContext ctx, boolean forceLoad) {
    RequestScope scope = RequestContext2.current();
    ServletContext servlet = scope == null ? null : scope.getContext();
    if (servlet != null) {
      if (servlet.getAttribute(OPERATIONS_KEY) != null) {
        this.operations = (Hashtable)servlet.getAttribute(OPERATIONS_KEY);
        this.formatters = (Hashtable)servlet.getAttribute(FORMATTERS_KEY);
        this.itemFormatters = (Hashtable)servlet.getAttribute(ITEM_FORMATTERS_KEY);
        this.feedFormatters = (Hashtable)servlet.getAttribute(FEED_FORMATTERS_KEY);
        this.sources = (Hashtable)servlet.getAttribute(CONNECTORS_KEY);
      } else {
        // WEB-INF/lib is scanned before WEB-INF/classes, so a module found in a jar first is kept.
        String webInfDir = StringUtil.combinePath(servlet.getRealPath("/"), "WEB-INF");
        this.scanDirectory(new File(StringUtil.combinePath(webInfDir, "lib")), "");
        this.scanDirectory(new File(StringUtil.combinePath(webInfDir, "classes")), "");
        servlet.setAttribute(OPERATIONS_KEY, this.operations);
        servlet.setAttribute(FORMATTERS_KEY, this.formatters);
        servlet.setAttribute(ITEM_FORMATTERS_KEY, this.itemFormatters);
        servlet.setAttribute(FEED_FORMATTERS_KEY, this.feedFormatters);
        servlet.setAttribute(CONNECTORS_KEY, this.sources);
      }
    } else if (forceLoad) {
      // The folder holding the jar or class folder this class was loaded from, then the root path.
      String binDir = new File(URI.create(this.getClass().getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
      this.scanDirectory(new File(binDir), "");
      if (ctx != null && ctx.options.rootPath != null) {
        this.scanDirectory(new File(ctx.options.rootPath), "");
      }
    }
  }

  /** The absolute path of a file in WEB-INF/lib of the web root (the current folder outside a web container). */
  public static String resolvePath(RequestContext ctx, String name) {
    RequestScope scope = RequestContext2.current();
    String webRoot = scope != null && scope.getContext() != null ? scope.getContext().getRealPath("/") : ".";
    String libDir = StringUtil.combinePath(StringUtil.combinePath(webRoot, "WEB-INF"), "lib");
    return new File(libDir, name).getAbsolutePath();
  }

  public void addFile(File file) {
    this.scanJar(file);
  }

  public void loadFromFile(File file) {
    this.scanJar(file);
  }

  public synchronized OperationRef findOperation(String name) {
    return (OperationRef)this.operations.get(name);
  }

  public synchronized SourceFile findSource(String name) {
    return (SourceFile)this.sources.get(name);
  }

  /** Each entry is kept under its class name and its label, so these arrays list it twice. */
  public OperationRef[] getOperations() { return toArray(this.operations); }
  public OperationRef[] getAttributeTypes() { return toArray(this.formatters); }
  public OperationRef[] getItemTypes() { return toArray(this.itemFormatters); }
  public OperationRef[] getFeedTypes() { return toArray(this.feedFormatters); }

  public synchronized SourceFile[] getSources() {
    SourceFile[] files = new SourceFile[this.sources.size()];
    Enumeration em = this.sources.elements();
    for (int index = 0; em.hasMoreElements(); index++) {
      files[index] = (SourceFile)em.nextElement();
    }
    return files;
  }

  /** Folder names become dotted package segments; only jars whose name starts with "rssbus" are opened. */
  private void scanDirectory(File dir, String namespace) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        scanDirectory(files[i], namespace.length() > 0 ? namespace + "." + files[i].getName() : files[i].getName());
      }
      String filename = files[i].getName().toLowerCase();
      if (filename.endsWith(".jar") && filename.startsWith("rssbus")) {
        this.scanJar(files[i]);
      } else if (filename.endsWith(".class")) {
        String name = files[i].getName();
        loadClass(namespace + "." + name.substring(0, name.length() - 6), "");
      }
    }
  }

  private void scanJar(File file) {
    try {
      JarFile jar = new JarFile(file.getAbsolutePath());
      try {
        for (Enumeration en = jar.entries(); en.hasMoreElements();) {
          String entryName = ((ZipEntry)en.nextElement()).getName().replace('/', '.');
          if (entryName.endsWith(".class")) {
            String className = entryName.substring(0, entryName.length() - ".class".length());
            // A module is named by the package of an operation it holds.
            if (loadClass(className, file.getName()) == ExpressionSource.class) {
              String moduleName = Decompressor.getPackagePrefix(className);
              if (!this.sources.containsKey(moduleName)) {
                this.addSource(moduleName, file);
              }
            }
          }
        }
      } finally {
        jar.close();
      }
    } catch (Throwable ex) {
      return;
    }
  }

  /** Null when the class can't be loaded, is an interface or is of none of the four kinds. */
  private Class loadClass(String className, String jarName) {
    try {
      Class type = Class.forName(className);
      if (type.isInterface()) {
        return null;
      }
      return register(type, jarName);
    } catch (Throwable ex) {
      return null;
    }
  }

  /** A type of several kinds is kept only under the first of: operation, attribute, item, feed formatter. */
  private Class register(Class type, String jarName) {
    if (ExpressionSource.class.isAssignableFrom(type)) {
      add(this.operations, new OperationRef(type, jarName, OperationRef.KIND_OPERATION));
      return ExpressionSource.class;
    }
    if (Formatter2.class.isAssignableFrom(type)) {
      add(this.formatters, new OperationRef(type, jarName, OperationRef.KIND_ATTRIBUTE));
      return Formatter2.class;
    }
    if (ItemFormatter.class.isAssignableFrom(type)) {
      add(this.itemFormatters, new OperationRef(type, jarName, OperationRef.KIND_ITEM));
      return ItemFormatter.class;
    }
    if (Formatter.class.isAssignableFrom(type)) {
      add(this.feedFormatters, new OperationRef(type, jarName, OperationRef.KIND_FEED));
      return Formatter.class;
    }
    return null;
  }

  private synchronized void add(Hashtable types, OperationRef ref) {
    types.put(ref.getClassName().toLowerCase(), ref);
    types.put(ref.getLabel().toLowerCase(), ref);
  }

  private synchronized void addSource(String name, File file) {
    this.sources.put(name, new SourceFile(name, file.getPath()));
  }

  private synchronized OperationRef[] toArray(Hashtable types) {
    OperationRef[] refs = new OperationRef[types.size()];
    Enumeration em = types.elements();
    for (int index = 0; em.hasMoreElements(); index++) {
      refs[index] = (OperationRef)em.nextElement();
    }
    return refs;
  }
}
