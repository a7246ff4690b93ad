package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ScopeCloner 
{
	public boolean enabled = false, allowed = true;
	public ResultStore parent;
	public Stack stack = new Stack();
	public Hashtable attributes = new Hashtable();
	public Vector children = new Vector();
	public String label, title, host, user, path, url, method, role, caption, tooltip, icon, style, target, script, header, footer, alias, format, hint, prefix, suffix, category;
	public byte[] data;
	public boolean cached, locked, visible, active, expanded, selected;
	// the request's metadata, server and proxy settings, and what the request asked for
	public String metadata, endpoint, configPath, snoValue, action, authToken, rootPath;
	public String proxyServer, proxyPort, proxyUser, proxyPassword, proxySsl, proxyAuthScheme, proxyAuto;
	public boolean copyUpValues;
	// items are queued as they are (a nested run refills the same item), and the names of the items
	// a nested run takes over
	public boolean passThrough;
	// pushed items are handed to the callback as copies rather than as the input item itself
	public boolean copyItems;
	public Vector names = new Vector();
	// the script being run: its tags, the handlers of the nested runs, the operations it has
	// registered and their infos by normalized path, and the file it was read from
	public Stack tagStack = new Stack();
	public Stack handlerStack = new Stack();
	public Hashtable operations = new Hashtable();
	public Hashtable infos = new Hashtable();
	public String file;
	// the operation a called script runs, and the names of the items a called script shares with
	// its caller
	public String operationName;
	public Vector sharedKeys = new Vector();
	public boolean resetInput, detailedOutput;
	// which values of a driver's own request are marked as sensitive: only the input parameters,
	// and only those without a password attribute
	public boolean inputsOnly, skipPasswords;
	// the output settings a request gives with "@" inputs: the JSONP callback name, the column
	// size, and whether the rows are written as a cross table or as a Google gadget
	public String jsonpCallback, columnSize;
	public boolean crossTable, googleGadget;
	// the request's option flags: entries separated by tabs, each a name or "name=value"
	public String flags;
	// the settings of the connection the request runs for
	public EditionSettings executionOptions;
	
	/**
	 * Strings, flags and parent are shared with the original, and so are the stack, attribute and
	 * child entries themselves; only data and the three collections are new.
	 */
	static public ScopeCloner copy(ScopeCloner original)
	{
		ScopeCloner clone = new ScopeCloner();
		clone.label = original.label;
		clone.enabled = original.enabled;
		clone.parent = original.parent;
		clone.title = original.title;
		clone.host = original.host;
		clone.user = original.user;
		clone.path = original.path;
		clone.data = ByteUtil.copyOf(original.data);
		clone.cached = original.cached;
		clone.locked = original.locked;
		clone.url = original.url;
		clone.method = original.method;
		clone.visible = original.visible;
		clone.role = original.role;
		clone.active = original.active;
		clone.expanded = original.expanded;
		clone.allowed = original.allowed;
		clone.caption = original.caption;
		clone.tooltip = original.tooltip;
		clone.icon = original.icon;
		clone.style = original.style;
		clone.target = original.target;
		clone.script = original.script;
		clone.header = original.header;
		clone.footer = original.footer;
		clone.alias = original.alias;
		clone.format = original.format;
		clone.hint = original.hint;
		clone.prefix = original.prefix;
		clone.suffix = original.suffix;
		clone.category = original.category;
		clone.selected = original.selected;
		clone.metadata = original.metadata;
		clone.endpoint = original.endpoint;
		clone.configPath = original.configPath;
		clone.authToken = original.authToken;
		clone.rootPath = original.rootPath;
		clone.snoValue = original.snoValue;
		clone.action = original.action;
		clone.proxyServer = original.proxyServer;
		clone.proxyPort = original.proxyPort;
		clone.proxyUser = original.proxyUser;
		clone.proxyPassword = original.proxyPassword;
		clone.proxySsl = original.proxySsl;
		clone.proxyAuthScheme = original.proxyAuthScheme;
		clone.proxyAuto = original.proxyAuto;
		clone.copyUpValues = original.copyUpValues;
		clone.operationName = original.operationName;
		clone.file = original.file;
		clone.resetInput = original.resetInput;
		clone.detailedOutput = original.detailedOutput;
		clone.inputsOnly = original.inputsOnly;
		clone.skipPasswords = original.skipPasswords;
		clone.jsonpCallback = original.jsonpCallback;
		clone.columnSize = original.columnSize;
		clone.crossTable = original.crossTable;
		clone.googleGadget = original.googleGadget;
		clone.flags = original.flags;
		clone.executionOptions = original.executionOptions;
		clone.tagStack.addAll(original.tagStack);
		clone.handlerStack.addAll(original.handlerStack);
		clone.operations.putAll(original.operations);
		clone.infos.putAll(original.infos);
		// Pushing from index 0 up keeps the same bottom-to-top order as the original stack.
		for(int i = 0; i < original.stack.size(); i++)
		{
			clone.stack.push(original.stack.get(i));
		}
		for(Enumeration e = original.attributes.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			clone.attributes.put(key, original.attributes.get(key));
		}
		// The clone gets its own Vector, so adding or removing children later does not touch the
		// original.
		clone.children.addAll(original.children);
		clone.passThrough = original.passThrough;
		clone.copyItems = original.copyItems;
		clone.appRoot = original.appRoot;
		clone.appBin = original.appBin;
		clone.useLocation = original.useLocation;
		clone.location = original.location;
		clone.names.addAll(original.names);
		clone.sharedKeys.addAll(original.sharedKeys);
		return clone;
	}

	// the chain of handlers the options are run under; a nested authorization run starts without one
	public Object chain;

	// the application's root and bin folders, as the server that runs the scripts gives them
	public String appRoot, appBin;

	// whether the request resolves its paths against the connection's location, and that location
	public boolean useLocation;
	public String location;
}
