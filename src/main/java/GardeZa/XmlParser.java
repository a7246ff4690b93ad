/*
 * Parses XML incrementally: feed, feedChars and parseFile append characters to one buffer, and
 * scan runs a state machine over the new part. It stops where the input ends and resumes in the
 * same state on the next call. Completed constructs are reported through the DocumentCallback.
 * With buildDom set, the start and end handlers also grow an XmlElement tree whose nodes keep
 * buffer offsets of their source. In namespace-aware mode, stacks of open names and xmlns
 * declarations resolve prefixes and check balance. After parsing, selectNode and resolveXPath walk
 * slash-separated paths, and the attribute and node accessors read the selected node.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Incremental XML parser that reports parse events to a callback and can
 * build a node tree that is navigable by simple slash-separated paths.
 */
public class XmlParser extends ProviderBase {
    // Character class table: bit 1 = whitespace, bit 2 = name start, bit 4 = name character.
    public static final byte[] charFlags = new byte[65536];

    /**
     * Set by the facade while it applies its defaults.
     */
    public boolean initializing = false;

    /**
     * When true, selectNode stores the selected node's own getPath() in currentXPath instead of
     * the selector text the caller passed.
     */
    private boolean resolveXPathOnSet = true;

    /**
     * Turns on prefix resolution through namespaceStack and nameStack and the balance checks
     * against openElements; setBuildDom(true) switches it on as a side effect.
     */
    private boolean namespaceAware = false;
    /**
     * Holds the qualified names of the open elements, in namespace-aware mode only. emitEndElement
     * compares each end tag with the last entry and throws 201 on a mismatch, and finishParsing
     * throws 206 while any entries remain.
     */
    protected Vector openElements = null;
    /**
     * Holds declarations grouped per open element. startElementName opens a group, commitAttribute
     * adds to it, and emitEndElement closes it; prefix lookups search it with findByName.
     */
    private NodeStack namespaceStack;
    /**
     * Holds the declarations gathered while parsing, when addNamespaceDeclarations is set, and
     * passes them to each new tree node. selectNode swaps in the selected node's list, which
     * getNamespace and getNamespaceCount then read.
     */
    protected Vector namespaces = null;
    private boolean addNamespaceDeclarations = true;
    /**
     * Holds the attributes of the start tag being scanned. Unless rawAttributes is set,
     * emitStartElement gives the new node this Vector and starts a fresh one, so each node keeps
     * its own list. selectNode replaces it with the node's list.
     */
    protected Vector attributes = null;
    private String currentXPath = "";
    /**
     * Set by the last successful selectNode and null until then; while it is null the node
     * accessors return "" or 0.
     */
    protected XmlElement currentNode = null;

    private boolean buildDom = false;
    /**
     * While parsing with buildDom, this is the innermost open element rather than the root. Each
     * start tag creates a child of it and makes the child current, and each end tag attaches the
     * node to its parent and moves back up. A node without a parent stays, so after the outermost
     * element closes this field holds it.
     */
    protected XmlElement rootNode = null;
    /**
     * When true, the buffer keeps every character fed, so node offsets stay valid for getNodeValue
     * and getNodeContent. When false, appendBuffer discards consumed text before each append.
     */
    private boolean collectContent = true;
    /**
     * Lets a comment close with extra '-' characters or whitespace between "--" and '>' instead of
     * raising 204.
     */
    private boolean htmlComments = false;

    /**
     * All offset fields below, and the offsets stored in tree nodes, index into this buffer.
     */
    protected StringBuffer buffer = null;
    private NameExtractor textExtractor = null;
    /**
     * Holds the current state of scan: 0 is plain text and 8 follows a finished tag. These two are
     * the only states finishParsing accepts at the end.
     */
    private int state = 0;
    /**
     * Index of the next character scan reads; each feed extends the scan bound to position plus
     * the new length.
     */
    private int position = 0;
    private String elementName = null;
    private String attributeName = null;
    /**
     * Points at the shared charFlags until a setter changes character classes; ensureCharTableCopy
     * then gives this instance its own copy, so other parsers keep the defaults.
     */
    private byte[] charTable = charFlags;
    /**
     * Set by detectEncoding from the byte order mark or the leading bytes, and overwritten by an
     * encoding pair found in a processing instruction.
     */
    private String encodingName = "";
    /**
     * Bit 1 turns unknown attribute prefixes into a message instead of error 203, and bit 2 does
     * the same for element prefixes and error 202. The value 3 starts with both bits set.
     */
    private int parseFlags = 3;
    /**
     * When true, each newline in text flushes the text before it (trailing whitespace stays
     * pending), so long text is delivered line by line.
     */
    private boolean trackNewlines = true;
    /**
     * Set while inside a SCRIPT element, matched in any case; start tags scanned meanwhile are
     * treated as text until the end tag clears the flag.
     */
    private boolean inScript = false;
    /**
     * Keeps whitespace between tags with the text that follows it, and lets an element whose
     * content is only whitespace keep that whitespace as its text.
     */
    private boolean preserveWhitespace = false;
    /**
     * Makes findAttributeValue throw 107 for a missing attribute instead of returning "".
     */
    private boolean errorOnEmptyAttr = false;

    /**
     * textStart begins the raw text that getRawText returns, and tagEnd ends the last scanned
     * construct. textEnd..contentEnd is text still waiting to be reported, and nameStart..nameEnd
     * is the current name, value or body. entityStart..entityEnd is the entity name between '&'
     * and its terminator.
     */
    private int textStart, tagEnd, textEnd, contentEnd, nameStart, nameEnd, entityStart, entityEnd;
    /**
     * Builds attribute values that contain entity references piece by piece; inEntity tells
     * getAttributeValue to return this buffer instead of the plain nameStart..nameEnd range.
     */
    private StringBuffer entityBuffer = new StringBuffer();
    private boolean inEntity = false;
    /**
     * Null when the constructor received something other than a DocumentCallback, in which case
     * every fire method does nothing.
     */
    private DocumentCallback handler = null;
    /**
     * When true, throwDeferredErrors from the base class runs after every scanned chunk.
     */
    private boolean checkPending = true;
    /**
     * Index of the '<' of the most recent tag. It becomes a new node's start offset and, for an
     * end tag, the end of the closing node's content.
     */
    private int tagStart;

    private boolean allowLeadingDigit = false;
    private boolean ignoreEntities = false;
    /**
     * When false, the paths that skip namespace resolution report element names with any "prefix:"
     * removed.
     */
    private boolean keepPrefixes = true;
    /**
     * When true, fireEntityDecoded is skipped, so the callback cannot replace resolved entity
     * text.
     */
    private boolean expandEntities = false;
    /**
     * Sends attributes and processing-instruction pairs to onAttribute instead of the attribute
     * list, and keeps one list instead of starting a new one per element.
     */
    private boolean rawAttributes = false;
    /**
     * The value 1 turns on decoding of the predefined and numeric entities even when no tree is
     * being built.
     */
    private int entityMode = 0;
    /**
     * Matches name=value pairs inside a processing instruction: group 1 is the name, group 2 the
     * optional opening quote and group 3 the value. The lookbehinds let a quoted value run to the
     * matching quote, while an unquoted one takes word characters only. For version="1.0", group 1
     * is version and group 3 is 1.0.
     */
    private static RegexHelper attributePattern = new RegexHelper("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");

    private String nameStartChars;
    private String nameChars;
    /**
     * Cache for resolveXPath holding the last selector and the node it gave. feed, feedChars,
     * parseFile and resetParser clear lastXPath, so new content forces a fresh walk.
     */
    private XmlElement lastXPathNode;
    private String lastXPath;
    /**
     * Holds a QualifiedName for each open element in namespace-aware mode. resolveElement pushes
     * it on a start tag and pops it on the matching end tag, and addCustomNamespace fills in URIs
     * still empty here.
     */
    private Stack<QualifiedName> nameStack = new Stack<>();

    /**
     * Construct a parser with the given callback.
     * @param handler the DocumentCallback implementation to receive parse events (or any other object)
     * @param provider passed on to the base class
     */
    public XmlParser(Object handler, Object provider) {
        super(provider);
        // Handlers of any other type are accepted but ignored, leaving handler null.
        if (handler instanceof DocumentCallback)
            this.handler = (DocumentCallback) handler;
        initCollections();
    }

    /**
     * Drops the buffer, the tree and every collection. The next resetState sees openElements null
     * and rebuilds them through initCollections.
     */
    @Override
    public void onSyncChanged(boolean sync) {
        this.openElements = null;
        this.namespaceStack = null;
        this.attributes = null;
        this.namespaces = null;
        this.textExtractor = null;
        this.rootNode = null;
        this.currentNode = null;
        this.buffer = null;
        super.onSyncChanged(sync);
    }

    /**
     * Gets or sets one option by name: a bare key returns the current value as text, and a key
     * with a value applies it and returns "". HasXPath is answered only when a value is given, and
     * XContents and RawText only when bare. Any other name goes to the base class.
     */
    @Override
    protected String processConfig(ConfigLine key) throws ProtocolException {
        if (key.nameMatches("IgnoreBadAttributePrefixes")) {
            if (!key.isBare()) {
                setIgnoreBadAttributePrefixes(key.getBooleanValue());
            } else {
                return "" + isIgnoreBadAttributePrefixes();
            }
        } else if (key.nameMatches("IgnoreBadElementPrefixes")) {
            if (!key.isBare()) {
                setIgnoreBadElementPrefixes(key.getBooleanValue());
            } else {
                return "" + isIgnoreBadElementPrefixes();
            }
        } else if (key.nameMatches("CacheContent")) {
            if (!key.isBare()) {
                setCollectContent(key.getBooleanValue());
            } else {
                return "" + isCollectContent();
            }
        } else if (key.nameMatches("HTMLComments")) {
            if (!key.isBare()) {
                htmlComments = key.getBooleanValue();
            } else {
                return "" + htmlComments;
            }
        } else if (key.nameMatches("ResolveXPathOnSet")) {
            if (!key.isBare()) {
                resolveXPathOnSet = key.getBooleanValue();
            } else {
                return "" + resolveXPathOnSet;
            }
        } else if (key.nameMatches("CustomNamespace")) {
            // The bare form has no stored value to report, so it answers "".
            if (!key.isBare())
                addCustomNamespace(key.getValue());
            else
                return "";

        } else if (key.nameMatches("PreserveWhitespace")) {
            if (!key.isBare()) {
                this.preserveWhitespace = key.getBooleanValue();
            } else {
                return "" + preserveWhitespace;
            }
        } else if (key.nameMatches("ErrorOnEmptyAttr")) {
            if (!key.isBare()) {
                this.errorOnEmptyAttr = key.getBooleanValue();
            } else {
                return "" + errorOnEmptyAttr;
            }
        } else if (key.nameMatches("HasXPath") && !key.isBare()) {
            return "" + pathExists(key.getValue());
        } else if (key.nameMatches("CheckPendingException")) {
            if (!key.isBare()) {
                checkPending = (key.getBooleanValue());
            } else {
                return "" + checkPending;
            }
        } else if (key.nameMatches("AllowLeadingDigit")) {
            if (!key.isBare()) {
                setAllowLeadingDigit(key.getBooleanValue());
            } else {
                return "" + isAllowLeadingDigit();
            }
        } else if (key.nameMatches("XContents") && key.isBare()) {
            return getNodeContent();
        } else if (key.nameMatches("RawText") && key.isBare()) {
            return getRawText();
        } else {
            return super.processConfig(key);
        }
        return "";
    }

    protected boolean isPreserveWhitespace() {
        return this.preserveWhitespace;
    }

    protected void setPreserveWhitespace(boolean preserveWhitespace) {
        this.preserveWhitespace = preserveWhitespace;
    }

    protected boolean isKeepPrefixes() {
        return keepPrefixes;
    }

    protected void setKeepPrefixes(boolean keepPrefixes) {
        this.keepPrefixes = keepPrefixes;
    }

    protected boolean isExpandEntities() {
        return expandEntities;
    }

    protected void setExpandEntities(boolean expandEntities) {
        this.expandEntities = expandEntities;
    }

    protected boolean isRawAttributes() {
        return rawAttributes;
    }

    protected void setRawAttributes(boolean rawAttributes) {
        this.rawAttributes = rawAttributes;
    }

    protected int getEntityMode() {
        return entityMode;
    }

    protected void setEntityMode(int entityMode) {
        this.entityMode = entityMode;
    }

    /**
     * Registers a "prefix:uri" pair split at the first colon, so "ex:urn:a" gives prefix "ex" and
     * URI "urn:a". Text without a colon is ignored.
     */
    public void addCustomNamespace(String key) {
        int delim = key.indexOf(":");
        if (delim > -1) {
            String prefix = key.substring(0, delim);
            String namespaceUri = key.substring(delim + 1);
            NamespaceDecl pair = new NamespaceDecl(namespaceUri,
                                                   prefix);
            if (addNamespaceDeclarations) {
                namespaces.add(pair);
            }
            // With elements open, the pair only fills in the URI of open elements that use this
            // prefix and still have an empty URI. With none open, it goes onto namespaceStack,
            // where later lookups find it.
            int opens = nameStack.size();
            if (opens > 0) {
                for(int i = 0; i < opens; i++) {
                    QualifiedName name = nameStack.get(i);
                    if (name.prefix.equals(prefix) && name.namespaceUri.equals("")) {
                        name.namespaceUri = namespaceUri;
                    }
                }
            } else {
                namespaceStack.add(pair);
            }
        }
    }

    public boolean isResolveXPathOnSet() {
        return this.resolveXPathOnSet;
    }

    public void setResolveXPathOnSet(boolean resolveXPathOnSet) {
        this.resolveXPathOnSet = resolveXPathOnSet;
    }

    public void onBadAttributePrefix(String prefix) {}

    public void setIgnoreBadAttributePrefixes(boolean ignoreBadAttributePrefixes) {
        // Bit 1 of parseFlags; turning it off changes 3 into 2, leaving the element flag set.
        this.parseFlags = ignoreBadAttributePrefixes ? parseFlags | 1 :
            parseFlags & ~1;
    }

    public boolean isIgnoreBadAttributePrefixes() {
        return (parseFlags & 1) != 0;
    }

    public void setIgnoreBadElementPrefixes(boolean ignoreBadElementPrefixes) {
        this.parseFlags = ignoreBadElementPrefixes ? parseFlags | 2 :
            parseFlags & ~2;
    }

    public boolean isIgnoreBadElementPrefixes() {
        return (parseFlags & 2) != 0;
    }

    public void setAddNamespaceDeclarations(boolean addNamespaceDeclarations) {
        this.addNamespaceDeclarations = addNamespaceDeclarations;
    }

    /**
     * Return the buffered text between the current text start and tag end offsets.
     * @return the raw text
     */
    public String getRawText() {
        // Covers the characters from textStart up to tagEnd: the last construct together with any
        // text scanned before it since textStart was last moved.
        return StringUtil4.substring(buffer, textStart, tagEnd);
    }

    /**
     * Return the pending text content between tags.
     * @return the content string, or "" if there is none
     */
    public String getTextContent() {
        // Returns "" when nothing is pending, because contentEnd does not pass textEnd then.
        if (contentEnd <= textEnd) {
            return "";
        }
        return StringUtil4.substring(buffer, textEnd, contentEnd);
    }

    /**
     * Return the text of the most recently marked name range.
     * @return the name text
     */
    public String getTagName() {
        return StringUtil4.substring(buffer, nameStart, nameEnd);
    }

    /**
     * Return the value of the most recently encountered attribute, including decoded entities.
     * @return the attribute value
     */
    public String getAttributeValue() {
        // A value with entity references was built in entityBuffer up to the last reference, so
        // the literal tail still in nameStart..nameEnd is appended here. For "x&amp;y" the buffer
        // holds "x&", and the tail "y" completes "x&y".
        if (inEntity) {
            if (nameStart < nameEnd) {
                entityBuffer.append(StringUtil4.substring(buffer, nameStart, nameEnd));
            }
            return entityBuffer.toString();
        }
        return (nameEnd <= nameStart ? "" : StringUtil4.substring(buffer, nameStart, nameEnd));
    }

    /**
     * Return a substring of the buffered document using character offsets.
     * @param startOffset the start offset
     * @param endOffset the end offset (exclusive)
     * @return the substring
     */
    public String getSubstring(int startOffset, int endOffset) {
        return StringUtil4.substring(buffer, startOffset, endOffset);
    }

    private void initCollections() {
        openElements =  new Vector();
        namespaceStack = new NodeStack();
        attributes =  new Vector();
        namespaces = new Vector();
        resetState();
    }

    // Internal: reset parser state without clearing configuration.
    private void resetState() {
        state = 0;
        inScript = false;
        elementName = "";
        attributeName = "";
        position = 0;
        tagStart = 0;
        textStart = 0;
        tagEnd = 0;
        textEnd = 0;
        contentEnd = 0;
        nameStart = 0;
        nameEnd = 0;
        entityStart = 0;
        entityEnd = 0;
        // When onSyncChanged dropped the collections, initCollections rebuilds them and calls back
        // here once more, so the rest of the reset runs on the new objects.
        if (openElements == null) {
            initCollections();
            return;
        }
        openElements.clear();
        namespaceStack.reset();
        rootNode = null;
        currentNode = null;
        attributes.clear();
        namespaces.clear();
        // A fresh extractor and buffer let offsets restart at 0 together with the fields reset
        // above. Settings such as buildDom and the character table are left as they are.
        textExtractor = new NameExtractor();
        buffer = new StringBuffer();
        setEncoding("utf-8");
    }
    
    int getAttributeCount() throws ProtocolException {
        return attributes.size();
    }

    String getAttributeNameAt(int ix) throws ProtocolException {
        return ((XmlAttribute2) (attributes.elementAt(ix))).getLocalName();
    }

    String getAttributeValueAt(int ix) throws ProtocolException {
        return ((XmlAttribute2) attributes.elementAt(ix)).getValue();
    }

    /**
     * Searches by local name and returns the first match, so prefixed attributes that share a
     * local name cannot be told apart here.
     */
    String findAttributeValue(String name) throws ProtocolException {
        for(int i = 0; i < attributes.size(); i++) {
            XmlAttribute2 attr = (XmlAttribute2) attributes.elementAt(i);
            if (attr.getLocalName().equals(name)) {
                return attr.getValue();
            }
        }
        if (errorOnEmptyAttr) {
            throw new ProtocolException(107, "Attribute does not exist.");
        }
        return "";
    }

    public String getAttribute(String name) throws ProtocolException {
        return findAttributeValue(name);
    }

    /**
     * Ends the document with the tree check turned on.
     */
    public void finish() throws ProtocolException {
        finishParsing(true);
    }

    public void parseString(String xObj) throws ProtocolException {
        this.feed(xObj);
    }

    /**
     * Reads the first bytes of the stream to choose encodingName, then decodes and feeds the
     * document up to the first '>'. This scans the prolog before parseFile opens its reader.
     */
    private void detectEncoding(InputStream inp) throws IOException {
        encodingName = "";
        boolean twoByteBom = false;
        XmlWriter utf = new XmlWriter();
        int b1 = inp.read() & 0xFF;
        int b2 = inp.read() & 0xFF;
        int b3 = inp.read() & 0xFF;
        // A UTF-8 byte order mark is consumed and nothing is fed; the reader starts right after
        // it.
        if (b1 == 0xEF && b2 == 0xBB && b3 == 0xBF) {
            encodingName = "UTF-8";
            return;
        }
        int b4 = inp.read() & 0xFF;
        // A UTF-32 mark is also consumed whole, and nothing is fed.
        if (b1 == 0 && b2 == 0 && b3 == 0xFE && b4 == 0xFF) {
            encodingName = "UTF-32BE";
        } else if (b1 == 0xFF && b2 == 0xFE && b3 == 0 && b4 == 0) {
            encodingName = "UTF-32LE";
        } else if (b1 == 0xFE && b2 == 0xFF) {
            encodingName = "UTF-16BE";
            twoByteBom = true;
        } else if (b1 == 0xFF && b2 == 0xFE) {
            encodingName = "UTF-16LE";
            twoByteBom = true;
        }
        if (!StringUtil4.isEmpty(encodingName)) {
            if (!twoByteBom) {
                return;
            }
            // the two bytes after a UTF-16 byte order mark belong to the document
            utf.appendBytes(new byte[]{(byte) b3, (byte) b4});
        } else {
            // Without a mark, "<?" written in UTF-16 shows as zero bytes alternating with 0x3C and
            // 0x3F. Anything else is read as UTF-8, and all four bytes belong to the document.
            if (b1 == 0 && b2 == 0x3C && b3 == 0 && b4 == 0x3F) {
                encodingName = "UTF-16BE";
            } else if (b1 == 0x3C && b2 == 0 && b3 == 0x3F && b4 == 0) {
                encodingName = "UTF-16LE";
            } else {
                encodingName = "UTF-8";
            }
            utf.appendBytes(new byte[]{(byte) b1, (byte) b2, (byte) b3, (byte) b4});
        }
        byte b;
        // Collects bytes until one equals '>' or the stream reports nothing more available.
        do {
            b = (byte) (inp.read() & 0xFF);
            utf.appendByte(b);
        } while (b != '>' && inp.available() > 0);
        String xml;
        // In UTF-16, '>' takes two bytes, so the first loop can stop in the middle of it; bytes
        // are added until the decoded text really ends in '>'.
        for (xml = StringUtil4.decode(utf.toByteArray(), encodingName);
             !xml.endsWith(">") && inp.available() > 0;
             xml = StringUtil4.decode(utf.toByteArray(), encodingName)) {
            utf.appendByte((byte) (inp.read() & 0xFF));
        }
        // Feeding the prolog lets a processing instruction's encoding pair overwrite encodingName
        // before parseFile calls setEncoding.
        feed(xml);
    }

    /**
     * Reads a file through detectEncoding and then a reader in the chosen encoding, scanning
     * chunks of up to 10000 characters. Read failures become error 303, and the reader is closed
     * in every case.
     */
    public void parseFile(String path) throws ProtocolException {
        BufferedReader xml = null;
        lastXPath = "";
        try {
            InputStream in = new FileInputStream(path);
            // This call must come first: it consumes the byte order mark and the prolog, so the
            // reader created next continues from the following byte.
            detectEncoding(in);
            setEncoding(encodingName);
            xml = NetUtils.newReader(new BufferedInputStream(in), getEncoding());
            int max = 10000;
            char[] chunk = new char[max];
            int rlen = 0;
            while ((rlen = xml.read(chunk, 0, max)) > 0) {
                if (collectContent) { // keep the whole document in the buffer
                    buffer.append(new String(chunk, 0, rlen));
                } else {
                    this.appendBuffer(new String(chunk, 0, rlen));
                }
                // Scans only the characters just added.
                this.advanceTo(position + rlen);
                if (checkPending)                    
                    throwDeferredErrors();
            }
            // With a tree built, this selects its root so the node accessors work straight away.
            if (rootNode != null) {
                requireXPath("/");
            }
        } catch (IOException ex) {
            throw new ProtocolException(ex, 303, "Could not parse XML file: "
                                        + ProtocolException.describe(ex));
        } finally {
            if (xml != null) try {
                xml.close();
            } catch (IOException ex2) {}
        }
    }

    public void reset() throws ProtocolException {
        resetParser();
    }

    public void applyVisitor(String path) throws ProtocolException {
        BinaryTreeLoader loader = new BinaryTreeLoader();
        loader.load(this, path);
    }

    /**
     * Check whether the given XPath exists in the current parsed document.
     * @param xpath the path to check
     * @return true if the path exists
     */
    public boolean containsPath(String xpath) throws ProtocolException {
        return pathExists(xpath);
    }

    /**
     * Unlike selectNode, this returns false instead of raising 210 when there is no tree. Empty
     * and "." selectors return false without touching the selection.
     */
    public boolean selectPath(String selector) {
        boolean flag = false;
        if (selector != null && !selector.equals("")
                && !selector.equals(".")) {
            if (rootNode == null) {
                return false;
            }
            flag = selectNode(selector);
        }
        return flag;
    }

    /**
     * Writes the built tree through BinaryFileWriter; without buildDom or a root it raises 210.
     */
    public void buildDom(String path) throws ProtocolException {
        if (!buildDom || rootNode == null) {
            throw new ProtocolException(210, "BuildDOM must have been enabled when parsing the file");
        }
        BinaryFileWriter writer = new BinaryFileWriter();
        writer.writeTo(this, path);
    }

    public void setCollectContent(boolean collectContent) {
        this.collectContent = collectContent;
    }

    public boolean isCollectContent() {
        return this.collectContent;
    }

    /**
     * While a node is selected, this is that node's list; otherwise it is the list of the last
     * scanned tag.
     */
    public Vector getAttributeList() {
        return currentNode != null
                ? currentNode.attributes : attributes;
    }

    void addAttribute(String name, String nsUri, String prefix, String value) {
        attributes.add(new XmlAttribute2(name, nsUri, prefix, value));
    }

    public Vector getChildNodes() {
        if (currentNode == null) {
            return new Vector();
        } else {
            return currentNode.getChildren();
        }
    }

    /**
     * The index must lie in 0..size-1 of the current namespaces list, else 202.
     */
    public NamespaceDecl getNamespace(int nsIndex) throws ProtocolException {
        checkNamespaceIndex(nsIndex);
        NamespaceDecl nsPair = (NamespaceDecl) namespaces.elementAt(nsIndex);
        return nsPair;
    }

    void checkNamespaceIndex(int nsIndex) throws ProtocolException {
        if (nsIndex < 0 || nsIndex >= namespaces.size()) {
            throw new ProtocolException(202, "Invalid NamespaceIndex.");
        }
    }

    public Vector getNamespaces() {
        return namespaces;
    }

    public int getNamespaceCount() {
        return namespaces.size();
    }

    public String getNameStartChars() {
        return (nameStartChars == null ? "" : nameStartChars);
    }

    /**
     * Each character gets bits 2 and 4, so it may both start and continue a name; the table is
     * copied first, so the shared defaults stay untouched. Marks are only ever added, so
     * characters from an earlier call stay marked.
     */
    public void setNameStartChars(String nameStartChars) {
        if (nameStartChars == null || nameStartChars.length() == 0) {
            return;
        }
        ensureCharTableCopy();
        for(int i = 0; i < nameStartChars.length(); i++) {
            charTable[nameStartChars.charAt(i)] |= 6;
        }
        this.nameStartChars = nameStartChars;
    }

    public String getNameChars() {
        return (nameChars == null ? "" : nameChars);
    }

    public void setNameChars(String nameChars) {
        if (nameChars == null || nameChars.length() == 0) {
            return;
        }
        // Copies the shared table before the first change.
        ensureCharTableCopy();
        for(int i = 0; i < nameChars.length(); i++) {
            charTable[nameChars.charAt(i)] |= 1;
        }
        this.nameChars = nameChars;
    }

    public boolean isAllowLeadingDigit() {
        return allowLeadingDigit;
    }

    public void setAllowLeadingDigit(boolean allowLeadingDigit) {
        if (allowLeadingDigit) {
            ensureCharTableCopy();
            // Digits already carry bit 4; adding bit 2 lets a name such as "1a" start with one.
            for(int i = '0'; i < '9' + 1; i++) {
                charTable[i] |= 2;
            }
        }
        this.allowLeadingDigit = allowLeadingDigit;
    }

    public boolean isTrackNewlines() {
        return trackNewlines;
    }

    public void setTrackNewlines(boolean trackNewlines) {
        this.trackNewlines = trackNewlines;
    }

    public boolean isBuildDom() {
        return this.buildDom;
    }

    /**
     * A tree needs namespace resolution and the full buffer, so true sets both. False clears
     * collectContent but leaves namespaceAware as it was.
     */
    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
        if (buildDom) {
            this.namespaceAware = true;
            this.collectContent = true;
        } else {
            collectContent = false;
        }
    }

    public boolean isNamespaceAware() {
        return this.namespaceAware;
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Starts from a clean state, then parses the whole text as one document.
     */
    public void parseText(String text, boolean checkBalance) throws ProtocolException {
        this.parseDocument(text, checkBalance, true);
    }

    /**
     * Builds a tree from one complete text: it resets if asked, parses everything, checks the end
     * state and selects the root.
     */
    public void parseDocument(String doc, boolean checkBalance, boolean reparse) throws ProtocolException {
        if (reparse) {
            this.resetParser();
        }
        this.setBuildDom(true);
        this.feed(doc);
        finishParsing(checkBalance);
        requireXPath("/");
    }

    public void feed(String chunk) throws ProtocolException {
        lastXPath = "";
        if (collectContent) { // keep the whole document in the buffer
            buffer.append(chunk);
        } else {
            this.appendBuffer(chunk);
        }
        int len = chunk.length();
        // position is read after appendBuffer, which may have shifted it, so the bound still
        // points at the end of the new chunk.
        advanceTo(position + len);
    }

    public void feedChars(char[] ca, int ofs, int len) throws ProtocolException {
        // Null arrays and negative offsets are ignored, and a length running past the array is cut
        // at its end. With ofs 8 and len 10 on a 12-element array, 4 characters are fed.
        if (ca == null || ofs < 0) {
            return;
        }
        lastXPath = "";
        if (ofs + len > ca.length) {
            len = ca.length - ofs;
        }
        if (collectContent) { // keep the whole document in the buffer
            buffer.append(new String(ca, ofs, len));
        } else {
            appendBuffer(new String(ca, ofs, len));
        }
        lastXPath = "";
        advanceTo(position + len);
    }

    /**
     * Discards the current document but first reports pending text. In states 0, 8 and 14, with no
     * end marked, contentEnd moves to position, so flushContent(0) sends everything scanned since
     * the last construct.
     */
    public void resetParser() {
        if (textEnd >= contentEnd
            && (state == 8 || state == 0 || state == 14)) {
            contentEnd = position;
        }
        flushContent(0);
        resetState();
        currentXPath = "";
        lastXPath = "";
        lastXPathNode = null;        
        // Clears any error recorded in the base class.
        setError((Exception) null);
    }

    /**
     * Ends a document: it flushes the remaining text with trailing whitespace split off, then
     * checks balance, tree presence and end state, in that order.
     */
    void finishParsing(boolean checkTagBalance) throws ProtocolException {
        tagEnd = position;
        if (textEnd >= contentEnd
            && (state == 8 || state == 0 || state == 14)) {
            contentEnd = position;
        }
        // Mode 2 reports a final "ab  " as the text "ab" followed by "  " through fireCdata.
        flushContent(2);
        if (namespaceAware && openElements.size() > 0) {
            throw new ProtocolException(206,
                                        "Document contains unbalanced elements.");
        }
        
        if (buildDom && checkTagBalance) {
            if (rootNode == null)
                throw new ProtocolException(210, "DOM tree unavailable: no XML markup was found in input text.");
        }
        // Input that stops inside markup, such as "<a", leaves state 1 and raises 205.
        if (state != 0 && state != 8) {
            throw new ProtocolException(205, "Invalid end state for parser.");
        }
    }

    public String getNodeValue() {
        if (currentNode == null || !collectContent) {
            return "";
        }
        // depth is set to the offset just past the end tag when the element closes.
        return getSubstringRange(currentNode.line, currentNode.depth);
    }

    public String getNodeContent() {
        if (currentNode == null || !collectContent) {
            return "";
        }
        // flags ends the range at the '<' of the end tag; for an empty element it equals column,
        // so the range is empty.
        return getSubstringRange(currentNode.column,
                                 currentNode.flags);
    }

    public String getSubstringRange(int start, int end) {
        return StringUtil4.substring(buffer, start, end);
    }

    /**
     * Each of these accessors reads one property of currentNode and gives "" (or 0) while no node
     * is selected.
     */
    public String getNodeName() {
        if (currentNode == null) {
            return "";
        } else {
            return currentNode.getNamespaceUri();
        }
    }

    public String getNodeText() {
        if (currentNode == null) {
            return "";
        } else {
            return currentNode.getName();
        }
    }

    public String getNodeType() {
        if (currentNode == null) {
            return "";
        } else {
            return currentNode.getPrefix();
        }
    }

    public String getParentName() {
        if (currentNode == null || currentNode.getParent() == null) {
            return "";
        } else {
            return currentNode.getParent().getNamespaceUri();
        }
    }

    public int getNodeDepth() {
        if (currentNode == null) {
            return 0;
        } else {
            return currentNode.getNodeCount();
        }
    }

    public String getNodePath() {
        if (currentNode == null) {
            return "";
        } else {
            return currentNode.getLocalName();
        }
    }

    public String getNodeBuffer() {
        if (currentNode == null) {
            return "";
        } else {
            return currentNode.text.toString();
        }
    }
    
    public String getCurrentXPath() {
        return currentXPath;
    }

    public boolean hasXPath(String selector) { return pathExists(selector); }

    public boolean hasAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            if (((XmlAttribute2) attributes.elementAt(i)).getLocalName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public int getChildCount() { return getChildNodes().size(); }

    public String getElementNamespace() { return getNodeName(); }

    public boolean getCacheContent() { return isCollectContent(); }

    public boolean isCacheContent() { return isCollectContent(); }

    public void setCacheContent(boolean collectContent) { setCollectContent(collectContent); }

    public void setCacheFlag(boolean preserve) { setPreserveWhitespace(preserve); }

    public void setParseMode(int mode) { setEntityMode(mode); }

    public void setKeepTree(boolean keep) { setBuildDom(keep); }

    public void parse(String text) throws ProtocolException { parseString(text); }

    public void clear() { resetParser(); }

    public boolean select(String selector) { return selectNode(selector); }

    public void dispose() { toggleSync(); }

    public void release() { dispose(); }

    public void interrupt() { dispose(); }

    public void close() { dispose(); }

    /**
     * Checks a path without changing the selection, although resolveXPath still updates the path
     * cache.
     */
    public boolean pathExists(String selector) {
        if (selector == null || selector.equals("")
                || selector.equals(".")) {
            return false;
        }
        if (rootNode == null) {
            return false;
        }
        XmlElement node = resolveXPath(selector);
        return (node != null);
    }

    /**
     * Walks a slash-separated path, passing its tokens to XmlElement.selectTokens. The walk starts
     * at the root when the path begins with '/' or nothing is selected, otherwise at the selected
     * node.
     */
    public XmlElement resolveXPath(final String selector) {
        // Only a rooted selector equal to the previous one reuses the cached node; a relative one
        // depends on currentNode, which may have moved.
        if (!selector.equals(lastXPath) || !lastXPath.startsWith("/")) {
            lastXPath = selector;
        } else {
            return lastXPathNode;
        }
        boolean rooted = false;
        String rawPath = (rooted = selector.startsWith("/"))
            ? selector.substring(1) : selector;
        XmlElement node = null;
        if (rooted || currentNode == null) {
            node = rootNode;
        } else {
            node = currentNode;
        }
        // StringTokenizer skips empty tokens, so "a//b" walks like "a/b", and "/" alone yields the
        // start node itself.
        StringTokenizer tokens = new StringTokenizer(rawPath, "/");
        if (tokens.hasMoreTokens() && node != null) {
            node = node.selectTokens(tokens, rooted);
        }
        lastXPathNode = node;
        return node;
    }

    public void requireXPath(String selector) throws ProtocolException {
        // Empty and "." are accepted without change; any other selector that matches nothing
        // raises 207.
        if (selector == null || selector.equals("")
                || selector.equals(".")) {
            return;
        }
        boolean exists = this.selectNode(selector);
        if (!exists) {
            throw new ProtocolException(207, "Invalid XPath.");
        }
    }

    /**
     * On success, the selected node's attribute and namespace lists become the ones the accessors
     * read; on failure, the selection is left as it was. Without a tree it raises 210.
     */
    public boolean selectNode(String selector) {
        if (selector == null || selector.equals("") || selector.equals(".")) {
            return false;
        }
        if (rootNode == null) {
            throw new ProtocolException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
        }
        XmlElement node = resolveXPath(selector);
        if (node != null) {
            currentNode = node;
            this.attributes = node.attributes;
            this.namespaces = node.namespaces;
            if (resolveXPathOnSet) {
                selector = node.getPath();
            }
            currentXPath = selector;
        }
        return node != null;
    }

    /**
     * Reports decoded entity text, appending it to the open element's text when a tree is built,
     * then marks everything up to contentEnd as reported.
     */
    private void emitText(String content) {
        if (content.length() <= 0) {
            return;
        }
        fireText(content);
        if (buildDom && rootNode != null) {
            rootNode.text = rootNode.text + content;
        }
        textStart = tagEnd;
        textEnd = contentEnd;
    }

    /**
     * Reports the pending text textEnd..contentEnd. Mode 0 sends it as text and mode 1 through
     * fireCdata. Mode 2 sends the text without trailing whitespace, unless whitespace is
     * preserved, followed by that whitespace through fireCdata. Mode 3 sends the text without
     * trailing whitespace and leaves the whitespace pending.
     */
    private void flushContent(int trim) {
        // With nothing pending, textEnd catches up to position so scanned characters are not
        // reported later. The exception is right after a tag when whitespace is not preserved.
        if (textEnd >= contentEnd) {
            if (preserveWhitespace || state != 8) {
                textEnd = position;
            }
            return;
        }
        switch (trim) {
        case 0: {
            String str = getTextContent();
            fireText(str);
            if (buildDom && rootNode != null) {
                rootNode.text = rootNode.text + str;
            }
            break;
        }
        case 1:
            fireCdata(getTextContent());
            break;
        case 2: {
            int lineCut = contentEnd;
            if (!preserveWhitespace) {
                while (lineCut > textEnd &&
                       (charTable[buffer.charAt(lineCut - 1)] & 1) != 0) {
                    lineCut--;
                }
            }
            if (lineCut > textEnd) {
                String str = StringUtil4.substring(buffer, textEnd, lineCut);
                fireText(str);
                if (buildDom && rootNode != null) {
                    rootNode.text = rootNode.text + str;
                }
            }
            // trailing whitespace
            if (lineCut < contentEnd) {
                String str = StringUtil4.substring(buffer, lineCut, contentEnd);
                fireCdata(str);
            }
            break;
        }
        // Used at newlines: for "ab\n", the text "ab" is sent and textEnd stops at the newline.
        // The whitespace then joins the next piece of text instead of being reported on its own.
        case 3: {
            int origCut = contentEnd;
            while (origCut > textEnd &&
                   (charTable[buffer.charAt(origCut - 1)]
                    & 1) != 0) {
                origCut--;
            }
            if (origCut > textEnd) {
                String str = StringUtil4.substring(buffer, textEnd, origCut);
                fireText(str);
                textStart = tagEnd;
                if (buildDom && rootNode != null) {
                    rootNode.text = rootNode.text + str;
                }
            }
            textEnd = origCut;
            return;
        }
        default:
            break;
        }
        // Everything pending has now been reported.
        textStart = tagEnd;
        textEnd = contentEnd;
    }

    /**
     * Decodes the five predefined entities and numeric references into store. Any other name, and
     * any number that fails to parse, leaves store empty, so the caller falls back to the raw
     * reference.
     */
    private void decodeEntity(StringBuffer storeBuffer, int start, int end, StringBuffer store) {
        int len = end - start;
        if (len == 2 && storeBuffer.charAt(start) == 'l'
            && storeBuffer.charAt(start + 1) == 't') {
            store.append('<');
        } else if (len == 2 && storeBuffer.charAt(start) == 'g'
                   && storeBuffer.charAt(start + 1) == 't') {
            store.append('>');
        } else if (len == 3 && storeBuffer.charAt(start) == 'a'
                   && storeBuffer.charAt(start + 1) == 'm'
                   && storeBuffer.charAt(start + 2) == 'p') {
            store.append('&');
        } else if (len == 4 && storeBuffer.charAt(start) == 'a'
                   && storeBuffer.charAt(start + 1) == 'p'
                   && storeBuffer.charAt(start + 2) == 'o'
                   && storeBuffer.charAt(start + 3) == 's') {
            store.append('\'');
        } else if (len == 4 && storeBuffer.charAt(start) == 'q'
                   && storeBuffer.charAt(start + 1) == 'u'
                   && storeBuffer.charAt(start + 2) == 'o'
                   && storeBuffer.charAt(start + 3) == 't') {
            store.append('"');
        } else if (len > 0 && storeBuffer.charAt(start) == '#') {
            try {
                if (storeBuffer.charAt(start + 1) == 'x') {
                    store.appendCodePoint((int) StringUtil4.parseHex(StringUtil4.substring(storeBuffer, start + 2,
                                                                                          end)));
                } else {
                    store.appendCodePoint(Integer.parseInt(
                                                StringUtil4.substring(storeBuffer, start + 1, end)));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the text that replaces an entity reference. Decoding runs only while building a tree
     * or with entityMode 1; otherwise, or for unknown names, the raw form is rebuilt. So "&foo;"
     * stays "&foo;", and "&foo" ended by a space stays "&foo".
     */
    private String resolveEntity(char tail) {
        StringBuffer store = new StringBuffer(16);
        if (buildDom || entityMode == 1) {
          decodeEntity(buffer, entityStart, entityEnd, store);
        }
        if (store.length() == 0) {
            String entity = getSubstring(entityStart, entityEnd);
            store.append('&');
            store.append(entity);
            if (tail == ';') {
                store.append(tail);
            }
        }
        // Unless expandEntities is set, the callback sees the name and may replace the result.
        if (!expandEntities) {
            fireEntityDecoded(
                getSubstring(entityStart, entityEnd), store);
        }
        return store.toString();
    }

    /**
     * Takes the just-scanned name as the element name. In namespace-aware mode it opens the
     * namespace group before any attribute is read, so xmlns attributes of this tag land in the
     * element's own group.
     */
    private void startElementName() {
        elementName = textExtractor.extract(buffer, nameStart, nameEnd);
        nameStart = position;
        attributeName = "";
        if (namespaceAware) {
            namespaceStack.beginGroup();
            openElements.addElement(elementName);
        }
    }

    private void captureAttrName() {
        attributeName = textExtractor.extract(buffer, nameStart, nameEnd);
        nameStart = position;
    }

    /**
     * Finishes one attribute. In namespace-aware mode, "xmlns" and "xmlns:p" become declarations
     * instead of attributes, with prefix "" for the default namespace.
     */
    private void commitAttribute() {
        if (namespaceAware && attributeName.startsWith("xmlns")) {
            String prefix = "";
            int delim = attributeName.indexOf(":");
            if (delim > 0) {
                prefix = StringUtil4.substringFrom(attributeName, delim + 1);
            }
            String ns = getTagName();
            NamespaceDecl pair = new NamespaceDecl(ns, prefix);
            if (addNamespaceDeclarations) {
                namespaces.add(pair);
            }
            namespaceStack.add(pair);
            // A declaration may follow attributes in the same tag that use its prefix, so those
            // get the URI afterwards. In <a p:x="1" xmlns:p="u">, p:x is first stored with an
            // empty URI and then set to "u".
            for(int i = 0; i < attributes.size(); i++) {
                XmlAttribute2 att2 = (XmlAttribute2) attributes.get(i);
                if (att2 != null && prefix.length() > 0 && prefix.equals(att2.getPrefix())) {
                    att2.setNamespace(ns);
                }
            }
            fireNamespace(prefix, ns);
        } else if (rawAttributes) {
            onAttribute(attributeName, getAttributeValue());
        } else {
            QualifiedName name;
            // An unknown prefix that is not ignored raises 203 in splitAttributeName. The
            // attribute is still kept, built from its full name alone.
            try {
                name = splitAttributeName(attributeName);
            } catch (ProtocolException ex) {
                 name = new QualifiedName(attributeName);
            }
            addAttribute(name.localName, name.namespaceUri, name.prefix,
                         getAttributeValue());
        }
        // Clears per-attribute state so the next attribute starts fresh and getAttributeValue
        // stops reading entityBuffer.
        attributeName = "";
        nameStart = position;
        inEntity = false;
    }

    private void emitEmptyElement() throws ProtocolException {
        // "<a/>" is reported as a start followed at once by an end, both flagged as empty.
        emitStartElement(true);
        emitEndElement(true);
    }

    /**
     * Reports a start tag. With buildDom, it also opens a new tree node under the current one,
     * giving it the collected attributes and namespaces, the '<' offset and the offset after '>'.
     */
    private void emitStartElement(boolean isEmpty) throws ProtocolException {
        if (elementName.length() == 6 && StringUtil4.equalsIgnoreCase("SCRIPT", elementName)) {
            inScript = true;
        }
        // With neither a tree nor namespaces, names are passed on unresolved, with an empty URI.
        if (!buildDom && !namespaceAware) {
            fireStartElement("", keepPrefixes ? elementName : stripPrefix(elementName), elementName, isEmpty);
        } else {
            QualifiedName name;
            if (namespaceAware) {
                name = resolveElement(elementName, true);
            } else {
                name = new QualifiedName(keepPrefixes ? elementName : stripPrefix(elementName));
            }
            fireStartElement(name.namespaceUri, name.localName, elementName, isEmpty);
            if (buildDom) {
                rootNode = new XmlElement(rootNode, name, attributes,
                                       namespaces, tagStart, position);
            }
        }
        textStart = tagEnd;
        // The new node keeps the Vector it was given, so the next tag collects into a new one.
        if (!rawAttributes) {
            attributes = new Vector();
        }
    }

    /**
     * Reports an end tag after flushing the text before it, closes the tree node and checks
     * balance. For an empty element the name comes from the start tag; otherwise it is read from
     * nameStart..nameEnd.
     */
    private void emitEndElement(boolean isEmpty) throws ProtocolException {
        flushContent(0);
        String elemName = isEmpty ? elementName : textExtractor.extract(buffer, nameStart, nameEnd);
        if (inScript && elemName.equalsIgnoreCase("SCRIPT")) {
            inScript = false;
        }
        if (!buildDom && !namespaceAware) {
            fireEndElement("", keepPrefixes ? elemName : stripPrefix(elemName), elemName, isEmpty);
        } else {
            QualifiedName name;
            if (namespaceAware) {
                name = resolveElement(elemName, false);
            } else {
                name = new QualifiedName(keepPrefixes ? elemName : stripPrefix(elemName));
            }
            fireEndElement(name.namespaceUri, name.localName,
                           elemName, isEmpty);
            if (buildDom && rootNode != null) {
                XmlElement node = rootNode;
                node.depth = position;
                if (isEmpty) {
                    node.flags = node.column;
                } else {
                    node.flags = tagStart;
                }
                // Keep whitespace-only content as the node's text.
                if (preserveWhitespace && node.getText().length() == 0 && node.flags > node.column) {
                    boolean sig = true;
                    for(int index = node.column; sig && index < node.flags; index++) {
                        char ch = buffer.charAt(index);
                        sig = (charTable[ch] & 1) != 0;
                    }
                    String nodeText = getSubstringRange(
                                                        node.column, node.flags);
                    if (sig) node.setText(nodeText);
                }
                // A finished node joins its parent's children only now, and the parent becomes
                // current again. The outermost node has no parent and stays in rootNode.
                XmlElement parent = node.getParent();
                if (parent != null) {
                    parent.appendChild(node);
                    rootNode = parent;
                }
            }
            // The name must match the innermost open element, or 201 is raised. Each declaration
            // of the closing element is then passed to fireTextEnd, and its group is removed.
            if (namespaceAware) {
                if (openElements.isEmpty() || !elemName.equals(openElements.lastElement())) {
                    throw new ProtocolException(201, "Unbalanced element tag: " + elemName);
                }
                openElements.removeElementAt(openElements.size() - 1);
                List declared = namespaceStack.getCurrent();
                if (declared != null) {
                    for (int i = 0; i < declared.size(); i++) {
                        fireTextEnd(((NamespaceDecl) (declared.get(i))).getNamespaceUri());
                    }
                }
                namespaceStack.endGroup();
            }
        }
        nameStart = position;
        textStart = tagEnd;
    }

    private void emitComment() {
        flushContent(0);
        // The comment body is nameStart..nameEnd, which the scanner sets to exclude "<!--" and
        // "--".
        fireComment(getTagName());
        textStart = tagEnd;
    }

    /**
     * Reports "<?...?>" with the text between the markers. Name=value pairs after the first space
     * are collected as attributes for the event, and an encoding pair also sets encodingName. For
     * <?xml version="1.0" encoding="UTF-16"?>, the pairs are version=1.0 and encoding=UTF-16.
     */
    private void emitProcessingInstruction() {
        flushContent(0);
        String instruction = nameStart < nameEnd ? getSubstring(nameStart, nameEnd) : "";
        int attrStart = instruction.indexOf(" ");
        if (attrStart > -1) {
          String attrData = instruction.substring(attrStart + 1);
          RegexMatch m = attributePattern.matcher(attrData);
          if (m.find()) {
            do {
              String name = m.group(1);
              String value = m.group(3);
              if (name.equalsIgnoreCase("encoding")) {
                encodingName = value;
              }
              if(rawAttributes) {
                  onAttribute(name, value);
              } else {
                  attributes.add(new XmlAttribute2(name, "", "", value));
              }
            } while (m.findNext());
          }
        }
      
        fireProcessingInstruction(instruction);
        // Cleared so the pairs do not become attributes of the next element.
        if (!rawAttributes) {
            attributes.clear();
        }
        textStart = tagEnd;
        nameStart = position;
    }

    private void emitDoctype() {
        flushContent(0);
        // Reports the declaration text after "<!", up to the closing '>'.
        fireDoctype(getTagName());
        textStart = tagEnd;
    }

    /**
     * Reports a "<![keyword[...]]>" section through fireAttributeValue with the trimmed keyword
     * and the body. Only a CDATA section is added to the open element's text.
     */
    private void emitCData() {
        String tagName = getTagName();
        String cdata = "";
        if (contentEnd > textEnd) {            
            cdata = getTextContent();
        }
        fireAttributeValue(tagName.trim(), cdata);
        if (buildDom && tagName.equals("CDATA") && rootNode != null) {
            rootNode.text = rootNode.text + cdata;
        }
        textStart = tagEnd;
        textEnd = position;
        nameStart = position;
    }

    /**
     * On a start tag, splits and pushes the name. On an end tag, a name matching the top of
     * nameStack is popped and reused, while a different name is split afresh without popping. That
     * leaves the mismatch for the check in emitEndElement; an empty stack raises 201.
     */
    private QualifiedName resolveElement(String name, boolean isOpening) throws ProtocolException {
        QualifiedName qname;
        if (isOpening) {
            qname = splitElementName(name);
            nameStack.push(qname);
        } else {
            try {
                qname = nameStack.peek();
            } catch (Exception e) {
                throw new ProtocolException(201,
                                            "Unbalanced element tag: " + name);
            }
            if (qname.qualifiedName.equals(name)) {
                nameStack.pop();
            } else {
                qname = splitElementName(name);
            }
        }
        return qname;
    }

    /**
     * The prefix is what comes before the first colon; a colon at index 0 leaves the whole name
     * local. Unlike attributes, an unprefixed element still looks up the prefix "".
     */
    private QualifiedName splitElementName(String qualifiedName) throws ProtocolException {
        String prefix;
        String localName;
        int pos = qualifiedName.indexOf(':');
        if (pos > 0) {
            localName = qualifiedName.substring(pos + 1);
            prefix = qualifiedName.substring(0, pos);
        } else {
            localName = qualifiedName;
            prefix = "";
        }
        String namespaceUri = lookupElementNamespace(prefix);
        return new QualifiedName(prefix, localName, namespaceUri,
                                 qualifiedName);
    }

    /**
     * Unknown prefixes raise 202 unless bit 2 of parseFlags turns them into a message with an
     * empty URI.
     */
    private String lookupElementNamespace(String prefix) {
        NamespaceDecl decl = namespaceStack.findByName(prefix);
        if (decl == null) {
            String msg = "Unknown element prefix (can't find namespace).";
            if (isIgnoreBadElementPrefixes()) {
                onMessage(202, msg);
            } else {
                throw new ProtocolException(202, msg);
            }
            return "";
        } else {
            return decl.getNamespaceUri();
        }
    }

    /**
     * Unprefixed attributes get "" without a lookup. Unknown prefixes raise 203 unless bit 1 of
     * parseFlags is set.
     */
    private String lookupAttributeNamespace(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            return "";
        }
        NamespaceDecl decl = namespaceStack.findByName(prefix);
        if (decl == null) {
            String msg = "Unknown attribute prefix (can't find namespace).";
            if (isIgnoreBadAttributePrefixes()) {
                onMessage(203, msg);
            } else {
                throw new ProtocolException(203, msg);
            }
            return "";
        } else {
            return decl.getNamespaceUri();
        }
    }

    /**
     * Drops everything up to the first colon, unless the colon is the first character.
     */
    private String stripPrefix(String name) {
        int pos = name.indexOf(':');        
        if (pos > 0) {
            return name.substring(pos + 1);
        } else {
            return name;
        }
    }

    // Drops already processed text from the buffer and shifts all offsets before appending.
    private void appendBuffer(String xml) {
        // In text, with textEnd before textStart, only the reported text up to textEnd is dropped,
        // and textStart moves there so pending text survives.
        if (state == 0 && textEnd < textStart) {
            buffer.delete(0, textEnd);
            textStart = textEnd;
        } else if (textStart > 0) {
            buffer.delete(0, textStart < buffer.length() ? textStart : buffer.length());
        }
        // Each offset moves down by the number of deleted characters, clamping at 0; with
        // textStart 120 and position 150, position becomes 30.
        if (textStart > 0) {
            nameStart = nameStart < textStart ? 0 : nameStart - textStart;
            nameEnd = nameEnd < textStart ? 0 : nameEnd - textStart;
            textEnd = textEnd < textStart ? 0 : textEnd - textStart;
            contentEnd = contentEnd < textStart ? 0 : contentEnd - textStart;
            tagEnd = tagEnd < textStart ? 0 : tagEnd - textStart;
            position = position < textStart ? 0 : position - textStart;
            entityStart = entityStart < textStart ? 0 : entityStart - textStart;
            entityEnd = entityEnd < textStart ? 0 : entityEnd - textStart;
            textStart = 0;
        }
        buffer.append(xml);
    }

    private QualifiedName splitAttributeName(String qualifiedName) throws ProtocolException {
        String prefix = "";
        int pos = qualifiedName.indexOf(':');
        String localName = qualifiedName;
        String namespaceUri = null;
        if (pos > 0) {
            prefix = qualifiedName.substring(0, pos);
            // The "xml" prefix is bound to its fixed namespace without a lookup.
            if (prefix.equals("xml")) {
                namespaceUri = "http://www.w3.org/XML/1998/namespace";
            }
            localName = qualifiedName.substring(pos + 1);
        } 
        if (namespaceUri == null) {
            namespaceUri = lookupAttributeNamespace(prefix);
        }
        return new QualifiedName(prefix, localName, namespaceUri,
                                 qualifiedName);
    }

    /**
     * Scans up to the new bound, then calls throwDeferredErrors when checkPending is set.
     */
    private void advanceTo(int endPos) throws ProtocolException {
        scan(endPos);
        if (checkPending)
            throwDeferredErrors();
    }

    // State machine over the buffer; scanning stops when position reaches bound
    // and resumes in the same state on the next call.
    private void scan(int bound) throws ProtocolException {
        // Each pass reads one character and leaves position just after it. Inner loops read
        // further themselves and return as soon as position meets bound, keeping the state for the
        // next call.
        while (position != bound) {
            char ch = buffer.charAt(position);
            position++;
            switch (state) {
            case 0:
                // Falls through to the text loop at the end.
                break;
            case 2: // just after '<'
                tagStart = position - 2;
                // A '<' not followed by a name start, '/', '?' or '!' is ordinary text. Pending
                // text is moved back to include it, and the character is read again in state 0, so
                // "a < b" stays text.
                if ((charTable[ch] & 2) == 0 && ch != '/' && ch != '?' && ch != '!') {
                    textEnd = position - 2;
                    state = 0;
                    position--;
                    continue;
                }
                state = 1;
                // falls through
            case 1: // element name
                while (state == 1) {
                    if ((charTable[ch] & 4) != 0) {
                        if (position == bound) return;
                        ch = buffer.charAt(position++);
                        continue;
                    }
                    // tagEnd is just past the first character that cannot continue the name.
                    tagEnd = position;
                    switch(ch) {
                    case '!':
                        nameStart = position;
                        flushContent(0);
                        state = 22;
                        continue;
                    case '/':
                        // Only "</" starts an end tag. A '/' after a name, as in "<br/>", just
                        // ends the name, and the empty-element check happens at '>'.
                        if (buffer.charAt(position - 2) == '<') {
                            state = 13;
                            nameStart = position;
                            continue;
                        }
                        break;
                    case '?': 
                        nameStart = position;
                        flushContent(0);
                        state = 21;
                        continue;
                    default:
                        break;
                    }
                    // Inside a script, a start tag is text: pending text is extended back to its
                    // '<', and the character is scanned again.
                    if (inScript) {
                        textEnd = nameStart - 1;
                        state = 0;
                        position--;
                        continue;
                    }
                    nameEnd = position - 1;
                    startElementName();
                    if (ch == '>') {
                        textEnd = position;
                        // A '/' right before '>' marks an empty element; the same check repeats
                        // wherever a start tag can end.
                        if (buffer.charAt(position - 2) == '/') {
                            emitEmptyElement();
                        } else {
                            emitStartElement(false);
                        }
                        state = 8;
                        continue;
                    }
                    state = 3;
                }
                continue;
            case 3: // waiting for an attribute
                // Whitespace and stray '/' characters between attributes are skipped.
                while ((charTable[ch] & 1) != 0
                       || ch == '/') {
                    textEnd = position;
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                if (ch == '>') {
                    tagEnd = position;
                    textEnd = position;
                    if (buffer.charAt(position - 2) == '/') {
                        emitEmptyElement();
                    } else {
                        emitStartElement(false);
                    }
                    state = 8;
                    continue;
                }
                // This character starts the next attribute name.
                nameStart = position - 1;
                state = 4;
                continue;
            case 4: // attribute name
                while (state == 4) {
                    boolean space = (charTable[ch] & 1) != 0;
                    boolean closing = ch == '>';
                    boolean equals = ch == '=';
                    // Anything but whitespace, '=', '>' and '/' extends the name; name characters
                    // are not checked here.
                    if (!space && !closing && !equals && ch != '/') {
                        if (position == bound) return;
                        ch = buffer.charAt(position++);
                        continue;
                    }
                    nameEnd = position - 1;
                    captureAttrName();
                    if (space) {
                        state = 5;
                        nameStart = position;
                        continue;
                    }
                    if (equals) {
                        state = 6;
                        continue;
                    }
                    // An attribute without '=' is committed with the value "", because nameStart
                    // has just moved past nameEnd; "<input disabled>" gives disabled="".
                    nameEnd = position - 1;
                    commitAttribute();
                    if (closing) {
                        textEnd = position;
                        if (buffer.charAt(position - 2) == '/') {
                            emitEmptyElement();
                        } else {
                            emitStartElement(false);
                        }
                        state = 8;
                        continue;
                    }
                    state = 3;
                }
                continue;
            case 5: // waiting for '='
                while ((charTable[ch] & 1) != 0) {
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                // Setting nameStart here leaves an empty value range for the valueless cases
                // below.
                nameStart = position - 1;
                switch (ch) {
                case '=':
                    state = 6;
                    continue;
                case '>':
                    tagEnd = position;
                    textEnd = position;
                    nameEnd = position - 1;
                    commitAttribute();
                    if (buffer.charAt(position - 2) == '/') { 
                        emitEmptyElement();
                    } else {
                        emitStartElement(false);
                    }
                    state = 8;
                    continue;
                default:
                    // The whitespace was followed by another name, so the first attribute is
                    // committed without a value, and this character starts the next one.
                    nameEnd = position - 1;
                    commitAttribute();
                    nameStart = position - 1;
                    state = 4;
                    continue;
                }
            case 6: // waiting for an attribute value
                while ((charTable[ch] & 1) != 0) {
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                switch (ch) {
                case '"':
                    state = 12;
                    nameStart = position;
                    continue;
                case '&':
                    state = 15;
                    entityStart = position;
                    inEntity = true;
                    entityBuffer.setLength(0);
                    continue;
                case '\'':
                    state = 11;
                    nameStart = position;
                    continue;
                case '>':
                    // "a=>" is an error in namespace-aware mode; otherwise the attribute gets an
                    // empty value.
                    if (namespaceAware) {
                        throw new ProtocolException(204,
                                                    "Invalid XML markup.");
                    }
                    tagEnd = position;
                    textEnd = position;
                    nameEnd = position - 1;
                    commitAttribute();
                    if (buffer.charAt(position - 2) == '/') {
                        emitEmptyElement();
                    } else {
                        emitStartElement(false);
                    }
                    state = 8;
                    continue;
                default:
                    // Any other character starts an unquoted value.
                    nameStart = position - 1;
                    state = 7;
                    continue;
                }
            case 7: // unquoted attribute value
                while (state == 7) {
                    boolean closing = ch == '>';
                    if (ch == '&') {
                        if (!inEntity) {
                            inEntity = true;
                            entityBuffer.setLength(0);
                        }
                        // nameEnd marks the literal part so far, which state 15 adds to
                        // entityBuffer before the decoded text.
                        nameEnd = position - 1;
                        state = 15;
                        entityStart = position;
                        continue;
                    }
                    if ((charTable[ch] & 1) == 0 && !closing) {
                        if (position == bound) return;
                        ch = buffer.charAt(position++);
                        continue;
                    }
                    nameEnd = position - 1;
                    boolean emptyElement = buffer.charAt(position - 2) == '/';
                    // For "b=c/>", the '/' belongs to the empty-element marker rather than the
                    // value, so the value is "c".
                    if (closing && emptyElement) {
                        nameEnd = position - 2;
                    }
                    tagEnd = position;
                    commitAttribute();
                    if (closing) {
                        textEnd = position;
                        if (emptyElement) {
                            emitEmptyElement();
                        } else {
                            emitStartElement(false);
                        }
                        state = 8;
                        continue;
                    }
                    state = 3;
                }
                continue;
            case 8: // after a tag
                while ((charTable[ch] & 1) != 0) {
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                // The skipped whitespace goes out through flushContent(1). If whitespace is
                // preserved and text follows, it stays pending and joins that text, so "<a>  hi"
                // gives the single text "  hi".
                if (ch == '<' || !preserveWhitespace) {
                    tagEnd = position - 1;
                    contentEnd = position - 1;
                    nameStart = position - 1;
                    flushContent(1);
                }
                state = 0;
                // break runs the text loop on this same character, for example a '<' that starts
                // the next tag.
                break;
            case 11: // single-quoted attribute value
                while (state == 11) {
                    switch (ch) {
                    case '&':
                        // The literal part before '&' is marked so that state 16 can add it to
                        // entityBuffer.
                        if (!ignoreEntities) {
                            if (!inEntity) {
                                inEntity = true;
                                entityBuffer.setLength(0);
                            }
                            nameEnd = position - 1;
                            entityStart = position;
                            state = 16;
                            continue;
                        }
                        break;
                    case '\'':
                        nameEnd = position - 1;
                        commitAttribute();
                        state = 3;
                        continue;
                    default:
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 12: // double-quoted attribute value
                while (state == 12) {
                    switch (ch) {
                    case '"':
                        nameEnd = position - 1;
                        commitAttribute();
                        state = 3;
                        continue;
                    case '&':
                        if (!ignoreEntities) {
                            if (!inEntity) {
                                inEntity = true;
                                entityBuffer.setLength(0);
                            }
                            nameEnd = position - 1;
                            entityStart = position;
                            state = 17;
                            continue;
                        }
                        break;
                    default:
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 13: // end tag name
                // "</" followed by a character that cannot start a name is text, and the character
                // is read again in state 0.
                if (buffer.charAt(position - 2) == '/' && (charTable[ch] & 2) == 0) {
                    textEnd--;
                    state = 0;
                    position--;
                    continue;
                }
                while ((charTable[ch] & 4) != 0) {
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                state = 29;
                nameEnd = position - 1;
                // falls through
            case 29:
                // Whitespace after the name is skipped, and the end tag is reported at the next
                // character. Anything other than '>' leads to state 18, which skips to '>'; "</a
                // >" therefore closes normally.
                if ((charTable[ch] & 1) == 0) {
                    tagEnd = position;
                    emitEndElement(false);
                    state = ch != '>' ? 18 : 8;
                }
                continue;
            case 14: // entity in text
                while (state == 14) {
                    // '#' is accepted so that numeric references such as "#x41" are read whole.
                    if ((charTable[ch] & 4) == 0 && ch != '#') {
                        tagEnd = position;
                        entityEnd = position - 1;
                        // Text before the '&' is reported first, since contentEnd was set to the
                        // '&'.
                        flushContent(0);
                        String decoded = resolveEntity(ch);
                        // contentEnd is set past the entity (before an ending character other
                        // than ';') so that emitText moves textEnd beyond it and the raw "&name;"
                        // is not reported again.
                        contentEnd = ch == ';' ? position : position - 1;
                        emitText(decoded);
                        state = 0;
                        // A terminator other than ';' is not part of the reference and is read
                        // again as text.
                        if (ch != ';') {
                            position--;
                            break;
                        }
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 15: // entity in unquoted attribute value
                while (state == 15) {
                    if ((charTable[ch] & 4) == 0 && ch != '#') {
                        tagEnd = position;
                        entityEnd = position - 1;
                        String decoded = resolveEntity(ch);
                        // Unquoted text before the entity is added to entityBuffer first, so
                        // "a&amp;b" builds up in order.
                        if (nameEnd > nameStart) {
                            entityBuffer.append(getSubstring(nameStart, nameEnd));
                        }
                        entityBuffer.append(decoded);
                        state = 7;
                        if (ch != ';') {
                            position--;
                            nameStart = position;
                            break;
                        }
                        nameStart = position;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 16: // entity in single-quoted attribute value
                while (state == 16) {
                    if ((charTable[ch] & 4) == 0 && ch != '#') {
                        tagEnd = position;
                        entityEnd = position - 1;
                        String decoded = resolveEntity(ch);
                        // As in state 15, the literal part since the last reference goes in before
                        // the decoded text.
                        entityBuffer.append(getSubstring(nameStart, nameEnd));
                        entityBuffer.append(decoded);
                        state = 11;
                        // A terminator other than ';' is read again inside the quoted value.
                        if (ch != ';') {
                            position--;
                            nameStart = position;
                            break;
                        }
                        nameStart = position;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 17: // entity in double-quoted attribute value
                while (state == 17) {
                    if ((charTable[ch] & 4) == 0 && ch != '#') {
                        tagEnd = position;
                        entityEnd = position - 1;
                        String decoded = resolveEntity(ch);
                        entityBuffer.append(getSubstring(nameStart, nameEnd));
                        entityBuffer.append(decoded);
                        state = 12;
                        if (ch != ';') {
                            position--;
                            nameStart = position;
                            break;
                        }
                        nameStart = position;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 18: // garbage after an end tag name
                // Any character between an end-tag name and its '>' is an error in namespace-aware
                // mode; otherwise it is skipped.
                if (namespaceAware) {
                    throw new ProtocolException(204,
                                                "Invalid XML markup.");
                }
                if (ch == '>') {
                    state = 0;
                } 
                continue;
            case 19:
                // "<!--" opens a comment whose body starts after it; "<!-" followed by anything
                // else is scanned as a declaration.
                if (ch == '-') {
                    nameStart = position;
                    state = 20;
                    continue;
                }
                state = 23;
                continue;
            case 20: // comment body
                while (state == 20) {
                    if (ch == '-') {
                        state = 30;
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 21: // processing instruction
                while (state == 21) {
                    // The instruction ends only at "?>", and nameEnd excludes the '?'.
                    if (ch == '>' && buffer.charAt(position - 2) == '?') {
                        tagEnd = position;
                        nameEnd = position - 2;
                        emitProcessingInstruction();
                        state = 8;
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 22: // after "<!"
                switch (ch) {
                case '-':
                    state = 19;
                    continue;
                case '>':
                    // "<!>" is skipped without an event.
                    textEnd = position;
                    state = 8;
                    continue;
                case '[':
                    nameStart = position;
                    state = 25;
                    continue;
                default:
                    state = 23;
                    continue;
                }
            case 23: // declaration such as DOCTYPE
                // A '>' inside quotes or between '[' and ']' does not end the declaration. States
                // 26, 27 and 28 skip those parts, so "<!DOCTYPE a [<!ENTITY e 'x'>]>" ends only at
                // its final '>'.
                while (state == 23) {
                    switch (ch) {
                    case '"':
                        state = 27;
                        continue;
                    case '\'':
                        state = 26;
                        continue;
                    case '>':
                        tagEnd = position;
                        nameEnd = position - 1;
                        emitDoctype();
                        state = 8;
                        continue;
                    case '[':
                        state = 28;
                        continue;
                    default:
                        if (position == bound) return;
                        ch = buffer.charAt(position++);
                        continue;
                    }
                }
                continue;
            case 24: // CDATA body
                while (state == 24) {
                    // The body ends at "]]>", and contentEnd stops at the first ']' so the
                    // brackets stay out.
                    if (ch == '>'
                        && buffer.charAt(position - 2) == ']'
                        && buffer.charAt(position - 3) == ']') {
                        tagEnd = position;
                        contentEnd = position - 3;
                        emitCData();
                        state = 0;
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 25: // section keyword after "<!["
                while (state == 25) {
                    // For "<![CDATA[x]]>", the keyword nameStart..nameEnd is "CDATA", and the body
                    // starts after the second '['.
                    if (ch == '[') {
                        state = 24;
                        textEnd = position;
                        nameEnd = position - 1; 
                        break;
                    }
                    // "<![...]>" without a second '[' ends the section with just its keyword.
                    if (ch == '>'
                        && buffer.charAt(position - 2) == ']') {
                        tagEnd = position;
                        nameEnd = position - 2;
                        emitCData();
                        state = 0;
                        break;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 26:
                while (state == 26) {
                    if (ch == '\'') {
                        state = 23;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 27:
                while (state == 27) {
                    if (ch == '"') {
                        state = 23;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 28:
                while (state == 28) {
                    if (ch == ']') {
                        state = 23;
                        continue;
                    }
                    if (position == bound) return;
                    ch = buffer.charAt(position++);
                }
                continue;
            case 30:
                // "--" ends the comment: nameEnd is the first '-', and the next character must be
                // '>'. A single '-' returns to the body, so "<!--a-b-->" gives "a-b".
                if (ch == '-') {
                    tagEnd = position + 1;
                    nameEnd = position - 2;
                    emitComment();
                    state = 31;
                    continue;
                }
                state = 20;
                continue;
            case 31: // after "--" of a comment
                if (htmlComments) {
                    if (ch == '-') {
                        state = 31;
                        continue;
                    }
                    if (Character.isWhitespace(ch)) {
                        continue;
                    }
                }
                // Only '>' may follow "--"; anything else raises 204.
                if (ch != '>') {
                    throw new ProtocolException(204, "Invalid XML: extra characters in comment declaration.");
                }
                textEnd = position;
                state = 8;
                continue;
            default:
                continue;
            }
            // text content
            while (state == 0) {
                switch(ch) {
                // With trackNewlines, text up to each newline is reported through flushContent
                // mode 3.
                case '\n':
                    if (trackNewlines) {
                        tagEnd = position;
                        contentEnd = position;
                        flushContent(3);
                    }
                    break;
                case '&':
                    if (!ignoreEntities) {
                        // contentEnd stops at the '&' so the text before it can be reported ahead
                        // of the entity.
                        contentEnd = position - 1;
                        entityStart = position;
                        state = 14;
                        continue;
                    }
                    break;
                case '<': 
                    // Text before a '<' is reported at once, with trailing whitespace split off by
                    // mode 2, before the tag is scanned.
                    tagEnd = position - 1;
                    contentEnd = position - 1;
                    nameStart = position;
                    flushContent(2);
                    state = 2;
                    continue;
                default:
                    break;
                }
                if (position == bound) return;
                ch = buffer.charAt(position++);
            }
        }
    }

    /**
     * The first change to the character classes gives this parser a private copy of the table.
     */
    private void ensureCharTableCopy() {
        if (charTable == charFlags) {
            byte[] newTable = new byte[charFlags.length];
            System.arraycopy(charFlags, 0, newTable, 0, charFlags.length);
            charTable = newTable;
        }
    }

    static {
        // Whitespace gets bit 1.
        charFlags[' '] |= 1;
        charFlags['\t'] |= 1;
        charFlags['\n'] |= 1;
        charFlags['\r'] |= 1;
        charFlags['\f'] |= 1;
        
        // Characters that may start a name get bits 2 and 4, since each of them may also continue
        // a name.
        charFlags[':'] |= 2 | 4;
        charFlags['_'] |= 2 | 4;

        for(int i='A'; i < 'Z' + 1; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='a'; i < 'z' + 1; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u00c0'; i <= '\u00d6'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u00d8'; i <= '\u00f6'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u00f8'; i <= '\u02ff'; i++) {
            charFlags[i] |= 2 | 4;
        }

        for(int i='\u0370'; i <= '\u037d'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u037f'; i <= '\u1fff'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u200c'; i <= '\u200d'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u2070'; i <= '\u218f'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u2c00'; i <= '\u2fef'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\u3001'; i <= '\ud7ff'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\uf900'; i <= '\ufdcf'; i++) {
            charFlags[i] |= 2 | 4;
        }
        for(int i='\ufdf0'; i <= '\ufffd'; i++) {
            charFlags[i] |= 2 | 4;
        }
        // These may only continue a name; digits therefore cannot start one unless
        // setAllowLeadingDigit adds bit 2.
        charFlags['-'] |= 4;
        charFlags['.'] |= 4;
        charFlags['\u00b7'] |= 4;
        for(int i='0'; i < '9' + 1; i++) {
            charFlags[i] |= 4;
        }
        for(int i='\u0300'; i <= '\u036f'; i++) {
            charFlags[i] |= 4;
        }
        for(int i='\u203f'; i <= '\u2040'; i++) {
            charFlags[i] |= 4;
        }
    }

    /**
     * Each fire method forwards one event to the callback and does nothing without one.
     */
    public void fireText(String val) {
        if (handler != null)
            handler.handleText(val);
    }
    public void fireNamespace(String val, String namespaceURI) {
        if (handler != null)
            handler.handleProperty(val, namespaceURI);
    }
    public void fireTextEnd(String text) {
        if (handler != null)
            handler.handleEnd(text);
    }
    public void fireCdata(String content) {
        if (handler != null)
            handler.handleCdata(content);
    }

    /**
     * The text travels in a one-element array so the callback can replace it. store is then
     * rewritten, which changes what resolveEntity returns.
     */
    public void fireEntityDecoded(String label, StringBuffer content) {
        if (handler != null) {
            String[] holder = {content.toString()};
            handler.handleAttributes(label, holder);
            content.setLength(0);
            content.append(holder[0]);
        }
    }

    public void fireStartElement(String uri, String localName, String qname, boolean isEmpty) {
        if (handler != null) {
            handler.handleElement(uri, localName, qname, isEmpty);
        }
    }

    public void fireEndElement(String uri, String localName, String qname,
                               boolean isEmpty) {
        if (handler != null) {
            handler.handleDeclaration(uri, localName, qname, isEmpty);
        }
    }

    public void onAttribute(String attributeName, String content) {
        if (handler != null) {}
    }

    /**
     * Processing instructions reach the callback through handleWarning, carrying the text between
     * "<?" and "?>".
     */
    public void fireProcessingInstruction(String content) {
        if (handler != null) {
            handler.handleWarning(content);
        }
    }

    public void fireComment(String content) {
        if (handler != null) {
            handler.handleComment(content);
        }
    }

    /**
     * Receives "<![keyword[...]]>" sections from emitCData and passes the keyword and body to
     * handleEntity.
     */
    public void fireAttributeValue(String attributeName, String content) {
        if (handler != null) {
            handler.handleEntity(attributeName, content);
        }
    }

    /**
     * Declarations such as DOCTYPE reach the callback through handleStart.
     */
    public void fireDoctype(String content) {
        if (handler != null) {
            handler.handleStart(content);
        }
    }

    /**
     * Messages for ignored prefix errors, raised by the namespace lookups, go to the callback's
     * onMessage.
     */
    @Override
    public void onMessage(int code, String message) {
        if (handler != null) {
            handler.onMessage(code, message);
        }
    }

    /**
     * The parser checks well-formedness only and never validates against a DTD: false keeps that
     * mode, true is refused.
     */
    public void setValidating(boolean validating) throws ProtocolException {
        if (validating) {
            throw new ProtocolException("Validation is not supported.");
        }
    }

    /**
     * The own path of the node the XPath selects (as ResolveXPathOnSet stores it), or null when no
     * tree was built or the XPath selects no node.
     */
    public String resolvePath(String lookup) {
        // The second resolveXPath call reuses the cached node when the lookup starts with '/'.
        if (rootNode == null || !pathExists(lookup)) {
            return null;
        }
        return resolveXPath(lookup).getPath();
    }
}
