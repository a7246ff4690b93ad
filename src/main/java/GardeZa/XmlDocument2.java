/*
 * Lenient, incremental XML parser, tolerant of some HTML, that reports markup and text to an
 * optional CsvWriter handler and can build an XmlElement tree that is navigated with simple slash
 * paths. Input enters through appendInput, is added to inputBuffer and consumed by the scan state
 * machine. scan can stop at any chunk boundary and resume on the next call, because all progress
 * lives in the state and offset fields. Those offsets into inputBuffer are shared by the scan loop
 * and the emit, flush and getter helpers, so each helper must run while the offsets still describe
 * the construct just scanned. finishDocument checks the end state, and parseFull chains reset,
 * append, finish and selection of the top node. selectNode and setXPath then move currentNode for
 * the node getters.
 */
package GardeZa;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class XmlDocument2 extends ComponentBase {
	/**
	 * Used only by parseDeclaration to split name=value pairs. Group 1 is the name and group 2 an
	 * optional opening quote. Group 3 is the value: it runs to the matching quote when quoted, or
	 * over word characters when bare, and the trailing \2? consumes the closing quote. For a="x y"
	 * group 3 is x y; for a=xy it is xy.
	 */
	private static RegexHelper2 ATTRIBUTE_PATTERN = new RegexHelper2(
			"(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");
	/**
	 * Class table indexed directly by char value, so every char has an entry. 0x6 marks a char
	 * that may both start and continue a name; 0x4 alone marks one that may only follow the first
	 * char. Instances share this array until ensureOwnFlags gives one its own copy.
	 */
	public static final byte[] CHAR_FLAGS = new byte[65536];

	// bit 1: whitespace, bit 2: name start character, bit 4: name character
	static {
		// Space, tab, line feed, carriage return and form feed form the whitespace set used by the
		// scanner and the trimming code; only state 31 uses Character.isWhitespace instead.
		CHAR_FLAGS[32] |= 0x1;
		CHAR_FLAGS[9] |= 0x1;
		CHAR_FLAGS[10] |= 0x1;
		CHAR_FLAGS[13] |= 0x1;
		CHAR_FLAGS[12] |= 0x1;
		// Colon and underscore may start names. The colon is also what later splits a qualified
		// name into prefix and local part.
		CHAR_FLAGS[58] |= 0x6;
		CHAR_FLAGS[95] |= 0x6;
		for (int i = 65; i <= 90; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 97; i <= 122; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 192; i <= 214; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 216; i <= 246; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 248; i <= 767; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 880; i <= 893; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 895; i <= 8191; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 8204; i <= 8205; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 8304; i <= 8591; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 11264; i <= 12271; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 12289; i <= 55295; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 63744; i <= 64975; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 65008; i <= 65533; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		// From here on, chars get only the continuation bit: '-', '.', the middle dot, digits,
		// combining marks and one further range. setAllowLeadingDigit can add the start bit to
		// digits for a single instance.
		CHAR_FLAGS[45] |= 0x4;
		CHAR_FLAGS[46] |= 0x4;
		CHAR_FLAGS[183] |= 0x4;
		for (int i = 48; i <= 57; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}
		for (int i = 768; i <= 879; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}
		for (int i = 8255; i <= 8256; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}
	}

	/**
	 * Per-instance view of the class table. It remains the shared array until ensureOwnFlags
	 * copies it, so a change made for one parser leaves the others untouched.
	 */
	private byte[] charFlags = CHAR_FLAGS;
	/**
	 * Scanner state kept across appendInput calls. 0 is plain text and 8 is "after a complete
	 * construct, skipping whitespace"; the other values track the markup being read, as handled in
	 * scan.
	 */
	private int state = 0;
	/**
	 * Interns element and attribute names sliced from inputBuffer; resetState replaces it on every
	 * reset.
	 */
	private StringPool stringFactory = null;
	private String elementName = null;
	private String attributeName = null;
	/**
	 * Received input, or only the unconsumed tail when keepText is off and appendCompacted trims
	 * it. Every offset field below indexes into it.
	 */
	protected StringBuffer inputBuffer = null;
	private boolean namespaceAware = false;
	private boolean buildTree = false;
	/**
	 * Decides whether inputBuffer keeps the whole document. getNodeText and getNodeContent slice
	 * the buffer by offsets stored in nodes, so they return empty when this is false; in that case
	 * appendCompacted also discards consumed input.
	 */
	private boolean keepText = true;
	private boolean htmlComments = false;
	/**
	 * Qualified names of open elements, pushed by readTagName and popped by endElement, only in
	 * namespace-aware mode. It is used to detect mismatched and unclosed tags.
	 */
	protected Vector openTags = null;
	/**
	 * Scoped namespace declarations. readTagName opens a group per element, xmlns attributes add
	 * to that group and endElement closes it; prefix lookups search it.
	 */
	private ResultStack namespaceStack;
	/**
	 * Declarations in parse order; setXPath rebinds this field to the selected node's own list.
	 */
	protected Vector namespaces = null;
	private boolean recordNamespaces = true;
	private String lastXPath = "";
	private boolean resolveXPath = true;
	/**
	 * Attributes of the tag being scanned. startElement replaces it with a fresh Vector, so each
	 * built element keeps its own list, and setXPath rebinds it to the selected node's list.
	 */
	protected Vector attributes = null;
	/**
	 * While the tree is built, holds the innermost open element. startElement makes a new child of
	 * it the current value, and endElement attaches that child to its parent and steps back up. An
	 * element without a parent is not stepped past, so after a balanced document this holds the
	 * outermost element.
	 */
	protected XmlElement rootNode = null;
	/**
	 * Node chosen by setXPath; all node getters read from it and return empty or zero while it is
	 * null.
	 */
	protected XmlElement currentNode = null;
	/**
	 * Node and path text of the last selectNode call. The node is reused only for a repeated
	 * absolute path, and appendInput invalidates it by clearing lastXPathString.
	 */
	private XmlElement cachedXPathNode;
	private String lastXPathString;
	/**
	 * Bit 0x1 tolerates unknown attribute prefixes and 0x2 unknown element prefixes. Both start
	 * set, so by default an unknown prefix goes to reportCode instead of being raised as
	 * ApiException.
	 */
	private int ignoreFlags = 3;
	private boolean handleNewlines = true;
	private boolean inScript = false;
	private boolean preserveWhitespace = false;
	private boolean errorOnEmptyAttr = false;
	/**
	 * Index in inputBuffer of the next char to scan; it equals the end of the buffer once a chunk
	 * is fully consumed.
	 */
	private int position = 0;
	/**
	 * Offsets into inputBuffer. textStart is where raw, undelivered input begins and where
	 * appendCompacted cuts. tagStart is the end of the construct just read. textEnd..contentEnd is
	 * pending character data, nameStart..nameEnd the name or value being read, and
	 * refStart..refEnd the reference name after '&'.
	 */
	private int textStart;
	private int tagStart;
	private int textEnd;
	private int contentEnd;
	private int nameStart;
	private int nameEnd;
	private int refStart;
	private int refEnd;
	/**
	 * Collects an attribute value that contains entity references: literal segments and resolved
	 * references are appended in order, and getValue adds the last segment.
	 */
	private StringBuffer entityBuffer = new StringBuffer();
	private boolean inEntity = false;
	/**
	 * Index of the '<' that opened the most recent tag; used as a bound stored in tree nodes.
	 */
	private int elementStart;
	private CsvWriter handler = null;
	/**
	 * When true, parseTo calls throwLastError after each chunk.
	 */
	private boolean checkPending = true;
	private boolean allowLeadingDigit = false;
	private boolean noEntities = false;
	private boolean useLocalNames = true;
	private boolean rawEntities = false;
	private boolean keepAttributes = false;
	/**
	 * Value 1 makes resolveEntity decode references even without tree building.
	 */
	private int entityMode = 0;
	private String encoding = "";
	/**
	 * One ResourceRef per open element in namespace-aware mode, pushed and popped by
	 * resolveElement. declareNamespace fills in unresolved URIs in place.
	 */
	private Stack<ResourceRef> elementStack = new Stack();

	/**
	 * A listener that is not a CsvWriter is ignored, leaving handler null so every fire method
	 * does nothing. config goes to the base class.
	 */
	public XmlDocument2(Object listener, Object config) {
		super(config);

		if ((listener instanceof CsvWriter)) {
			this.handler = ((CsvWriter) listener);
		}

		initialize();
	}

	@Override
	public void close(boolean isDone) {
		this.openTags = null;
		this.namespaceStack = null;
		this.attributes = null;
		this.namespaces = null;
		this.stringFactory = null;
		this.rootNode = null;
		this.currentNode = null;
		this.inputBuffer = null;
		super.close(isDone);
	}

	public void free() { close(true); }

	@Override
	protected String getOrSetProperty(ConfigEntry setting) throws ApiException {
		if (setting.matchesKey("IgnoreBadAttributePrefixes")) {
			if (setting.isBare())
				return "" + getIgnoreBadAttributePrefixes();
			setIgnoreBadAttributePrefixes(setting.getBoolean());
		} else if (setting.matchesKey("IgnoreBadElementPrefixes")) {
			if (setting.isBare())
				return "" + getIgnoreBadElementPrefixes();
			setIgnoreBadElementPrefixes(setting.getBoolean());
		} else if (setting.matchesKey("CacheContent")) {
			if (setting.isBare())
				return "" + isCacheContent();
			setCacheContent(setting.getBoolean());
		} else if (setting.matchesKey("HTMLComments")) {
			if (setting.isBare())
				return "" + this.htmlComments;
			this.htmlComments = setting.getBoolean();
		} else if (setting.matchesKey("ResolveXPathOnSet")) {
			if (setting.isBare())
				return "" + this.resolveXPath;
			this.resolveXPath = setting.getBoolean();
		} else if (setting.matchesKey("CustomNamespace")) {
			if (setting.isBare())
				return "";
			declareNamespace(setting.getValue());
		} else if (setting.matchesKey("PreserveWhitespace")) {
			if (setting.isBare())
				return "" + this.preserveWhitespace;
			this.preserveWhitespace = setting.getBoolean();
		} else if (setting.matchesKey("ErrorOnEmptyAttr")) {
			if (setting.isBare())
				return "" + this.errorOnEmptyAttr;
			this.errorOnEmptyAttr = setting.getBoolean();
		} else if ((setting.matchesKey("HasXPath")) && (!setting.isBare()))
			return "" + matchesXPath(setting.getValue());
		else if (setting.matchesKey("CheckPendingException")) {
			if (setting.isBare())
				return "" + this.checkPending;
			this.checkPending = setting.getBoolean();
		} else if (setting.matchesKey("AllowLeadingDigit")) {
			if (setting.isBare())
				return "" + isAllowLeadingDigit();
			setAllowLeadingDigit(setting.getBoolean());
		} else if ((setting.matchesKey("XContents")) && (setting.isBare()))
			return getNodeContent();
		else if ((setting.matchesKey("RawText")) && (setting.isBare()))
			return getRawText();
		else {
			return super.getOrSetProperty(setting);
		}
		return "";
	}

	protected void setEntityMode(int mode) {
		this.entityMode = mode;
	}

	/**
	 * Takes "prefix:uri" split at the first colon, so p:urn:x gives prefix p and URI urn:x; text
	 * without a colon is ignored. While elements are open, it fills the URI of every stacked ref
	 * whose label equals the prefix and whose URI is still empty, and adds no scope entry.
	 * Otherwise the namespace becomes a document-level entry on namespaceStack.
	 */
	public void declareNamespace(String ns) {
		int position = ns.indexOf(":");
		if (position > -1) {
			String prefix = ns.substring(0, position);
			String uri = ns.substring(position + 1);
			XmlNamespace xmlns = new XmlNamespace(uri, prefix);
			if (this.recordNamespaces) {
				this.namespaces.add(xmlns);
			}

			int size = this.elementStack.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					ResourceRef ref = this.elementStack.get(i);
					if ((ref.label.equals(prefix)) && (ref.directory.equals(""))) {
						ref.directory = uri;
					}
				}
			} else
				this.namespaceStack.add(xmlns);
		}
	}

	public void setIgnoreBadAttributePrefixes(boolean ignore) {
		// Sets or clears only bit 0x1; for example 3 with false becomes 2, keeping the element
		// bit.
		this.ignoreFlags = (ignore ? this.ignoreFlags | 0x1 : this.ignoreFlags & 0xFFFFFFFE);
	}

	public boolean getIgnoreBadAttributePrefixes() {
		return (this.ignoreFlags & 0x1) != 0;
	}

	public void setIgnoreBadElementPrefixes(boolean ignore) {
		this.ignoreFlags = (ignore ? this.ignoreFlags | 0x2 : this.ignoreFlags & 0xFFFFFFFD);
	}

	public boolean getIgnoreBadElementPrefixes() {
		return (this.ignoreFlags & 0x2) != 0;
	}

	/**
	 * Raw slice from textStart to tagStart: input from the end of the last delivered construct up
	 * to the end of the one just scanned, with entities undecoded.
	 */
	public String getRawText() {
		return ByteUtils.slice(this.inputBuffer, this.textStart, this.tagStart);
	}

	/**
	 * Pending character data, or empty when the range is empty or inverted.
	 */
	public String getText() {
		return this.contentEnd <= this.textEnd ? "" : ByteUtils.slice(this.inputBuffer, this.textEnd, this.contentEnd);
	}

	public String getName() {
		return ByteUtils.slice(this.inputBuffer, this.nameStart, this.nameEnd);
	}

	/**
	 * For a value with references, appends the final literal segment to entityBuffer and returns
	 * the whole value. This mutates the buffer, so it must run once per attribute, as
	 * finishAttribute does. Otherwise it slices nameStart..nameEnd, which is empty for a valueless
	 * attribute because nameEnd then lies before nameStart.
	 */
	public String getValue() {
		if (this.inEntity) {
			if (this.nameStart < this.nameEnd) {
				this.entityBuffer.append(ByteUtils.slice(this.inputBuffer, this.nameStart, this.nameEnd));
			}
			return this.entityBuffer.toString();
		}
		return this.nameEnd <= this.nameStart ? "" : ByteUtils.slice(this.inputBuffer, this.nameStart, this.nameEnd);
	}

	public String getBufferText(int startPos, int endPos) {
		return ByteUtils.slice(this.inputBuffer, startPos, endPos);
	}

	private void initialize() {
		this.openTags = new Vector();
		this.namespaceStack = new ResultStack();
		this.attributes = new Vector();
		this.namespaces = new Vector();
		resetState();
	}

	/**
	 * Returns to text state: all offsets at zero, a fresh pool and buffer, emptied tag, scope and
	 * attribute lists, no tree, and utf-8 encoding. The Vectors are cleared in place rather than
	 * replaced.
	 */
	private void resetState() {
		this.state = 0;
		this.inScript = false;
		this.elementName = "";
		this.attributeName = "";
		this.position = 0;
		this.elementStart = 0;
		this.textStart = (this.tagStart = this.textEnd = this.contentEnd = this.nameStart = this.nameEnd = this.refStart = this.refEnd = 0);

		this.openTags.clear();
		this.namespaceStack.clear();
		this.rootNode = (this.currentNode = null);

		this.attributes.clear();
		this.namespaces.clear();

		this.stringFactory = new StringPool();
		this.inputBuffer = new StringBuffer();

		setEncoding("utf-8");
	}

	String getAttributeName(int index) throws ApiException {
		return ((XmlAttribute) this.attributes.elementAt(index)).getName();
	}

	String getAttributeValue(int index) throws ApiException {
		return ((XmlAttribute) this.attributes.elementAt(index)).getValue();
	}

	/**
	 * Linear search by qualified name, where the first match wins. A missing name returns empty,
	 * or throws 107 when ErrorOnEmptyAttr is set.
	 */
	String getAttributeValueByName(String xpath) throws ApiException {
		for (int i = 0; i < this.attributes.size(); i++) {
			XmlAttribute attribute = (XmlAttribute) this.attributes.elementAt(i);
			if (attribute.getName().equals(xpath)) {
				return attribute.getValue();
			}
		}

		if (this.errorOnEmptyAttr) {
			throw new ApiException(107, "Attribute does not exist.");
		}

		return "";
	}

	public void writeInput(String csvWriter) throws ApiException {
		appendInput(csvWriter);
	}

	/**
	 * Delivers pending text and resets, without the end-state checks that finishDocument makes.
	 */
	public void finish() throws ApiException {
		resetParser();
	}

	public boolean hasNode(String xpath) throws ApiException {
		return matchesXPath(xpath);
	}

	/**
	 * Unlike matchesXPath, moves currentNode to the match on success. An empty path, '.' or a
	 * missing tree gives false without throwing.
	 */
	public boolean xpathSelects(String xpath) {
		if ((xpath == null) || (xpath.equals("")) || (xpath.equals("."))) {
			return false;
		}

		if (this.rootNode == null) {
			return false;
		}

		return setXPath(xpath);
	}

	public void setCacheContent(boolean enable) {
		this.keepText = enable;
	}

	public boolean isCacheContent() {
		return this.keepText;
	}

	public Vector getAttributes() {
		// Attributes of the selected node, or of the tag being scanned when nothing is selected.
		return this.currentNode != null ? this.currentNode.attributes : this.attributes;
	}

	void addAttribute(String name, String uri, String prefix, String value) {
		this.attributes.add(new XmlAttribute(name, uri, prefix, value));
	}

	public XmlElement getElement(int index) throws ApiException {
		checkElementIndex(index);
		return this.currentNode.getChildAt(index);
	}

	public int getChildCount() { return this.currentNode == null ? 0 : this.currentNode.getChildCount(); }

	void checkElementIndex(int index) throws ApiException {
		// Valid indexes run from 0 to the selected node's child count minus one.
		if ((index < 0) || (index >= this.currentNode.getChildCount())) {
			throw new ApiException(202, "Invalid ElementIndex.");
		}
	}

	public Vector getChildren() {
		if (this.currentNode == null) {
			return new Vector();
		}
		return this.currentNode.getChildren();
	}

	public XmlNamespace getNamespace(int namespaceIndex) throws ApiException {
		checkNamespaceIndex(namespaceIndex);
		return (XmlNamespace) this.namespaces.elementAt(namespaceIndex);
	}

	void checkNamespaceIndex(int index) throws ApiException {
		if ((index < 0) || (index >= this.namespaces.size())) {
			throw new ApiException(202, "Invalid NamespaceIndex.");
		}
	}

	public Vector getNamespaces() {
		return this.namespaces;
	}

	public int namespaceCount() {
		return this.namespaces.size();
	}

	public boolean isAllowLeadingDigit() {
		return this.allowLeadingDigit;
	}

	/**
	 * Adds or removes the name-start bit on '0' to '9'. With it set, "<1a>" opens a tag instead of
	 * staying text, because state 2 tests that bit. The table is copied before enabling, and
	 * digits never carry the bit in the shared table, so disabling leaves the shared table as it
	 * was.
	 */
	public void setAllowLeadingDigit(boolean allow) {
		if (allow) {
			ensureOwnFlags();
		}

		for (int i = 48; i < 58; i++) {
			this.charFlags[i] = (byte) (allow ? this.charFlags[i] | 0x2 : this.charFlags[i] & ~0x2);
		}
		this.allowLeadingDigit = allow;
	}

	/**
	 * Enabling also turns on namespace awareness and text caching. Disabling turns caching off but
	 * leaves namespace awareness as it was, so setCacheContent must follow this call to take
	 * effect.
	 */
	public void setBuildTree(boolean enable) {
		this.buildTree = enable;
		if (enable) {
			this.namespaceAware = true;
			this.keepText = true;
		} else {
			this.keepText = false;
		}
	}

	public void setNamespaceAware(boolean enable) {
		this.namespaceAware = enable;
	}

	public void setBuildDom(boolean enable) { setBuildTree(enable); }

	public void setLenient(boolean enable) { setBuildTree(enable); }

	/**
	 * Inverts: ignoring namespaces makes the non-namespace paths strip prefixes from reported
	 * names.
	 */
	public void setIgnoreNamespaces(boolean ignore) { this.useLocalNames = !ignore; }

	public void parse(String csvWriter, boolean csvField) throws ApiException {
		parseFull(csvWriter, csvField, true);
	}

	public void parse(String text) throws ApiException { parse(text, true); }

	public void reset() { resetParser(); }

	/**
	 * csvRecord chooses a reset first, and csvTrailer makes input without any element an error.
	 * Tree building is forced and the input parsed as one chunk. After the end-state checks, "/"
	 * selects the top node, whose attributes and namespaces become current; a missing tree throws
	 * 210 from setXPath.
	 */
	public void parseFull(String csvWriter, boolean csvTrailer, boolean csvRecord) throws ApiException {
		if (csvRecord) {
			resetParser();
		}

		setBuildTree(true);

		appendInput(csvWriter);

		finishDocument(csvTrailer);

		assertXPath("/");
	}

	public void appendInput(String csvWriter) throws ApiException {
		// Clears the path cache, because new input can change the tree.
		this.lastXPathString = "";

		if (this.keepText)
			this.inputBuffer.append(csvWriter);
		else {
			appendCompacted(csvWriter);
		}

		int inputLen = csvWriter.length();
		// Computed after appendCompacted, which may rebase position, so endPos stays the index
		// where the new chunk ends. For example, position 12 after compaction and a 5-char chunk
		// make scan stop at 17.
		int endPos = this.position + inputLen;

		parseTo(endPos);
	}

	/**
	 * In text state, after a construct or inside a text reference, and with no pending range set,
	 * everything up to position counts as pending text. That text is delivered as plain text
	 * before the reset.
	 */
	public void resetParser() {
		if ((this.textEnd >= this.contentEnd) && ((this.state == 8) || (this.state == 0) || (this.state == 14))) {
			this.contentEnd = this.position;
		}
		flushText(0);
		resetState();
		this.lastXPath = "";
		this.lastXPathString = "";
		this.cachedXPathNode = null;
		setLastError((Exception) null);
	}

	/**
	 * Trailing text goes out first, with trailing whitespace split off, so the handler sees it
	 * even when a check then throws. It then fails on open elements in namespace-aware mode (206),
	 * on a missing tree when csvTrailer asks for one (210), and on input ending inside markup,
	 * meaning any state but 0 or 8 (205).
	 */
	void finishDocument(boolean csvTrailer) throws ApiException {
		this.tagStart = this.position;

		if ((this.textEnd >= this.contentEnd) && ((this.state == 8) || (this.state == 0) || (this.state == 14))) {
			this.contentEnd = this.position;
		}

		flushText(2);

		if ((this.namespaceAware) && (this.openTags.size() > 0)) {
			throw new ApiException(206, "Document contains unbalanced elements.");
		}

		if ((this.buildTree) && (csvTrailer) && (this.rootNode == null)) {
			throw new ApiException(210, "DOM tree unavailable: no XML markup was found in input text.");
		}

		if ((this.state != 0) && (this.state != 8))
			throw new ApiException(205, "Invalid end state for parser.");
	}

	public String getNodeText() {
		// Slices line..depth of the selected node. endElement sets depth to the index just past
		// the closing tag, and line comes from the node's construction.
		return (this.currentNode != null) && (this.keepText)
				? getBufferSlice(this.currentNode.line, this.currentNode.depth)
				: "";
	}

	public String getNodeContent() {
		// Slices column..flags. endElement sets flags to the '<' of the closing tag, or to column
		// for an empty-element tag, which makes the slice empty.
		return (this.currentNode != null) && (this.keepText)
				? getBufferSlice(this.currentNode.column, this.currentNode.flags)
				: "";
	}

	public String getBufferSlice(int startPos, int endPos) {
		return ByteUtils.slice(this.inputBuffer, startPos, endPos);
	}

	public String getNodeName() {
		return this.currentNode == null ? "" : this.currentNode.getName();
	}

	public String getNodeValue() {
		return this.currentNode == null ? "" : this.currentNode.getLocalName();
	}

	public String getParentName() {
		return (this.currentNode != null) && (this.currentNode.getParent() != null)
				? this.currentNode.getParent().getName()
				: "";
	}

	public int getNodeLevel() {
		return this.currentNode == null ? 0 : this.currentNode.getNodeCount();
	}

	public String getNodePrefix() {
		return this.currentNode == null ? "" : this.currentNode.getPrefix();
	}

	public String getNodeInnerText() {
		return this.currentNode == null ? "" : this.currentNode.text.toString();
	}

	public String getLastXPath() {
		return this.lastXPath;
	}

	public boolean matchesXPath(String xpath) {
		if ((xpath == null) || (xpath.equals("")) || (xpath.equals("."))) {
			return false;
		}

		if (this.rootNode == null) {
			return false;
		}

		return selectNode(xpath) != null;
	}

	public boolean hasXPath(String xpath) { return matchesXPath(xpath); }

	public void selectPath(String xpath) throws ApiException { assertXPath(xpath); }

	public String getSelectedText() { return getNodeInnerText(); }

	/**
	 * A repeated absolute path returns the cached node, while a relative path is re-evaluated
	 * every time because it depends on currentNode. A leading '/' anchors at the built top node,
	 * and so does any path when nothing is selected. The rest splits on '/'; StringTokenizer drops
	 * empty segments, so "a//b" behaves like "a/b". With no segments, as for "/", the anchor
	 * itself is the result. The result, null included, is cached.
	 */
	public XmlElement selectNode(String xpath) {
		if (xpath.equals(this.lastXPathString)) {
			if (this.lastXPathString.startsWith("/")) {
				return this.cachedXPathNode;
			}
		}
		this.lastXPathString = xpath;

		boolean irel = false;
		if (xpath.startsWith("/")) {
			irel = true;
			xpath = xpath.substring(1);
		}

		XmlElement pivot = null;
		if ((irel) || (this.currentNode == null)) {
			pivot = this.rootNode;
		} else {
			pivot = this.currentNode;
		}

		StringTokenizer st = new StringTokenizer(xpath, "/");
		if (st.hasMoreTokens()) {
			if (pivot != null) {
				pivot = pivot.selectTokens(st, irel);
			}
		}

		this.cachedXPathNode = pivot;

		return pivot;
	}

	public void assertXPath(String xpath) throws ApiException {
		// An empty path or '.' is a no-op. Otherwise a path that matches nothing throws 207.
		if ((xpath == null) || (xpath.equals("")) || (xpath.equals("."))) {
			return;
		}
		if (!setXPath(xpath))
			throw new ApiException(207, "Invalid XPath.");
	}

	/**
	 * On a match, the node's own attribute and namespace lists become the parser's, so index-based
	 * getters read the selected node. lastXPath stores the node's getPath() when resolveXPath is
	 * on, else the path as given. A miss leaves currentNode, both lists and lastXPath unchanged.
	 */
	public boolean setXPath(String xpath) {
		if ((xpath == null) || (xpath.equals("")) || (xpath.equals("."))) {
			return false;
		}

		if (this.rootNode == null) {
			throw new ApiException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
		}

		XmlElement pivot = selectNode(xpath);
		if (pivot != null) {
			this.currentNode = pivot;
			this.attributes = this.currentNode.attributes;
			this.namespaces = this.currentNode.namespaces;
			if (this.resolveXPath)
				xpath = pivot.getPath();
			this.lastXPath = xpath;
		}

		return pivot != null;
	}

	/**
	 * Sends resolved reference text as its own text event and adds it to the open node. It then
	 * marks input through contentEnd as delivered, so the reference is not reported again as raw
	 * text. Empty text changes nothing.
	 */
	private void appendText(String text) {
		if (text.length() > 0) {
			fireText(text);
			if ((this.buildTree) && (this.rootNode != null)) {
				StringBuilder sb = new StringBuilder();
				this.rootNode.text = (sb.append(this.rootNode.text).append(text).toString());
			}

			this.textStart = this.tagStart;
			this.textEnd = this.contentEnd;
		}
	}

	/**
	 * Delivers pending data textEnd..contentEnd. With nothing pending, it only advances textEnd to
	 * position, except right after a construct when whitespace is not preserved. Type 0 sends all
	 * of it as text and type 1 all as whitespace. Type 2 splits trailing whitespace into a
	 * separate event unless it is preserved. Type 3 sends the text minus trailing whitespace and
	 * keeps that whitespace pending. Types 0 to 2 then mark the range delivered.
	 */
	private void flushText(int type) {
		if (this.textEnd >= this.contentEnd) {
			if ((this.preserveWhitespace) || (this.state != 8)) {
				this.textEnd = this.position;
			}
			return;
		}

		switch (type) {
		case 0:
			String text = getText();
			fireText(text);
			if ((this.buildTree) && (this.rootNode != null)) {
				StringBuilder sb = new StringBuilder();
				this.rootNode.text = (sb.append(this.rootNode.text).append(text).toString());
			}
			break;
		case 1:
			fireWhitespace(getText());
			break;
		// Example: pending "ab  " before '<' fires text "ab" and whitespace "  "; with
		// preserveWhitespace the whole "ab  " goes out as text.
		case 2:
			int end = this.contentEnd;

			if (!this.preserveWhitespace) {
				while ((end > this.textEnd) && ((this.charFlags[this.inputBuffer.charAt(end - 1)] & 0x1) != 0)) {
					end--;
				}
			}

			if (end > this.textEnd) {
				String str = ByteUtils.slice(this.inputBuffer, this.textEnd, end);
				fireText(str);

				if ((this.buildTree) && (this.rootNode != null)) {
					StringBuilder sb = new StringBuilder();
					this.rootNode.text = (sb.append(this.rootNode.text).append(str).toString());
				}

			}

			if (end < this.contentEnd) {
				fireWhitespace(ByteUtils.slice(this.inputBuffer, end, this.contentEnd));
			}
			break;
		// Used at each newline in text. For "ab \n" it fires "ab" and moves textEnd back to the
		// space, so " \n" opens the next text segment instead of being dropped; textStart moves
		// only when something was fired.
		case 3:
			int stop = this.contentEnd;

			while ((stop > this.textEnd) && ((this.charFlags[this.inputBuffer.charAt(stop - 1)] & 0x1) != 0)) {
				stop--;
			}

			if (stop > this.textEnd) {
				String str = ByteUtils.slice(this.inputBuffer, this.textEnd, stop);
				fireText(str);
				this.textStart = this.tagStart;
				if ((this.buildTree) && (this.rootNode != null)) {
					StringBuilder sb = new StringBuilder();
					this.rootNode.text = (sb.append(this.rootNode.text).append(str).toString());
				}
			}

			this.textEnd = stop;

			return;
		}

		this.textStart = this.tagStart;
		this.textEnd = this.contentEnd;
	}

	/**
	 * Decodes the reference name buffer[start, endExcl), without '&' and terminator, into sb. It
	 * handles the five predefined names and '#' decimal or '#x' hexadecimal code points. Unknown
	 * names and numbers that fail to parse append nothing, which resolveEntity treats as "keep the
	 * original". Example: "#60" appends '<'.
	 */
	private void decodeEntity(StringBuffer buffer, int start, int endExcl, StringBuffer sb) {
		int entLen = endExcl - start;

		if ((entLen == 2) && (buffer.charAt(start) == 'l') && (buffer.charAt(start + 1) == 't')) {
			sb.append('<');
		} else if ((entLen == 2) && (buffer.charAt(start) == 'g') && (buffer.charAt(start + 1) == 't')) {
			sb.append('>');
		} else if ((entLen == 3) && (buffer.charAt(start) == 'a') && (buffer.charAt(start + 1) == 'm')
				&& (buffer.charAt(start + 2) == 'p')) {
			sb.append('&');
		} else if ((entLen == 4) && (buffer.charAt(start) == 'a') && (buffer.charAt(start + 1) == 'p')
				&& (buffer.charAt(start + 2) == 'o') && (buffer.charAt(start + 3) == 's')) {
			sb.append('\'');
		} else if ((entLen == 4) && (buffer.charAt(start) == 'q') && (buffer.charAt(start + 1) == 'u')
				&& (buffer.charAt(start + 2) == 'o') && (buffer.charAt(start + 3) == 't')) {
			sb.append('"');
		} else {
			if ((entLen > 0) && (buffer.charAt(start) == '#')) {
				try {
					if (buffer.charAt(start + 1) == 'x')
						sb.appendCodePoint((int) ByteUtils.parseHex(ByteUtils.slice(buffer, start + 2, endExcl)));
					else
						sb.appendCodePoint(Integer.parseInt(ByteUtils.slice(buffer, start + 1, endExcl)));
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * When decoding yields nothing, the reference is rebuilt from the input. "foo" ended by ';'
	 * gives "&foo;", and ended by a space gives "&foo"; the caller then re-scans that space.
	 */
	private String resolveEntity(char endBy) {
		StringBuffer sb = new StringBuffer(16);

		// decode predefined and numeric entities when building the tree
		if ((this.buildTree) || (this.entityMode == 1)) {
			decodeEntity(this.inputBuffer, this.refStart, this.refEnd, sb);
		}

		if (sb.length() == 0) {
			// not decoded: keep the reference as written
			String str = getBufferText(this.refStart, this.refEnd);
			sb.append('&').append(str);
			if (endBy == ';') {
				sb.append(endBy);
			}
		}

		// The handler can replace the result through fireEntity; with rawEntities set it is not
		// consulted.
		if (!this.rawEntities) {
			fireEntity(getBufferText(this.refStart, this.refEnd), sb);
		}
		return sb.toString();
	}

	/**
	 * Interns the tag name. In namespace-aware mode it then opens a namespace group and records
	 * the tag before any attribute is read, so this tag's xmlns attributes land in its own scope
	 * and endElement can check balance.
	 */
	private void readTagName() {
		this.elementName = this.stringFactory.intern(this.inputBuffer, this.nameStart, this.nameEnd);
		this.nameStart = this.position;
		this.attributeName = "";

		if (this.namespaceAware) {
			this.namespaceStack.startGroup();
			this.openTags.addElement(this.elementName);
		}
	}

	private void readAttributeName() {
		this.attributeName = this.stringFactory.intern(this.inputBuffer, this.nameStart, this.nameEnd);
		this.nameStart = this.position;
	}

	/**
	 * Runs once the value bounds, nameStart..nameEnd or entityBuffer, are final. In
	 * namespace-aware mode, xmlns and xmlns:p declare a namespace: the prefix after the colon,
	 * empty for the default, and the URI from the raw value without reference decoding. Attributes
	 * of the same tag read earlier with that prefix receive the URI now. Other attributes get
	 * prefix, local name and URI from createAttributeInfo.
	 */
	private void finishAttribute() {
		if ((this.namespaceAware) && (this.attributeName.startsWith("xmlns"))) {
			String prefix = "";

			int nsPos = this.attributeName.indexOf(":");
			if (nsPos > 0) {
				prefix = ByteUtils.tail(this.attributeName, nsPos + 1);
			}

			String uri = getName();
			XmlNamespace xmlns = new XmlNamespace(uri, prefix);
			if (this.recordNamespaces) {
				this.namespaces.add(xmlns);
			}

			this.namespaceStack.add(xmlns);

			for (int i = 0; i < this.attributes.size(); i++) {
				XmlAttribute attribute = (XmlAttribute) this.attributes.get(i);
				if ((attribute != null) && (prefix.equals(attribute.getPrefix()))) {
					attribute.setUri(uri);
				}
			}

			firePrefixMapping(prefix, uri);
		} else if (this.keepAttributes) {
			fireSkipped(this.attributeName, getValue());
		} else {
			ResourceRef attributeRef = null;

			// An unknown prefix raised by lookupAttributeNamespace is absorbed here: the attribute
			// is kept under a ref built from its raw name, and the tag still parses.
			try {
				attributeRef = createAttributeInfo(this.attributeName);
			} catch (ApiException ex) {
				attributeRef = new ResourceRef(this.attributeName);
			}

			addAttribute(attributeRef.name, attributeRef.directory, attributeRef.label, getValue());
		}

		// Prepares for the next attribute and ends reference accumulation.
		this.attributeName = "";
		this.nameStart = this.position;
		this.inEntity = false;
	}

	/**
	 * A self-closing tag is reported as a start immediately followed by an end, both flagged
	 * empty.
	 */
	private void closeEmptyElement() throws ApiException {
		startElement(true);
		endElement(true);
	}

	/**
	 * A SCRIPT start tag, in any case, switches on script mode, in which scan treats
	 * start-tag-like markup as text until a SCRIPT end tag. Names are resolved against the scope
	 * in namespace-aware mode, which may throw for an unknown prefix, and are otherwise optionally
	 * stripped of their prefix. With a tree, a new XmlElement is created under the current open
	 * element and becomes that element.
	 */
	private void startElement(boolean isEmptyTag) throws ApiException {
		if ((this.elementName.length() == 6) && (ByteUtils.equalsIgnoreCase("SCRIPT", this.elementName))) {
			this.inScript = true;
		}

		if ((this.buildTree) || (this.namespaceAware)) {
			ResourceRef info = null;
			if (this.namespaceAware)
				info = resolveElement(this.elementName, true);
			else {
				info = new ResourceRef(this.useLocalNames ? this.elementName : stripPrefix(this.elementName));
			}

			fireStartElement(info.directory, info.name, this.elementName, isEmptyTag);

			if (this.buildTree) {
				this.rootNode = new XmlElement(this.rootNode, new QualifiedName(info.label, info.name, info.directory, info.alias), this.attributes, this.namespaces, this.elementStart,
						this.position);
			}
		} else {
			fireStartElement("", this.useLocalNames ? this.elementName : stripPrefix(this.elementName), this.elementName,
					isEmptyTag);
		}

		this.textStart = this.tagStart;

		// Needs a fresh list, because the element just built keeps the old one.
		if (!this.keepAttributes)
			this.attributes = new Vector();
	}

	/**
	 * Pending text is delivered first, so it attaches to this element before the element is
	 * closed. An end tag's name comes from nameStart..nameEnd, while an empty tag reuses
	 * elementName.
	 */
	private void endElement(boolean isEmptyTag) throws ApiException {
		flushText(0);

		String tag = "";
		if (isEmptyTag)
			tag = this.elementName;
		else {
			tag = this.stringFactory.intern(this.inputBuffer, this.nameStart, this.nameEnd);
		}

		if ((this.inScript) && (tag.equalsIgnoreCase("SCRIPT"))) {
			this.inScript = false;
		}

		if ((this.buildTree) || (this.namespaceAware)) {
			ResourceRef info = null;
			if (this.namespaceAware)
				info = resolveElement(tag, false);
			else {
				info = new ResourceRef(this.useLocalNames ? tag : stripPrefix(tag));
			}
			fireEndElement(info.directory, info.name, tag, isEmptyTag);

			// depth gets the index just past the closing tag, and flags gets its '<', or column
			// for an empty tag.
			if ((this.buildTree) && (this.rootNode != null)) {
				this.rootNode.depth = this.position;

				if (isEmptyTag)
					this.rootNode.flags = this.rootNode.column;
				else {
					this.rootNode.flags = this.elementStart;
				}

				// With preserveWhitespace, an element that received no text but whose
				// column..flags range is all whitespace takes that whitespace as its text, so <a>
				// </a> gets "  ".
				if (this.preserveWhitespace) {
					if ((this.rootNode.getText().length() == 0)
							&& (this.rootNode.flags > this.rootNode.column)) {
						boolean preceedingWSLS = true;

						for (int i = this.rootNode.column; (preceedingWSLS) && (i < this.rootNode.flags); i++) {
							boolean notWhiteSpace = (this.charFlags[this.inputBuffer.charAt(i)] & 0x1) == 0;
							if (notWhiteSpace) {
								preceedingWSLS = false;
							}
						}

						String s = getBufferSlice(this.rootNode.column, this.rootNode.flags);
						if (preceedingWSLS) {
							this.rootNode.setText(s);
						}

					}

				}

				// Attaches the finished element to its parent and steps up. The outermost element
				// has no parent and stays in rootNode.
				XmlElement p = this.rootNode.getParent();
				if (p != null) {
					p.appendChild(this.rootNode);
					this.rootNode = p;
				}
			}

			if (this.namespaceAware) {
				// The end tag must match the innermost open tag exactly, prefix included;
				// otherwise it throws 201.
				if ((this.openTags.isEmpty()) || (!tag.equals(this.openTags.lastElement()))) {
					throw new ApiException(201, "Unbalanced element tag: " + tag);
				}

				this.openTags.removeElementAt(this.openTags.size() - 1);

				// Each namespace in the closing scope is passed to fireEndPrefix by its getUri()
				// value before the group is closed.
				List<XmlNamespace> scope = this.namespaceStack.getCurrent();

				if (scope != null) {
					String prefix = null;
					for (int i = 0; i < scope.size(); i++) {
						prefix = scope.get(i).getUri();
						fireEndPrefix(prefix);
					}
				}

				this.namespaceStack.endGroup();
			}
		} else {
			fireEndElement("", this.useLocalNames ? tag : stripPrefix(tag), tag, isEmptyTag);
		}

		this.nameStart = this.position;
		this.textStart = this.tagStart;
	}

	/**
	 * Delivers text before the comment, then passes the comment body, between "<!--" and the
	 * closing "--", to fireProcessingInstruction.
	 */
	private void emitComment() {
		flushText(0);

		String comment = getName();
		fireProcessingInstruction(comment);
		this.textStart = this.tagStart;
	}

	/**
	 * Handles "<?...?>", whose contents run from after '?' to before "?>". Text after the first
	 * space is split into pairs with ATTRIBUTE_PATTERN, and a pair named encoding sets the
	 * encoding field. The pairs sit in attributes only until fireComment has received the full
	 * contents. Example: <?pi a='x' encoding="y"?> gives contents pi a='x' encoding="y" and
	 * encoding y.
	 */
	private void parseDeclaration() {
		flushText(0);

		String contents = "";
		if (this.nameStart < this.nameEnd) {
			contents = getBufferText(this.nameStart, this.nameEnd);
		}

		int pos = contents.indexOf(" ");
		if (pos > -1) {
			String attstr = contents.substring(pos + 1);

			MatcherScanner ms = ATTRIBUTE_PATTERN.matcher(attstr);

			if (ms.hasMatch()) {
				do {
					String mname = ms.group(1);
					String mvalue = ms.group(3);

					if (mname.equalsIgnoreCase("encoding")) {
						this.encoding = mvalue;
					}

					if (this.keepAttributes)
						fireSkipped(mname, mvalue);
					else
						this.attributes.add(new XmlAttribute(mname, "", "", mvalue));
				} while (ms.find());
			}
		}

		fireComment(contents);

		if (!this.keepAttributes)
			this.attributes.clear();
		this.textStart = this.tagStart;
		this.nameStart = this.position;
	}

	/**
	 * Passes the declaration text between "<!" and the closing '>', such as "DOCTYPE html" for
	 * <!DOCTYPE html>, to fireDoctype.
	 */
	private void emitDoctype() {
		flushText(0);
		String comment = getName();

		fireDoctype(comment);

		this.textStart = this.tagStart;
	}

	/**
	 * name is the keyword between "<![" and the next '[', and text is the body before "]]>". The
	 * body is added to the open node only for the exact keyword CDATA, while the handler receives
	 * the trimmed keyword either way. textEnd moves to position so the section is not reported
	 * again as text.
	 */
	private void emitCData() {
		String name = getName();
		String text = "";
		if (this.contentEnd > this.textEnd) {
			text = getText();
		}
		fireCData(name.trim(), text);

		if ((this.buildTree) && (name.equals("CDATA")) && (this.rootNode != null)) {
			StringBuilder sb = new StringBuilder();
			this.rootNode.text = (sb.append(this.rootNode.text).append(text).toString());
		}

		this.textStart = this.tagStart;
		this.textEnd = this.position;
		this.nameStart = this.position;
	}

	/**
	 * A start tag pushes its resolved ref. An end tag pops the top ref when its qualified name
	 * matches; otherwise it resolves the name afresh without popping, and the openTags check in
	 * endElement then throws. An end tag with nothing on the stack throws 201.
	 */
	private ResourceRef resolveElement(String qname, boolean isStart) throws ApiException {
		ResourceRef info = null;
		if (isStart) {
			info = createElementInfo(qname);
			this.elementStack.push(info);
		} else {
			try {
				info = this.elementStack.peek();
			} catch (Exception e) {
				throw new ApiException(201, "Unbalanced element tag: " + qname);
			}

			if (info.alias.equals(qname))
				this.elementStack.pop();
			else {
				info = createElementInfo(qname);
			}
		}
		return info;
	}

	/**
	 * Splits at the first colon after position 0: "p:item" gives prefix p and local name item,
	 * while ":item" and "item" keep the whole name with an empty prefix. An unprefixed name is
	 * looked up under the empty prefix.
	 */
	private ResourceRef createElementInfo(String qname) throws ApiException {
		String directory = null;
		String label = qname;

		int index = label.indexOf(':');

		String uri = null;
		if (index > 0) {
			label = label.substring(index + 1);
			uri = qname.substring(0, index);
		} else {
			uri = "";
		}

		directory = lookupElementNamespace(uri);

		return new ResourceRef(uri, label, directory, qname);
	}

	/**
	 * Returns the URI bound to the prefix in scope. If there is none, it throws 202 unless
	 * element-prefix errors are ignored, in which case it reports the code and returns empty.
	 */
	private String lookupElementNamespace(String prefix) {
		String qname = "";

		XmlNamespace namespace = this.namespaceStack.findByName(prefix);
		if (namespace == null) {
			String msg = "Unknown element prefix (can't find namespace).";
			if (!getIgnoreBadElementPrefixes())
				throw new ApiException(202, msg);
			reportCode(202, msg);
		} else {
			qname = namespace.getUri();
		}

		return qname;
	}

	/**
	 * An empty prefix means no namespace and is not looked up. Otherwise it works like the element
	 * lookup, but with code 203 and the attribute ignore bit.
	 */
	private String lookupAttributeNamespace(String prefix) {
		String qname = "";

		if ((prefix == null) || (prefix.length() == 0)) {
			return "";
		}
		XmlNamespace namespace = this.namespaceStack.findByName(prefix);
		if (namespace == null) {
			String msg = "Unknown attribute prefix (can't find namespace).";
			if (!getIgnoreBadAttributePrefixes())
				throw new ApiException(203, msg);
			reportCode(203, msg);
		} else {
			qname = namespace.getUri();
		}

		return qname;
	}

	/**
	 * Drops everything through the first colon unless the colon is the first char: "p:a" gives
	 * "a", while ":a" stays as it is.
	 */
	private String stripPrefix(String qname) {
		int index = qname.indexOf(58);
		if (index > 0) {
			return qname.substring(index + 1);
		}
		return qname;
	}

	/**
	 * Used when text is not kept: input before textStart is deleted and every offset is shifted
	 * down by textStart, with smaller values clamped to 0. Example: textStart 10, nameStart 14 and
	 * position 20 become 0, 4 and 10. In text state with textEnd behind textStart, the cut is made
	 * at textEnd instead, so pending character data survives.
	 */
	private void appendCompacted(String csvWriter) {
		if ((this.state == 0) && (this.textEnd < this.textStart)) {
			this.inputBuffer.delete(0, this.textEnd);
			this.textStart = this.textEnd;
		} else {
			if (this.textStart > 0) {
				this.inputBuffer.delete(0,
						this.textStart < this.inputBuffer.length() ? this.textStart : this.inputBuffer.length());
			}
		}

		if (this.textStart > 0) {
			this.nameStart = (this.nameStart < this.textStart ? 0 : this.nameStart - this.textStart);
			this.nameEnd = (this.nameEnd < this.textStart ? 0 : this.nameEnd - this.textStart);
			this.textEnd = (this.textEnd < this.textStart ? 0 : this.textEnd - this.textStart);
			this.contentEnd = (this.contentEnd < this.textStart ? 0 : this.contentEnd - this.textStart);
			this.tagStart = (this.tagStart < this.textStart ? 0 : this.tagStart - this.textStart);
			this.position = (this.position < this.textStart ? 0 : this.position - this.textStart);
			this.refStart = (this.refStart < this.textStart ? 0 : this.refStart - this.textStart);
			this.refEnd = (this.refEnd < this.textStart ? 0 : this.refEnd - this.textStart);
			this.textStart = 0;
		}

		this.inputBuffer.append(csvWriter);
	}

	/**
	 * Unprefixed attributes get an empty prefix and URI. The prefix "xml" maps to its fixed
	 * namespace URI without a scope lookup, and any other prefix is looked up and may throw 203.
	 */
	private ResourceRef createAttributeInfo(String qname) throws ApiException {
		String directory = "";
		String label = qname;
		String uri = "";

		int index = qname.indexOf(58);

		if (index > 0) {
			uri = qname.substring(0, index);

			if (uri.equals("xml"))
				directory = "http://www.w3.org/XML/1998/namespace";
			else {
				directory = lookupAttributeNamespace(uri);
			}

			label = qname.substring(index + 1);
		}

		return new ResourceRef(uri, label, directory, qname);
	}

	private void parseTo(int endPos) throws ApiException {
		scan(endPos);

		// Raises any error held by the base class once the chunk is scanned, unless
		// CheckPendingException is off.
		if (this.checkPending)
			throwLastError();
	}

	/**
	 * Char-driven state machine. Each outer pass reads the char at position, advances position and
	 * dispatches on state, and inner loops consume further chars of the same construct. When
	 * position reaches endPos it returns with state and offsets intact, so the next chunk resumes
	 * mid-construct. A state change followed by continue reads the next char in the new state,
	 * while "position -= 1" re-reads the current char.
	 */
	private void scan(int endPos) throws ApiException {
		while (this.position != endPos) {
			char currchar = this.inputBuffer.charAt(this.position);
			this.position++;

			switch (this.state) {
			case 0:
				// Text is handled after the switch, starting with the char just read.
				break;
			case 2:
				// Reads the char after '<', so elementStart is the index of that '<'. If the char
				// cannot start a name and is not '/', '?' or '!', the '<' was plain text: textEnd
				// moves back onto it and the char is re-read in text state, so "a < b" stays text.
				this.elementStart = (this.position - 2);

				if (((this.charFlags[currchar] & 0x2) == 0) && (currchar != '/') && (currchar != '?')
						&& (currchar != '!')) {
					this.textEnd = (this.position - 2);
					this.state = 0;

					this.position -= 1;
					continue;
				}
				this.state = 1;
			case 1:
				// Reads the tag name over name chars, then branches on the first other char.
				while (this.state == 1) {
					if ((this.charFlags[currchar] & 0x4) != 0) {
						if (this.position == endPos) {
							return;
						}

						currchar = this.inputBuffer.charAt(this.position++);
						continue;
					}

					this.tagStart = this.position;

					switch (currchar) {
					// "<!" opens a comment, section or declaration, and earlier text is delivered
					// first.
					case '!':
						this.nameStart = this.position;

						flushText(0);

						this.state = 22;
						continue;
					// A '/' right after '<' starts an end tag; anywhere else it ends the name, as
					// in "<a/>".
					case '/':
						if (this.inputBuffer.charAt(this.position - 2) == '<') {
							this.state = 13;

							this.nameStart = this.position;
							continue;
						}
						break;
					case '?':
						this.nameStart = this.position;

						flushText(0);

						this.state = 21;
						continue;
					default:
						break;
					}

					// In script mode a start tag is not markup: the scanner returns to text and
					// re-reads the char.
					if (this.inScript) {
						this.textEnd -= 1;
						this.state = 0;

						this.position -= 1;
						continue;
					}

					this.nameEnd = (this.position - 1);

					readTagName();

					// A '>' right after the name ends the start tag; a '/' before it makes the tag
					// empty.
					if (currchar == '>') {
						this.textEnd = this.position;
						if (this.inputBuffer.charAt(this.position - 2) == '/')
							closeEmptyElement();
						else {
							startElement(false);
						}
						this.state = 8;
						continue;
					}
					this.state = 3;
				}
				continue;
			case 3:
				// Between attributes: whitespace and stray '/' are skipped, '>' ends the tag, and
				// any other char begins an attribute name.
				while (((this.charFlags[currchar] & 1) != 0) || (currchar == '/')) {
					this.textEnd = this.position;

					if (this.position == endPos)
						return;
					currchar = this.inputBuffer.charAt(this.position++);
				}

				if (currchar == '>') {
					this.tagStart = this.position;
					this.textEnd = this.position;
					if (this.inputBuffer.charAt(this.position - 2) == '/')
						closeEmptyElement();
					else {
						startElement(false);
					}
					this.state = 8;
					continue;
				}
				this.nameStart = (this.position - 1);
				this.state = 4;
				continue;
			case 4:
				// Reads an attribute name up to whitespace, '=', '>' or '/'.
				while (this.state == 4) {
					boolean isWhiteSpace = (this.charFlags[currchar] & 0x1) != 0;
					boolean isCloseTag = currchar == '>';
					boolean isEqualSign = currchar == '=';
					boolean isSlash = currchar == '/';

					if (!isWhiteSpace && !isCloseTag && !isEqualSign && !isSlash) {
						if (this.position == endPos) {
							return;
						}

						currchar = this.inputBuffer.charAt(this.position++);
						continue;
					}

					this.nameEnd = (this.position - 1);

					readAttributeName();

					if (isWhiteSpace) {
						this.state = 5;

						this.nameStart = this.position;
						continue;
					}

					if (isEqualSign) {
						this.state = 6;
						continue;
					}

					// With no value, the attribute is finished with an empty value, because
					// nameEnd now lies before the nameStart set by readAttributeName.
					this.nameEnd = (this.position - 1);

					finishAttribute();

					if (isCloseTag) {
						this.textEnd = this.position;

						if (this.inputBuffer.charAt(this.position - 2) == '/')
							closeEmptyElement();
						else {
							startElement(false);
						}
						this.state = 8;
						continue;
					}
					this.state = 5;
				}
				continue;
			case 5:
				// After a name and whitespace: '=' brings a value and '>' ends the tag with the
				// attribute valueless. Any other char finishes the attribute valueless and starts
				// a new name with that char, as in <input a b>.
				while ((this.charFlags[currchar] & 0x1) != 0) {
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}

				this.nameStart = (this.position - 1);

				switch (currchar) {
				case '=':
					this.state = 6;
					continue;
				case '>':
					this.tagStart = this.position;

					this.nameEnd = (this.position - 1);

					finishAttribute();

					if (this.inputBuffer.charAt(this.position - 2) == '/')
						closeEmptyElement();
					else {
						startElement(false);
					}
					this.state = 8;
					continue;
				default:
					this.nameEnd = (this.position - 1);

					finishAttribute();

					this.nameStart = (this.position - 1);
					this.state = 4;
					continue;
				}
			case 6:
				// After '=', whitespace is skipped and the first char picks the value form: double
				// or single quote, a reference, bare text, or '>' for an empty value, which
				// namespace-aware mode rejects.
				while ((this.charFlags[currchar] & 0x1) != 0) {
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}

				switch (currchar) {
				case '"':
					this.state = 12;

					this.nameStart = this.position;
					continue;
				case '&':
					this.state = 15;
					this.refStart = this.position;
					this.inEntity = true;
					this.entityBuffer.setLength(0);
					continue;
				case '\'':
					this.state = 11;
					this.nameStart = this.position;
					continue;
				case '>':
					if (this.namespaceAware)
						throw new ApiException(204, "Invalid XML markup.");
					this.tagStart = this.position;
					this.nameEnd = (this.position - 1);
					finishAttribute();
					if (this.inputBuffer.charAt(this.position - 2) == '/')
						closeEmptyElement();
					else {
						startElement(false);
					}
					this.state = 8;
					continue;
				default:
					this.nameStart = (this.position - 1);
					this.state = 7;
					continue;
				}
			case 7:
				// An unquoted value ends at whitespace or '>'. A '/' just before '>' is left out
				// of the value and makes the tag empty, so <a b=c/> gives b = c.
				while (this.state == 7) {
					boolean isCloseTag = currchar == '>';

					if (currchar == '&') {
						this.state = 15;

						this.refStart = this.position;
						continue;
					}

					boolean isWhiteSpace = (this.charFlags[currchar] & 0x1) != 0;

					if (!isWhiteSpace && !isCloseTag) {
						if (this.position == endPos) {
							return;
						}
						currchar = this.inputBuffer.charAt(this.position++);
						continue;
					}

					this.nameEnd = (this.position - 1);

					boolean isEmptyTag = this.inputBuffer.charAt(this.position - 2) == '/';

					if ((isCloseTag) && (isEmptyTag)) {
						this.nameEnd = (this.position - 2);
					}

					this.tagStart = this.position;

					finishAttribute();

					if (isCloseTag) {
						this.textEnd = this.position;
						if (isEmptyTag)
							closeEmptyElement();
						else {
							startElement(false);
						}
						this.state = 8;
						continue;
					}
					this.state = 3;
				}
				continue;
			case 8:
				// After a complete construct, whitespace is skipped. Unless whitespace is
				// preserved and text follows, the skipped run is delivered as a whitespace event;
				// the current char is then handled as text.
				while ((this.charFlags[currchar] & 0x1) != 0) {
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}

				if ((currchar == '<') || (!this.preserveWhitespace)) {
					this.tagStart = (this.position - 1);
					this.contentEnd = (this.position - 1);
					this.nameStart = (this.position - 1);
					flushText(1);
				}

				this.state = 0;
				break;
			case 11:
				// Single-quoted value. Unless references are off, '&' saves the literal segment
				// before it and reads a reference in state 16; the closing quote finishes the
				// attribute.
				while (this.state == 11) {
					switch (currchar) {
					case '&':
						if (!this.noEntities) {
							if (!this.inEntity) {
								this.inEntity = true;
								this.entityBuffer.setLength(0);
							}

							this.nameEnd = (this.position - 1);
							this.refStart = this.position;
							this.state = 16;
							continue;
						}
						break;
					case '\'':
						this.nameEnd = (this.position - 1);

						finishAttribute();

						this.state = 3;
						continue;
					default:
						break;
					}

					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 12:
				// Double-quoted value, handled the same way with state 17 for references.
				while (this.state == 12) {
					switch (currchar) {
					case '"':
						this.nameEnd = (this.position - 1);

						finishAttribute();

						this.state = 3;
						continue;
					case '&':
						if (!this.noEntities) {
							if (!this.inEntity) {
								this.inEntity = true;
								this.entityBuffer.setLength(0);
							}

							this.nameEnd = (this.position - 1);
							this.refStart = this.position;
							this.state = 17;
							continue;
						}
						break;
					default:
						break;
					}

					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 13:
				// End tag name. A "</" not followed by a name-start char becomes text again. After
				// the name, state 29 waits for the first non-whitespace char.
				if ((this.inputBuffer.charAt(this.position - 2) == '/') && ((this.charFlags[currchar] & 0x2) == 0)) {
					this.textEnd -= 1;
					this.state = 0;

					this.position -= 1;
					continue;
				}

				while ((this.charFlags[currchar] & 0x4) != 0) {
					if (this.position == endPos) {
						return;
					}

					currchar = this.inputBuffer.charAt(this.position++);
				}

				this.state = 29;
				this.nameEnd = (this.position - 1);
			case 29:
				// Closes the element at the first non-whitespace char. Any char other than '>'
				// moves to state 18, which rejects it in namespace-aware mode and otherwise skips
				// to '>'.
				if ((this.charFlags[currchar] & 1) == 0) {
					this.tagStart = this.position;

					endElement(false);

					this.state = (currchar != '>' ? 18 : 8);
				}
				continue;
			case 14:
				// Reference in text: name chars and '#' extend it, and any other char ends it.
				// Text before '&' is delivered, then the resolved value through appendText, and a
				// terminator other than ';' is re-read as text. Example: "a&lt;b" gives text "a",
				// then "<", with "b" read next in text state.
				while (this.state == 14) {
					if ((this.charFlags[currchar] & 4) == 0 && currchar != '#') {
						this.tagStart = this.position;
						this.refEnd = (this.position - 1);

						flushText(0);

						String entityResolution = resolveEntity(currchar);

						this.contentEnd = this.position;
						appendText(entityResolution);
						this.state = 0;

						if (currchar != ';') {
							this.position -= 1;
							break;
						}
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 15:
				// Reference inside an unquoted value: the literal part before it and its
				// resolution go to entityBuffer, then scanning returns to state 7.
				while (this.state == 15) {
					if ((this.charFlags[currchar] & 4) == 0 && currchar != '#') {
						this.tagStart = this.position;
						this.refEnd = (this.position - 1);

						String entityResolution = resolveEntity(currchar);

						if (this.nameEnd > this.nameStart) {
							this.entityBuffer.append(getBufferText(this.nameStart, this.nameEnd));
						}

						this.entityBuffer.append(entityResolution);

						this.state = 7;

						if (currchar != ';') {
							this.position -= 1;
							break;
						}

						this.nameStart = this.position;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 16:
				// Reference inside a single-quoted value. nameStart restarts after it, so getValue
				// later appends only the remaining literal part.
				while (this.state == 16) {
					if ((this.charFlags[currchar] & 4) == 0 && currchar != '#') {
						this.tagStart = this.position;
						this.refEnd = (this.position - 1);

						String entityResolution = resolveEntity(currchar);

						this.entityBuffer.append(getBufferText(this.nameStart, this.nameEnd));
						this.entityBuffer.append(entityResolution);
						this.state = 11;

						if (currchar != ';') {
							this.position -= 1;
							this.nameStart = this.position;
							break;
						}

						this.nameStart = this.position;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 17:
				// Same as state 16 for double-quoted values, returning to state 12.
				while (this.state == 17) {
					if ((this.charFlags[currchar] & 4) == 0 && currchar != '#') {
						this.tagStart = this.position;
						this.refEnd = (this.position - 1);

						String entityResolution = resolveEntity(currchar);

						this.entityBuffer.append(getBufferText(this.nameStart, this.nameEnd));
						this.entityBuffer.append(entityResolution);
						this.state = 12;

						if (currchar != ';') {
							this.position -= 1;
							this.nameStart = this.position;
							break;
						}

						this.nameStart = this.position;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 18:
				// Skips junk between an end tag's name and its '>'; namespace-aware mode rejects
				// it instead.
				if (this.namespaceAware) {
					throw new ApiException(204, "Invalid XML markup.");
				}

				if (currchar == '>') {
					this.state = 0;
				}
				continue;
			case 19:
				// After "<!-", a second '-' opens a comment body; anything else makes the
				// construct a declaration.
				if (currchar == '-') {
					this.nameStart = this.position;
					this.state = 20;
					continue;
				}
				this.state = 23;
				continue;
			case 20:
				while (this.state == 20) {
					if (currchar == '-') {
						this.state = 30;
						break;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 21:
				// Processing instruction up to "?>"; nameEnd stops before the '?'.
				while (this.state == 21) {
					if ((currchar == '>') && (this.inputBuffer.charAt(this.position - 2) == '?')) {
						this.tagStart = this.position;
						this.nameEnd = (this.position - 2);

						parseDeclaration();

						this.state = 8;
						break;
					}

					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 22:
				// After "<!": '-' may open a comment, '>' closes an empty "<!>", '[' opens a
				// bracketed section, and anything else starts a declaration such as DOCTYPE.
				switch (currchar) {
				case '-':
					this.state = 19;
					continue;
				case '>':
					this.textEnd = this.position;
					this.state = 8;
					continue;
				case '[':
					this.nameStart = this.position;
					this.state = 25;
					continue;
				default:
					this.state = 23;
					continue;
				}
			case 23:
				// Declaration body up to '>'. Quoted strings (states 26 and 27) and a "[...]"
				// block (state 28) are skipped, so a '>' inside them does not end the declaration.
				while (this.state == 23) {
					switch (currchar) {
					case '"':
						this.state = 27;
						continue;
					case '\'':
						this.state = 26;
						continue;
					case '>':
						this.tagStart = this.position;
						this.nameEnd = (this.position - 1);

						emitDoctype();

						this.state = 8;
						continue;
					case '[':
						this.state = 28;
						continue;
					default:
						if (this.position == endPos) {
							return;
						}
						currchar = this.inputBuffer.charAt(this.position++);
						continue;
					}
				}
				continue;
			case 24:
				// Section body up to "]]>"; contentEnd is the first ']'.
				while (this.state == 24) {
					if ((currchar == '>') && (this.inputBuffer.charAt(this.position - 2) == ']')
							&& (this.inputBuffer.charAt(this.position - 3) == ']')) {
						this.tagStart = this.position;

						this.contentEnd = (this.position - 3);

						emitCData();

						this.state = 0;
						break;
					}

					if (this.position == endPos) {
						return;
					}

					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 25:
				// Keyword after "<![" up to the next '[', which starts the body at textEnd. A "]>"
				// before any '[' ends the section with no body.
				while (this.state == 25) {
					if (currchar == '[') {
						this.state = 24;
						this.textEnd = this.position;
						this.nameEnd = (this.position - 1);
						break;
					}

					if ((currchar == '>') && (this.inputBuffer.charAt(this.position - 2) == ']')) {
						this.tagStart = this.position;

						this.nameEnd = (this.position - 2);

						emitCData();

						this.state = 0;
						break;
					}

					if (this.position == endPos) {
						return;
					}

					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 26:
				// States 26 to 28 skip to the closing quote or ']' and return to the declaration
				// body.
				while (this.state == 26) {
					if (currchar == '\'') {
						this.state = 23;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 27:
				while (this.state == 27) {
					if (currchar == '"') {
						this.state = 23;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 28:
				while (this.state == 28) {
					if (currchar == ']') {
						this.state = 23;
						continue;
					}
					if (this.position == endPos) {
						return;
					}
					currchar = this.inputBuffer.charAt(this.position++);
				}
				continue;
			case 30:
				// A second '-' ends the body: nameEnd is the first '-', and tagStart allows for
				// the expected '>'. A lone '-' stays part of the comment.
				if (currchar == '-') {
					this.tagStart = (this.position + 1);
					this.nameEnd = (this.position - 2);
					emitComment();
					this.state = 31;
					continue;
				}
				this.state = 20;
				continue;
			case 31:
				// After "--" only '>' may follow. With HTMLComments, whitespace is skipped and '-'
				// starts another "--" segment, so "<!-- a -- -- b -->" is accepted. Any other char
				// throws 204.
				if (this.htmlComments) {
					if (currchar == '-') {
						this.state = 19;
						continue;
					}
					if (Character.isWhitespace(currchar)) {
						continue;
					}
				}
				if (currchar != '>') {
					throw new ApiException(204, "Invalid XML: extra characters in comment declaration.");
				}

				this.textEnd = this.position;
				this.state = 8;
				continue;
			default:
				continue;
			}

			// plain text between markup
			while (this.state == 0) {
				// With handleNewlines, each newline delivers the line so far. '&' starts a
				// reference with contentEnd at the '&', and '<' delivers text with trailing
				// whitespace split off before starting a tag.
				switch (currchar) {
				case '\n':
					if (this.handleNewlines) {
						this.tagStart = this.position;
						this.contentEnd = this.position;
						flushText(3);
					}
					break;
				case '&':
					if (!this.noEntities) {
						this.contentEnd = (this.position - 1);
						this.refStart = this.position;
						this.state = 14;
						continue;
					}
					break;
				case '<':
					this.tagStart = (this.position - 1);
					this.contentEnd = (this.position - 1);
					this.nameStart = this.position;

					flushText(2);

					this.state = 2;
					continue;
				default:
					break;
				}

				if (this.position == endPos) {
					return;
				}

				currchar = this.inputBuffer.charAt(this.position++);
			}
		}
	}

	/**
	 * Copy-on-write of the class table: only the first call copies, and later calls keep the
	 * instance's own array.
	 */
	private void ensureOwnFlags() {
		if (this.charFlags == CHAR_FLAGS) {
			this.charFlags = new byte[CHAR_FLAGS.length];

			System.arraycopy(CHAR_FLAGS, 0, this.charFlags, 0, CHAR_FLAGS.length);
		}
	}

	/**
	 * Each fire method forwards one event to the matching handler method and does nothing when no
	 * CsvWriter listener was given.
	 */
	public void fireText(String text) {
		if (this.handler != null)
			this.handler.writeWarning(text);
	}

	public void firePrefixMapping(String prefix, String uri) {
		if (this.handler != null)
			this.handler.writeField(prefix, uri);
	}

	public void fireEndPrefix(String prefix) {
		if (this.handler != null)
			this.handler.writeDebug(prefix);
	}

	public void fireWhitespace(String whitespace) {
		if (this.handler != null)
			this.handler.writeTrailer(whitespace);
	}

	/**
	 * The value travels in a one-element array so the handler can substitute a replacement, which
	 * is copied back into value for resolveEntity to return.
	 */
	public void fireEntity(String name, StringBuffer value) {
		if (this.handler != null) {
			String[] holder = new String[] { value.toString() };
			this.handler.writeRow(name, holder);
			value.setLength(0);
			value.append(holder[0]);
		}
	}

	public void fireStartElement(String uri, String lookup, String name, boolean emptyElement) {
		if (this.handler != null)
			this.handler.writeEntry(uri, lookup, name, emptyElement);
	}

	public void fireEndElement(String qname, String lookup, String name, boolean emptyElement) {
		if (this.handler != null)
			this.handler.writeRecord(qname, lookup, name, emptyElement);
	}

	public void fireSkipped(String name, String value) {
		if (this.handler != null) {
		}
	}

	public void fireComment(String comment) {
		if (this.handler != null)
			this.handler.writeHeader(comment);
	}

	public void fireProcessingInstruction(String comment) {
		if (this.handler != null)
			this.handler.writeInfo(comment);
	}

	public void fireCData(String comment, String contents) {
		if (this.handler != null)
			this.handler.writePair(comment, contents);
	}

	public void fireDoctype(String comment) {
		if (this.handler != null)
			this.handler.writeNotice(comment);
	}

	@Override
	public void reportCode(int code, String message) {
		if (this.handler != null)
			this.handler.writeCode(code, message);
	}
}
