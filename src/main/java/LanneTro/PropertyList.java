/*
 * Turns markup text into events and, optionally, a node tree. Text reaches the buffer through
 * appendText, appendChars or parseFile, and scan moves a character-class state machine over it,
 * keeping its state between calls. Token boundaries are kept as int offsets into input. Helpers
 * such as flushPending, openElement, closeElement and finishAttribute slice those offsets to raise
 * listener callbacks and, with BuildDOM on, grow XPathNode children under currentNode. With
 * element tracking on, every start tag pushes onto openTags, elementStack and a namespace scope,
 * and the matching end tag checks and pops them. After input ends, finishParsing checks the final
 * state, setPath points the attribute, namespace and node getters at a chosen node, and
 * finishDocument flushes leftover text and resets the offsets and collections.
 */
package LanneTro;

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
 * Streaming XML/HTML tokenizer. Input is fed in chunks and scanned by a resumable state machine.
 * Events go to an optional EventSink5 listener, and an XPathNode tree is built when BuildDOM is on.
 */
public class PropertyList extends SecurityProviderBase {
    /**
     * Finds name=value pairs inside processing-instruction text. Group 1 is the name and group 2
     * the opening quote, if any. The lookbehinds pick [^']* after a single quote, [^"]* after a
     * double quote, and otherwise a run of word characters, and \2? takes the matching closing
     * quote. Example: encoding='utf-8' gives group 1 encoding and group 3 utf-8.
     */
    private static RegexUtil ATTR_PATTERN 
        = new RegexUtil("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");
    
    // Character classes: 1 = whitespace, 2 = name start, 4 = name character.
    public static final byte[] charTypeTable = new byte[65536];
    /**
     * The table this instance reads. It starts as the shared static array, and copyCharTable swaps
     * in a private copy before any setter adds bits, so other instances never see the change. The
     * table has one entry for each char value from 0 to 65535, so indexing it with any char read
     * from input stays in bounds.
     */
    private byte[] charTypes = PropertyList.charTypeTable;
    /**
     * Scanner state, kept between scan calls so that a chunk may end in the middle of a token. 0
     * is plain text and 8 is just after a markup construct; finishParsing accepts only these two
     * at the end. The other values mark places inside tags, attribute values, entity references,
     * comments, declarations and bracketed sections, as traced in scan.
     */
    private int state = 0;
    /**
     * Slices tag and attribute names in captureTagName, captureAttrName and closeElement;
     * resetState makes a new one for each document.
     */
    private TextSlicer textSlicer = null;
    private String tagName = null;
    private String attrName = null;
    /**
     * Buffer that every offset field indexes into. With cacheContent on it keeps the whole
     * document. With it off, appendInput deletes the consumed prefix before each append and
     * rebases the offsets.
     */
    protected StringBuffer input = null;
    /**
     * When true, start and end tags are checked for balance through openTags and elementStack, and
     * prefixes are resolved against namespace scopes. setBuildDom(true) switches it on.
     */
    private boolean trackElements = false;
    private boolean buildDom = false;
    /**
     * Chooses between appending to input directly and appending through appendInput, which trims.
     * getStartTagText and getEndTagText return empty text while it is off.
     */
    private boolean cacheContent = true;
    /**
     * Lets state 31 accept extra dashes and whitespace between a comment's closing dashes and its
     * '>'.
     */
    private boolean htmlComments = false;
    /**
     * Open tag names in document order, filled only with trackElements on; closeElement compares
     * each end tag with the last entry.
     */
    protected Vector openTags = null;
    /**
     * Scoped namespace declarations. captureTagName pushes a scope, finishAttribute adds to it,
     * and closeElement reports its entries and pops it. Element and attribute prefix lookups go
     * through find.
     */
    private NodeStack namespaces;
    /**
     * Flat list of declarations in document order while collectNamespaces is on. After setPath it
     * refers to the selected node's list and backs getNamespace and getNamespaceCount.
     */
    protected Vector namespaceList = null;
    private boolean collectNamespaces = true;
    /**
     * Path of the last successful setPath; when resolveXPath is on, node.getPath replaces the path
     * as given.
     */
    private String xpathValue = "";
    private boolean resolveXPath = true;
    /**
     * Attributes of the tag being scanned. openElement hands this vector to the new XPathNode and
     * then starts a fresh one unless storeAttributes is set. After setPath it is the selected
     * node's vector.
     */
    protected Vector attributes = null;
    /**
     * Innermost open node while the tree is built. closeElement moves up only when a parent
     * exists, so after the last end tag it is the top-level element's node, and absolute paths
     * start there.
     */
    protected XPathNode currentNode = null;
    /**
     * Node chosen by setPath. The getNode* accessors read from it and return empty values while it
     * is null.
     */
    protected XPathNode selectedNode = null;
    /**
     * The extra character strings, kept only so that the getters can return them; the table bits
     * themselves live in charTypes.
     */
    private String extraNameStartChars;
    private String extraWhitespaceChars;
    /**
     * Result cache for resolvePath, keyed by lastXPathQuery. appendText, appendChars, parseFile
     * and finishDocument empty the key, so the next lookup walks the tree again.
     */
    private XPathNode cachedNode;
    private String lastXPathQuery;
    /**
     * Bit 1 ignores bad attribute prefixes and bit 2 ignores bad element prefixes. The default of
     * 3 reports unknown prefixes through reportStatus instead of throwing.
     */
    private int prefixFlags = 3;
    /**
     * When true, each newline in plain text flushes the text before it through flushPending mode
     * 3.
     */
    private boolean handleNewlines = true;
    /**
     * Set by a start tag named SCRIPT in any case. While set, state 1 treats any start tag as
     * plain text; only comments, declarations, processing instructions and end tags are still read
     * as markup. The SCRIPT end tag clears it.
     */
    private boolean inScript = false;
    /**
     * Read in three places: flushPending keeps trailing whitespace as text, state 8 keeps leading
     * whitespace as the start of the following text, and closeElement stores whitespace-only
     * content in the node.
     */
    private boolean preserveWhitespace = false;
    /**
     * When true, a lookup of a missing attribute throws code 107 instead of returning an empty
     * string.
     */
    private boolean errorOnEmptyAttr = false;
    /**
     * Index of the next character scan reads; the character just read is at position - 1. After
     * each append, scan runs until position reaches the new end.
     */
    private int position = 0;
    /**
     * Start of raw text not yet consumed: appendInput deletes everything before it. getRawText
     * slices from here to markEnd, the end of the last construct recognised.
     */
    private int markStart;
    private int markEnd;
    /**
     * Pending character data runs from contentStart to contentEnd. flushPending emits it and moves
     * contentStart forward. When contentEnd is not after contentStart, nothing is pending.
     */
    private int contentStart;
    private int contentEnd;
    /**
     * One span reused for whatever is being read: tag name, attribute name, attribute value, end
     * tag name, comment, declaration or processing-instruction text. Each handler reads it through
     * getTagName, getValueText or getSlice before the span moves on.
     */
    private int nameStart;
    private int nameEnd;
    /**
     * Span of an entity name, from the character after '&' up to, but not including, its
     * terminator.
     */
    private int refStart;
    private int refEnd;
    /**
     * Collects an attribute value that contains entity references. Literal runs and decoded
     * references are appended in turn, and getValueText adds the final literal run.
     * usingEntityBuffer tells getValueText to return this buffer instead of the nameStart span.
     */
    private StringBuffer entityBuffer = new StringBuffer();
    private boolean usingEntityBuffer = false;
    /**
     * Offset of the '<' that began the current tag. openElement passes it to the new XPathNode,
     * and closeElement uses it as the start of the end tag.
     */
    private int tagStart;
    /**
     * Set only when the constructor's handler is an EventSink5; while it is null every notify
     * method does nothing.
     */
    private EventSink5 listener = null;
    /**
     * When true, advanceTo and parseFile call throwPendingErrors after each chunk.
     */
    private boolean checkPendingException = true;
    /**
     * Records the last value passed to setAllowLeadingDigit; the digit bits themselves live in
     * charTypes.
     */
    private boolean allowLeadingDigit = false;
    /**
     * When true, '&' in plain text and in quoted values is kept as ordinary text; unquoted values
     * do not check it.
     */
    private boolean skipEntities = false;
    /**
     * Used when names are not resolved through namespace scopes; false passes names with their
     * prefix removed.
     */
    private boolean keepPrefix = true;
    /**
     * When true, parseEntityRef skips notifyEntity, so the listener cannot replace entity text.
     */
    private boolean keepEntities = false;
    /**
     * When true, attributes go to skipNamespace instead of the attributes vector, and openElement
     * and handleProcessingInstruction leave the vector as it is.
     */
    private boolean storeAttributes = false;
    /**
     * The value 1 makes parseEntityRef decode references even while BuildDOM is off.
     */
    private int entityMode = 0;
    /**
     * Set by parseStream from the first bytes of a file. An encoding attribute in a processing
     * instruction overwrites it.
     */
    private String detectedEncoding = "";
    /**
     * Names resolved for open elements while trackElements is on. pushElement pops an entry on the
     * matching end tag, so the namespace resolved at the start tag is used again.
     */
    private Stack<ServiceEndpoint> elementStack = new Stack();

    static {
        // Bit 1 (whitespace) for space, tab, newline, carriage return and form feed.
        charTypeTable[' '] |= 1;
        charTypeTable['\t'] |= 1;
        charTypeTable['\n'] |= 1;
        charTypeTable['\r'] |= 1;
        charTypeTable['\f'] |= 1;
        // The value 6 sets bits 2 and 4, so these characters may both begin and continue a name.
        charTypeTable[':'] |= 6;
        charTypeTable['_'] |= 6;

        // ASCII capitals here and lower-case letters below become name starts; the later ranges
        // give the same status to code points beyond ASCII.
        for (int i = 65; i <= 90; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 97; i <= 122; ++i) {
            charTypeTable[i] |= 6;
        }

        // The gaps at 215 and 247 leave those two code points with no name bits.
        for (int i = 192; i <= 214; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 216; i <= 246; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 248; i <= 767; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 880; i <= 893; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 895; i <= 8191; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 8204; i <= 8205; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 8304; i <= 8591; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 11264; i <= 12271; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 12289; i <= 55295; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 63744; i <= 64975; ++i) {
            charTypeTable[i] |= 6;
        }

        for (int i = 65008; i <= 65533; ++i) {
            charTypeTable[i] |= 6;
        }

        // Bit 4 only: these may continue a name but not begin one, so in '<-x>' the '<' is read as
        // text.
        charTypeTable['-'] |= 4;
        charTypeTable['.'] |= 4;
        charTypeTable[183] |= 4;

        // Digits are name characters but not name starts, so '<1a>' is plain text unless
        // setAllowLeadingDigit adds bit 2 in this instance's copy.
        for (int i = 48; i <= 57; ++i) {
            charTypeTable[i] |= 4;
        }

        for (int i = 768; i <= 879; ++i) {
            charTypeTable[i] |= 4;
        }

        for (int i = 8255; i <= 8256; ++i) {
            charTypeTable[i] |= 4;
        }

    }

    /**
     * owner goes to the base class. handler becomes the listener only if it is an EventSink5,
     * otherwise no events are raised. initCollections creates the collections and resets the
     * scanner.
     */
    public PropertyList(Object handler, Object owner) {
        super(owner);
        if (handler instanceof EventSink5) {
            this.listener = (EventSink5)handler;
        }

        this.initCollections();
    }

    @Override
    public void cleanup(boolean value) {
        this.openTags = null;
        this.namespaces = null;
        this.attributes = null;
        this.namespaceList = null;
        this.textSlicer = null;
        this.currentNode = null;
        this.selectedNode = null;
        this.input = null;
        super.cleanup(value);
    }

    public void dispose(boolean value) { cleanup(value); }

    protected String config(ParseFeature feature) throws DriverException { return handleConfig(feature); }

    @Override
    protected String handleConfig(ParseFeature feature) throws DriverException {
        // Each recognised feature returns its current value as text for a get and an empty string
        // after a set. HasXPath answers only a set-style call and returns whether the path
        // resolves; XContents and RawText answer only gets. Any other name or form goes to the
        // base class.
        String text;
        if (feature.is("IgnoreBadAttributePrefixes")) {
            if (feature.isGet()) {
                return "" + this.getIgnoreBadAttrPrefixes();
            } else {
                this.setIgnoreBadAttrPrefixes(feature.getBoolean());
                return "";
            }
        } else if (feature.is("IgnoreBadElementPrefixes")) {
            if (feature.isGet()) {
                return "" + this.getIgnoreBadElemPrefixes();
            } else {
                this.setIgnoreBadElemPrefixes(feature.getBoolean());
                return "";
            }
        } else if (feature.is("CacheContent")) {
            if (feature.isGet()) {
                return "" + this.getCacheContent();
            } else {
                this.setCacheContent(feature.getBoolean());
                return "";
            }
        } else if (feature.is("HTMLComments")) {
            if (feature.isGet()) {
                return "" + this.htmlComments;
            } else {
                this.htmlComments = feature.getBoolean();
                return "";
            }
        } else if (feature.is("ResolveXPathOnSet")) {
            if (feature.isGet()) {
                return "" + this.resolveXPath;
            } else {
                this.resolveXPath = feature.getBoolean();
                return "";
            }
        } else if (feature.is("CustomNamespace")) {
            // Reading this feature gives an empty string; setting it adds one prefix:uri
            // declaration.
            if (feature.isGet()) {
                return "";
            } else {
                this.addCustomNamespace(feature.getString());
                return "";
            }
        } else if (feature.is("PreserveWhitespace")) {
            if (feature.isGet()) {
                return "" + this.preserveWhitespace;
            } else {
                this.preserveWhitespace = feature.getBoolean();
                return "";
            }
        } else if (feature.is("ErrorOnEmptyAttr")) {
            if (feature.isGet()) {
                return "" + this.errorOnEmptyAttr;
            } else {
                this.errorOnEmptyAttr = feature.getBoolean();
                return "";
            }
        } else if (feature.is("HasXPath") && !feature.isGet()) {
            // Answers whether the path resolves without changing the selection.
            return "" + this.pathExists(feature.getString());
        } else if (feature.is("CheckPendingException")) {
            if (feature.isGet()) {
                return "" + this.checkPendingException;
            } else {
                this.checkPendingException = feature.getBoolean();
                return "";
            }
        } else if (feature.is("AllowLeadingDigit")) {
            if (feature.isGet()) {
                return "" + this.getAllowLeadingDigit();
            } else {
                this.setAllowLeadingDigit(feature.getBoolean());
                return "";
            }
        } else if (feature.is("XContents") && feature.isGet()) {
            // Returns getEndTagText for the selected node.
            text = this.getEndTagText();
            return text;
        } else if (feature.is("RawText") && feature.isGet()) {
            text = this.getRawText();
            return text;
        } else {
            return super.handleConfig(feature);
        }
    }

    protected boolean getPreserveWhitespace() {
        return this.preserveWhitespace;
    }

    protected void setPreserveWhitespace(boolean value) {
        this.preserveWhitespace = value;
    }

    protected boolean getKeepPrefix() {
        return this.keepPrefix;
    }

    protected void setKeepPrefix(boolean value) {
        this.keepPrefix = value;
    }

    protected boolean getKeepEntities() {
        return this.keepEntities;
    }

    protected void setKeepEntities(boolean value) {
        this.keepEntities = value;
    }

    protected boolean getStoreAttributes() {
        return this.storeAttributes;
    }

    protected void setStoreAttributes(boolean value) {
        this.storeAttributes = value;
    }

    protected int getEntityMode() {
        return this.entityMode;
    }

    protected void setEntityMode(int value) {
        this.entityMode = value;
    }

    // Expects "prefix:uri".
    public void addCustomNamespace(String definition) {
        // Splits at the first colon, so the URI may itself contain colons: 'p:urn:a:b' gives
        // prefix 'p' and URI 'urn:a:b'. A definition with no colon is ignored.
        int colonIndex = definition.indexOf(":");
        if(colonIndex > -1) {
            String prefix = definition.substring(0, colonIndex);
            String uri = definition.substring(colonIndex + 1);
            XmlNamespace namespace = new XmlNamespace(uri, prefix);
            if(this.collectNamespaces) {
                this.namespaceList.add(namespace);
            }

            // With elements open, the declaration fills in the URI of each open element whose
            // prefix matches and whose URI is still empty. With none open, it goes into the
            // namespace scopes, where later tags will find it.
            int count = this.elementStack.size();
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    ServiceEndpoint element = this.elementStack.get(i);
                    if(element.namespace.equals(prefix) && element.path.equals("")) {
                        element.path = uri;
                    }
                }
            } else {
                this.namespaces.add(namespace);
            }
        }

    }

    public boolean getResolveXPath() {
        return this.resolveXPath;
    }

    public void setResolveXPath(boolean value) {
        this.resolveXPath = value;
    }

    public void setOption(String value) {
    }

    public void setIgnoreBadAttrPrefixes(boolean value) {
        // -2 clears bit 1 and keeps the others. Example: flags 3 become 2, so bad attribute
        // prefixes throw 203 while bad element prefixes are still only reported.
        this.prefixFlags = value?this.prefixFlags | 1:this.prefixFlags & -2;
    }

    public boolean getIgnoreBadAttrPrefixes() {
        return (this.prefixFlags & 1) != 0;
    }

    public void setIgnoreBadElemPrefixes(boolean value) {
        // -3 clears bit 2. Example: flags 3 become 1, so unknown element prefixes throw 202.
        this.prefixFlags = value?this.prefixFlags | 2:this.prefixFlags & -3;
    }

    public boolean getIgnoreBadElemPrefixes() {
        return (this.prefixFlags & 2) != 0;
    }

    public void setCollectNamespaces(boolean value) {
        this.collectNamespaces = value;
    }

    /**
     * Raw text of the last construct, from markStart to markEnd, as the scanner last set them.
     */
    public String getRawText() {
        return StringUtil5.slice(this.input, this.markStart, this.markEnd);
    }

    /**
     * Pending character data; empty when contentEnd is not after contentStart.
     */
    public String getContent() {
        return this.contentEnd <= this.contentStart?"":StringUtil5.slice(this.input, this.contentStart, this.contentEnd);
    }

    /**
     * Slices the shared name span, so besides tag names it also gives the namespace URI in
     * finishAttribute, comment text in handleComment, declaration text in handleDoctype and a
     * section's name in handleCData.
     */
    public String getTagName() {
        return StringUtil5.slice(this.input, this.nameStart, this.nameEnd);
    }

    /**
     * With entities in the value, the literal run after the last reference is appended to
     * entityBuffer and the whole buffer is returned. Each such call appends that run again, and
     * finishAttribute calls it once per attribute. Example: a="x&amp;y" with decoding has 'x&' in
     * the buffer and returns 'x&y'.
     */
    public String getValueText() {
        if(this.usingEntityBuffer) {
            if(this.nameStart < this.nameEnd) {
                this.entityBuffer.append(StringUtil5.slice(this.input, this.nameStart, this.nameEnd));
            }

            return this.entityBuffer.toString();
        } else {
            return this.nameEnd <= this.nameStart?"":StringUtil5.slice(this.input, this.nameStart, this.nameEnd);
        }
    }

    public String getSlice(int start, int end) {
        return StringUtil5.slice(this.input, start, end);
    }

    /**
     * Creates the vectors and the namespace stack, then resets the offsets; resetState in turn
     * creates the input buffer and the slicer.
     */
    private void initCollections() {
        this.openTags = new Vector();
        this.namespaces = new NodeStack();
        this.attributes = new Vector();
        this.namespaceList = new Vector();
        this.resetState();
    }

    private void resetState() {
        this.state = 0;
        this.inScript = false;
        this.tagName = "";
        this.attrName = "";
        this.position = 0;
        this.tagStart = 0;
        this.markStart = 0;
        this.markEnd = 0;
        this.contentStart = 0;
        this.contentEnd = 0;
        this.nameStart = 0;
        this.nameEnd = 0;
        this.refStart = 0;
        this.refEnd = 0;
        // After cleanup the collections are null. initCollections rebuilds them and calls this
        // method again, which then takes the clearing path below, so returning here avoids doing
        // that work twice.
        if(this.openTags == null) {
            this.initCollections();
            return;
        }

        this.openTags.clear();
        this.namespaces.clear();
        this.currentNode = null;
        this.selectedNode = null;
        this.attributes.clear();
        this.namespaceList.clear();
        this.textSlicer = new TextSlicer();
        this.input = new StringBuffer();
        // Each reset restores utf-8; parseFile replaces it with the detected encoding.
        this.setEncoding("utf-8");
    }

    /**
     * Index-based access to the current attribute vector. An index outside 0 to size - 1 makes
     * elementAt throw ArrayIndexOutOfBoundsException.
     */
    int getAttributeCount() throws DriverException {
        return this.attributes.size();
    }

    String getAttributeNameAt(int index) throws DriverException {
        return ((XmlAttribute)this.attributes.elementAt(index)).getName();
    }

    String getAttributeValueAt(int index) throws DriverException {
        return ((XmlAttribute)this.attributes.elementAt(index)).getValue();
    }

    /**
     * Returns the first attribute whose name matches exactly, case included. With no match it
     * returns an empty string, or throws 107 when errorOnEmptyAttr is on.
     */
    String getAttributeValue(String name) throws DriverException {
        for(int i = 0; i < this.attributes.size(); ++i) {
            XmlAttribute attribute = (XmlAttribute)this.attributes.elementAt(i);
            if(attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }

        if(this.errorOnEmptyAttr) {
            throw new DriverException(107, "Attribute does not exist.");
        } else {
            return "";
        }
    }

    public String getAttribute(String name) throws DriverException {
        return this.getAttributeValue(name);
    }

    /**
     * Ends input with requireDom true, so with BuildDOM on and no markup seen it throws 210.
     */
    public void finish() throws DriverException {
        this.finishParsing(true);
    }

    public void parseText(String text) throws DriverException {
        this.appendText(text);
    }

    // Detects the encoding from the byte order mark or the first bytes and feeds the XML declaration.
    private void parseStream(InputStream stream) throws IOException {
        // Masking with 255 turns the end-of-stream value -1 into 255, so a file shorter than four
        // bytes compares as 255 bytes and falls to the UTF-8 default.
        this.detectedEncoding = "";
        byte hasBom = 0;
        ByteAccumulator accumulator = new ByteAccumulator();
        int byte1 = stream.read() & 255;
        int byte2 = stream.read() & 255;
        int byte3 = stream.read() & 255;
        // A UTF-8 byte order mark is consumed and nothing is fed, so the reader in parseFile
        // starts right after it.
        if(byte1 == 239 && byte2 == 187 && byte3 == 191) {
            this.detectedEncoding = "UTF-8";
            return;
        }

        // A UTF-32 mark is four bytes; it is consumed whole and nothing is fed. A UTF-16 mark is
        // only two bytes, so bytes three and four are content and are kept below.
        int byte4 = stream.read() & 255;
        if(byte1 == 0 && byte2 == 0 && byte3 == 254 && byte4 == 255) {
            this.detectedEncoding = "UTF-32BE";
        } else if(byte1 == 255 && byte2 == 254 && byte3 == 0 && byte4 == 0) {
            this.detectedEncoding = "UTF-32LE";
        } else if(byte1 == 254 && byte2 == 255) {
            this.detectedEncoding = "UTF-16BE";
            hasBom = 1;
        } else if(byte1 == 255 && byte2 == 254) {
            this.detectedEncoding = "UTF-16LE";
            hasBom = 1;
        }

        if(!StringUtil5.isEmpty(this.detectedEncoding)) {
            if(hasBom == 0) {
                return;
            }

            accumulator.appendAll(new byte[]{(byte)byte3, (byte)byte4});
        } else {
            // With no mark, the first four bytes are compared with '<?' in each UTF-16 byte order,
            // and anything else is taken as UTF-8. All four bytes are kept.
            if(byte1 == 0 && byte2 == 60 && byte3 == 0 && byte4 == 63) {
                this.detectedEncoding = "UTF-16BE";
            } else if(byte1 == 60 && byte2 == 0 && byte3 == 63 && byte4 == 0) {
                this.detectedEncoding = "UTF-16LE";
            } else {
                this.detectedEncoding = "UTF-8";
            }

            accumulator.appendAll(new byte[]{(byte)byte1, (byte)byte2, (byte)byte3, (byte)byte4});
        }

        // Reads up to and including the first byte equal to 62 ('>'), or until available reports
        // nothing more. Whatever comes before that byte is fed, whether or not it is a
        // declaration.
        byte next;
        do {
            next = (byte)(stream.read() & 255);
            accumulator.append(next);
        } while(next != 62 && stream.available() > 0);

        String declaration = ByteUtils.decodeBytes(accumulator.toByteArray(), this.detectedEncoding);
        // In UTF-16LE a '>' is the byte 62 followed by 0, so the loop above stops halfway through
        // it. The decoded text then does not end with '>', and one more byte completes it.
        while(!declaration.endsWith(">") && stream.available() > 0) {
            accumulator.append((byte)(stream.read() & 255));
            declaration = ByteUtils.decodeBytes(accumulator.toByteArray(), this.detectedEncoding);
        }

        // The decoded text is scanned like any other input, so an encoding attribute in it updates
        // detectedEncoding through handleProcessingInstruction.
        this.appendText(declaration);
    }

    public void parseFile(String fileName) throws DriverException {
        BufferedReader reader = null;
        this.lastXPathQuery = "";

        try {
            FileInputStream stream = new FileInputStream(fileName);
            this.parseStream(stream);
            // Uses the encoding from the mark or first bytes, or from an encoding attribute if the
            // text fed above held one.
            this.setEncoding(this.detectedEncoding);
            // The reader continues on the same FileInputStream, after the bytes parseStream
            // consumed.
            reader = NetworkUtils.newReader(new BufferedInputStream(stream), this.getEncoding());
            char[] chunk = new char[10000];

            int read;
            // Chunks of up to 10000 chars go straight into input when cacheContent is on, and
            // through appendInput otherwise. Either way, position + read is the new end to scan
            // to.
            while((read = reader.read(chunk, 0, chunk.length)) > 0) {
                if(this.cacheContent) {
                    this.input.append(new String(chunk, 0, read));
                } else {
                    this.appendInput(new String(chunk, 0, read));
                }

                this.advanceTo(this.position + read);
                if(this.checkPendingException) {
                    this.throwPendingErrors();
                }
            }

            // Selects the root. '/' resolves to currentNode itself, which after a complete
            // document is the top-level element.
            if(this.currentNode != null) {
                this.requirePath("/");
            }
        } catch (IOException e) {
            throw new DriverException(e, 303, "Could not parse XML file: " + DriverException.messageOf(e));
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

    }

    public void endInput() throws DriverException {
        this.finishDocument();
    }

    public void parseUrl(String url) throws DriverException {
        (new UrlLoader()).loadFile(this, url);
    }

    public boolean hasXPath(String path) throws DriverException {
        return this.pathExists(path);
    }

    /**
     * Like setPath, but returns false instead of throwing when no tree exists. null, empty and '.'
     * also give false.
     */
    public boolean selectPath(String path) {
        if(path != null && !path.equals("") && !path.equals(".")) {
            if(this.currentNode == null) {
                return false;
            } else {
                boolean found = this.setPath(path);
                return found;
            }
        } else {
            return false;
        }
    }

    /**
     * Saves the built tree to fileName with BinaryFileWriter. A parse with BuildDOM on must have
     * produced a tree first, otherwise this throws 210.
     */
    public void parseDom(String fileName) throws DriverException {
        if(this.buildDom && this.currentNode != null) {
            BinaryFileWriter writer = new BinaryFileWriter();
            writer.save(this, fileName);
        } else {
            throw new DriverException(210, "BuildDOM must have been enabled when parsing the file");
        }
    }

    public void setCacheContent(boolean value) {
        this.cacheContent = value;
    }

    public boolean getCacheContent() {
        return this.cacheContent;
    }

    /**
     * The selected node's attributes when a node is selected, otherwise those collected for the
     * current tag.
     */
    public Vector getCurrentAttributes() {
        return this.selectedNode != null?this.selectedNode.attributes:this.attributes;
    }

    /**
     * Adds an ordinary attribute to the current tag. finishAttribute passes the local name, the
     * URI from the endpoint's path and the prefix from its namespace field.
     */
    void notifyStartNamespace2(String name, String namespace, String prefix, String value) {
        this.attributes.add(new XmlAttribute(name, namespace, prefix, value));
    }

    /**
     * Returns a new empty vector when nothing is selected.
     */
    public Vector getChildNodes() {
        return this.selectedNode == null?new Vector():this.selectedNode.getChildren();
    }

    public XmlNamespace getNamespace(int index) throws DriverException {
        this.checkNamespaceIndex(index);
        return (XmlNamespace)this.namespaceList.elementAt(index);
    }

    /**
     * Valid indexes are 0 to getNamespaceCount() - 1; anything else throws 202.
     */
    void checkNamespaceIndex(int index) throws DriverException {
        if(index < 0 || index >= this.namespaceList.size()) {
            throw new DriverException(202, "Invalid NamespaceIndex.");
        }
    }

    public Vector getNamespaces() {
        return this.namespaceList;
    }

    public int getNamespaceCount() {
        return this.namespaceList.size();
    }

    public String getExtraNameStartChars() {
        return this.extraNameStartChars == null?"":this.extraNameStartChars;
    }

    /**
     * Each char gets bits 2 and 4 in this instance's own table copy; null or empty input changes
     * nothing. Example: adding '$' lets '<$a>' be read as a tag instead of text.
     */
    public void setExtraNameStartChars(String chars) {
        if(chars == null || chars.length() == 0) {
            return;
        }

        this.copyCharTable();

        for(int i = 0; i < chars.length(); ++i) {
            this.charTypes[chars.charAt(i)] |= 6;
        }

        this.extraNameStartChars = chars;
    }

    public String getExtraWhitespaceChars() {
        return this.extraWhitespaceChars == null?"":this.extraWhitespaceChars;
    }

    /**
     * Each char gets bit 1, so it separates attributes and is trimmed like a space. Example:
     * adding '|' makes '<a|b>' read b as an attribute.
     */
    public void setExtraWhitespaceChars(String chars) {
        if(chars == null || chars.length() == 0) {
            return;
        }

        this.copyCharTable();

        for(int i = 0; i < chars.length(); ++i) {
            this.charTypes[chars.charAt(i)] |= 1;
        }

        this.extraWhitespaceChars = chars;
    }

    public boolean getAllowLeadingDigit() {
        return this.allowLeadingDigit;
    }

    /**
     * true adds bit 2 to '0' to '9' in a private table copy. false only records the flag and
     * leaves bits already set in place.
     */
    public void setAllowLeadingDigit(boolean value) {
        if(value) {
            this.copyCharTable();

            for(int i = 48; i < 58; ++i) {
                this.charTypes[i] |= 2;
            }
        }

        this.allowLeadingDigit = value;
    }

    public boolean getHandleNewlines() {
        return this.handleNewlines;
    }

    public void setHandleNewlines(boolean value) {
        this.handleNewlines = value;
    }

    public boolean getBuildDom() {
        return this.buildDom;
    }

    /**
     * Turning BuildDOM on also turns on tracking and caching, so the offsets stored in nodes index
     * a buffer that is never trimmed. Turning it off switches caching off and leaves tracking as
     * it was.
     */
    public void setBuildDom(boolean value) {
        this.buildDom = value;
        if(value) {
            this.trackElements = true;
            this.cacheContent = true;
        } else {
            this.cacheContent = false;
        }

    }

    public boolean getTrackElements() {
        return this.trackElements;
    }

    public void setTrackElements(boolean value) {
        this.trackElements = value;
    }

    public int getPosition() {
        return this.position;
    }

    public void parseFragment(String text, boolean requireDom) throws DriverException {
        this.parseFragmentFully(text, requireDom, true);
    }

    /**
     * With reset set, finishDocument first discards any earlier document. At the end the root is
     * selected. With requireDom false and no markup, finishParsing passes, but setPath then throws
     * 210 because no tree exists.
     */
    public void parseFragmentFully(String text, boolean requireDom, boolean reset) throws DriverException {
        if(reset) {
            this.finishDocument();
        }

        this.setBuildDom(true);
        this.appendText(text);
        this.finishParsing(requireDom);
        this.requirePath("/");
    }

    /**
     * Empties the XPath cache key, since the tree may change. Before the append, position is at
     * the end of the scanned text, so position + length is the new end and scan reads exactly the
     * new characters. Example: after 5 chars, appending 'abc' scans indexes 5 to 7.
     */
    public void appendText(String text) throws DriverException {
        this.lastXPathQuery = "";
        if(this.cacheContent) {
            this.input.append(text);
        } else {
            this.appendInput(text);
        }

        int length = text.length();
        this.advanceTo(this.position + length);
    }

    /**
     * A null array or a negative offset is ignored. A length that runs past the array is cut to
     * what remains: a 10-char array, offset 8 and length 5 give 2 chars.
     */
    public void appendChars(char[] chars, int offset, int length) throws DriverException {
        if(chars == null || offset < 0) {
            return;
        }

        this.lastXPathQuery = "";
        if(offset + length > chars.length) {
            length = chars.length - offset;
        }

        if(this.cacheContent) {
            this.input.append(new String(chars, offset, length));
        } else {
            this.appendInput(new String(chars, offset, length));
        }

        this.lastXPathQuery = "";
        this.advanceTo(this.position + length);
    }

    public void finishDocument() {
        // Text still pending in plain text, after markup or inside an unfinished entity is
        // extended to position, so flushPending(0) emits it before the reset.
        if(this.contentStart >= this.contentEnd && (this.state == 8 || this.state == 0 || this.state == 14)) {
            this.contentEnd = this.position;
        }

        this.flushPending(0);
        this.resetState();
        this.xpathValue = "";
        this.lastXPathQuery = "";
        this.cachedNode = null;
        // Clears any error left pending by this document.
        this.setPendingError((Exception)null);
    }

    void finishParsing(boolean requireDom) throws DriverException {
        // Moves markEnd to position, so getRawText covers the trailing input.
        this.markEnd = this.position;
        if(this.contentStart >= this.contentEnd && (this.state == 8 || this.state == 0 || this.state == 14)) {
            this.contentEnd = this.position;
        }

        // Mode 2 emits the trailing text and reports its final whitespace run separately.
        this.flushPending(2);
        if(this.trackElements && this.openTags.size() > 0) {
            throw new DriverException(206, "Document contains unbalanced elements.");
        } else if(this.buildDom && requireDom && this.currentNode == null) {
            throw new DriverException(210, "DOM tree unavailable: no XML markup was found in input text.");
        } else if(this.state != 0 && this.state != 8) {
            throw new DriverException(205, "Invalid end state for parser.");
        }
    }

    /**
     * Uses the selected node's line and column fields as start and end offsets into input;
     * closeElement sets column to the offset just past the element's closing '>'.
     */
    public String getStartTagText() {
        return this.selectedNode != null && this.cacheContent?this.getRangeText(this.selectedNode.line, this.selectedNode.column):"";
    }

    /**
     * Slices from the node's position field to its depth field. closeElement sets depth to the '<'
     * of the end tag, or to position itself for an empty element, which gives empty text.
     */
    public String getEndTagText() {
        return this.selectedNode != null && this.cacheContent?this.getRangeText(this.selectedNode.position, this.selectedNode.depth):"";
    }

    public String getRangeText(int start, int end) {
        return StringUtil5.slice(this.input, start, end);
    }

    public String getNodeName() {
        return this.selectedNode == null?"":this.selectedNode.getName();
    }

    public String getNodeData() {
        return this.selectedNode == null?"":this.selectedNode.getData();
    }

    public String getNodeTag() {
        return this.selectedNode == null?"":this.selectedNode.getTag();
    }

    public String getParentName() {
        return this.selectedNode != null && this.selectedNode.getParent() != null?this.selectedNode.getParent().getName():"";
    }

    /**
     * Returns the selected node's child count, or 0 when no node is selected.
     */
    public int getNodeDepth() {
        return this.selectedNode == null?0:this.selectedNode.getChildCount();
    }

    public String getNodeLabel() {
        return this.selectedNode == null?"":this.selectedNode.getLabel();
    }

    public String getNodeBuffer() {
        return this.selectedNode == null?"":this.selectedNode.text.toString();
    }

    public String getXPathValue() {
        return this.xpathValue;
    }

    /**
     * Only resolves and leaves the selection alone. It does set the cache key, so repeating an
     * absolute query returns cachedNode.
     */
    public boolean pathExists(String path) {
        if(path != null && !path.equals("") && !path.equals(".")) {
            if(this.currentNode == null) {
                return false;
            } else {
                XPathNode node = this.resolvePath(path);
                return node != null;
            }
        } else {
            return false;
        }
    }

    public XPathNode resolvePath(String path) {
        // Only absolute queries are answered from the cache, since a relative one depends on
        // selectedNode, which setPath may have changed. A null result is cached as well.
        if(path.equals(this.lastXPathQuery) && this.lastXPathQuery.startsWith("/")) {
            return this.cachedNode;
        }

        this.lastXPathQuery = path;
        boolean absolute = false;
        // '/' alone leaves an empty remainder, so no token is read and the start node itself is
        // returned.
        if(path.startsWith("/")) {
            absolute = true;
            path = path.substring(1);
        }

        XPathNode node;
        // Relative paths start from the selected node when there is one, otherwise from
        // currentNode.
        if(!absolute && this.selectedNode != null) {
            node = this.selectedNode;
        } else {
            node = this.currentNode;
        }

        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        // The remaining steps are handed to XPathNode.select as a tokenizer over '/', together
        // with whether the path was absolute.
        if(tokenizer.hasMoreTokens() && node != null) {
            node = node.select(tokenizer, absolute);
        }

        this.cachedNode = node;
        return node;
    }

    /**
     * null, empty and '.' are accepted with no change. Otherwise a path that does not resolve
     * throws 207, and a missing tree throws 210 from setPath.
     */
    public void requirePath(String path) throws DriverException {
        if(path != null && !path.equals("") && !path.equals(".")) {
            boolean found = this.setPath(path);
            if(!found) {
                throw new DriverException(207, "Invalid XPath.");
            }
        }
    }

    public boolean setPath(String path) {
        if(path != null && !path.equals("") && !path.equals(".")) {
            if(this.currentNode == null) {
                // DriverException leaves a method with no throws clause here, so it is an
                // unchecked exception.
                throw new DriverException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
            } else {
                XPathNode node = this.resolvePath(path);
                if(node != null) {
                    // On success, the attribute and namespace getters switch to the node's own
                    // vectors.
                    this.selectedNode = node;
                    this.attributes = this.selectedNode.attributes;
                    this.namespaceList = this.selectedNode.namespaces;
                    if(this.resolveXPath) {
                        path = node.getPath();
                    }

                    this.xpathValue = path;
                }

                return node != null;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends decoded entity text as character data and appends it to the current node's text. It
     * then marks the reference consumed by moving markStart to markEnd and contentStart to
     * contentEnd, which scan has set past the reference.
     */
    private void appendData(String text) {
        if(text.length() <= 0) {
            return;
        }

        this.notifyCharData(text);
        if(this.buildDom && this.currentNode != null) {
            XPathNode node = this.currentNode;
            node.text = (new StringBuilder()).append(node.text).append(text).toString();
        }

        this.markStart = this.markEnd;
        this.contentStart = this.contentEnd;
    }

    private void flushPending(int mode) {
        // Emits pending data in one of four modes: 0 sends it all as text, 1 sends it all through
        // notifyProcessingInstruction, 2 splits off trailing whitespace, and 3 sends trimmed text
        // and keeps the whitespace pending. With nothing pending, contentStart moves to position,
        // except in state 8 without preserveWhitespace.
        if(this.contentStart >= this.contentEnd) {
            if(this.preserveWhitespace || this.state != 8) {
                this.contentStart = this.position;
            }
        } else {
            XPathNode node;
            switch (mode) {
                case 0:
                    String content = this.getContent();
                    this.notifyCharData(content);
                    if(this.buildDom && this.currentNode != null) {
                        node = this.currentNode;
                        node.text = (new StringBuilder()).append(node.text).append(content).toString();
                    }
                    break;
                case 1:
                    this.notifyProcessingInstruction(this.getContent());
                    break;
                case 2:
                    // Example: pending 'hi  ' gives 'hi' as text and the two spaces through
                    // notifyProcessingInstruction. With preserveWhitespace, all of it is text.
                    int end = this.contentEnd;
                    if(!this.preserveWhitespace) {
                        while(end > this.contentStart && (this.charTypes[this.input.charAt(end - 1)] & 1) != 0) {
                            --end;
                        }
                    }

                    if(end > this.contentStart) {
                        String text = StringUtil5.slice(this.input, this.contentStart, end);
                        this.notifyCharData(text);
                        if(this.buildDom && this.currentNode != null) {
                            node = this.currentNode;
                            node.text = (new StringBuilder()).append(node.text).append(text).toString();
                        }
                    }

                    if(end < this.contentEnd) {
                        this.notifyProcessingInstruction(StringUtil5.slice(this.input, end, this.contentEnd));
                    }
                    break;
                case 3:
                    int trimmedEnd;
                    // Trims whatever preserveWhitespace says. contentStart stops at trimmedEnd and
                    // the method returns before the shared reset, so the whitespace stays pending.
                    // Example: 'ab \n' emits 'ab' and keeps ' \n'.
                    for(trimmedEnd = this.contentEnd; trimmedEnd > this.contentStart && (this.charTypes[this.input.charAt(trimmedEnd - 1)] & 1) != 0; --trimmedEnd) {
                        ;
                    }

                    if(trimmedEnd > this.contentStart) {
                        String text = StringUtil5.slice(this.input, this.contentStart, trimmedEnd);
                        this.notifyCharData(text);
                        this.markStart = this.markEnd;
                        if(this.buildDom && this.currentNode != null) {
                            node = this.currentNode;
                            node.text = (new StringBuilder()).append(node.text).append(text).toString();
                        }
                    }

                    this.contentStart = trimmedEnd;
                    return;
            }

            // Modes 0 to 2 mark everything up to contentEnd as consumed.
            this.markStart = this.markEnd;
            this.contentStart = this.contentEnd;
        }
    }

    private void decodeEntity(StringBuffer source, int start, int end, StringBuffer target) {
        int length = end - start;
        // Names are compared by char code: 108 and 116 spell lt, 103 and 116 gt, 97 109 112 amp,
        // then apos and quot. Only these five names are decoded.
        if(length == 2 && source.charAt(start) == 108 && source.charAt(start + 1) == 116) {
            target.append('<');
        } else if(length == 2 && source.charAt(start) == 103 && source.charAt(start + 1) == 116) {
            target.append('>');
        } else if(length == 3 && source.charAt(start) == 97 && source.charAt(start + 1) == 109 && source.charAt(start + 2) == 112) {
            target.append('&');
        } else if(length == 4 && source.charAt(start) == 97 && source.charAt(start + 1) == 112 && source.charAt(start + 2) == 111 && source.charAt(start + 3) == 115) {
            target.append('\'');
        } else if(length == 4 && source.charAt(start) == 113 && source.charAt(start + 1) == 117 && source.charAt(start + 2) == 111 && source.charAt(start + 3) == 116) {
            target.append('\"');
        } else if(length > 0 && source.charAt(start) == 35) {
            try {
                // After '#', hex follows 'x' and decimal otherwise: '#x41' and '#65' both give
                // 'A'. A number that fails to parse appends nothing, and parseEntityRef then keeps
                // the reference as written.
                if(source.charAt(start + 1) == 120) {
                    target.appendCodePoint((int)StringUtil5.parseHex(StringUtil5.slice(source, start + 2, end)));
                } else {
                    target.appendCodePoint(Integer.parseInt(StringUtil5.slice(source, start + 1, end)));
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Decodes only with BuildDOM on or entityMode 1. Otherwise, or for an unknown name, it
     * rebuilds '&name' and adds ';' only when ';' was the terminator. Example: without decoding,
     * '&amp;' stays '&amp;' and '&amp ' becomes '&amp'.
     */
    private String parseEntityRef(char terminator) {
        StringBuffer result = new StringBuffer(16);
        if(this.buildDom || this.entityMode == 1) {
            this.decodeEntity(this.input, this.refStart, this.refEnd, result);
        }

        if(result.length() == 0) {
            String name = this.getSlice(this.refStart, this.refEnd);
            result.append('&');
            result.append(name);
            if(terminator == 59) {
                result.append(terminator);
            }
        }

        // Unless keepEntities is set, the listener may replace the result through notifyEntity.
        if(!this.keepEntities) {
            this.notifyEntity(this.getSlice(this.refStart, this.refEnd), result);
        }

        return result.toString();
    }

    /**
     * Moves nameStart past the name, so the first attribute span starts fresh. With tracking, it
     * opens a namespace scope and records the tag, which closeElement checks and pops later.
     */
    private void captureTagName() {
        this.tagName = this.textSlicer.slice(this.input, this.nameStart, this.nameEnd);
        this.nameStart = this.position;
        this.attrName = "";
        if(this.trackElements) {
            this.namespaces.pushScope();
            this.openTags.addElement(this.tagName);
        }

    }

    /**
     * Ends the attribute name and starts the value span at the current position.
     */
    private void captureAttrName() {
        this.attrName = this.textSlicer.slice(this.input, this.nameStart, this.nameEnd);
        this.nameStart = this.position;
    }

    private void finishAttribute() {
        // With tracking, 'xmlns' declares the default namespace and 'xmlns:p' the prefix p. The
        // value span, read through getTagName, is the URI.
        if(this.trackElements && this.attrName.startsWith("xmlns")) {
            String prefix = "";
            int colonIndex = this.attrName.indexOf(":");
            if(colonIndex > 0) {
                prefix = StringUtil5.substring(this.attrName, colonIndex + 1);
            }

            String uri = this.getTagName();
            XmlNamespace namespace = new XmlNamespace(uri, prefix);
            if(this.collectNamespaces) {
                this.namespaceList.add(namespace);
            }

            this.namespaces.add(namespace);

            // Earlier attributes on the same tag that use this prefix get their namespace filled
            // in, because a declaration may come after them.
            for(int i = 0; i < this.attributes.size(); ++i) {
                XmlAttribute attribute = (XmlAttribute)this.attributes.get(i);
                if(attribute != null && prefix.length() > 0 && prefix.equals(attribute.getPrefix())) {
                    attribute.setNamespace(uri);
                }
            }

            this.notifyStartNamespace(prefix, uri);
        } else if(this.storeAttributes) {
            this.skipNamespace(this.attrName, this.getValueText());
        } else {
            // An unknown prefix either makes splitQName throw 203, caught here so the attribute
            // keeps its whole name with no namespace, or is reported and resolves to an empty URI.
            ServiceEndpoint name;
            try {
                name = this.splitQName(this.attrName);
            } catch (DriverException e) {
                name = new ServiceEndpoint(this.attrName);
            }

            this.notifyStartNamespace2(name.name, name.path, name.namespace, this.getValueText());
        }

        // Clears the name and entity state so the next attribute starts empty.
        this.attrName = "";
        this.nameStart = this.position;
        this.usingEntityBuffer = false;
    }

    /**
     * An empty tag raises a start event and then an end event, each with empty set to true.
     */
    private void finishEmptyTag() throws DriverException {
        this.openElement(true);
        this.closeElement(true);
    }

    private void openElement(boolean empty) throws DriverException {
        ServiceEndpoint name;
        // The length check runs first, so only six-letter names are compared.
        if(this.tagName.length() == 6 && StringUtil5.equalsIgnoreCase("SCRIPT", this.tagName)) {
            this.inScript = true;
        }

        // With neither tracking nor a tree, names are passed unresolved with an empty namespace.
        if(!this.buildDom && !this.trackElements) {
            this.notifyStartElement("", this.keepPrefix?this.tagName:this.stripPrefix(this.tagName), this.tagName, empty);
        } else {
            if(this.trackElements) {
                name = this.pushElement(this.tagName, true);
            } else {
                name = new ServiceEndpoint(this.keepPrefix?this.tagName:this.stripPrefix(this.tagName));
            }

            this.notifyStartElement(name.path, name.name, this.tagName, empty);
            if(this.buildDom) {
                // The new node takes the current attribute and namespace vectors, the tag start
                // and the offset after its '>', and becomes currentNode. It is linked into its
                // parent only when it closes.
                this.currentNode = new XPathNode(this.currentNode, new PathEntry(name.namespace, name.name, name.path, name.fullName), this.attributes, this.namespaceList, this.tagStart, this.position);
            }
        }

        this.markStart = this.markEnd;
        // A fresh vector keeps the node's attributes apart from those of the next tag;
        // namespaceList is passed as it is and not replaced here.
        if(!this.storeAttributes) {
            this.attributes = new Vector();
        }

    }

    private void closeElement(boolean empty) throws DriverException {
        // Text before the end tag is flushed first, so it goes into this node and not into its
        // parent.
        this.flushPending(0);
        // An empty tag reuses its start name; otherwise the end tag's name span is sliced.
        String tag = empty?this.tagName:this.textSlicer.slice(this.input, this.nameStart, this.nameEnd);
        if(this.inScript && tag.equalsIgnoreCase("SCRIPT")) {
            this.inScript = false;
        }

        if(!this.buildDom && !this.trackElements) {
            this.notifyEndElement("", this.keepPrefix?tag:this.stripPrefix(tag), tag, empty);
        } else {
            ServiceEndpoint name;
            if(this.trackElements) {
                name = this.pushElement(tag, false);
            } else {
                name = new ServiceEndpoint(this.keepPrefix?tag:this.stripPrefix(tag));
            }

            this.notifyEndElement(name.path, name.name, tag, empty);
            if(this.buildDom && this.currentNode != null) {
                // column becomes the offset past this end tag's '>', and depth becomes tagStart,
                // the '<' of the end tag, or the node's own position field for an empty element.
                this.currentNode.column = this.position;
                if(empty) {
                    this.currentNode.depth = this.currentNode.position;
                } else {
                    this.currentNode.depth = this.tagStart;
                }

                // If the node gathered no text and the span from its position field to depth holds
                // only whitespace, that span becomes its text. State 8 sent that whitespace to
                // notifyProcessingInstruction and not into the node.
                if(this.preserveWhitespace && this.currentNode.getText().length() == 0 && this.currentNode.depth > this.currentNode.position) {
                    boolean onlyWhitespace = true;

                    for(int i = this.currentNode.position; onlyWhitespace && i < this.currentNode.depth; ++i) {
                        if((this.charTypes[this.input.charAt(i)] & 1) == 0) {
                            onlyWhitespace = false;
                        }
                    }

                    String text = this.getRangeText(this.currentNode.position, this.currentNode.depth);
                    if(onlyWhitespace) {
                        this.currentNode.setText(text);
                    }
                }

                // Only a node with a parent is attached and left, so the top-level node stays
                // current for resolvePath.
                XPathNode parent = this.currentNode.getParent();
                if(parent != null) {
                    parent.addChild(this.currentNode);
                    this.currentNode = parent;
                }
            }

            // The balance check comes after the end event and the tree update, so with '<a></b>'
            // those happen before 201 is thrown.
            if(this.trackElements) {
                if(this.openTags.isEmpty() || !tag.equals(this.openTags.lastElement())) {
                    throw new DriverException(201, "Unbalanced element tag: " + tag);
                }

                this.openTags.removeElementAt(this.openTags.size() - 1);
                // Each namespace declared on this element is reported as ending before its scope
                // is popped.
                List scopeNamespaces = this.namespaces.scopeNamespaces();
                if(scopeNamespaces != null) {
                    for(int i = 0; i < scopeNamespaces.size(); ++i) {
                        this.notifyEndNamespace(((XmlNamespace)scopeNamespaces.get(i)).getUri());
                    }
                }

                this.namespaces.popScope();
            }
        }

        this.nameStart = this.position;
        this.markStart = this.markEnd;
    }

    /**
     * Flushes earlier text, then reports the text between '<!--' and '--', taken from the name
     * span.
     */
    private void handleComment() {
        this.flushPending(0);
        this.notifyComment(this.getTagName());
        this.markStart = this.markEnd;
    }

    private void handleProcessingInstruction() {
        this.flushPending(0);
        String text;
        if(this.nameStart < this.nameEnd) {
            text = this.getSlice(this.nameStart, this.nameEnd);
        } else {
            text = "";
        }

        // Text after the first space is searched for name=value pairs. 'xml version="1.0"
        // encoding="utf-8"' yields version and encoding, and a case-insensitive match on encoding
        // updates detectedEncoding.
        int spaceIndex = text.indexOf(" ");
        if(spaceIndex > -1) {
            String attributeText = text.substring(spaceIndex + 1);
            RegexScanner2 scanner = ATTR_PATTERN.matcher(attributeText);
            if(scanner.isFound()) {
                do {
                    String name = scanner.group(1);
                    String value = scanner.group(3);
                    if(name.equalsIgnoreCase("encoding")) {
                        this.detectedEncoding = value;
                    }

                    if(this.storeAttributes) {
                        this.skipNamespace(name, value);
                    } else {
                        this.attributes.add(new XmlAttribute(name, "", "", value));
                    }
                } while(scanner.find());
            }
        }

        this.notifyXmlDecl(text);
        // The pairs belong to this declaration only and are cleared once it is reported, unless
        // storeAttributes is set.
        if(!this.storeAttributes) {
            this.attributes.clear();
        }

        this.markStart = this.markEnd;
        this.nameStart = this.position;
    }

    /**
     * Reports the declaration text from after '<!' up to its '>', including quoted parts and a
     * bracketed part.
     */
    private void handleDoctype() {
        this.flushPending(0);
        this.notifyDocType(this.getTagName());
        this.markStart = this.markEnd;
    }

    /**
     * The name span holds what stood between '<![' and the second '[', such as 'CDATA'. The
     * listener gets the name trimmed, but only an untrimmed exact 'CDATA' adds the content to the
     * current node's text.
     */
    private void handleCData() {
        String name = this.getTagName();
        String content = "";
        if(this.contentEnd > this.contentStart) {
            content = this.getContent();
        }

        this.notifyCData(name.trim(), content);
        if(this.buildDom && name.equals("CDATA") && this.currentNode != null) {
            XPathNode node = this.currentNode;
            node.text = (new StringBuilder()).append(node.text).append(content).toString();
        }

        this.markStart = this.markEnd;
        this.contentStart = this.position;
        this.nameStart = this.position;
    }

    /**
     * On a start tag, resolves and pushes the name. On an end tag matching the top, pops and
     * returns the name resolved at the start. On a mismatch the stack is left alone and the end
     * tag is resolved again. An empty stack gives 201.
     */
    private ServiceEndpoint pushElement(String tag, boolean opening) throws DriverException {
        ServiceEndpoint element;
        if(opening) {
            element = this.resolveElementName(tag);
            this.elementStack.push(element);
        } else {
            try {
                element = this.elementStack.peek();
            } catch (Exception e) {
                throw new DriverException(201, "Unbalanced element tag: " + tag);
            }

            if(element.fullName.equals(tag)) {
                this.elementStack.pop();
            } else {
                element = this.resolveElementName(tag);
            }
        }

        return element;
    }

    /**
     * Splits at the first colon after index 0. With no colon, or a colon at index 0, the whole tag
     * is the local name and the prefix is empty; the empty prefix is still looked up in the
     * scopes.
     */
    private ServiceEndpoint resolveElementName(String tag) throws DriverException {
        String qualifiedName = tag;
        String localName = "";
        String prefix = "";
        int colonIndex = qualifiedName.indexOf(58);
        if(colonIndex > 0) {
            localName = qualifiedName.substring(colonIndex + 1);
            prefix = qualifiedName.substring(0, colonIndex);
        } else {
            localName = qualifiedName;
        }

        String uri = this.resolveElementNamespace(prefix);
        return new ServiceEndpoint(prefix, localName, uri, tag);
    }

    /**
     * For an unknown prefix, throws 202 unless element prefixes are ignored; if ignored, it
     * reports 202 and resolves to an empty URI.
     */
    private String resolveElementNamespace(String prefix) {
        XmlNamespace namespace = this.namespaces.find(prefix);
        if(namespace == null) {
            String message = "Unknown element prefix (can\'t find namespace).";
            if(!this.getIgnoreBadElemPrefixes()) {
                throw new DriverException(202, message);
            } else {
                this.reportStatus(202, message);
                return "";
            }
        } else {
            return namespace.getUri();
        }
    }

    /**
     * A null or empty prefix means no namespace and is not looked up. An unknown prefix throws or
     * reports 203, the same way elements do.
     */
    private String resolveAttributeNamespace(String prefix) {
        if(prefix != null && prefix.length() != 0) {
            XmlNamespace namespace = this.namespaces.find(prefix);
            if(namespace == null) {
                String message = "Unknown attribute prefix (can\'t find namespace).";
                if(!this.getIgnoreBadAttrPrefixes()) {
                    throw new DriverException(203, message);
                } else {
                    this.reportStatus(203, message);
                    return "";
                }
            } else {
                return namespace.getUri();
            }
        } else {
            return "";
        }
    }

    /**
     * 'a:b' gives 'b'. A name with no colon, or with one only at index 0, is returned unchanged.
     */
    private String stripPrefix(String name) {
        int colonIndex = name.indexOf(58);
        return colonIndex > 0?name.substring(colonIndex + 1):name;
    }

    // Drops already processed text from the buffer and shifts all indexes accordingly.
    private void appendInput(String text) {
        // In plain text, when pending text began before markStart, deletion stops at contentStart
        // so that text survives. Example: with markStart 100 and contentStart 40, 40 chars are
        // deleted and each offset below then drops by 40.
        if(this.state == 0 && this.contentStart < this.markStart) {
            this.input.delete(0, this.contentStart);
            this.markStart = this.contentStart;
        } else if(this.markStart > 0) {
            // The cap keeps delete within the buffer if markStart lies past its end.
            this.input.delete(0, this.markStart < this.input.length()?this.markStart:this.input.length());
        }

        if(this.markStart > 0) {
            // Offsets before the cut clamp to 0, and markStart ends at 0 because the buffer now
            // begins there.
            this.nameStart = this.nameStart < this.markStart?0:this.nameStart - this.markStart;
            this.nameEnd = this.nameEnd < this.markStart?0:this.nameEnd - this.markStart;
            this.contentStart = this.contentStart < this.markStart?0:this.contentStart - this.markStart;
            this.contentEnd = this.contentEnd < this.markStart?0:this.contentEnd - this.markStart;
            this.markEnd = this.markEnd < this.markStart?0:this.markEnd - this.markStart;
            this.position = this.position < this.markStart?0:this.position - this.markStart;
            this.refStart = this.refStart < this.markStart?0:this.refStart - this.markStart;
            this.refEnd = this.refEnd < this.markStart?0:this.refEnd - this.markStart;
            this.markStart = 0;
        }

        this.input.append(text);
    }

    private ServiceEndpoint splitQName(String qualifiedName) throws DriverException {
        String localName = qualifiedName;
        String uri = null;
        String prefix = "";
        int colonIndex = qualifiedName.indexOf(58);
        if(colonIndex > 0) {
            prefix = qualifiedName.substring(0, colonIndex);
            // The reserved prefix xml maps to the fixed XML namespace URI without a scope lookup.
            if(prefix.equals("xml")) {
                uri = "http://www.w3.org/XML/1998/namespace";
            }

            localName = qualifiedName.substring(colonIndex + 1);
        }

        if(uri == null) {
            uri = this.resolveAttributeNamespace(prefix);
        }

        return new ServiceEndpoint(prefix, localName, uri, qualifiedName);
    }

    /**
     * Scans up to end, then raises an error stored during the scan if checkPendingException is on.
     */
    private void advanceTo(int end) throws DriverException {
        this.scan(end);
        if(this.checkPendingException) {
            this.throwPendingErrors();
        }

    }

    // Runs the markup state machine over the buffered input up to the given index.
    private void scan(int end) throws DriverException {
        // Each pass reads one char, advances position, and dispatches on state. Inner loops read
        // further chars themselves but check position == end before each read. When they run out
        // of input, they return with the state kept, and the next call resumes there.
        while(this.position != end) {
            char ch = this.input.charAt(this.position);
            ++this.position;
            switch(this.state) {
                // Plain text is handled by the loop after the switch, starting with this char.
                case 0:
                    break;
                // ch is the first char after '<', so position - 2 is the '<'. A char that cannot
                // start a name and is not '/', '?' or '!' makes the '<' plain text: in 'a < b' the
                // space is read again in state 0, with the '<' pending.
                case 2:
                    this.tagStart = this.position - 2;
                    if((this.charTypes[ch] & 2) == 0 && ch != 47 && ch != 63 && ch != 33) {
                        this.contentStart = this.position - 2;
                        this.state = 0;
                        --this.position;
                        continue;
                    }

                    // Falls through into the tag-name loop with the same char.
                    this.state = 1;
                case 1:
                    while(this.state == 1) {
                        // Name characters extend the tag name; after a chunk boundary, scanning
                        // resumes here with the next char.
                        if((this.charTypes[ch] & 4) != 0) {
                            if(this.position == end) {
                                return;
                            }

                            ch = this.input.charAt(this.position++);
                            continue;
                        }

                        this.markEnd = this.position;
                        switch(ch) {
                        // '<!' begins a comment, a declaration or a bracketed section.
                        case '!':
                            this.nameStart = this.position;
                            this.flushPending(0);
                            this.state = 22;
                            continue;
                        case '/':
                            // '/' right after '<' starts an end tag. Elsewhere, as in '<br/', it
                            // ends the name and attribute scanning takes over.
                            if(this.input.charAt(this.position - 2) == 60) {
                                this.state = 13;
                                this.nameStart = this.position;
                                continue;
                            }
                            break;
                        case '?':
                            this.nameStart = this.position;
                            this.flushPending(0);
                            this.state = 21;
                            continue;
                        default:
                            break;
                        }

                        // Inside a script, a start tag is text: contentStart goes back to the '<',
                        // one before nameStart, and the current char is read again in state 0.
                        if(this.inScript) {
                            this.contentStart = this.nameStart - 1;
                            this.state = 0;
                            --this.position;
                            continue;
                        }

                        this.nameEnd = this.position - 1;
                        this.captureTagName();
                        // '>' right after the name opens the element with no attributes and moves
                        // to state 8.
                        if(ch == 62) {
                            this.contentStart = this.position;
                            if(this.input.charAt(this.position - 2) == 47) {
                                this.finishEmptyTag();
                            } else {
                                this.openElement(false);
                            }

                            this.state = 8;
                            continue;
                        }

                        // Any other terminator, such as whitespace or '/', leads into attribute
                        // scanning.
                        this.state = 3;
                    }
                    continue;
                case 3:
                    // Skips whitespace and '/' between attributes, keeping contentStart at the
                    // scan position.
                    for(; (this.charTypes[ch] & 1) != 0 || ch == 47; ch = this.input.charAt(this.position++)) {
                        this.contentStart = this.position;
                        if(this.position == end) {
                            return;
                        }
                    }

                    // '>' closes the start tag, as an empty element when the char before it is
                    // '/': in '<br />' the '/' was skipped here and that check finds it.
                    if(ch == 62) {
                        this.markEnd = this.position;
                        this.contentStart = this.position;
                        if(this.input.charAt(this.position - 2) == 47) {
                            this.finishEmptyTag();
                        } else {
                            this.openElement(false);
                        }

                        this.state = 8;
                        continue;
                    }

                    // Anything else starts an attribute name at the char just read.
                    this.nameStart = this.position - 1;
                    this.state = 4;
                    continue;
                case 4:
                    // An attribute name runs until whitespace, '=', '>' or '/'.
                    while(this.state == 4) {
                        boolean isSpace = (this.charTypes[ch] & 1) != 0;
                        boolean isClose = ch == 62;
                        boolean isEquals = ch == 61;
                        if(!isSpace && !isClose && !isEquals && !(ch == 47)) {
                            if(this.position == end) {
                                return;
                            }

                            ch = this.input.charAt(this.position++);
                            continue;
                        }

                        this.nameEnd = this.position - 1;
                        this.captureAttrName();
                        if(isSpace) {
                            this.state = 5;
                            this.nameStart = this.position;
                            continue;
                        }

                        if(isEquals) {
                            this.state = 6;
                            continue;
                        }

                        // An attribute ended by '>' or '/' has no value: nameEnd lands before the
                        // new nameStart, so its value is empty. Example: '<input checked>' gives
                        // checked with ''.
                        this.nameEnd = this.position - 1;
                        this.finishAttribute();
                        if(isClose) {
                            this.contentStart = this.position;
                            if(this.input.charAt(this.position - 2) == 47) {
                                this.finishEmptyTag();
                            } else {
                                this.openElement(false);
                            }

                            this.state = 8;
                            continue;
                        }

                        this.state = 3;
                    }
                    continue;
                // After whitespace that follows a name: '=' leads to a value, and '>' closes the
                // tag with a valueless attribute. Anything else finishes the valueless attribute
                // and starts the next name at this char: '<a x y=1>' gives x with '' and then y.
                case 5:
                    for(; (this.charTypes[ch] & 1) != 0; ch = this.input.charAt(this.position++)) {
                        if(this.position == end) {
                            return;
                        }
                    }

                    this.nameStart = this.position - 1;
                    switch(ch) {
                    case '=':
                        this.state = 6;
                        continue;
                    case '>':
                        this.markEnd = this.position;
                        this.contentStart = this.position;
                        this.nameEnd = this.position - 1;
                        this.finishAttribute();
                        if(this.input.charAt(this.position - 2) == 47) {
                            this.finishEmptyTag();
                        } else {
                            this.openElement(false);
                        }

                        this.state = 8;
                        continue;
                    default:
                        this.nameEnd = this.position - 1;
                        this.finishAttribute();
                        this.nameStart = this.position - 1;
                        this.state = 4;
                        continue;
                    }
                // After '=' and optional whitespace, the first char picks the value form:
                // double-quoted (12), single-quoted (11), unquoted starting with an entity (15),
                // or plain unquoted (7). A '>' here, as in '<a x=>', throws 204 with tracking and
                // otherwise gives an empty value.
                case 6:
                    for(; (this.charTypes[ch] & 1) != 0; ch = this.input.charAt(this.position++)) {
                        if(this.position == end) {
                            return;
                        }
                    }

                    switch(ch) {
                    case '\"':
                        this.state = 12;
                        this.nameStart = this.position;
                        continue;
                    case '&':
                        this.state = 15;
                        this.refStart = this.position;
                        this.usingEntityBuffer = true;
                        this.entityBuffer.setLength(0);
                        continue;
                    case '\'':
                        this.state = 11;
                        this.nameStart = this.position;
                        continue;
                    case '>':
                        if(this.trackElements) {
                            throw new DriverException(204, "Invalid XML markup.");
                        }

                        this.markEnd = this.position;
                        this.contentStart = this.position;
                        this.nameEnd = this.position - 1;
                        this.finishAttribute();
                        if(this.input.charAt(this.position - 2) == 47) {
                            this.finishEmptyTag();
                        } else {
                            this.openElement(false);
                        }

                        this.state = 8;
                        continue;
                    default:
                        this.nameStart = this.position - 1;
                        this.state = 7;
                        continue;
                    }
                case 7:
                    // An unquoted value ends at whitespace or '>'. '&' always starts an entity
                    // here.
                    while(this.state == 7) {
                        boolean isClose = ch == 62;
                        if(ch == 38) {
                            if(!this.usingEntityBuffer) {
                                this.usingEntityBuffer = true;
                                this.entityBuffer.setLength(0);
                            }

                            this.nameEnd = this.position - 1;
                            this.state = 15;
                            this.refStart = this.position;
                            continue;
                        }

                        if((this.charTypes[ch] & 1) == 0 && !isClose) {
                            if(this.position == end) {
                                return;
                            }

                            ch = this.input.charAt(this.position++);
                            continue;
                        }

                        this.nameEnd = this.position - 1;
                        // Before '>', a trailing '/' belongs to the tag, not to the value: in '<a
                        // x=1/>' the value is '1' and the element is empty.
                        boolean selfClosing = this.input.charAt(this.position - 2) == 47;
                        if(isClose && selfClosing) {
                            this.nameEnd = this.position - 2;
                        }

                        this.markEnd = this.position;
                        this.finishAttribute();
                        if(isClose) {
                            this.contentStart = this.position;
                            if(selfClosing) {
                                this.finishEmptyTag();
                            } else {
                                this.openElement(false);
                            }

                            this.state = 8;
                            continue;
                        }

                        this.state = 3;
                    }
                    continue;
                // After markup, whitespace is skipped. If the next char is '<', or whitespace is
                // not preserved, the skipped run is flushed through mode 1. Otherwise it stays
                // pending and begins the following text. The char is then handled by the text
                // loop.
                case 8:
                    for(; (this.charTypes[ch] & 1) != 0; ch = this.input.charAt(this.position++)) {
                        if(this.position == end) {
                            return;
                        }
                    }

                    if(ch == 60 || !this.preserveWhitespace) {
                        this.markEnd = this.position - 1;
                        this.contentEnd = this.position - 1;
                        this.nameStart = this.position - 1;
                        this.flushPending(1);
                    }

                    this.state = 0;
                    break;
                // Single-quoted value up to the next single quote; a double quote inside is
                // literal. Unless skipEntities is set, '&' records the literal run's end in
                // nameEnd and moves to state 16.
                case 11:
                    while(this.state == 11) {
                        switch(ch) {
                        case '&':
                            if(!this.skipEntities) {
                                if(!this.usingEntityBuffer) {
                                    this.usingEntityBuffer = true;
                                    this.entityBuffer.setLength(0);
                                }

                                this.nameEnd = this.position - 1;
                                this.refStart = this.position;
                                this.state = 16;
                                continue;
                            }
                            break;
                        case '\'':
                            this.nameEnd = this.position - 1;
                            this.finishAttribute();
                            this.state = 3;
                            continue;
                        default:
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // Double-quoted value up to the next double quote. '&' moves to state 17, as in
                // the single-quoted case.
                case 12:
                    while(this.state == 12) {
                        switch(ch) {
                        case '\"':
                            this.nameEnd = this.position - 1;
                            this.finishAttribute();
                            this.state = 3;
                            continue;
                        case '&':
                            if(!this.skipEntities) {
                                if(!this.usingEntityBuffer) {
                                    this.usingEntityBuffer = true;
                                    this.entityBuffer.setLength(0);
                                }

                                this.nameEnd = this.position - 1;
                                this.refStart = this.position;
                                this.state = 17;
                                continue;
                            }
                            break;
                        default:
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // '</' followed by a char that cannot start a name is not an end tag: contentStart
                // steps back one and the char is read again as text.
                case 13:
                    if(this.input.charAt(this.position - 2) == 47 && (this.charTypes[ch] & 2) == 0) {
                        --this.contentStart;
                        this.state = 0;
                        --this.position;
                        continue;
                    }

                    // The end tag's name ends at the first non-name char, and state 29 then looks
                    // for the first non-whitespace char.
                    for(; (this.charTypes[ch] & 4) != 0; ch = this.input.charAt(this.position++)) {
                        if(this.position == end) {
                            return;
                        }
                    }

                    this.state = 29;
                    this.nameEnd = this.position - 1;
                // The element closes at the first non-whitespace char. '>' leads to state 8;
                // anything else, as in '</a b>', leads to state 18, which waits for '>'.
                case 29:
                    if((this.charTypes[ch] & 1) == 0) {
                        this.markEnd = this.position;
                        this.closeElement(false);
                        this.state = ch != 62?18:8;
                    }
                    continue;
                case 14:
                    while(this.state == 14) {
                        // An entity name ends at the first character that is neither a name
                        // character nor '#'. Example: "&amp;x" ends at ';', and "&amp x" ends at
                        // the space.
                        if((this.charTypes[ch] & 4) == 0 && ch != 35) {
                            this.markEnd = this.position;
                            this.refEnd = this.position - 1;
                            // Text before the '&' is flushed first. contentEnd is then set past
                            // the reference, past ';' or up to the terminator, so appendData can
                            // mark it consumed. A terminator other than ';' is read again as text:
                            // in 'a&amp b' the space is read again in state 0.
                            this.flushPending(0);
                            String text = this.parseEntityRef(ch);
                            this.contentEnd = ch == 59?this.position:this.position - 1;
                            this.appendData(text);
                            this.state = 0;
                            if(ch != 59) {
                                --this.position;
                                break;
                            }
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                case 15:
                    while(this.state == 15) {
                        // Entity in an unquoted value: the literal run before it and the decoded
                        // text go to entityBuffer, and the value continues in state 7 with
                        // nameStart just after the reference.
                        if((this.charTypes[ch] & 4) == 0 && ch != 35) {
                            this.markEnd = this.position;
                            this.refEnd = this.position - 1;
                            String text = this.parseEntityRef(ch);
                            if(this.nameEnd > this.nameStart) {
                                this.entityBuffer.append(this.getSlice(this.nameStart, this.nameEnd));
                            }

                            this.entityBuffer.append(text);
                            this.state = 7;
                            if(ch != 59) {
                                --this.position;
                                this.nameStart = this.position;
                                break;
                            }

                            this.nameStart = this.position;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                case 16:
                    while(this.state == 16) {
                        // Same as the unquoted case but for single quotes, returning to state 11.
                        // State 17 below does the same for double quotes, returning to 12.
                        if((this.charTypes[ch] & 4) == 0 && ch != 35) {
                            this.markEnd = this.position;
                            this.refEnd = this.position - 1;
                            String text = this.parseEntityRef(ch);
                            this.entityBuffer.append(this.getSlice(this.nameStart, this.nameEnd));
                            this.entityBuffer.append(text);
                            this.state = 11;
                            if(ch != 59) {
                                --this.position;
                                this.nameStart = this.position;
                                break;
                            }

                            this.nameStart = this.position;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                case 17:
                    while(this.state == 17) {
                        if((this.charTypes[ch] & 4) == 0 && ch != 35) {
                            this.markEnd = this.position;
                            this.refEnd = this.position - 1;
                            String text = this.parseEntityRef(ch);
                            this.entityBuffer.append(this.getSlice(this.nameStart, this.nameEnd));
                            this.entityBuffer.append(text);
                            this.state = 12;
                            if(ch != 59) {
                                --this.position;
                                this.nameStart = this.position;
                                break;
                            }

                            this.nameStart = this.position;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // With tracking, chars after an end tag's name other than whitespace or '>' throw
                // 204. Otherwise they are skipped up to '>', and scanning returns to plain text
                // directly, not through state 8.
                case 18:
                    if(this.trackElements) {
                        throw new DriverException(204, "Invalid XML markup.");
                    }

                    if(ch == 62) {
                        this.state = 0;
                    }
                    continue;
                // '<!-' followed by '-' opens a comment body; any other char makes it a
                // declaration.
                case 19:
                    if(ch == 45) {
                        this.nameStart = this.position;
                        this.state = 20;
                        continue;
                    }

                    this.state = 23;
                    continue;
                // Comment body up to a '-'; state 30 then checks for a second one.
                case 20:
                    while(this.state == 20) {
                        if(ch == 45) {
                            this.state = 30;
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // A processing instruction runs until '?>'. nameEnd is the '?', so the text
                // excludes both delimiters: '<?xml version="1.0"?>' gives 'xml version="1.0"'.
                case 21:
                    while(this.state == 21) {
                        if(ch == 62 && this.input.charAt(this.position - 2) == 63) {
                            this.markEnd = this.position;
                            this.nameEnd = this.position - 2;
                            this.handleProcessingInstruction();
                            this.state = 8;
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // After '<!': '-' tries a comment, '>' is an empty declaration, '[' starts a
                // bracketed section, and anything else starts a declaration such as DOCTYPE.
                case 22:
                    switch(ch) {
                    case '-':
                        this.state = 19;
                        continue;
                    case '>':
                        this.contentStart = this.position;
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
                    // A declaration runs until '>', skipping quoted strings (26, 27) and a
                    // bracketed part (28), so a '>' inside them does not end it.
                    while(this.state == 23) {
                        switch(ch) {
                        case '\"':
                            this.state = 27;
                            continue;
                        case '\'':
                            this.state = 26;
                            continue;
                        case '>':
                            this.markEnd = this.position;
                            this.nameEnd = this.position - 1;
                            this.handleDoctype();
                            this.state = 8;
                            continue;
                        case '[':
                            this.state = 28;
                            continue;
                        default:
                            if(this.position == end) {
                                return;
                            }

                            ch = this.input.charAt(this.position++);
                            continue;
                        }
                    }
                    continue;
                case 24:
                    // The section body ends at ']]>'. contentEnd is the first ']' of that run, so
                    // '<![CDATA[a]b]]>' gives 'a]b'.
                    while(this.state == 24) {
                        if(ch == 62 && this.input.charAt(this.position - 2) == 93 && this.input.charAt(this.position - 3) == 93) {
                            this.markEnd = this.position;
                            this.contentEnd = this.position - 3;
                            this.handleCData();
                            this.state = 0;
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // Reads the section name up to the second '['. A ']>' before any '[' ends the
                // section with no content.
                case 25:
                    while(this.state == 25) {
                        if(ch == 91) {
                            this.state = 24;
                            this.contentStart = this.position;
                            this.nameEnd = this.position - 1;
                            break;
                        }

                        if(ch == 62 && this.input.charAt(this.position - 2) == 93) {
                            this.markEnd = this.position;
                            this.nameEnd = this.position - 2;
                            this.handleCData();
                            this.state = 0;
                            break;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                case 26:
                    while(this.state == 26) {
                        if(ch == 39) {
                            this.state = 23;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                case 27:
                    while(this.state == 27) {
                        if(ch == 34) {
                            this.state = 23;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // A bracketed part ends at the first ']'; nested brackets are not counted.
                case 28:
                    while(this.state == 28) {
                        if(ch == 93) {
                            this.state = 23;
                            continue;
                        }

                        if(this.position == end) {
                            return;
                        }

                        ch = this.input.charAt(this.position++);
                    }
                    continue;
                // A second '-' ends the comment text. nameEnd is the first dash, so '<!-- hi -->'
                // gives ' hi '; markEnd counts the '>' expected next.
                case 30:
                    if(ch == 45) {
                        this.markEnd = this.position + 1;
                        this.nameEnd = this.position - 2;
                        this.handleComment();
                        this.state = 31;
                        continue;
                    }

                    this.state = 20;
                    continue;
                // After '--' only '>' is accepted; htmlComments also lets more dashes and
                // whitespace through. '<!-- a --- >' passes only with it, and '<!-- a -- b -->'
                // throws 204 either way.
                case 31:
                    if(this.htmlComments) {
                        if(ch == 45) {
                            this.state = 31;
                            continue;
                        }

                        if(Character.isWhitespace(ch)) {
                            continue;
                        }
                    }

                    if(ch != 62) {
                        throw new DriverException(204, "Invalid XML: extra characters in comment declaration.");
                    }

                    this.contentStart = this.position;
                    this.state = 8;
                    continue;
                default:
                    continue;
            }

            // Plain text between markup.
            while(this.state == 0) {
                switch(ch) {
                // With handleNewlines on, each newline flushes the line's text through mode 3 with
                // trailing whitespace removed.
                case '\n':
                    if(this.handleNewlines) {
                        this.markEnd = this.position;
                        this.contentEnd = this.position;
                        this.flushPending(3);
                    }
                    break;
                case '&':
                    // contentEnd marks the text before '&', which stays pending until state 14
                    // flushes it.
                    if(!this.skipEntities) {
                        this.contentEnd = this.position - 1;
                        this.refStart = this.position;
                        this.state = 14;
                        continue;
                    }
                    break;
                case '<':
                    // Text up to '<' is flushed in mode 2 before the tag is read; nameStart is the
                    // first char after '<'.
                    this.markEnd = this.position - 1;
                    this.contentEnd = this.position - 1;
                    this.nameStart = this.position;
                    this.flushPending(2);
                    this.state = 2;
                    continue;
                default:
                    break;
                }

                if(this.position == end) {
                    return;
                }

                ch = this.input.charAt(this.position++);
            }
        }

    }

    // Gives this instance its own copy before the shared table is modified.
    private void copyCharTable() {
        // Copies only once; later calls find the private array and change nothing.
        if(this.charTypes == charTypeTable) {
            this.charTypes = new byte[charTypeTable.length];
            System.arraycopy(charTypeTable, 0, this.charTypes, 0, charTypeTable.length);
        }

    }

    /**
     * Each notify method forwards one event to one listener method and does nothing while there is
     * no listener.
     */
    public void notifyCharData(String text) {
        if(this.listener != null) {
            this.listener.logTrace(text);
        }

    }

    public void notifyStartNamespace(String prefix, String uri) {
        if(this.listener != null) {
            this.listener.logKeyValue(prefix, uri);
        }

    }

    public void notifyEndNamespace(String uri) {
        if(this.listener != null) {
            this.listener.logInfo(uri);
        }

    }

    /**
     * Called only from flushPending: mode 1 passes the whitespace skipped after markup, and mode 2
     * passes the trailing whitespace of text. Processing instructions themselves go through
     * notifyXmlDecl.
     */
    public void notifyProcessingInstruction(String text) {
        if(this.listener != null) {
            this.listener.logWarn(text);
        }

    }

    /**
     * The value is passed in a one-element array that the listener may overwrite. Whatever the
     * array holds afterwards replaces value, and parseEntityRef returns it.
     */
    public void notifyEntity(String name, StringBuffer value) {
        if(this.listener != null) {
            String[] holder = new String[]{value.toString()};
            this.listener.logList(name, holder);
            value.setLength(0);
            value.append(holder[0]);
        }

    }

    public void notifyStartElement(String namespace, String localName, String qualifiedName, boolean empty) {
        if(this.listener != null) {
            this.listener.logRecordTo(namespace, localName, qualifiedName, empty);
        }

    }

    public void notifyEndElement(String namespace, String localName, String qualifiedName, boolean empty) {
        if(this.listener != null) {
            this.listener.logRecord(namespace, localName, qualifiedName, empty);
        }

    }

    public void skipNamespace(String name, String value) {
        if(this.listener != null) {
        }

    }

    /**
     * Receives the text of each processing instruction from handleProcessingInstruction.
     */
    public void notifyXmlDecl(String text) {
        if(this.listener != null) {
            this.listener.logFatal(text);
        }

    }

    public void notifyComment(String text) {
        if(this.listener != null) {
            this.listener.logDebug(text);
        }

    }

    public void notifyCData(String name, String content) {
        if(this.listener != null) {
            this.listener.logPair(name, content);
        }

    }

    public void notifyDocType(String text) {
        if(this.listener != null) {
            this.listener.logError(text);
        }

    }

    @Override
    public void reportStatus(int code, String message) {
        // Receives codes 202 and 203 when bad prefixes are set to be ignored, and any error passed
        // to reportError.
        if(this.listener != null) {
            this.listener.logCoded(code, message);
        }

    }

    /**
     * Set by the wrapper while it applies its defaults.
     */
    public boolean initializing = false;

    /**
     * The parser checks well-formedness only and never validates against a DTD: false keeps that
     * mode, true is refused.
     */
    public void setValidate(boolean validate) throws DriverException {
        if (validate) {
            throw new DriverException("Validation is not supported.");
        }
    }

    /**
     * Reports a parser error through reportStatus with its code and message.
     */
    public void reportError(DriverException err) {
        reportStatus(err.getErrorCode(), err.getMessage());
    }
}
