/*
 * Incremental push parser for XML and HTML-like markup. Each chunk passed to parse or appendInput
 * is appended to an internal StringBuffer, and the state machine in parseLoop resumes from the
 * saved state and read position, so input may be split at any character. As each construct
 * completes, helper methods cut it out of the buffer by stored offsets and forward the result
 * through on* callbacks to an optional XmlListener. With buildTree set, finished elements are
 * linked into an ElementNode tree that selectNode and hasXPath walk. With inElement set, tag
 * balance and namespace prefixes are checked through openElements, prefixStack and namespaceStack.
 */
package LanneTro;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class StreamCipher3 extends BaseOptions {
	/**
	 * Matches name=value pairs in a processing instruction: group 1 is the name and group 3 the
	 * value, which may be single-quoted, double-quoted or a bare word; the lookbehinds pick the
	 * value body that fits the opening quote captured in group 2.
	 */
	private final static RegexMatcher attrPattern = new RegexMatcher("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");
	/**
	 * Class bits for every char value 0..0xFFFF, so any char can index it directly: 1 marks
	 * whitespace, 2 a character that may start a name, 4 a character that may appear inside a
	 * name. Every instance shares this table until setAllowLeadingDigit gives one instance a
	 * private copy.
	 */
	public final static byte[] charFlags = new byte[0x10000];
	static {
		// Only these five characters carry the whitespace bit, so the trimming and skipping loops
		// below treat nothing else as blank.
		charFlags[' '] |= 1 /* JustWhiteSpace */;
		charFlags['\t'] |= 1 /* JustWhiteSpace */;
		charFlags['\n'] |= 1 /* JustWhiteSpace */;
		charFlags['\r'] |= 1 /* JustWhiteSpace */;
		charFlags['\f'] |= 1 /* JustWhiteSpace */;
		// Characters here and in the ranges below may both begin and continue a name; chars in the
		// gaps between the ranges are neither, so after '<' they make the parser fall back to
		// text.
		charFlags[':'] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		charFlags['_'] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		for (int i = 'A'; i <= 'Z'; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 'a'; i <= 'z'; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x00C0; i <= 0x00D6; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x00D8; i <= 0x00F6; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x00F8; i <= 0x02FF; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x0370; i <= 0x037D; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x037F; i <= 0x1FFF; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x200C; i <= 0x200D; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x2070; i <= 0x218F; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x2C00; i <= 0x2FEF; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0x3001; i <= 0xD7FF; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0xF900; i <= 0xFDCF; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		for (int i = 0xFDF0; i <= 0xFFFD; i++) {
			charFlags[i] |= 2 /* IsStartChar */ | 4 /* GenericName */;
		}
		// These get only the name bit: they may continue a name but not begin one, so "<1a>" or
		// "<-x>" is read as text unless setAllowLeadingDigit adds the digits as start characters.
		charFlags['-'] |= 4 /* GenericName */;
		charFlags['.'] |= 4 /* GenericName */;
		charFlags[0xB7] |= 4 /* GenericName */;
		for (int i = '0'; i <= '9'; i++) {
			charFlags[i] |= 4 /* GenericName */;
		}
		for (int i = 0x300; i <= 0x036F; i++) {
			charFlags[i] |= 4 /* GenericName */;
		}
		for (int i = 0x203F; i <= 0x2040; i++) {
			charFlags[i] |= 4 /* GenericName */;
		}
	}

	/**
	 * Points at the shared charFlags until copyCharTable swaps in a private copy; every class
	 * lookup in the parser goes through this field.
	 */
	private byte[] charTable;
	/**
	 * Current parseLoop state, kept between appendInput calls so parsing resumes mid-construct: 0
	 * is top-level text, 8 follows a completed tag, and the others are positions inside tags,
	 * attributes, entities, comments and declarations.
	 */
	private int state;
	/**
	 * Reads element and attribute names out of the buffer by offset range; replaced with a fresh
	 * instance by resetState.
	 */
	private CertUtil2 nameReader;
	private String elementName;
	private String attrName;
	protected StringBuffer buffer;
	/**
	 * Turns on strict handling: namespace scopes, prefix resolution, tag balance checks and errors
	 * on malformed markup in states 6 and 18.
	 */
	private boolean inElement;
	private boolean buildTree;
	/**
	 * When true the whole input is kept in buffer so stored offsets stay valid; when false
	 * appendInput drops already consumed text before appending.
	 */
	private boolean emitText;
	private boolean htmlComments;
	/**
	 * Names of open elements, pushed by readElementName and compared with each end tag when
	 * inElement is set.
	 */
	protected Vector openElements;
	private NamespaceStack namespaceStack;
	protected Vector namespaces;
	private boolean recordNamespaces;
	private String encodingName;
	private boolean resolveXPath;
	protected Vector attributes;
	protected ElementNode currentNode;
	protected ElementNode lastNode;
	private ElementNode cachedNode;
	private String cachedPath;
	private int options;
	private boolean trimWhitespace;
	private boolean inScript;
	private boolean preserveWhitespace;
	private boolean errorOnEmptyAttr;
	/**
	 * readPos is the next unread index in buffer; the pairs below are start/end indices into
	 * buffer for the current raw segment, pending text, name or value, and entity name.
	 * compactAndAppend rebases all of them when it deletes a prefix.
	 */
	private int readPos;
	private int segStart;
	private int segEnd;
	private int textStart;
	private int textEnd;
	private int nameStart;
	private int nameEnd;
	private int refStart;
	private int refEnd;
	/**
	 * Builds an attribute value that contains entity references: text before each reference plus
	 * its decoded form, with the remaining tail added by getAttributeValue.
	 */
	private StringBuffer entityBuffer;
	/**
	 * Set while the current attribute value has passed through an entity reference;
	 * finishAttribute clears it.
	 */
	private boolean inEntity;
	/**
	 * Index of the '<' that opened the tag being read; used for node offsets and for an element's
	 * content end.
	 */
	private int tagStart;
	/**
	 * Receives all callbacks; null when the handler passed to the constructor does not implement
	 * XmlListener, in which case every callback does nothing.
	 */
	private XmlListener listener;
	/**
	 * When true, parseTo calls throwPendingError after each chunk so a recorded error surfaces
	 * from parse.
	 */
	private boolean checkPending;
	private boolean allowLeadingDigit;
	private boolean noEntities;
	private boolean rawNames;
	private boolean noEntityDecode;
	private boolean collectAttrs;
	/**
	 * Entity references in content are decoded only when this is 1 or buildTree is on; otherwise
	 * they are passed on literally.
	 */
	private int entityMode;
	private String xmlEncoding;
	/**
	 * Qualified names of open elements, pushed on each start tag and popped by the matching end
	 * tag so the end tag reuses the namespace resolved at open time; addNamespace patches empty
	 * uris here.
	 */
	private Stack<XmlQualifiedName> prefixStack;
	/**
	 * Constructs the parser with defaults and then calls initialize last, because resetState
	 * clears the collections that initialize creates.
	 */
	public StreamCipher3(Object handler, Object config) {
		super(config);
		charTable = charFlags;
		state = 0;
		nameReader = null;
		elementName = null;
		attrName = null;
		buffer = null;
		inElement = false;
		buildTree = false;
		emitText = true;
		htmlComments = false;
		openElements = null;
		namespaces = null;
		recordNamespaces = true;
		encodingName = "";
		resolveXPath = true;
		attributes = null;
		currentNode = null;
		lastNode = null;
		cachedNode = null;
		cachedPath = null;
		// Both option bits set: by default unknown attribute (1) and element (2) prefixes are
		// reported through onError instead of throwing.
		options = (1 | 2);
		trimWhitespace = true;
		inScript = false;
		preserveWhitespace = false;
		errorOnEmptyAttr = false;
		readPos = 0;
		segStart = 0;
		segEnd = 0;
		textStart = 0;
		textEnd = 0;
		nameStart = 0;
		nameEnd = 0;
		refStart = 0;
		refEnd = 0;
		entityBuffer = new StringBuffer();
		inEntity = false;
		tagStart = 0;
		listener = null;
		checkPending = true;
		allowLeadingDigit = false;
		noEntities = false;
		// With rawNames true, element names reach the callbacks with their prefix; stripPrefix is
		// applied only when it is false.
		rawNames = true;
		noEntityDecode = false;
		collectAttrs = false;
		entityMode = 0;
		xmlEncoding = "";
		prefixStack = new Stack<XmlQualifiedName>();
		if (handler != null && (handler instanceof XmlListener)) {
			listener = (XmlListener) handler;
		}
		initialize();
	}

	@Override
	public void release(boolean flag) {
		openElements = null;
		(namespaceStack) = null;
		namespaces = null;
		attributes = null;
		nameReader = null;
		currentNode = null;
		lastNode = null;
		buffer = null;
		super.release(flag);
	}

	@Override
	protected String config(ParseOption option) throws SshException {
		if (option.hasName("IgnoreBadAttributePrefixes")) {
			if (option.isGet()) {
				return isIgnoreBadAttributePrefixes() + "";
			} else {
				setIgnoreBadAttributePrefixes(option.booleanValue());
			}
		} else if (option.hasName("IgnoreBadElementPrefixes")) {
			if (option.isGet()) {
				return isIgnoreBadElementPrefixes() + "";
			} else {
				setIgnoreBadElementPrefixes(option.booleanValue());
			}
		} else if (option.hasName("CacheContent")) {
			if (option.isGet()) {
				return isCacheContent() + "";
			} else {
				setCacheContent(option.booleanValue());
			}
		} else if (option.hasName("HTMLComments")) {
			if (option.isGet()) {
				return htmlComments + "";
			} else {
				htmlComments = option.booleanValue();
			}
		} else if (option.hasName("ResolveXPathOnSet")) {
			if (option.isGet()) {
				return resolveXPath + "";
			} else {
				resolveXPath = option.booleanValue();
			}
		} else if (option.hasName("CustomNamespace")) {
			// A get of CustomNamespace returns "", and a set takes a "prefix:uri" string.
			if (option.isGet()) {
				return "";
			} else {
				addNamespace(option.stringValue());
			}
		} else if (option.hasName("PreserveWhitespace")) {
			if (option.isGet()) {
				return preserveWhitespace + "";
			} else {
				preserveWhitespace = option.booleanValue();
			}
		} else if (option.hasName("ErrorOnEmptyAttr")) {
			if (option.isGet()) {
				return errorOnEmptyAttr + "";
			} else {
				errorOnEmptyAttr = option.booleanValue();
			}
		} else if (option.hasName("HasXPath") && !option.isGet()) {
			return hasXPath(option.stringValue()) + "";
		} else if (option.hasName("CheckPendingException")) {
			if (option.isGet()) {
				return checkPending + "";
			} else {
				checkPending = option.booleanValue();
			}
		} else if (option.hasName("AllowLeadingDigit")) {
			if (option.isGet()) {
				return isAllowLeadingDigit() + "";
			} else {
				setAllowLeadingDigit(option.booleanValue());
			}
		} else if (option.hasName("XContents") && option.isGet()) {
			return getContents();
		} else if (option.hasName("RawText") && option.isGet()) {
			return getRawText();
		} else {
			return super.config(option);
		}
		return "";
	}

	public void addNamespace(String namespace) {
		// Splits at the first colon, so "ns:urn:x" gives prefix "ns" and uri "urn:x"; a value
		// without a colon does nothing.
		int pos = namespace.indexOf(":"); //$NON-NLS-1$
		if (pos > -1) {
			String prefix = namespace.substring(0, pos);
			String uri = namespace.substring(pos + 1);
			NamespaceBinding binding = new NamespaceBinding(uri, prefix);
			if (recordNamespaces) {
				namespaces.add(binding);
			}
			// While elements are open, only open qualified names with this prefix and an empty uri
			// receive the uri and the binding is not added to namespaceStack; with none open, the
			// binding becomes visible to later prefix lookups.
			int stackCount = prefixStack.size();
			if (stackCount > 0) {
				for (int i = 0; i < stackCount; i++) {
					XmlQualifiedName qname = prefixStack.get(i);
					if (qname.prefix.equals(prefix) && qname.uri.equals("")) //$NON-NLS-1$
					{
						qname.uri = uri;
					}
				}
			} else {
				namespaceStack.add(binding);
			}
		}
	}

	public void setIgnoreBadAttributePrefixes(boolean ignore) {
		// Bit 1 of options; lookupAttrPrefix throws error 203 only when this bit is clear.
		options = ignore ? (options | 1) : (options & (~1));
	}

	public boolean isIgnoreBadAttributePrefixes() {
		return (options & 1) != 0;
	}

	public void setIgnoreBadElementPrefixes(boolean ignore) {
		// Bit 2 of options; lookupElemPrefix throws error 202 only when this bit is clear.
		options = ignore ? (options | 2) : (options & (~2));
	}

	public boolean isIgnoreBadElementPrefixes() {
		return (options & 2) != 0;
	}

	public String getRawText() {
		// Raw characters of the current segment, the range [segStart, segEnd) in buffer.
		return ByteUtil.substring(buffer, segStart, segEnd);
	}

	public String getText() {
		// Returns "" for an empty or inverted range instead of slicing the buffer.
		return (textEnd <= textStart) ? "" : ByteUtil.substring(buffer, textStart, textEnd); //$NON-NLS-1$
	}

	public String getToken() {
		return ByteUtil.substring(buffer, nameStart, nameEnd);
	}

	public String getAttributeValue() {
		// Once a value has passed through an entity, the text after the last reference
		// (nameStart..nameEnd) is appended to entityBuffer and the whole decoded value is
		// returned; the append changes entityBuffer, and finishAttribute reads the value once per
		// attribute.
		if (inEntity) {
			if (nameStart < nameEnd) {
				entityBuffer.append(ByteUtil.substring(buffer, nameStart, nameEnd));
			}
			return entityBuffer.toString();
		} else {
			return (nameEnd <= nameStart) ? "" : ByteUtil.substring(buffer, nameStart, nameEnd); //$NON-NLS-1$
		}
	}

	public String getTextRange(int start, int end) {
		return ByteUtil.substring(buffer, start, end);
	}

	private void initialize() {
		// Creates the collections first, because resetState clears them and would fail on null.
		openElements = new Vector();
		namespaceStack = new NamespaceStack();
		attributes = new Vector();
		namespaces = new Vector();
		resetState();
	}

	private void resetState() {
		// Returns all parse state to the start of a document and installs a fresh name reader and
		// empty buffer.
		state = 0;
		inScript = false;
		elementName = "";
		attrName = ""; //$NON-NLS-1$
		readPos = 0;
		tagStart = segStart = segEnd = 0;
		textStart = textEnd = 0;
		nameStart = nameEnd = 0;
		refStart = refEnd = 0;
		openElements.clear();
		namespaceStack.reset();
		currentNode = null;
		lastNode = null;
		attributes.clear();
		namespaces.clear();
		nameReader = new CertUtil2();
		buffer = new StringBuffer();
		setCharsetName("utf-8"); //$NON-NLS-1$
	}

	public void parse(String data) throws SshException {
		// Same as appendInput; chunks may end anywhere, even inside a tag or entity.
		appendInput(data);
	}

	public void setCacheContent(boolean emit) {
		emitText = emit;
	}

	public boolean isCacheContent() {
		return emitText;
	}

	public Vector getAttributes() {
		// Returns the attribute list of lastNode when one is set, otherwise the list being
		// collected for the current or next start tag.
		return (lastNode != null) ? lastNode.attributes : attributes;
	}

	void addAttribute(String elemName, String prefix, String uri, String value) {
		// finishAttribute passes the uri in the prefix parameter and the prefix in the uri
		// parameter, so XmlAttribute receives local name, prefix, uri and value in that order.
		attributes.add(new XmlAttribute(elemName, uri, prefix, value));
	}

	public boolean isAllowLeadingDigit() {
		return allowLeadingDigit;
	}

	public void setAllowLeadingDigit(boolean enable) {
		// Enabling makes a private copy of the table, then marks '0' to '9' (up to but excluding
		// ':') as start characters, so "<1a>" is read as a tag; passing false changes only the
		// flag and leaves charTable as it is.
		if (enable) {
			copyCharTable();
			for (int i = '0'; i < ':'; i++) {
				charTable[i] |= 2 /* IsStartChar */;
			}
		}
		allowLeadingDigit = enable;
	}

	public void setBuildTree(boolean buildTree) {
		// Turning the tree on also turns on the strict checks and keeps the full buffer, because
		// node offsets index into it; turning it off stops caching but leaves inElement as it was.
		this.buildTree = buildTree;
		if (buildTree) {
			inElement = true;
			emitText = true;
		} else {
			emitText = false;
		}
	}

	public void appendInput(String data) throws SshException {
		// Clears cachedPath so the next selectNode walks the tree again instead of using a stale
		// cached node.
		cachedPath = "";
		if (emitText) {
			buffer.append(data);
		} else {
			compactAndAppend(data);
		}
		// After a parse readPos equals the buffer length, so readPos plus the chunk length is the
		// new end: with 10 characters read and 5 appended, parsing runs to index 15.
		int dataLength = data.length();
		parseTo(readPos + dataLength);
	}

	public String getContents() {
		// Content is only returned when the full buffer is kept, since without caching the node
		// offsets may point at deleted text.
		if (lastNode != null && emitText) {
			return getRange(lastNode.contentStart, lastNode.contentEnd);
		} else {
			return "";
		}
	}

	public String getRange(int start, int end) {
		return ByteUtil.substring(buffer, start, end);
	}

	public boolean hasXPath(String path) {
		// An empty path, "." or null is never matched, and nothing matches before a tree root
		// exists in currentNode.
		if (path == null || path.equals("") || path.equals(".")) {
			return false;
		}
		if (currentNode == null) {
			return false;
		}
		return selectNode(path) != null;
	}

	public ElementNode selectNode(String path) {
		// A cache hit needs the same absolute path with no appendInput since the last lookup;
		// relative paths are always walked again.
		if (path.equals(cachedPath) && cachedPath.startsWith("/")) { // only absolute paths are served from the cache
			return cachedNode;
		}
		cachedPath = path;
		boolean absolute = false;
		if (path.startsWith("/")) {
			absolute = true;
			path = path.substring(1);
		}
		ElementNode node = null;
		// Absolute paths start at currentNode; relative ones start at lastNode when it is set. If
		// the path is only "/", no token remains and the start node itself is returned.
		if (absolute || lastNode == null) {
			node = currentNode;
		} else {
			node = lastNode;
		}
		StringTokenizer st = new StringTokenizer(path, "/");
		if (st.hasMoreTokens() && node != null) {
			node = node.select(st, absolute);
		}
		cachedNode = node;
		return node;
	}

	/**
	 * Sends already decoded entity text to the listener and the current node, then marks the
	 * pending segment and text as consumed.
	 */
	private void appendText(String data) {
		if (data.length() <= 0) {
			return;
		}
		onText(data);
		if (buildTree && currentNode != null) {
			currentNode.text = new StringBuilder().append(currentNode.text).append(data).toString();
		}
		segStart = segEnd;
		textStart = textEnd;
	}

	private void flushText(int trimLevel) {
		// With nothing pending, the text start just moves to readPos, except in state 8 without
		// preserveWhitespace, where the start set by the tag handler is kept.
		if (textStart >= textEnd) {
			if (preserveWhitespace || state != 8) {
				textStart = readPos;
			}
			return;
		}
		// Level 0 sends pending text as text; 1 sends it all through onCData as whitespace; 2
		// splits off trailing whitespace; 3 sends only the text before trailing whitespace and
		// keeps that whitespace pending.
		switch (trimLevel) {
				case 0 : {
					String xml = getText();
					onText(xml);
					if (buildTree && currentNode != null) {
						currentNode.text = new StringBuilder().append(currentNode.text).append(xml).toString();
					}
					break;
				}

				case 1 : {
					String xml = getText();
					onCData(xml);
					break;
				}

				case 2 : {
					int endPos = textEnd;
					if (!preserveWhitespace) // trim trailing whitespace
					{
						// For pending "ab \n" this trims to "ab", which goes to onText, and " \n"
						// then goes to onCData.
						while (endPos > textStart && ((charTable[buffer.charAt(endPos - 1)] & 1) != 0)) {
							endPos--;
						}
					}
					if (endPos > textStart) // text
					{
						String xml = ByteUtil.substring(buffer, textStart, endPos);
						onText(xml);
						if (buildTree && currentNode != null) {
							currentNode.text = new StringBuilder().append(currentNode.text).append(xml).toString();
						}
					}
					if (endPos < textEnd) // trailing whitespace
					{
						String xml = ByteUtil.substring(buffer, endPos, textEnd);
						onCData(xml);
					}
					break;
				}

				// Returns before the common reset so textStart stays on the trailing whitespace,
				// which then joins the following text; for "ab  \n" "ab" is sent and textStart
				// points at the first space.
				case 3 :
					int endPos = textEnd;
					while (endPos > textStart && ((charTable[buffer.charAt(endPos - 1)] & 1) != 0)) {
						endPos--;
					}
					if (endPos > textStart) {
						String xml = ByteUtil.substring(buffer, textStart, endPos);
						onText(xml);
						segStart = segEnd;
						if (buildTree && currentNode != null) {
							currentNode.text = new StringBuilder().append(currentNode.text).append(xml).toString();
						}
					}
					textStart = endPos;
					return;
			}
		segStart = segEnd;
		textStart = textEnd;
	}

	/**
	 * Appends the decoded character for lt, gt, amp, apos, quot or a numeric reference; "#x41" and
	 * "#65" both give 'A'. Any other name, or a number that fails to parse, appends nothing, and
	 * readEntity then emits the reference literally.
	 */
	private void decodeEntityName(StringBuffer buffer, int start, int end, StringBuffer out) {
		int len = end - start;
		if (len == 2 && buffer.charAt(start) == 'l' && buffer.charAt(start + 1) == 't') {
			out.append('<');
		} else if (len == 2 && buffer.charAt(start) == 'g' && buffer.charAt(start + 1) == 't') {
			out.append('>');
		} else if (len == 3 && buffer.charAt(start) == 'a' && buffer.charAt(start + 1) == 'm' && buffer.charAt(start + 2) == 'p') {
			out.append('&');
		} else if (len == 4 && buffer.charAt(start) == 'a' && buffer.charAt(start + 1) == 'p' && buffer.charAt(start + 2) == 'o' && buffer.charAt(start + 3) == 's') {
			out.append('\'');
		} else if (len == 4 && buffer.charAt(start) == 'q' && buffer.charAt(start + 1) == 'u' && buffer.charAt(start + 2) == 'o' && buffer.charAt(start + 3) == 't') {
			out.append('"');
		} else if (len > 0 && buffer.charAt(start) == '#') {
			try {
				if (buffer.charAt(start + 1) == 'x') {
					out.appendCodePoint((int) ByteUtil.parseHex(ByteUtil.substring(buffer, start + 2, end)));
				} else {
					out.appendCodePoint(Integer.parseInt(ByteUtil.substring(buffer, start + 1, end)));
				}
			} catch (Exception e) {
			}
		}
	}

	private String readEntity(char c) {
		StringBuffer buf = new StringBuffer(16);
		// Decoding happens only with a tree or entityMode 1; otherwise buf stays empty and the
		// original reference is rebuilt.
		if (buildTree || entityMode == 1) {
			decodeEntityName(buffer, refStart, refEnd, buf);
		}
		// Fallback for an undecoded name, such as "&nbsp;": "&", then the name, then ';' only if
		// the reference was ended by one, because any other terminator is re-read as text.
		if (buf.length() == 0) {
			String entityName = getTextRange(refStart, refEnd);
			buf.append('&');
			buf.append(entityName);
			if (c == ';') // if semicolon then this started with &, so put back after failed parse
			{
				buf.append(c);
			}
		}
		// The listener may replace the translation through onEntity unless noEntityDecode is set.
		if (!noEntityDecode) {
			onEntity(getTextRange(refStart, refEnd), buf);
		}
		return buf.toString();
	}

	private void readElementName() {
		// The name spans nameStart..nameEnd; nameStart then moves past it so attribute and value
		// ranges start fresh.
		elementName = nameReader.read(buffer, nameStart, nameEnd);
		nameStart = readPos;
		attrName = ""; //$NON-NLS-1$
		// In strict mode every start tag opens a namespace scope and is recorded for the balance
		// check in endElement.
		if (inElement) {
			namespaceStack.enterScope();
			openElements.addElement(elementName);
		}
	}

	private void readAttributeName() {
		attrName = nameReader.read(buffer, nameStart, nameEnd);
		nameStart = readPos;
	}

	private void finishAttribute() {
		// An xmlns or xmlns:p attribute becomes a namespace binding rather than an attribute:
		// "xmlns:p" binds prefix "p" and a bare "xmlns" binds the default prefix "".
		if ((inElement) && attrName.startsWith("xmlns")) //$NON-NLS-1$
		{
			String prefix = "";
			int pos = attrName.indexOf(":"); //$NON-NLS-1$
			if (pos > 0) {
				prefix = ByteUtil.substringFrom(attrName, pos + 1);
			}
			String uri = getToken();
			NamespaceBinding binding = new NamespaceBinding(uri, prefix);
			if (recordNamespaces) {
				namespaces.add(binding);
			}
			namespaceStack.add(binding);
			// Attributes earlier in the same tag were resolved before this declaration, so any
			// that use its prefix get the uri now.
			for (int i = 0; i < attributes.size(); i++) {
				XmlAttribute entry = (XmlAttribute) attributes.get(i);
				if (entry != null && prefix.length() > 0 && prefix.equals(entry.getPrefix())) {
					entry.setNamespace(uri);
				}
			}
			onNamespace(prefix, uri);
		} else {
			if (collectAttrs) {
				onAttribute(attrName, getAttributeValue());
			} else {
				XmlQualifiedName qname = null;
				// An attribute whose prefix cannot be resolved is still kept, under its raw name,
				// because the lookup exception is caught here.
				try {
					qname = parseQName(attrName);
				} catch (SshException ex) {
					qname = new XmlQualifiedName(attrName);
				}
				addAttribute(qname.localName, qname.uri, qname.prefix, getAttributeValue());
			}
		}
		attrName = ""; //$NON-NLS-1$
		nameStart = readPos;
		inEntity = false;
	}

	private void closeEmptyElement() throws SshException {
		// "<a/>" produces a start callback and an end callback, both with the empty flag set.
		startElement(true);
		endElement(true);
	}

	private void startElement(boolean fromClose) throws SshException {
		// A SCRIPT start tag (any case) switches to script mode, where '<' followed by a name is
		// read as text until "</script".
		if (elementName.length() == 6 && (ByteUtil.equalsIgnoreCase("SCRIPT", elementName))) //$NON-NLS-1$
		{
			inScript = true;
		}
		if (!buildTree && !inElement) {
			onStartElement("", (rawNames ? elementName : stripPrefix(elementName)), elementName, fromClose); //$NON-NLS-1$
		} else {
			XmlQualifiedName qname = null;
			// In strict mode the name is resolved and pushed on prefixStack; otherwise only the
			// raw or unprefixed name is used and no namespace is looked up.
			if (inElement) {
				qname = resolveStartTag(elementName, true);
			} else {
				qname = new XmlQualifiedName(rawNames ? elementName : stripPrefix(elementName));
			}
			onStartElement(qname.uri, qname.localName, elementName, fromClose);
			// create element node in tree
			if (buildTree) {
				currentNode = new ElementNode(currentNode, qname, attributes, namespaces, tagStart, readPos);
			}
		}
		segStart = segEnd;
		// A new Vector is started so the list just handed to the new node is not changed by later
		// tags; with collectAttrs the attributes go straight to onAttribute and the list is kept.
		if (!collectAttrs) {
			attributes = new Vector();
		}
	}

	private void endElement(boolean emptyElem) throws SshException {
		// Text pending before the end tag is delivered first, so the listener receives it before
		// the end callback.
		flushText(0);
		// For an empty element the start tag's name is reused; otherwise the name is read from the
		// end tag's range.
		String elemName = emptyElem ? elementName : nameReader.read(buffer, nameStart, nameEnd);
		if (inScript && elemName.equalsIgnoreCase("SCRIPT")) //$NON-NLS-1$
		{
			inScript = false;
		}
		if (!buildTree && !inElement) // no tree no namespace processing
		{
			onEndElement("", (rawNames ? elemName : stripPrefix(elemName)), elemName, emptyElem); //$NON-NLS-1$
		} else {
			XmlQualifiedName qname = null;
			if (inElement) {
				qname = resolveStartTag(elemName, false);
			} else {
				qname = new XmlQualifiedName(rawNames ? elemName : stripPrefix(elemName));
			}
			onEndElement(qname.uri, qname.localName, elemName, emptyElem);
			if (buildTree && currentNode != null) {
				currentNode.endOffset = readPos;
				if (emptyElem) {
					currentNode.contentEnd = currentNode.contentStart;
				} else {
					// Content ends at the '<' of the end tag, recorded in tagStart.
					currentNode.contentEnd = tagStart;
				}
				// With preserveWhitespace, an element whose content is only whitespace keeps that
				// whitespace as its text, since the text loop never delivered it as text.
				if (preserveWhitespace && currentNode.getText().length() == 0 && currentNode.contentEnd > currentNode.contentStart) { // whitespace-only element, preserve as raw text
					boolean isWhitespace = true;
					for (int i = currentNode.contentStart; isWhitespace && i < currentNode.contentEnd; i++) {
						if ((charTable[buffer.charAt(i)] & 1) == 0) { // 1=JustWhiteSpace
							isWhitespace = false;
						}
					}
					String raw = getRange(currentNode.contentStart, currentNode.contentEnd);
					if (isWhitespace) {
						currentNode.setText(raw);
					}
				}
				ElementNode parent = currentNode.getParent();
				// The root node has no parent, so currentNode stays on the root after it closes,
				// and selectNode starts from there.
				if (parent != null) {
					parent.addChild(currentNode);
					currentNode = parent;
				}
			}
			if (inElement) {
				// An end tag must match the innermost open element, otherwise error 201; for
				// example, "<a><b></a>" throws on "a".
				if (openElements.isEmpty() || !elemName.equals(openElements.lastElement())) {
					throw new SshException(201, "Unbalanced element tag: " + elemName); //$NON-NLS-1$
				}
				openElements.removeElementAt(openElements.size() - 1);
				// Each binding declared in the scope being closed is reported by uri before the
				// scope is popped.
				List l = (namespaceStack).scopeBindings();
				if (l != null) {
					String nsUri = null;
					for (int i = 0; i < l.size(); i++) {
						onComment(((NamespaceBinding) l.get(i)).getUri());
					}
				}
				(namespaceStack).exitScope();
			}
		}
		// Moves the name start and segment start past the end tag so the next construct begins
		// after it.
		nameStart = readPos;
		segStart = segEnd;
	}

	private void commentEnd() {
		// The comment body spans from after "<!--" to before the closing "--", as set by state 30.
		flushText(0);
		onCommentBody(getToken());
		segStart = segEnd;
	}

	private void processInstruction() {
		// Handles "<?...?>": the text between the markers, such as "xml version=\"1.0\"
		// encoding='utf-8'", is split at the first space and each name=value pair after it becomes
		// an attribute.
		flushText(0);
		String instruction = null;
		if (nameStart < nameEnd) {
			instruction = getTextRange(nameStart, nameEnd);
		} else {
			instruction = "";
		}
		int space = instruction.indexOf(" ");
		if (space > -1) {
			String attrString = instruction.substring(space + 1);
			RegexScanner match = attrPattern.matcher(attrString);
			if (match.hasMatch()) {
				do {
					String name = match.group(1);
					String value = match.group(3);
					// An encoding pseudo-attribute is remembered in xmlEncoding, whatever the
					// instruction target.
					if (name.equalsIgnoreCase("encoding")) {
						xmlEncoding = value;
					}
					if (collectAttrs) {
						onAttribute(name, value);
					} else {
						attributes.add(new XmlAttribute(name, "", "", value));
					}
				} while (match.advance());
			}
		}
		onProcessingInstruction(instruction);
		// Clears the pseudo-attributes so they are not attached to the next element.
		if (!collectAttrs) {
			attributes.clear();
		}
		segStart = segEnd;
		nameStart = readPos;
	}

	private void commentBody() {
		// Handles "<!...>" declarations that are neither comments nor bracketed sections, such as
		// a doctype, with text up to the closing '>'.
		flushText(0);
		onCDataBody(getToken());
		segStart = segEnd;
	}

	private void cdataEnd() {
		// For "<![CDATA[x]]>" the name is "CDATA" (between "<![" and the second '[') and the data
		// is "x"; when the section is closed by "]>" with no second '[', the data stays "".
		String name = getToken();
		String data = "";
		if (textEnd > textStart) {
			data = getText();
		}
		onPrefixedAttr(name.trim(), data);
		// Only CDATA sections add their data to the current node's text.
		if (buildTree && name.equals("CDATA") && currentNode != null) {
			currentNode.text = new StringBuilder().append(currentNode.text).append(data).toString();
		}
		segStart = segEnd;
		textStart = readPos;
		nameStart = readPos;
	}

	/**
	 * A start tag resolves its name and pushes it; an end tag whose name matches the top reuses
	 * that entry, with the uri resolved when the element opened, and pops it. A mismatched end tag
	 * is resolved again without popping, and an empty stack gives error 201.
	 */
	private XmlQualifiedName resolveStartTag(String qName, boolean isStart) throws SshException {
		XmlQualifiedName qname = null;
		if (isStart) {
			qname = createQName(qName);
			prefixStack.push(qname);
		} else {
			try {
				qname = (XmlQualifiedName) prefixStack.peek();
			} catch (Exception ex) {
				throw new SshException(201, "Unbalanced element tag: " + qName);
			}
			if (qname.qName.equals(qName)) {
				prefixStack.pop();
			} else {
				qname = createQName(qName);
			}
		}
		return qname;
	}

	private XmlQualifiedName createQName(String qName) throws SshException {
		String key = qName;
		int pos = key.indexOf(':');
		String localName = "";
		String prefix = "";
		// A colon at index 0 is not a prefix separator, so ":a" keeps the whole name as its local
		// name.
		if (pos > 0) {
			localName = key.substring(pos + 1);
			prefix = key.substring(0, pos);
		} else {
			localName = key;
			prefix = "";
		}
		String uri = lookupElemPrefix(prefix);
		return new XmlQualifiedName(prefix, localName, uri, qName);
	}

	private String lookupElemPrefix(String prefix) {
		// An unknown prefix throws 202 unless bit 2 is set, in which case onError reports it and
		// the namespace uri is "".
		NamespaceBinding binding = namespaceStack.lookup(prefix);
		if (binding == null) {
			String info = "Unknown element prefix (can't find namespace)."; //$NON-NLS-1$
			if (!isIgnoreBadElementPrefixes()) {
				throw new SshException(202, info);
			} else {
				onError(202, info);
				return "";
			}
		}
		return binding.getUri();
	}

	private String lookupAttrPrefix(String prefix) {
		// Unprefixed attributes get no namespace and need no lookup.
		if (prefix == null || prefix.length() == 0) {
			return "";
		}
		NamespaceBinding binding = namespaceStack.lookup(prefix);
		if (binding == null) {
			String info = "Unknown attribute prefix (can't find namespace)."; //$NON-NLS-1$
			if (!isIgnoreBadAttributePrefixes()) // if not ignoring unknown prefix
			{
				throw new SshException(203, info);
			} else {
				onError(203, info);
				return "";
			}
		}
		return binding.getUri();
	}

	private String stripPrefix(String qName) {
		int pos = qName.indexOf(':'); //$NON-NLS-1$
		if (pos > 0) {
			return qName.substring(pos + 1);
		}
		return qName;
	}

	private void compactAndAppend(String data) {
		// At top level with pending text that starts before segStart, only the text before
		// textStart is deleted, so that text survives compaction.
		if (state == 0 && textStart < segStart) {
			buffer.delete(0, textStart);
			segStart = textStart;
		} else {
			if (segStart > 0) {
				buffer.delete(0, (segStart < buffer.length()) ? segStart : buffer.length());
			}
		}
		// Every offset is shifted down by the deleted length and clamped at 0: with segStart 40,
		// readPos 50 and nameStart 45, they become 0, 10 and 5.
		if (segStart > 0) {
			nameStart = (nameStart < segStart) ? 0 : nameStart - segStart;
			nameEnd = (nameEnd < segStart) ? 0 : nameEnd - segStart;
			textStart = (textStart < segStart) ? 0 : textStart - segStart;
			textEnd = (textEnd < segStart) ? 0 : textEnd - segStart;
			segEnd = (segEnd < segStart) ? 0 : segEnd - segStart;
			readPos = (readPos < segStart) ? 0 : readPos - segStart;
			refStart = (refStart < segStart) ? 0 : refStart - segStart;
			refEnd = (refEnd < segStart) ? 0 : refEnd - segStart;
			segStart = 0;
		}
		buffer.append(data);
	}

	private XmlQualifiedName parseQName(String qName) throws SshException {
		String key = qName;
		String localName = key;
		String prefix = "";
		String uri = null;
		int pos = key.indexOf(':'); //$NON-NLS-1$
		if (pos > 0) // local part begins at pos+1
		{
			prefix = key.substring(0, pos);
			// The "xml" prefix is bound to its fixed namespace without a lookup, so it never
			// triggers error 203.
			if (prefix.equals("xml")) {
				uri = "http://www.w3.org/XML/1998/namespace";
			}
			localName = key.substring(pos + 1);
		}
		if (uri == null) {
			uri = lookupAttrPrefix(prefix);
		}
		return new XmlQualifiedName(prefix, localName, uri, qName);
	}

	private void parseTo(int dataEnd) throws SshException {
		// Runs the state machine to the end of the newly appended data, then surfaces any recorded
		// error when checkPending is on.
		parseLoop(dataEnd);
		if (checkPending) {
			throwPendingError();
		}
	}

	@SuppressWarnings("fallthrough")
	private void parseLoop(int dataEnd) throws SshException {
		while (readPos != dataEnd) {
			char c = buffer.charAt(readPos++);
			switch (state) {
				case 0 : // top
					break;
				case 2 : // content/startTagName
					// tagStart is the '<' just passed; if the next char cannot start a tag, as in
					// "a < b", the '<' becomes text and readPos backs up so the char is read again
					// in state 0.
					tagStart = readPos - 2; // element starts
					if ((charTable[c] & 2) != 0 || c == '/' || c == '?' || c == '!') // isStartChar
					{
						state = 1;
					} else { // not a tag: back up and treat as text
						textStart = readPos - 2;
						state = 0;
						readPos--; // backtrack
						continue;
					}
				// Reached by falling through from state 2 with c holding the first name character.
				case 1 : // need tag name
					while (state == 1) {
						if ((charTable[c] & 4) != 0) // isGenericName
						{
							if (readPos == dataEnd) {
								return;
							}
							c = (buffer.charAt(readPos++));
						} else {
							segEnd = readPos;
							switch (c) {
								// '/' right after '<' starts an end tag; elsewhere, as in "<br/",
								// it ends the name and falls through to the '>' handling, and
								// state 3 then skips the '/'.
								case '/' :
									if (buffer.charAt(readPos - 2) == '<') {
										state = 13;
										nameStart = readPos;
										break;
									}
									/* fall-through */
								case '>' :
									// In script mode a tag name is not a tag: text restarts at the
									// '<' (nameStart - 1) and this char is read again as text.
									if (inScript) {
										textStart = nameStart - 1;
										state = 0;
										readPos--;
										break;
									}
									nameEnd = readPos - 1;
									readElementName();
									if (c == '>') {
										textStart = readPos;
										if (buffer.charAt(readPos - 2) == '/') {
											closeEmptyElement();
										} else {
											startElement(false);
										}
										state = 8;
										break;
									} else {
										state = 3;
									}
									break;
								case '?' :
									nameStart = readPos;
									flushText(0);
									state = 21;
									break;
								case '!' :
									nameStart = readPos;
									flushText(0);
									state = 22;
									break;
								// Whitespace or any other non-name char ends the name, and
								// attributes may follow.
								default :
									if (inScript) { // treat as text and not tag
										textStart = nameStart - 1;
										state = 0;
										readPos--;
										break;
									}
									nameEnd = readPos - 1;
									readElementName();
									state = 3;
									break;
							}
						}
					}
					continue;
				case 3 : // expecting '>' or '/>' or attribute name
					// Whitespace and stray '/' between attributes are skipped; at '>' a '/' just
					// before it marks an empty element.
					while (((charTable[c] & 1) != 0) || c == '/') {
						textStart = readPos;
						if (readPos == dataEnd) {
							return;
						}
						c = (buffer.charAt(readPos++));
					}
					if (c == '>') {
						segEnd = readPos;
						textStart = readPos;
						if (buffer.charAt(readPos - 2) == '/') {
							closeEmptyElement();
						} else {
							startElement(false);
						}
						state = 8;
						break;
					}
					nameStart = readPos - 1;
					state = 4;
					continue;
				case 4 : // return 5 for space, 6 for equals, 8 for close tag, or move to 4 for more name...
					// Reads an attribute name until whitespace, '=', '>' or '/'. With '>' or '/',
					// the attribute has no value: readAttributeName has moved nameStart past
					// nameEnd, so the value is "" (for example "<input disabled>").
					while (state == 4) {
						boolean space = (charTable[c] & 1) != 0;
						boolean close = (c == '>');
						boolean equals = (c == '=');
						boolean slash = (c == '/');
						if (space || close || equals || slash) {
							nameEnd = readPos - 1;
							readAttributeName();
							if (space) {
								state = 5;
								nameStart = readPos;
							} else
								if (equals) {
									state = 6;
								} else {
									nameEnd = readPos - 1;
									finishAttribute();
									if (close) {
										textStart = readPos;
										if (buffer.charAt(readPos - 2) == '/') {
											closeEmptyElement();
										} else {
											startElement(false);
										}
										state = 8;
									} else {
										state = 3;
									}
								}
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 5 : // expecting '=', '>', '/>' or attribute name
					// After a name and whitespace, '=' means a value follows; any other char means
					// the previous attribute had no value and starts the next name.
					while (((charTable[c] & 1) != 0)) {
						if (readPos == dataEnd) {
							return;
						}
						c = buffer.charAt(readPos++);
					}
					nameStart = readPos - 1;
					switch (c) {
						case '=' :
							state = 6;
							break;
						case '>' :
							segEnd = readPos;
							textStart = readPos;
							nameEnd = readPos - 1;
							finishAttribute();
							if (buffer.charAt(readPos - 2) == '/') {
								closeEmptyElement();
							} else {
								startElement(false);
							}
							state = 8;
							break;
						default :
							nameEnd = readPos - 1;
							finishAttribute();
							nameStart = readPos - 1;
							state = 4;
							break;
					}
					continue;
				case 6 : // expecting quote or return to 7 with start,12 with &,11 with apos
					// Picks the value form: quoted (states 11 and 12), an entity right away (state
					// 15), or an unquoted value (state 7). In strict mode '>' right after '=' is
					// error 204; otherwise it ends the tag with an empty value.
					while (((charTable[c] & 1) != 0)) {
						if (readPos == dataEnd) {
							return;
						}
						c = (buffer.charAt(readPos++));
					}
					switch (c) {
						case '\'' :
							state = 11;
							nameStart = readPos;
							break;
						case '"' :
							state = 12;
							nameStart = readPos;
							break;
						case '&' :
							state = 15;
							refStart = readPos;
							inEntity = true;
							entityBuffer.setLength(0);
							break;
						case '>' :
							if (inElement) {
								throw new SshException(204, "Invalid XML markup.");
							}
							segEnd = readPos;
							textStart = readPos;
							nameEnd = readPos - 1;
							finishAttribute();
							if (buffer.charAt(readPos - 2) == '/') {
								closeEmptyElement();
							} else {
								startElement(false);
							}
							state = 8;
							break;
						default :
							nameStart = readPos - 1;
							state = 7;
							continue;
					}
					continue;
				case 7 : // expect white space or entity or >
					// An unquoted value ends at whitespace or '>'; for "<x a=b/>" the '/' before
					// '>' is left out, giving "b", and the element is empty.
					while (state == 7) {
						boolean close = (c == '>');
						if (c == '&') // entity
						{
							if (!inEntity) {
								inEntity = true;
								entityBuffer.setLength(0);
							}
							nameEnd = readPos - 1;
							state = 15;
							refStart = readPos;
						} else
							if (((charTable[c] & 1) == 0) && !close) {
								if (readPos == dataEnd) {
									return;
								}
								c = buffer.charAt(readPos++);
							} else {
								nameEnd = readPos - 1;
								boolean empty = buffer.charAt(readPos - 2) == '/';
								if (close && empty) {
									nameEnd = readPos - 2;
								}
								segEnd = readPos;
								finishAttribute();
								if (close) {
									textStart = readPos;
									if (empty) {
										closeEmptyElement();
									} else {
										startElement(false);
									}
									state = 8;
								} else {
									state = 3;
								}
							}
					}
					continue;
				case 8 : // expecting text
					// Whitespace after a tag is skipped. If a '<' follows, or whitespace is not
					// preserved, the skipped run goes to onCData and new text starts at the
					// current char; otherwise the whitespace stays pending and joins the text that
					// follows.
					while ((charTable[c] & 1) != 0) {
						if (readPos == dataEnd) {
							return;
						}
						c = buffer.charAt(readPos++);
					}
					if (c == '<' || !preserveWhitespace) {
						segEnd = readPos - 1;
						textEnd = readPos - 1;
						nameStart = readPos - 1;
						flushText(1);
					}
					state = 0;
					break;
				case 11 :
					// Single-quoted value: '&' starts an entity in state 16 unless noEntities is
					// set, a double quote is ordinary, and the closing quote ends the value before
					// it.
					while (state == 11) {
						switch (c) {
							case '&' : // entity begin
								if (!noEntities) {
									if (!inEntity) {
										inEntity = true;
										entityBuffer.setLength(0);
									}
									nameEnd = readPos - 1;
									refStart = readPos;
									state = 16;
									continue;
								}
								break;
							case '\'' :
								nameEnd = readPos - 1;
								finishAttribute();
								state = 3;
								continue;
							default :
								break;
						}
						if (readPos == dataEnd) {
							return;
						}
						c = buffer.charAt(readPos++);
					}
					continue;
				case 12 :
					// Double-quoted counterpart of state 11, with entities read in state 17.
					while (state == 12) {
						switch (c) {
							case '&' : // entity begin
								if (!noEntities) {
									if (!inEntity) {
										inEntity = true;
										entityBuffer.setLength(0);
									}
									nameEnd = readPos - 1;
									refStart = readPos;
									state = 17;
									continue;
								}
								break;
							case '"' :
								nameEnd = readPos - 1;
								finishAttribute();
								state = 3;
								continue;
							default :
								break;
						}
						if (readPos == dataEnd) {
							return;
						}
						c = buffer.charAt(readPos++);
					}
					continue;
				case 13 :
					// After "</" the first char must be able to start a name; otherwise the "</"
					// is treated as text and the char is read again.
					if (buffer.charAt(readPos - 2) == '/' && (charTable[c] & 2) == 0) // not isStartChar: treat as text
					{
						textStart--;
						state = 0;
						readPos--;
						continue;
					}
					while ((charTable[c] & 4) != 0) { // generic name
						if (readPos == dataEnd) {
							return;
						}
						c = buffer.charAt(readPos++);
					}
					// Falls into state 29 with c holding the char that ended the name.
					state = 29;
					nameEnd = readPos - 1;
				case 29 :
					// Whitespace after the end-tag name is skipped, as in "</a >"; at the first
					// other char the element ends, and anything but '>' sends the parser to state
					// 18 to skip to the '>'.
					if ((charTable[c] & 1) == 0) {
						segEnd = readPos;
						endElement(false);
						state = (c == '>') ? 8 : 18;
					}
					continue;
				case 14 :
					// Entity in text: name chars and '#' are read until a terminator; pending text
					// before the '&' is delivered first. A ';' is consumed, while any other
					// terminator is read again as text; in "a &amp; b" "a " is sent, then "&", and
					// text restarts after ';'.
					while (state == 14) {
						if ((charTable[c] & 4) != 0 || c == '#') {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						} else {
							segEnd = readPos;
							refEnd = readPos - 1;
							flushText(0);
							String xml = readEntity(c);
							textEnd = c == ';' ? readPos : readPos - 1;
							appendText(xml);
							state = 0;
							if (c == ';') {
								continue;
							} else {
								readPos--;
							}
							break;
						}
					}
					continue;
				case 15 :
					// Entity in an unquoted value: value text before the '&' and the decoded
					// reference are added to entityBuffer, and nameStart moves past the reference
					// so getAttributeValue adds only the rest; "x&lt;y" gives "x<" and then "y".
					while (state == 15) {
						if ((charTable[c] & 4) != 0 || c == '#') {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						} else {
							segEnd = readPos;
							refEnd = readPos - 1;
							String xml = readEntity(c);
							if (nameEnd > nameStart) {
								entityBuffer.append(getTextRange(nameStart, nameEnd));
							}
							entityBuffer.append(xml);
							state = 7;
							if (c == ';') {
								nameStart = readPos;
								continue;
							} else {
								readPos--;
								nameStart = readPos;
							}
							break;
						}
					}
					continue;
				case 16 :
					// Same handling for single-quoted values, returning to state 11.
					while (state == 16) {
						if ((charTable[c] & 4) != 0 || c == '#') {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						} else {
							segEnd = readPos;
							refEnd = readPos - 1;
							String xml = readEntity(c);
							entityBuffer.append(getTextRange(nameStart, nameEnd)); // get all text from start to refName
							entityBuffer.append(xml);
							state = 11;
							if (c == ';') {
								nameStart = readPos;
								continue;
							} else {
								readPos--;
								nameStart = readPos;
							}
							break;
						}
					}
					continue;
				case 17 :
					// Same handling for double-quoted values, returning to state 12.
					while (state == 17) {
						if ((charTable[c] & 4) != 0 || c == '#') {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						} else {
							segEnd = readPos;
							refEnd = readPos - 1;
							String xml = readEntity(c);
							entityBuffer.append(getTextRange(nameStart, nameEnd));
							entityBuffer.append(xml);
							state = 12;
							if (c == ';') {
								nameStart = readPos;
								continue;
							} else {
								readPos--;
								nameStart = readPos;
							}
							break;
						}
					}
					continue;
				case 18 : // skip to the end of an end tag
					// In strict mode any extra text in an end tag, as in "</a b>", is error 204;
					// otherwise everything up to '>' is ignored.
					if (inElement) {
						throw new SshException(204, "Invalid XML markup.");
					}
					if (c == '>') {
						state = 0;
					}
					continue;
				case 19 :
					// "<!-" followed by '-' opens a comment whose body starts next; anything else
					// makes it a generic declaration.
					if (c == '-') {
						nameStart = readPos;
						state = 20;
						continue;
					} else {
						state = 23;
						continue;
					}
				case 20 :
					// Scans the comment body for a '-'; state 30 then checks whether a second one
					// follows.
					while (state == 20) {
						if (c == '-') {
							state = 30;
							break;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 21 :
					// A processing instruction ends only at "?>", and the body range stops before
					// the '?'.
					while (state == 21) {
						if (c == '>' && buffer.charAt(readPos - 2) == '?') {
							segEnd = readPos;
							nameEnd = readPos - 2;
							processInstruction();
							state = 8;
							break;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 22 :
					// After "<!": '>' closes an empty declaration, '-' may open a comment, '['
					// opens a bracketed section such as CDATA, and any other char starts a
					// declaration.
					switch (c) {
						case '>' :
							textStart = readPos;
							state = 8;
							break;
						case '-' :
							state = 19;
							break;
						case '[' :
							nameStart = readPos;
							state = 25;
							break;
						default :
							state = 23;
							continue;
					}
					continue;
				case 23 :
					// A declaration ends at '>', but quoted strings (states 26 and 27) and
					// bracketed parts (state 28) are skipped, so a '>' inside them does not end
					// it.
					while (state == 23) {
						switch (c) {
							case '>' :
								segEnd = readPos;
								nameEnd = readPos - 1;
								commentBody();
								state = 8;
								break;
							case '[' :
								state = 28;
								break;
							case '\'' :
								state = 26;
								break;
							case '"' :
								state = 27;
								break;
							default :
								if (readPos == dataEnd) {
									return;
								}
								c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 24 :
					// A bracketed section ends only at "]]>"; textEnd stops before the two
					// brackets.
					while (state == 24) {
						if (c == '>' && buffer.charAt(readPos - 2) == ']' && buffer.charAt(readPos - 3) == ']') {
							segEnd = readPos;
							textEnd = readPos - 3;
							cdataEnd();
							state = 0;
							break;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 25 :
					// Reads the section name up to the second '['; "]>" closes the section with no
					// body.
					while (state == 25) {
						if (c == '[') {
							state = 24;
							textStart = readPos;
							nameEnd = readPos - 1;
							break;
						} else if (c == '>' && buffer.charAt(readPos - 2) == ']') // declaration closed by "]>"
						{
							segEnd = readPos;
							nameEnd = readPos - 2;
							cdataEnd();
							state = 0;
							break;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 26 :
					while (state == 26) {
						if (c == '\'') {
							state = 23;
							continue;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 27 :
					while (state == 27) {
						if (c == '"') {
							state = 23;
							continue;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 28 :
					while (state == 28) {
						if (c == ']') {
							state = 23;
							continue;
						} else {
							if (readPos == dataEnd) {
								return;
							}
							c = buffer.charAt(readPos++);
						}
					}
					continue;
				case 30 :
					// A second dash closes the comment body, which excludes the "--"; segEnd
					// reaches one past the expected '>'.
					if (c == '-') {
						segEnd = readPos + 1;
						nameEnd = readPos - 2;
						commentEnd();
						state = 31;
						continue;
					} else {
						state = 20;
						continue;
					}
				case 31 :
					// With HTMLComments on, whitespace or more dashes may follow a comment before
					// the '>'. Otherwise any character other than '>' is an error.
					if (htmlComments) {
						if (c == '-') {
							state = 31;
							continue;
						} else if (Character.isWhitespace(c)) {
							continue;
						}
					}
					// Without HTMLComments, "--" must be followed directly by '>', so "<!-- a -- b
					// -->" is error 204 at the space after the first "--".
					if (c != '>') {
						throw new SshException(204, "Invalid XML: extra characters in comment declaration.");
					}
					textStart = readPos;
					state = 8;
					continue;
				default :
					continue;
			}
			// top-level content
			while (state == 0) {
				switch (c) {
					case '\n' :
						if (trimWhitespace) {
							segEnd = readPos;
							textEnd = readPos;
							flushText(3);
						}
						break;
					case '&' : // entity begin
						if (!noEntities) {
							textEnd = readPos - 1;
							refStart = readPos;
							state = 14;
							continue;
						}
						break;
					case '<' :
						segEnd = readPos - 1;
						textEnd = readPos - 1;
						nameStart = readPos;
						flushText(2);
						state = 2;
						continue;
					default :
						break;
				}
				if (readPos == dataEnd) {
					return;
				}
				c = buffer.charAt(readPos++);
			}
		}
	}

	private void copyCharTable() {
		// Copies the shared table only once; after that this instance changes its own copy and
		// charFlags is left untouched.
		if (charTable == charFlags) {
			charTable = new byte[charFlags.length];
			System.arraycopy(charFlags, 0, charTable, 0, charFlags.length);
		}
	}

	// Callbacks forwarded to the listener.
	public void onText(String data) {
		// This callback and those below forward to a listener method, often under a different
		// name, and do nothing when no listener is set.
		if (listener != null) {
			listener.onConnect(data);
		}
	}

	public void onNamespace(String prefix, String xmlns) {
		if (listener != null) {
			listener.onMessage(prefix, xmlns);
		}
	}

	public void onComment(String data) {
		if (listener != null) {
			listener.onText(data);
		}
	}

	public void onCData(String data) {
		if (listener != null) {
			listener.onWarning(data);
		}
	}

	public void onEntity(String data, StringBuffer translated) {
		if (listener != null) {
			// The listener may replace the translation by writing result[0], and that value then
			// replaces the contents of translated.
			String[] result = new String[]{translated.toString()};
			listener.onAttributes(data, result);
			translated.setLength(0);
			translated.append(result[0]);
		}
	}

	public void onStartElement(String namespace, String elemName, String name, boolean atClose) {
		if (listener != null) {
			listener.onEndElement(namespace, elemName, name, atClose);
		}
	}

	public void onEndElement(String namespace, String elemName, String name, boolean atClose) {
		if (listener != null) {
			listener.onStartElement(namespace, elemName, name, atClose);
		}
	}

	public void onAttribute(String name, String value) {
		if (listener != null) {
		}
	}

	public void onProcessingInstruction(String inst) {
		if (listener != null) {
			listener.onEndDocument(inst);
		}
	}

	public void onCommentBody(String data) {
		if (listener != null) {
			listener.onDisconnect(data);
		}
	}

	public void onCDataBody(String data) {
		if (listener != null) {
			listener.onStartDocument(data);
		}
	}

	public void onPrefixedAttr(String prefix, String uri) {
		if (listener != null) {
			listener.onProperty(prefix, uri);
		}
	}

	@Override
	public void onError(int errorCode, String description) {
		if (listener != null) {
			listener.onError(errorCode, description);
		}
	}
}
