package LanneTro;

import java.util.Vector;

/**
 * Connection with an option to cache response data.
 * Results can be filtered using XPath (for XML responses) or paths into
 * JSON content.
 */

public class CachedResponseStream extends Directive
		implements EventSink5, ProgressListener2 {

	/** Storage object for caching XML and processing it via XPath */
	protected PropertyList storage;

	/** Flag indicating what type of storage and processing is done. */
	protected boolean cacheMode = true;

	/** Storage and processing for JSON. */
	private JsonProcessor memoryCache;

	/*****************************************************
	 * Properties.
	 */

	/** Listener receiving the events. */
	private RedisReplyHandler listener;

	/** Path checked after parsing. */
	private String stringOption;

	/** Options to determine type of stripping done. */
	private int processingOptions = 0;

	/**
	 * CachedResponseStream constructor.
	 *
	 * @param a_listener (RedisReplyHandler) the new driver listener
	 * @param a_util (Object) passed to the parent
	 */
	public CachedResponseStream(Object a_listener, Object a_util) {
		// The listener is kept only when it implements RedisReplyHandler; otherwise it stays null
		// and every event method below drops its event.
		super(a_listener, a_util);

		if (a_listener instanceof RedisReplyHandler)
			listener = (RedisReplyHandler) a_listener;

		// produce storage and memory objects
		storage = new PropertyList(this, a_util);
		memoryCache = new JsonProcessor(this, a_util);

		// Exceptions from the initial load are swallowed so construction never fails on them;
		// defaults may then be partly unset.
		try {
			load();
		} catch (DriverException sentry) {
		}
	} // end of constructor

	/**
	 * Release storage before the base cleanup.
	 *
	 * @param a_active boolean
	 */
	@Override
	public void dispose(boolean a_active) {

		// Both stores are released before the parent changes state, so cached XML or JSON never
		// outlives the base cleanup.
		if (storage != null) {
			storage.release(true);
		}

		if (memoryCache != null) {
			memoryCache.release();
		}

		super.dispose(a_active);
	}  // end of dispose()

	/**
	 * Get or set a property value by name. Handles From, CacheContent,
	 * ParseJSON, AttachedFile and StringProcessingOptions; other properties
	 * go to the parent.
	 */
	@Override
	protected String handleConfig(ConfigOption a_part)
			throws DriverException {

		/** Name checked against a property label. */
		if (a_part.is("From")) {

			// Each property branch either returns the current value on a get or applies the value
			// on a set and falls through to return an empty string.
			if (a_part.isQuery()) {
				return "" + super.getFrom();
			} else {
				super.setFrom(a_part.getValue());
			}

		} else if (a_part.is("CacheContent")) {

			if (a_part.isQuery()) {
				return "" + storage.getCacheContent();
			} else {
				storage.setCacheContent(a_part.getBoolean());
			}

		} else if (a_part.is("ParseJSON")) {

			// ParseJSON is write-only: setting it reparses the current response as JSON, and
			// reading it returns an empty string.
			if (!a_part.isQuery()) {
				parseJson();
			}

		} else if (a_part.is("AttachedFile")) {
			// get attached file name
			if (a_part.isQuery()) {
				return getAttachedFile();
			}

			// attach a file
			setAttachedFile(a_part.getValue());

		} else if (a_part.is("StringProcessingOptions")) {
			// get stripping options
			if (a_part.isQuery()) {
				return "" + getProcessingOptions();
			}

			// set stripping options
			setProcessingOptions(a_part.getInteger());

		} else {
			// let the parent handle other properties
			return super.handleConfig(a_part);
		}

		// success - return empty string
		return "";
	}  // end of handleConfig()

	/**
	 * Start of execution: Prepare storage, XML processor and other things.
	 */
	@Override
	public void load() throws DriverException {

		// A timeout of -1 is passed on every load; its meaning is decided by the parent.
		setTimeout(-1L);

		// reset standard content properties (but not CacheContent)
		stringOption = "";

		// reset stripping
		processingOptions = 0;

		// Action 4 resets the request headers; loadSource later runs 1 (GET), 2 (POST) or 5 (PUT).
		setHandler(handler);
		super.performAction(4);

		// default content type
		setContentType("text/xml");

		// reset XML and JSON storage
		storage.endInput();
		// CacheContent is held by the XML store and survives load, since only endInput is called
		// on it, not a setting reset.
		memoryCache.reset();

	}  // end of load()

	/**
	 * GET the URL - run response processing and push errors upward.
	 *
	 * @param a_text (String) the URL
	 */
	@Override
	public void get(String a_text)
			throws DriverException {

		loadSource(a_text, 1);

	}  // end of get()

	/**
	 * POST to the URL - run response processing and push errors upward.
	 *
	 * @param a_text (String) the URL
	 */
	@Override
	public void post(String a_text)
			throws DriverException {

		loadSource(a_text, 2);

	}  // end of post()

	/**
	 * PUT to the URL - run response processing and push errors upward.
	 *
	 * @param a_text (String) the URL
	 */
	@Override
	public void put(String a_text)
			throws DriverException {

		loadSource(a_text, 5);

	}  // end of put()

	/**
	 * Run response processing based on content type and push errors upward.
	 *
	 * @param a_text (String) the URL
	 * @param a_sourceType (int) the action: 1 GET, 2 POST or 5 PUT
	 */
	private void loadSource(String a_text, int a_sourceType)
			throws DriverException {
		// A read failure is held here so parsing still runs on whatever was read; the read error
		// then wins over any parse error.
		DriverException sentry = null;

		// set the URL
		setUrl(a_text);

		// send the request
		try {
			performAction(a_sourceType);
		} catch (DriverException eDrv) {
			sentry = eDrv;  // keep till later, then throw it up-chain ...
		}  // end of try-catch

		// Content type is matched by substring, so "application/xml" and "text/xml" both parse as
		// XML, and a type containing neither logs the decoded text.
		try {
			// parse content by content type
			if (getContentType().indexOf("xml") >= 0)
				parseXml();
			else if (getContentType().indexOf("json") >= 0)
				parseJson();
			else {
				// log plain text
				logTrace(StringUtil.decode(getTransferredData(), getCharset()));
			}
		} catch (DriverException eDrv) {
			// only throw if reading did not fail already
			if (sentry == null)
				throw eDrv;
		} // end of try-catch

		// throw the exception from reading
		if (sentry != null)
			throw sentry;

	} // end of loadSource()

	
	/***************************************************
	 * Parse XML content into the cache.
	 */
	protected void parseXml() {

		// always activate cache mode when handling XML content...
		cacheMode = true;

		// reset cache
		storage.endInput();

		// Entity mode is on only for processing options 2 and 3; options 0 and 1 leave it off.
		storage.setEntityMode(
				(this.processingOptions > 1 ? 1 : 0));

		storage.parseText(TextUtil.toText(getTransferredData()));

		// check whether the path exists
		if (stringOption.length() > 0 && storage.pathExists(stringOption)) {
			// Finding the string option path ends parsing with an exception carrying that node's
			// buffer, so callers see the match as a thrown result.
			storage.requirePath(stringOption);

			// raise exception carrying the node buffer
			throw new DriverException(0,
					storage.getNodeBuffer());
		}		

	}  // end of parseXml()

	/**
	 * Parse JSON content instead of caching XML.
	 */
	private void parseJson() {

		// always de-activate cache mode when handling JSON content...
		cacheMode = false;

		// reset standard content properties
		memoryCache.reset();
		// The JSON processor receives all processing options 0 to 3 unchanged, unlike the XML
		// store which only sees an on/off entity flag.
		memoryCache.setOptions(processingOptions);

		memoryCache.parseText(TextUtil.toText(getTransferredData()));

		// check whether the path exists
		if (stringOption.length() > 0 && memoryCache.pathExists(stringOption)) {
			memoryCache.requirePath(stringOption);

			// raise exception carrying the node buffer
			throw new DriverException(0,
					memoryCache.getNodeBuffer());
		}		
	}  // end of parseJson()


	/**
	 * Supply cached data for a name.
	 *
	 * @param a_name (String) name of value to fetch
	 * @return (String) text found, empty if not found or not in XML mode
	 */
	public String getCachedText(String a_name) {

		// Which store answers depends on the last parse: XML parsing sets cacheMode, JSON parsing
		// clears it.
		if (cacheMode) {
			return storage.getAttribute(a_name);
		} else {
			return "";
		}

	}  // end of getCachedText()

	/**
	 * Check if a path exists in the cached data.
	 *
	 * @param a_path (String) path to check
	 * @return (boolean) true if path found or false if not
	 */
	public boolean isCachedFlag(String a_path) {

		if (cacheMode) {
			return storage.hasXPath(a_path);
		} else {
			return memoryCache.pathExists(a_path);
		}		

	}  // end of isCachedFlag()

	
	/**
	 * Element tracking is held only by the XML store, so this ignores cacheMode.
	 */
	public boolean isTrackingElements() {
		return storage.getTrackElements();
	}

	public void setTrackElements(boolean a_track) {
		storage.setTrackElements(a_track);
	}
	
	public boolean isDomBuilt() {
		
		if (cacheMode) {
			return storage.getBuildDom();
		} else {
			return memoryCache.getBuildDom();
		}		
	}
	
	/**
	 * (De)Activate building the full DOM.
	 * 
	 * @param a_flag
	 */
	public void setBuildDomAll(boolean a_flag) {
		// Both stores get the flag, so switching between XML and JSON keeps the DOM setting.
		storage.setBuildDom(a_flag);
		memoryCache.setBuildDom(a_flag);
	}
	
	/************************************************* 
	 * Cache inspection.
	 */
	
	/**
	 * Read option concerning processing of text.
	 * 
	 * @return int value
	 */
	public int getProcessingOptions() {
		return this.processingOptions;
	}

	/**
	 * Set option concerning processing of text.
	 * 
	 * @param a_flags (int) 0 to 3
	 */
	public void setProcessingOptions(int a_flags) {
		
		// Values outside 0 to 3 are rejected with code 202 and the previous options stay in
		// effect.
		if ((a_flags < 0) || (a_flags > 3)) {
			throw new DriverException(202,
					"StringProcessingOptions may be set to " + "0, 1, 2, or 3.");
		}
		processingOptions = a_flags;

	}  // end of setProcessingOptions()

	
	/**
	 * Collect namespaces defined in current document. [Read-only]
	 *
	 * @return Vector of namespaces, empty if not in XML mode
	 */
	public Vector getNamespaceList() {
		if (cacheMode) {
			return storage.getNamespaces();
		} else {
			return new Vector();
		}
	} // end of getNamespaceList()


	/**
	 * Collect top-level children of current document. [Read-only]
	 * JSON nodes are returned as XML nodes.
	 *
	 * @return Vector of children
	 */
	public Vector getChildNodes() {

		if (cacheMode) {
			return storage.getChildNodes();
		} else {
			// JSON children are wrapped as bare XPathNode objects holding only name and value, so
			// callers can treat both modes alike.
			Vector list = memoryCache.getChildNodes();			
			Vector result = new Vector(); 
			JsonPathNode node;
			XPathNode xmlNode;
			
			for (int i=0; i < list.size(); i++) {
				
				node = (JsonPathNode) list.get(i);
				
				xmlNode = new XPathNode(null, new PathEntry(node.getName()), new Vector(), new Vector(), 0, 0);
				xmlNode.setText(node.getValue());
				
				result.add(xmlNode);
			}
			
			return result;
		}  // end cond.
	} // end of getChildNodes()


	/**
	 * Return node name at current scan position. [Read-only]
	 *
	 * @return (String) current node name
	 */
	public String getNodeName() {

		if (cacheMode) {
			return storage.getNodeName();
		} else {
			return memoryCache.getNodeName();
		}
	} // end of getNodeName()


	/**
	 * Return element tag at current scan position. [Read-only]
	 *
	 * @return (String) current node tag - "" if not in XML mode
	 */
	public String getNodeTag() {

		if (cacheMode) {
			return storage.getNodeTag();
		} else {
			return "";
		}		

	} // end of getNodeTag()

	/**
	 * Return the name of the parent of the current node. [Read-only]
	 *
	 * @return (String) parent name
	 */
	public String getParentName() {

		if (cacheMode) {
			return storage.getParentName();
		} else {
			return memoryCache.getParentName();			
		}

	} // end of getParentName()


	/**
	 * Return path of current node. [read-only]
	 *
	 * @return (String) path of current scan position
	 */
	public String getXPathValue() {

		if (cacheMode) {
			return storage.getXPathValue();
		} else {
			return memoryCache.getXPathValue();
		}		

	} // end of getXPathValue()

	/**
	 * Set a new path to scan.
	 *
	 * @param a_path (String) new path
	 *
	 * @throws DriverException if the path cannot be set
	 */
	public void setPathValue(String a_path)
			throws DriverException {

		if (cacheMode) {
			storage.requirePath(a_path);
		} else {
			memoryCache.requirePath(a_path);
		}

	} // end of setPathValue()

	/**
	 * Return node label at scan position. [read-only]
	 *
	 * @return (String) node label - "" if not in XML mode
	 */
	public String getNodeLabel() {

		if (cacheMode) {
			return storage.getNodeLabel();
		} else {
			return "";
		}		

	} // end of getNodeLabel()

	/**
	 * Return start tag text. [read-only]
	 *
	 * @return (String) start tag text
	 */
	public String getStartTagText() {

		if (cacheMode) {
			return storage.getStartTagText();
		} else {
			return memoryCache.getStartTagText();
		}
	} // end of getStartTagText()


	/**
	 * Return data of the current node. [Read-only]
	 *
	 * @return (String) node data
	 */
	public String getNodeBuffer() {

		if (cacheMode) {
			return storage.getNodeBuffer();
		} else {
			return memoryCache.getNodeBuffer();
		}		

	} // end of getNodeBuffer()


	/**
	 * List all attributes of the current element. [read-only]
	 *
	 * @return Vector of attributes, empty if not in XML mode
	 */
	public Vector getCurrentAttributes() {

		if (cacheMode) {
			return storage.getCurrentAttributes();
		} else {
			return new Vector();
		}

	} // end of getCurrentAttributes()


	/**
	 * Read path checked after parsing.
	 */
	public String getStringOption() {
		return this.stringOption;
	}

	/**
	 * Set path checked after parsing.
	 */
	public void setStringOption(String a_text) {

		// An empty string turns the path check after parsing off; null is not guarded and would
		// fail in parseXml or parseJson.
		stringOption = a_text;

	}  // end of setStringOption()


	
	/****************************************** 
	 * Event dispatching.
	 */
	
	@Override
	public void onError(int a_code, String a_message) {
		if (listener != null) {
			listener.putStatus(a_code, a_message);
		}
	}

	@Override
	public void fireEndTransfer(int a_length) {
		if (listener != null) {
			listener.putLength(a_length);
		}
	}

	@Override
	public void fireTransferProgress(int a_length, long a_mod, int a_extralen, byte[] a_bData) {
		if (listener != null) {
			listener.putBlob(a_length, a_mod, a_extralen, a_bData);
		}
	}

	@Override
	public void fireStartTransfer(int a_type) {
		if (listener != null) {
			listener.putInt(a_type);
		}
	}

	@Override
	public void fireSslStatus(String a_nameSpace, int a_type, String a_name, String a_data) {
		// The data argument is not passed on; the listener receives only namespace, type and name.
		if (listener != null) {
			listener.putBulk(a_nameSpace, a_type, a_name);
		}
	}

	@Override
	public void fireRedirect(String a_nameSpace, boolean[] a_bits) {
		if (listener != null) {
			listener.putBooleans(a_nameSpace, a_bits);
		}
	}

	@Override
	public void onErrorText(int a_type, String a_name) {
		if (listener != null) {
			listener.putError(a_type, a_name);
		}
	}
	
	@Override
	public void fireHeader(String a_name, String a_text) {
		// Header and cookie events are passed on only while no error is pending.
		if (listener != null && lastError == null) {
			listener.putString(a_name, a_text);
		}
	}

	@Override
	public void fireSetCookie(String a_nameSpace, String a_label, String a_tag, String a_name, String a_value, boolean a_protected) {
		if (listener != null && lastError == null) {
			listener.putEntry(a_nameSpace, a_label, a_tag, a_name, a_value, a_protected);
		}
	}

	@Override
	public void logCoded(int a_value, String a_name) {
		if (listener != null) {
			listener.putCoded(a_value, a_name);
		}
	}

	@Override
	public void fireStatusLine(String a_nameSpace, int a_index, String a_value) {
		if (listener != null) {
			listener.putIndexed(a_nameSpace, a_index, a_value);
		}
	}
	
	@Override
	public void fireLog(int a_linenum, String a_value, String a_name) {
		if (listener != null) {
			listener.putPair(a_linenum, a_value, a_name);
		}
	}

	public void logTrace(String a_entry) {
		if (listener != null) {
			listener.putKey(a_entry);
		}
	}

	public void logDebug(String a_entry) {
		if (listener != null) {
			listener.putValue(a_entry);
		}
	}

	public void logRecord(String a_method, String a_label, String a_value, boolean a_appended) {
		if (listener != null) {
			listener.putTriple(a_method, a_label, a_value, a_appended);
		}
	}

	public void fireTextEvent(String a_entry) {
		if (listener != null) {
			// Text and raw events reuse the four-part record calls with empty method and value and
			// appended false.
			listener.putTriple("", a_entry, "", false);
		}
	}

	public void logInfo(String a_entry) {
		if (listener != null) {
			listener.putCount(a_entry);
		}
	}

	public void logList(String a_entry, String[] a_list) {
		if (listener != null) {
			listener.putArray(a_entry, a_list);
		}
	}

	public void logWarn(String a_entry) {
		if (listener != null) {
			listener.putName(a_entry);
		}
	}

	public void logError(String a_entry) {
		if (listener != null) {
			listener.putLabel(a_entry);
		}
	}

	public void logFatal(String a_entry) {
		if (listener != null) {
			listener.putTag(a_entry);
		}
	}

	public void logPair(String a_entry, String a_value) {
		if (listener != null) {
			listener.putField(a_entry, a_value);
		}
	}

	public void logRecordTo(String a_method, String a_label, String a_value, boolean a_appended) {
		if (listener != null) {
			listener.putFlagged(a_method, a_label, a_value, a_appended);
		}
	}

	public void fireRawEvent(String a_entry) {
		if (listener != null) {
			listener.putFlagged("", a_entry, "", false);
		}
	}

	public void writeAttributeValue(String a_entry, String a_value) {
		if (listener != null) {
			listener.putMapping(a_entry, a_value);
		}
	}  // end of writeAttributeValue()
	
	
}  // end of class CachedResponseStream
