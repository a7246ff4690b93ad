/*
 * Builds request sessions and fills their "_input" item, and keeps a static registry of sources
 * with their input records and results. The constructor reads settings from the file at configPath
 * and links callbackHandler, protocolHandler and transport in that order. createContext wraps a
 * new RequestContext, filled with the endpoint and proxy settings, in an RsbContext; execute,
 * setInputRecord, executeWith and executeRequest later cast it back to fill the input. Most input
 * paths call prepareRequest before addMetadata. The registry methods keep three static vectors in
 * step, one index per source.
 */
package GardeZa;

import java.io.File;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Operation3 extends OperationRunner {
	
	static final String EMPTY = "";
	
	static final String CACHE_EXTENSION = ".cache";
	
	static final String MARK_X = "x";
	
	static final String LOCAL_CACHE_URL = "rsbcache://local/";
	
	public static final String VERSION = "v2";
	
	static final String INVALID_SNO = "INVALID_UNDEFINED_SNO";
	
	public static final String NAMESPACE = "http://www.ops.example/ns?Ops/v2/";
	
	public static final String ANONYMOUS_NAMESPACE = "http://www.ops.example/ns?Ops/v2/anonymous/";
	
	/**
	 * Static, like platform, so every construction overwrites the value seen by all instances.
	 */
	public static boolean useNativeCaller = false;
	
	public static String defaultUser = "";
	
	public static String defaultPassword = "";
	
	public static String defaultServer = EMPTY;
	
	public static String defaultPort = EMPTY;
	
	public static String defaultDatabase = EMPTY;
	
	public static String defaultSchema = EMPTY;
	
	public static String defaultOptions = EMPTY;
	
	private static Set activeSessions = null;
	
	private File[] tempFiles = null;
	
	public static String platform = "Java";
	
	private String configPath = null;
	
	private String endpoint = null;
	
	private DataProviderLogger protocolHandler = null;
	
	private EventQueue2 callbackHandler = null;
	
	private String snoValue = "INVALID_UNDEFINED_SNO";
	
	private int errorCount = 0;
	
	private PathResolver transport = null;
	
	private ClassResolver eventListener = null;
	
	/**
	 * Separate from the three vectors below; it is only handed out by getRegistry.
	 */
	private static Hashtable registry = new Hashtable();
	
	/**
	 * sources, recordArrays and results are parallel: the same index addresses a source, its
	 * records and its result.
	 */
	private static Vector sources = new Vector();
	
	private static Vector recordArrays = new Vector();
	
	private static Vector results = new Vector();
	
	/**
	 * Stores the current item, converted by StringUtil3.toUrl, in session.options.metadata and
	 * adds a "_meta" item carrying a link; it runs last so it reflects the prepared input.
	 */
	private static void addMetadata(RequestContext session) throws ApiException2 {
		String json = StringUtil3.toUrl(session.getCurrentItem());
		RsbItem bundle = session.createItem("_meta");
		bundle.putValue("rss:link", StringUtil3.getLinkBase() + "?@html");
		session.options.metadata = json;
	}
	
	public Operation3(String configPath, String endpoint) throws ApiException2 {
		// A null path becomes EMPTY, so ValueMapper here and in createContext always receives a
		// string.
		if (configPath == null) {
			this.configPath = EMPTY;
		} else {
			this.configPath = configPath;
		}
		
		this.endpoint = endpoint;
		ValueMapper stat = new ValueMapper(this.configPath);
		callbackHandler = new EventQueue2(this);
		protocolHandler = new DataProviderLogger(callbackHandler);
		transport = new JarTypeFinder(this.endpoint, protocolHandler);
		String str = stat.lookup("use_native_java_caller");
		// Anything other than a case-insensitive "true", including a missing key, turns the flag
		// off.
		useNativeCaller = "true".equalsIgnoreCase(str);
		str = stat.lookup("platform");
		
		if (str != null) {
			// This platform forces the flag on whatever use_native_java_caller says; for example,
			// "false" plus "google_app_engine" gives true.
			if (str.equalsIgnoreCase("google_app_engine")) {
				useNativeCaller = true;
			}
			
			platform = str;
		}
	}
	
	public PathResolver getTransport() {
		return transport;
	}
	
	public String getConfigPath() {
		return configPath;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
	
	public DataProviderLogger getProtocolHandler() {
		return protocolHandler;
	}
	
	public EventQueue2 getCallbackHandler() {
		return callbackHandler;
	}
	
	public void execute(TableAccessor context, Map inputs)
			throws ApiException2 {
		setInputs(((RsbContext) context).getSession(), inputs);
	}
	
	public static void setInputs(RequestContext session, Map inputs)
			throws ApiException2 {
		RsbItem bundle = session.createItem("_input");
		bundle.setFilter("*");
		
		// With null inputs the bundle stays empty, but the request is still prepared and metadata
		// added.
		if (inputs != null) {
			Source itr = ThreadUtil.keysEnumeration(inputs);
			
			while (itr.hasNext()) {
				String name = (String) itr.next();
				Object val = ThreadUtil.mapGet(inputs, name);
				
				// Names with no recognised namespace get a prefix from StringUtil2.prefixKey
				// before being stored.
				if (StringUtil3.lookupNamespace(name) == null) {
					name = StringUtil2.prefixKey(name);
				}
				
				// Strings are set directly, and each List element is added under name + "#" and
				// must be a String; values of any other type are skipped.
				if (val instanceof String) {
					bundle.setValue(name, (String) val);
				} else if (val instanceof List) {
					Iterator iter = ((List) val).iterator();
					
					while (iter.hasNext()) {
						bundle.setValue(name + "#", (String) iter.next());
					}
				}
			}
		}
		
		session.prepareRequest();
		addMetadata(session);
	}
	
	public void setInputRecord(TableAccessor context,
			ConnectionSettings4 inputs) throws ApiException2 {
		RequestContext session = ((RsbContext) context).getSession();
		RsbItem bundle = session.createItem("_input");
		bundle.setFilter("*");
		// The cast means only BusItemAdapter records are accepted; any other ConnectionSettings4
		// throws ClassCastException.
		BusItemAdapter inputs2 = (BusItemAdapter) inputs;
		bundle.mergeFrom(inputs2.getBus(), false);
		session.prepareRequest();
		addMetadata(session);
	}
	
	public TableAccessor createContext(
			FeedHandler input_format,
			OutputStream output_stream,
			OutputStream error_stream) {
		RequestContext session =
				new RequestContext(
						this,
						input_format,
						output_stream,
						error_stream);
		RequestScope parentExt =
				RequestContext2.current();
		
		// a surrounding request scope is looked up but not used
		if (parentExt != null && parentExt.getContext() != null) {
		}
		
		session.options.endpoint = endpoint;
		ValueMapper stat = new ValueMapper(configPath);
		String proxyServer = stat.lookup("proxy_server");
		
		// Each proxy setting is copied only when its key is present, so absent keys leave the
		// RequestContext default unchanged.
		if (proxyServer != null) {
			session.options.proxyServer = proxyServer;
		}
		
		String proxyPort = stat.lookup("proxy_port");
		
		if (proxyPort != null) {
			session.options.proxyPort = proxyPort;
		}
		
		String proxyUser = stat.lookup("proxy_user");
		
		if (proxyUser != null) {
			session.options.proxyUser = proxyUser;
		}
		
		String proxyPassword = stat.lookup("proxy_password");
		
		if (proxyPassword != null) {
			session.options.proxyPassword = proxyPassword;
		}
		
		String proxySsl = stat.lookup("proxy_ssl");
		
		if (proxySsl != null) {
			session.options.proxySsl = proxySsl;
		}
		
		String proxyAuthScheme = stat.lookup("proxy_authscheme");
		
		if (proxyAuthScheme != null) {
			session.options.proxyAuthScheme = proxyAuthScheme;
		}
		
		String proxyAuto = stat.lookup("proxy_auto");
		
		if (proxyAuto != null) {
			session.options.proxyAuto = proxyAuto;
		}
		
		session.options.configPath = configPath;
		session.options.snoValue = snoValue;
		return new RsbContext(session);
	}
	
	public void executeWith(
			TableAccessor context,
			RequestInfo request,
			boolean wantsRedirect) throws ApiException2 {
		RequestContext session = ((RsbContext) context).getSession();
		ODataLinkBuilder lb = new ODataLinkBuilder();
		lb.buildLinks(session, request, wantsRedirect);
		RsbItem bundle = session.createItem("_input");
		StringUtil3.prepareBundle(bundle);
	}
	
	public void executeRequest(TableAccessor context, RequestInfo request)
			throws ApiException2 {
		
		RequestContext session = ((RsbContext) context).getSession();
		GenericParser parser = null;
		boolean isSoap = false;
		String[] tokens = request.getTokens();
		
		// The scan stops at the first token matching the "@soap" prefix; with null or no tokens
		// the generic parser is used.
		for (int i = 0; !isSoap && tokens != null && i < tokens.length; i++) {
			isSoap = StringUtil2.matchesPrefix("@soap", tokens[i]);
		}
		
		if (isSoap) {
			parser = new SoapParser();
		} else {
			parser = new GenericParser();
		}
		
		parser.parse(session, request);
		session.prepareRequest();
		RsbItem bundle = session.createItem("_input");
		StringUtil3.prepareBundle(bundle);
		
		// Copies each "up_" attribute to a value without the prefix; for example "up_name" becomes
		// the value "name".
		if (session.options.copyUpValues) {
			RsbItem result = session.getCurrentItem();
			Vector atts = result.findItems("up_*");
			
			for (int i = 0; i < atts.size(); i++) {
				String att = (String) atts.get(i);
				String value = result.getAttribute(att);
				result.setValue(att.substring("up_".length()), value);
			}
		}
		
		addMetadata(session);
	}
	
	public void release() {
		// Pending callbacks are flushed before the references are dropped; a second call skips the
		// flush because callbackHandler is already null.
		if (callbackHandler != null) {
			callbackHandler.flush();
		}
		
		callbackHandler = null;
		protocolHandler = null;
	}
	
	/**
	 * Runs release when the object is collected, in case it was not called explicitly.
	 */
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
	
	public ClassResolver getEventListener() {
		return eventListener;
	}
	
	public void setEventListener(ClassResolver eventListener) {
		this.eventListener = eventListener;
	}
	
	public static Hashtable getRegistry() {
		return registry;
	}
	
	public static void register(ExpressionSource source, ConnectionSettings4[] records) {
		// A null source is ignored; otherwise one entry is added to each vector, with the result
		// starting as null.
		if (source != null) {
			sources.add(source);
			recordArrays.add(records);
			results.add(null);
		}
	}
	
	/**
	 * New vectors replace the old ones, so indexes from earlier findIndex calls become invalid.
	 */
	public static void resetRegistry() {
		sources = new Vector();
		recordArrays = new Vector();
		results = new Vector();
	}
	
	public static int findIndex(ExpressionSource source) {
		int idx = -1;
		
		for (int i = 0; i < sources.size(); i++) {
			ExpressionSource comp = (ExpressionSource) sources.get(i);
			
			// Matching uses the runtime class, not identity, and the loop keeps the last match:
			// with same-class sources at 0 and 2 it returns 2, and it returns -1 when none
			// matches.
			if (source.getClass() == comp.getClass()) {
				idx = i;
			}
		}
		
		return idx;
	}
	
	public static ConnectionSettings4[] getInputs(int idx) {
		ConnectionSettings4[] result = null;
		
		// An index of -1 gives null, while a source registered with null records gives an empty
		// array.
		if (idx != -1) {
			result = (ConnectionSettings4[]) recordArrays.get(idx);
			
			if (result == null) {
				result = new ConnectionSettings4[0];
			}
		}
		
		return result;
	}
	
	public static void setResult(ConnectionSettings4 result, int idx) {
		// idx must be an existing index, such as one returned by findIndex; -1 makes Vector.set
		// throw.
		results.set(idx, result);
	}
	
	public static ConnectionSettings4 getResult(ExpressionSource source) {
		ConnectionSettings4 result = null;
		int idx = findIndex(source);
		
		// Null both when the source is not registered and when no result has been set for it yet.
		if (idx != -1) {
			result = (ConnectionSettings4) results.get(idx);
		}
		
		return result;
	}
}
