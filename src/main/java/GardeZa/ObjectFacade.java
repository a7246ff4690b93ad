/*
 * Wraps one XmlParser behind accessor methods whose names differ from the parser properties they
 * map to, and relays the parser's callbacks to an optional DocumentEventListener. The parser is
 * built with this object as both callback arguments and is configured in the constructor. After
 * that, every setter or action calls straight through and turns a ProtocolException into the
 * unchecked DriverRuntimeException. Indexed getters read the parser's namespace, attribute and
 * child lists by position, so an index out of range throws from Vector.elementAt.
 */
package GardeZa;

public class ObjectFacade implements DocumentCallback {
    private XmlParser engine = null;
    private DocumentEventListener listener = null;

    public ObjectFacade() {
        this(null);
    }

    public ObjectFacade(DocumentEventListener listener) {
        this.listener = listener;
        // The initializing flag is set only while these defaults are applied: no validation, DOM
        // building, newline tracking, namespace awareness and an empty XPath. A ProtocolException
        // stops the remaining calls and is ignored.
        try {
            engine = new XmlParser(this, this);
            engine.initializing = true;
            engine.setValidating(false);
            engine.setBuildDom(true);
            engine.setTrackNewlines(true);
            engine.setNamespaceAware(true);
            engine.requireXPath("");
        }
        catch (ProtocolException ex) {
        }
        engine.initializing = false;
    }

    /**
     * Can be replaced or cleared at any time; each callback goes to whichever listener is set when
     * it fires.
     */
    public void setListener(DocumentEventListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the parser's DOM-building flag, which setCompact writes.
     */
    public boolean isEnabled() {
        return engine.isBuildDom();
    }

    public void setCompact(boolean b) {
        try {
            engine.setBuildDom(b);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Title maps to the parser's name-start characters, and author to its name characters.
     */
    public String getTitle() {
        return engine.getNameStartChars();
    }

    public void setTitle(String title) {
        try {
            engine.setNameStartChars(title);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getAuthor() {
        return engine.getNameChars();

    }

    public void setAuthor(String author) {
        try {
            engine.setNameChars(author);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Hidden maps to newline tracking.
     */
    public boolean isHidden() {
        return engine.isTrackNewlines();
    }

    public void setHidden(boolean hide) {
        try {
            engine.setTrackNewlines(hide);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Page accessors index the parser's namespace declarations; a page label is read from the
     * declaration's URI and written through setLabel.
     */
    public int getPageCount() {
        return engine.getNamespaces().size();
    }

    public String getPageName(int index) {
        return ( (NamespaceDecl) engine.getNamespaces().elementAt(index)).getName();
    }

    /**
     * The index must name an existing declaration, and the rename can fail with ProtocolException.
     */
    public void setPageName(int index, String name) {
        try {
            ( (NamespaceDecl) engine.getNamespaces().elementAt(index)).setName(name);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getPageLabel(int index) {
        return ( (NamespaceDecl) engine.getNamespaces().elementAt(index)).getUri();
    }

    public void setPageLabel(int index, String label) {
        try {
            ( (NamespaceDecl) engine.getNamespaces().elementAt(index)).setLabel(label);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Width is the parser's current position.
     */
    public int getWidth() {
        return engine.getPosition();
    }

    /**
     * Locked maps to namespace awareness.
     */
    public boolean isLocked() {
        return engine.isNamespaceAware();
    }

    public void setLocked(boolean locked) {
        try {
            engine.setNamespaceAware(locked);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Tag accessors index the attribute list: getTagValue returns the namespace and getTagUri the
     * attribute's value.
     */
    public int getTagCount() {
        return engine.getAttributeList().size();
    }

    public String getTagName(int index) {
        return ( (XmlAttribute2) engine.getAttributeList().elementAt(index)).getLocalName();
    }

    public String getTagValue(int index) {
        return ( (XmlAttribute2) engine.getAttributeList().elementAt(index)).getNamespace();
    }

    public String getTagPrefix(int index) {
        return ( (XmlAttribute2) engine.getAttributeList().elementAt(index)).getPrefix();
    }

    public String getTagUri(int index) {
        return ( (XmlAttribute2) engine.getAttributeList().elementAt(index)).getValue();
    }

    /**
     * Field accessors index the child nodes as XmlElement: value is the text, type the namespace
     * URI and label the prefix.
     */
    public int getFieldCount() {
        return engine.getChildNodes().size();
    }

    public String getFieldName(int index) {
        return ( (XmlElement) engine.getChildNodes().elementAt(index)).getName();
    }

    public String getFieldValue(int index) {
        return ( (XmlElement) engine.getChildNodes().elementAt(index)).getText();
    }

    public String getFieldType(int index) {
        return ( (XmlElement) engine.getChildNodes().elementAt(index)).getNamespaceUri();
    }

    public String getFieldLabel(int index) {
        return ( (XmlElement) engine.getChildNodes().elementAt(index)).getPrefix();
    }

    /**
     * Subject, keywords, creator and producer read the node name, node type, parent name and
     * current XPath; setSubject sets the required XPath.
     */
    public String getSubject() {
        return engine.getNodeName();
    }

    public String getKeywords() {
        return engine.getNodeType();
    }

    public String getCreator() {
        return engine.getParentName();
    }

    public String getProducer() {
        return engine.getCurrentXPath();
    }

    public void setSubject(String subject) {
        try {
            engine.requireXPath(subject);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Version, status and notes read the node path, node value and node buffer.
     */
    public String getVersion() {
        return engine.getNodePath();
    }

    public String getStatus() {
        return engine.getNodeValue();
    }

    public String getNotes() {
        return engine.getNodeBuffer();
    }

    /**
     * The two keyed lookups go to different parser calls: getAttribute here and getConfigProperty
     * below.
     */
    public String getPropertyValue(String key) {
        try {
            return engine.getAttribute(key);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String resolveName(String key) {
        try {
            return engine.getConfigProperty(key);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * reset calls the parser's finish, while commit below calls the parser's own reset.
     */
    public void reset() {
        try {
            engine.finish();
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * hasSetting tests a path with containsPath, and containsTag below selects one with
     * selectPath; each returns the parser's result.
     */
    public boolean hasSetting(String key) {
        try {
            return engine.containsPath(key);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * The action methods pass their argument straight on: applySetting to parseString, addTag to
     * applyVisitor, addField to parseFile and addPage to buildDom.
     */
    public void applySetting(String encoding) {
        try {
            engine.parseString(encoding);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void addTag(String doctype) {
        try {
            engine.applyVisitor(doctype);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void addField(String data) {
        try {
            engine.parseFile(data);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void commit() {
        try {
            engine.reset();
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void addPage(String name) {
        try {
            engine.buildDom(name);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public boolean containsTag(String doctype) {
        try {
            return engine.selectPath(doctype);
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * A null engine is skipped, so this does nothing if construction never created one.
     */
    public void close() {
        try {
            if (null != engine) {
                engine.close();
            }
        }
        catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    // Node accessors under the names the XML callers use; each hands on to the accessor above.

    public void setBuildTree(boolean b) { setCompact(b); }

    /**
     * setInput parses the text through parseString, just as applySetting does.
     */
    public void setInput(String text) { applySetting(text); }

    public void setXPath(String xpath) { setSubject(xpath); }

    /**
     * getName returns the node path, not the node name that getSubject returns.
     */
    public String getName() { return getVersion(); }

    /**
     * getPrefix returns the node type.
     */
    public String getPrefix() { return getKeywords(); }

    /**
     * getValue returns the node buffer rather than the node value.
     */
    public String getValue() { return getNotes(); }

    public int getAttributeCount() { return getTagCount(); }

    public String getAttributeName(int index) { return getTagName(index); }

    public String getAttributePrefix(int index) { return getTagPrefix(index); }

    /**
     * getAttributeValue goes through getTagUri, which yields the attribute's value; getTagValue
     * would give its namespace.
     */
    public String getAttributeValue(int index) { return getTagUri(index); }

    public int getChildCount() { return getFieldCount(); }

    public String getChildName(int index) { return getFieldName(index); }

    /**
     * getChildValue returns the child element's text.
     */
    public String getChildValue(int index) { return getFieldValue(index); }

    // -------------------------------
    // Implementation listener
    // -------------------------------

    public void handleStart(String message) {
        // Each callback forwards its arguments unchanged to the matching listener method, and the
        // call is dropped while no listener is set.
        if (null != listener) {
            listener.onStart(message);
        }
    }

    public void handleEnd(String message) {
        if (null != listener) {
            listener.onEnd(message);
        }
    }

    public void handleText(String text) {
        if (null != listener) {
            listener.onText(text);
        }
    }

    public void onMessage(int code, String info) {
        if (null != listener) {
            listener.onMessage(code, info);
        }
    }

    public void handleAttributes(String element, String[] attr) {
        if (null != listener) {
            listener.onAttributes(element, attr);
        }
    }

    public void handleComment(String comment) {
        if (null != listener) {
            listener.onComment(comment);
        }
    }

    public void handleWarning(String warning) {
        if (null != listener) {
            listener.onWarning(warning);
        }
    }

    public void handleCdata(String data) {
        if (null != listener) {
            listener.onCdata(data);
        }
    }

    public void handleProperty(String property, String property2) {
        if (null != listener) {
            listener.onProperty(property, property2);
        }
    }

    public void handleDeclaration(String message, String sender, String property, boolean data2) {
        if (null != listener) {
            listener.onDeclaration(message,  sender,  property, data2);
        }
    }

    public void handleEntity(String name, String address) {
        if (null != listener) {
            listener.onEntity(name, address);
        }
    }

    public void handleElement(String name, String address, String collName, boolean onlyIfNew) {
        if (null != listener) {
            listener.onElement(name, address, collName, onlyIfNew);
        }
    }
}
