/*
 * Holds one endpoint's configuration path, event dispatcher, logger and type resolver, and builds
 * request handles from them. createRequest wraps a new RequestContext in a ConnectionHandle and
 * fills its options with the endpoint, the proxy settings and the serial number. The other request
 * methods cast that handle back, reload its "_input" item from a map, a row or request data, and
 * then add the "_meta" link. Static state is shared by every instance: the native-caller flag, the
 * platform name, a cache table, and a registry of callables kept in three parallel vectors.
 */
package LanneTro;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ServerContext {

  static final String EMPTY = "";
  static final String CACHE_SUFFIX = ".cache";
  static final String PREFIX_CHAR = "x";
  static final String LOCAL_CACHE_URL = "rsbcache://local/";

  public static final String VERSION = "v2";

  static final String INVALID_SNO = "INVALID_UNDEFINED_SNO";

  /** Constants for namespaces */
  public static final String NS_URI =
    "http://www.vendor.example/ns?RsbOps/" + VERSION + "/";
  public static final String ANONYMOUS_NS_URI =
    "http://www.vendor.example/ns?RsbOps/" + VERSION + "/anonymous/";

  /** 
   * Flag that indicates whether the native Java caller should be used.
   */
  public static boolean useNativeCaller = false;

  public static String proxyUser = EMPTY;
  public static String proxyHost = EMPTY;
  public static String proxyPort = EMPTY;
  public static String proxySsl = EMPTY;
  public static String proxyAuthScheme = EMPTY;
  public static String proxyAuto = EMPTY;
  public static String proxyPassword = EMPTY;
  /* Event the request profile entries of ProviderBase are fired under; empty like the event names above, so the dispatcher drops them. */
  public static String PROFILE_KEY = EMPTY;
  
  private static Set pendingSet = null;
  private File[] cacheFiles = null;
  public static String platform = "Java";
  
  private String configPath = null;
  private String endpoint = null;
  private ProviderLogger session = null;
  private EventDispatcher2 transport = null;
  /**
   * Starts as INVALID_SNO and is copied into each request's options; no shown code changes it.
   */
  private String serialNo = INVALID_SNO;
  private int flags = 0;
  private NameResolver connector = null;
  
  private ClassResolver listener = null;
  /**
   * Static, so every ServerContext hands out the same table through getCacheTable.
   */
  private static Hashtable cacheTable = new Hashtable();
  
  /* Registered callables with their parameters; results are kept at the same index */
  private static Vector callables = new Vector();
  private static Vector callableParams = new Vector();
  private static Vector callableResults = new Vector();
  
  private static void addMetaLink(RequestContext rdf) throws FunctionException {
    String currentUrl = NameUtils.toUrl(rdf.currentInput());
    ODataAnnotations tree = rdf.getOrCreateItemRaw("_meta");
    tree.set("rss:link", NameUtils.getBaseUrl() + "?@html");
    rdf.options.currentUrl = currentUrl;
  }
  
  /**
   * A null configuration path becomes an empty string, so later ProfileStore lookups always get a
   * non-null path. The dispatcher is created first because the logger wraps it, and the type
   * finder needs both the endpoint and the logger.
   */
  public ServerContext(String configPath, String endpoint) throws FunctionException {
    if (configPath == null) {
      this.configPath = EMPTY;
    } else {
      this.configPath = configPath;
    }
      this.endpoint = endpoint;
    //Create necessary objects
      ProfileStore rss = new ProfileStore(this.configPath);

      transport = new EventDispatcher2(this);

      session = new ProviderLogger(transport);

      connector =  new JarTypeFinder(this.endpoint, session);

      String nativeCallerStr = rss.getProperty("use_native_java_caller");
      // useNativeCaller and platform are static, so the most recently built context decides them
      // for all contexts.
      useNativeCaller = "true".equalsIgnoreCase(nativeCallerStr);
      String platformName = rss.getProperty("platform");
      if (platformName != null) {
        // The google_app_engine platform turns the native caller on even when
        // use_native_java_caller is absent or false.
        if (platformName.equalsIgnoreCase("google_app_engine")) {
          useNativeCaller = true;
        }
        platform = platformName;
      }
  }
  
  public NameResolver getConnector() {
    return connector;
  }
  
  /**
   * Returns configuration path, by which this context was created.
   * @return a <code>String</code> object representing configuration path.
   */
  public String getConfigPath() {
    return configPath;
  }
  
  public String getEndpoint() {
    return endpoint;
  }
  
  public ProviderLogger getSession() {
    return session;
  }
  
  public EventDispatcher2 getTransport() {
    return transport;
  }

  /**
   * Sets the input parameters of the request from the given map.
   * @param handle
   * @param inputMap
   * @throws FunctionException
   */
  public void executeWithMap(TokenStore handle, Map inputMap) throws FunctionException {
    ConnectionHandle conn = (ConnectionHandle) handle;
    RequestContext rdf = conn.getContext();
    setInputParams(rdf, inputMap);
  }
  
  /**
   * Clears every entry of "_input" before loading the map, so keys from an earlier request do not
   * survive.
   */
  public static void setInputParams(RequestContext rdf, Map inputMap) throws FunctionException {
    ODataAnnotations tree = rdf.getOrCreateItemRaw("_input");
    tree.remove("*");
    if (inputMap != null) {
      OptionalValue it = ThreadUtils.keys(inputMap);
      while (it.hasValue()) {
        String key = (String) it.getValue();
        Object value = ThreadUtils.get(inputMap, key);
        String paramName = key;
        // Keys that findParam does not recognise are renamed through toInputName; recognised keys
        // are kept as given.
        if (NameUtils.findParam(key) == null) {
          paramName = StringUtil.toInputName(key);
        }
        if (value instanceof String) {
          tree.setValue(paramName, (String) value);
        } else if (value instanceof List) {
          List values = (List)value;
          Iterator valuesIt = values.iterator();
          while (valuesIt.hasNext()) {
            String value2 = (String)valuesIt.next();
            tree.setValue(paramName + "#", value2);
          }
        }
      }
    }
    rdf.applyFormatParams();
    addMetaLink(rdf);
  }

  /**
   * Replaces the whole "_input" item with the row's item, then applies format parameters and the
   * meta link as setInputParams does.
   */
  public void setInputValues(TokenStore handle, MetadataRow values) throws FunctionException {
    ConnectionHandle conn = (ConnectionHandle) handle;
    RequestContext rdf = conn.getContext();
    ODataAnnotations tree = rdf.getOrCreateItemRaw("_input");
    tree.remove("*");
    tree.mergeFrom(((ItemView)values).getItem(), false);
    rdf.applyFormatParams();
    addMetaLink(rdf);
  }

  /**
   * Creates a request handle configured with this context's proxy settings.
   * @param data
   * @param responseStream
   * @param errorStream
   * @return
   */
  public TokenStore createRequest(Handler data, 
                                            OutputStream responseStream,
                                            OutputStream errorStream) {
    // A fresh ProfileStore is read on every call, so changes to the configuration reach the next
    // request; a property that is absent leaves the option as RequestContext set it.
    String uri = null;
    RequestContext rdf = new RequestContext(this, data, responseStream, errorStream);
    
    ComponentDescriptor descriptor = RequestContext2.get();
    if (descriptor != null && descriptor.getConfig() != null) {
    }
    
    rdf.options.endpoint = this.endpoint;
    // get proxy properties
    ProfileStore rss = new ProfileStore(this.configPath);
    String proxyHost = rss.getProperty("proxy_server");
    if (proxyHost != null) {
      rdf.options.proxyServer = proxyHost;
    }
    String proxyPort = rss.getProperty("proxy_port");
    if (proxyPort != null) {
      rdf.options.proxyPort = proxyPort;
    }
    String proxyUser = rss.getProperty("proxy_user");
    if (proxyUser != null) {
      rdf.options.proxyUser = proxyUser;
    }
    String proxyPassword = rss.getProperty("proxy_password");
    if (proxyPassword != null) {
      rdf.options.proxyPassword = proxyPassword;
    }
    String proxySSL = rss.getProperty("proxy_ssl");
    if (proxySSL != null) {
      rdf.options.proxySsl = proxySSL;
    }
    String proxyAuthScheme = rss.getProperty("proxy_authscheme");
    if (proxyAuthScheme != null) {
      rdf.options.proxyAuthScheme = proxyAuthScheme;
    }
    String proxyAuto = rss.getProperty("proxy_auto");
    if (proxyAuto != null) {
      rdf.options.proxyAuto = proxyAuto;
    }
    rdf.options.configPath = this.configPath;
    rdf.options.serialNo = this.serialNo;
    
    return new ConnectionHandle(rdf);
  }
  
  /**
   * Fills the request from the data through ODataRequestBuilder, then normalizes "_input"; no meta
   * link is added here.
   */
  public void writeResult(TokenStore handle, RequestInfo data, boolean mapToInputParams) throws FunctionException {
    ConnectionHandle conn = (ConnectionHandle) handle;
    RequestContext rdf = conn.getContext();
    ODataRequestBuilder builder = new ODataRequestBuilder();
    builder.populate(rdf, data, mapToInputParams);
    ODataAnnotations tree = rdf.getOrCreateItemRaw("_input");
    NameUtils.normalizeInput(tree);
  }
  
  /**
   * Process the specified input.
   */
  public void writeOutput(TokenStore handle, RequestInfo data) throws FunctionException {
    ConnectionHandle conn = (ConnectionHandle)handle;
    RequestContext rdf = conn.getContext();
    
    // do soap if found
    boolean soap = false;
    String[] inputs = data.getNames();
    // Stops at the first input named "@soap", compared ignoring case, and uses the SOAP parser
    // only then.
    for (int i = 0; !soap && inputs != null && i < inputs.length; i++) {
      soap = StringUtil.equalsIgnoreCase("@soap", inputs[i]);
    }
    Executable builder = soap ? new SoapParser() : new InputParamsBuilder();
    
    builder.execute(rdf, data);
    rdf.applyFormatParams();
    
    ODataAnnotations tree = rdf.getOrCreateItemRaw("_input");
    NameUtils.normalizeInput(tree);
    // copy "up_" prefixed entries to their names without the prefix
    if (rdf.options.copyUpParams) {
      ODataAnnotations input = rdf.currentInput();
      Vector vec = input.findItems("up_*");
      for (int i = 0; i < vec.size(); i++) {
        String k = (String) vec.get(i);
        Object vo = input.getAttribute(k);
        // The first three characters are stripped, so "up_name" is copied to "name" with the same
        // value or with null.
        input.setValue(k.substring(3), vo != null ? (String)vo : (String)null );
      }
    }
    addMetaLink(rdf);
  }
  
  /**
   * Stops the dispatcher and drops it and the logger; because transport is checked first, a second
   * call does nothing.
   */
  public void close() {
    if (this.transport != null) {
      transport.stop();
    }
    this.transport = null;
    this.session = null;
  }
  
  /**
   * Runs close when the object is collected, so a context that was never closed still stops its
   * dispatcher.
   */
  @Override
  public void finalize() throws Throwable {
    close();
    super.finalize();
  }

  public ClassResolver getListener() {
    return listener;
  }

  public void setListener(ClassResolver listener) {
    this.listener = listener;
  }

  public static Hashtable getCacheTable() {
    return cacheTable;
  }
  
  /**
   * A null callable is ignored; otherwise the callable, its parameters and a null result slot are
   * added at the same index in all three vectors.
   */
  public static void registerCallable(ProcedureCall callable, SettingsStore2[] callableParam) {
    if (callable != null) {
      callables.add(callable);
      callableParams.add(callableParam);
      callableResults.add(null);
    }
  }
  
  /**
   * Replaces the vectors rather than clearing them, so any index obtained earlier no longer refers
   * to anything.
   */
  public static void resetCallables() {
    callables = new Vector();
    callableParams = new Vector();
    callableResults = new Vector();
  }
  
  /**
   * Matches on runtime class, not identity, and keeps scanning, so with two instances of one class
   * at 0 and 2 it returns 2; -1 means no match. A null argument throws NullPointerException once
   * the list is not empty.
   */
  public static int indexOfCallable(ProcedureCall callable) {
    int index = -1;
    for (int i = 0; i < callables.size(); i++) {
      ProcedureCall fnc = (ProcedureCall)callables.get(i);
      if (callable.getClass() == fnc.getClass()) {
        index = i;
      }
    }
    return index;
  }
  
  /**
   * Index -1 gives null, while a callable registered with null parameters gives an empty array.
   */
  public static SettingsStore2[] getCallableParams(int index) {
    SettingsStore2[] def = null;
    if (index != -1) {
      def = (SettingsStore2[])callableParams.get(index);
      if (def == null) {
        def = new SettingsStore2[0];
      }
    }
    return def;
  }
  
  /**
   * The index must come from indexOfCallable; anything outside the registry makes Vector.set
   * throw.
   */
  public static void setCallableResult(SettingsStore2 def, int index) {
    callableResults.set(index, def);
  }
  

  /**
   * Returns null both when the callable's class is not registered and when no result has been
   * stored yet.
   */
  public static SettingsStore2 getCallableResult(ProcedureCall callable) {
    SettingsStore2 def = null;
    int index = indexOfCallable(callable);
    if (index != -1) {
      def = (SettingsStore2)callableResults.get(index);
    }
    return def;
  }
  
}
