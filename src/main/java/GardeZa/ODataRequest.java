/*
 * Sends OData requests and keeps what comes back. Callers set a service root, resource path and
 * query options, then call executeQuery, fetch, update, updateProperty, delete, fetchMetadata or
 * sendRequest. Each of these builds a URL, and most add Accept and version headers before going
 * through executeRequestBytes. That method decodes the body and routes it to parseJsonResponse or
 * parseXmlResponse, which rebuild the entry list or, for an edmx document, the entity sets, entity
 * types and complex types through parseMetadata. Cursor indexes pick the entry, entity set,
 * property, complex property and navigation property that the accessors act on, and callbacks are
 * passed to an RssWriter listener when one was given.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Builds on AbstractRequest, whose inherited methods (performAction, setUrl, setPostData, the base
 * header text and the response headers) do the transfer while this class adds URL building, OData
 * headers and payload parsing.
 */
public class ODataRequest extends AbstractRequest {
	/** UTF-8 byte order mark - EF BB BF */
	private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	/** The body sent by requests that have none. */
	private static final byte[] emptyBody = new byte[0];

    /**
     * Stays null when the constructor's listener is not an RssWriter, and then every notify and
     * fire callback below does nothing.
     */
    private RssWriter listener = null;
    /**
     * Prefix of every URL built here; executeQuery and fetchMetadata refuse to run while it is
     * empty.
     */
    private String serviceRootUri = "";
    /**
     * Joined onto serviceRootUri for fetch, update, delete, updateProperty and executeQuery;
     * loadEntry overwrites it with the selected entry's edit link, so selecting an entry retargets
     * those calls.
     */
    private String resourcePath = "";
    /**
     * Appended by appendQuery as raw query text before any $ option and without encodeUrlPart,
     * unlike the options below.
     */
    private String resourceSuffix = "";
    /**
     * Each of filter, orderBy, select, skip and top is added by executeQuery as an encoded
     * $name=value pair, and only when non-empty.
     */
    private String filter = "";
    private String orderBy = "";
    private String select = "";
    private String skip = "";
    private String top = "";
    /**
     * Filled from the $skiptoken part of a next link in a JSON or Atom response and sent again by
     * executeQuery; resetState leaves it as it is, so it carries over into later queries until
     * replaced.
     */
    private String skipToken = "";
    /**
     * Metadata cursors; loadEntitySet resets the property and navigation cursors, and loadProperty
     * resets the complex property cursor and recomputes complexTypeIndex.
     */
    private int entitySetIndex = 0;
    private int propertyIndex = 0;
    private int complexPropertyIndex = 0;
    private int navigationPropertyIndex = 0;
    private int complexTypeIndex = 0;
    /**
     * Loaded from the feed root node when an Atom feed is parsed; resetState replaces it with a
     * new collection.
     */
    private HeaderCollection headers = new HeaderCollection();
    /**
     * May point past the end of entries, in which case getCurrentEntry falls back to emptyEntry.
     */
    private int entryIndex = 0;
    private Vector entries = new Vector();
    /**
     * Kept within 0 to 2 by setNameFormat and passed to the entry's typeName and setAuthor calls.
     */
    private int nameFormat = 0;
    private XmlParser xmlReader;
    private JsonReader jsonReader;
    private Vector entitySets = new Vector();
    private Vector entityTypes = new Vector();
    private Vector complexTypes = new Vector();
    /**
     * Placeholder returned when the entry cursor is out of range, so entry getters and setters on
     * an empty list act on this object instead of throwing; selectEntry(-1) and resetState replace
     * it.
     */
    private ODataEntry emptyEntry = new ODataEntry();
    /**
     * Taken from a count element in an Atom feed, or 0 if it will not parse; getEntryCount reports
     * entries.size(), not this value.
     */
    private int entryCount = 0;
    /**
     * Holds the text given to setOtherHeaders; executeRequestBytes appends it to the base header
     * text for each request, and hasHeader searches it.
     */
    private String requestBody = "";
    /**
     * Configured protocol version; setVersion copies it into effectiveVersion, while response
     * headers change only effectiveVersion.
     */
    private int version = 3;
    // effective protocol version, updated from the OData-Version response header
    private int effectiveVersion = 3;
    // JSON request/response format option
    private int requestFormat = 0;
    /**
     * When true, joinPath encodes resourcePath before joining; exposed as the EncodeResourcePath
     * option.
     */
    private boolean enabled = true;

    public ODataRequest(Object listener, Object session) {
        super(listener, session);
        if (listener instanceof RssWriter) {
            this.listener = (RssWriter) listener;
        }
        // Both readers must exist before resetState runs, because it calls reset() on each of
        // them.
        xmlReader = new XmlParser(null, session);
        jsonReader = new JsonReader(null, session);
        resetState();
    }

    @Override
    public void close(boolean isSoftClose) {
        // The readers are released before the base close so their resources go before the
        // transport's.
        if (xmlReader != null) xmlReader.release();
        if (jsonReader != null) jsonReader.release();
        super.close(isSoftClose);
    }

    @Override
    public void setOtherHeaders(String str) {
        // The text is kept here instead of being passed to the base class, so it can be merged
        // into each request by executeRequestBytes and seen by hasHeader.
        requestBody = headerOf(str);
    }

    @Override
    public String getOtherHeaders() {
        return requestBody;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSkipToken(String value) {
        skipToken = value;
    }

    public String getSkipToken() {
        return skipToken;
    }

    public HeaderCollection getHeaders() {
        return headers;
    }

    public void setHeaders(HeaderCollection headers) {
        this.headers = headers;
    }

    /**
     * Like the other entry accessors that go through getCurrentEntry, this reads emptyEntry when
     * no entry is selected instead of throwing.
     */
    public String getEntryTitle() {
        return getCurrentEntry().getTitle();
    }

    public void setEntryTitle(String title) {
        getCurrentEntry().setTitle(title);
    }

    public String getEntryName() {
        // The returned text is formatted according to nameFormat.
        return getCurrentEntry().typeName(nameFormat);
    }

    public void setEntryName(String name) {
        getCurrentEntry().setAuthor(nameFormat, name);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getEntryEtag() {
        // Etags are stored through typeCode, the same call the response parsers use when they find
        // an etag, so this reads back what they or setEntryEtag stored.
        return getCurrentEntry().getEtag();
    }

    public void setEntryEtag(String etag) {
        getCurrentEntry().typeCode(etag);
    }

    public int getEntryIndex() {
        return entryIndex;
    }

    /**
     * -1 clears the list and the placeholder instead of failing; delete relies on this when the
     * last entry is removed, since it then calls selectEntry(0 - 1). Any other out-of-range index
     * throws 432, and a valid one also rewrites resourcePath.
     */
    public void selectEntry(int entryIndex) {
        if (entryIndex == -1) {
            this.entryIndex = 0;
            entries.clear();
            emptyEntry = new ODataEntry();
            return;
        }
        if ((entryIndex < 0) || (entryIndex >= getEntryCount())) {
            throw new ProtocolException(432, "Invalid index (out of bounds).");
        }
        loadEntry(entryIndex);
    }

    private void loadEntry(int entryIndex) {
        // No bounds check here; with an invalid index getCurrentEntry returns emptyEntry, so
        // resourcePath takes its edit link. The parsers call loadEntry(0) after filling entries,
        // including when none were added.
        this.entryIndex = entryIndex;
        // Sync resourcePath to the entry's edit link
        resourcePath = getCurrentEntry().getEditLink();
    }

    private ODataEntry getCurrentEntry() {
        // Range check on every access, so a stale index after the list shrinks quietly yields
        // emptyEntry.
        if ((entryIndex >= 0) && (entryIndex < getEntryCount())) {
            return (ODataEntry) entries.get(entryIndex);
        } else {
            return emptyEntry;
        }
    }

    public Vector getEntryProperties() {
        // Returns the current entry's getLinks list.
        return getCurrentEntry().getLinks();
    }

    public Vector getEntryLinks() {
        // Returns the current entry's getProperties list.
        return getCurrentEntry().getProperties();
    }

    public String getEntryContent() {
        return getCurrentEntry().getContent();
    }

    // set the content for the currently selected entry
    public void setEntryKeyValue(String value) {
        // Writes the content of whatever getCurrentEntry returns, including emptyEntry when
        // nothing is selected.
        getCurrentEntry().setContent(value);
    }

    public String getEntryType() {
        // Reads the edit link, the field loadEntry copies into resourcePath; setEntryType changes
        // it on the entry only, so request URLs follow it only after the entry is selected again.
        return getCurrentEntry().getEditLink();
    }

    public void setEntryType(String entryType) {
        getCurrentEntry().setEditLink(entryType);
    }

    public String getEntryEditLink() {
        // Returns the entry's getXml value, which updateProperty also sends as the @odata.type of
        // a JSON V4 body.
        return getCurrentEntry().getXml();
    }

    public void setEntryEditLink(String link) {
        getCurrentEntry().setXml(link);
    }

    public String getEntryLabel() {
        return getCurrentEntry().getCategoryLabel();
    }

    public String getEntryUri() {
        // Reads the schema type, while setEntryUri below writes the category term, so a set value
        // is not read back by this getter.
        return getCurrentEntry().getSchemaType();
    }

    public void setEntryUri(String uri) {
        getCurrentEntry().setCategoryTerm(uri);
    }

    public String getResourceSuffix() {
        return resourceSuffix;
    }

    public void setResourceSuffix(String resourceSuffix) {
        this.resourceSuffix = resourceSuffix;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getSkip() {
        return skip;
    }

    public void setSkip(String skip) {
        this.skip = skip;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    // protocol version (0=V2, 1=V3, 2=V4, 3=Auto)
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        // Also overwrites effectiveVersion, so a manual choice replaces any version taken from
        // response headers until the next such header arrives.
        this.version = version;
        // update the effective version immediately
        this.effectiveVersion = version;
    }

    public NavigationProperty getNavigationProperty() {
        // Null when the cursor is out of range or no entity set is loaded; getCurrentEntityType
        // can still throw 903 if the set's type is missing.
        if ((navigationPropertyIndex >= 0) && (navigationPropertyIndex < getNavigationPropertyCount())) {
            return (NavigationProperty) getCurrentEntityType().getNavigationProperties().get(navigationPropertyIndex);
        } else {
            return null;
        }
    }

    public int getNavigationPropertyCount() {
        // No entity type means zero navigation properties, so selectNavigationProperty then
        // rejects every index.
        EntityType type = getCurrentEntityType();
        if (type == null) {
            return 0;
        } else {
            return type.getNavigationProperties().size();
        }
    }

    public int getNavigationPropertyIndex() {
        return navigationPropertyIndex;
    }

    public void selectNavigationProperty(int navigationPropertyIndex) {
        // Valid range is 0 to count minus 1; for example with three navigation properties, 3
        // throws 432.
        if ((navigationPropertyIndex >= 0) && (navigationPropertyIndex < getNavigationPropertyCount())) {
            setNavigationPropertyIndex(navigationPropertyIndex);
        } else {
            throw new ProtocolException(432, "Invalid index (out of bounds).");
        }
    }

    private void setNavigationPropertyIndex(int navigationPropertyIndex) {
        this.navigationPropertyIndex = navigationPropertyIndex;
    }

    public EntitySet getEntitySet() {
        // Null when no metadata is loaded, which makes the property and navigation helpers report
        // zero items.
        if ((entitySetIndex >= 0) && (entitySetIndex < getEntitySetCount())) {
            return (EntitySet) entitySets.get(entitySetIndex);
        } else {
            return null;
        }
    }

    /**
     * Finds the type of the selected entity set by comparing its type name with each type's
     * prefix.name, ignoring case; for example "Model.Product" matches prefix "Model" and name
     * "Product". A set whose type is not found throws 903 from every caller.
     */
    private EntityType getCurrentEntityType() {
        EntitySet entitySet = getEntitySet();
        if (entitySet == null) {
            return null;
        }
        int i = indexOfByName(entityTypes, entitySet.getEntityTypeName(), true);
        if (i < 0) {
            throw new ProtocolException(903, "Cannot find entity type: " + entitySet.getEntityTypeName() + ".");
        }
        return (EntityType) entityTypes.get(i);
    }

    public int getEntitySetCount() {
        return entitySets.size();
    }

    public int getEntitySetIndex() {
        return entitySetIndex;
    }

    public void selectEntitySet(int entitySetIndex) {
        if ((entitySetIndex >= 0) && (entitySetIndex < getEntitySetCount())) {
            loadEntitySet(entitySetIndex);
        } else {
            throw new ProtocolException(432, "Invalid index (out of bounds).");
        }
    }

    private void loadEntitySet(int entitySetIndex) {
        // The index is set first so that loadProperty and getCurrentEntityType below see the new
        // set; the listener then gets one notifyProperty call per property of its type.
        this.entitySetIndex = entitySetIndex;
        // With no properties, loadProperty(0) sets propertyIndex to 0 and leaves complexTypeIndex
        // as it was.
        loadProperty(0);
        EntityType entityType = getCurrentEntityType();
        if (entityType != null) {
            for (int i = 0; i < entityType.getProperties().size(); i++) {
                EdmProperty property = (EdmProperty) getCurrentEntityType().getProperties().get(i);
                notifyProperty(property.getName(), property.getType(), property.isNullable());
            }
        }
        setNavigationPropertyIndex(0);
    }

    public String[] getEntityPropertyNames() {
        // Returns the key property names of the selected type, or null when no set is loaded.
        EntityType entityType = getCurrentEntityType();
        if (entityType == null) {
            return null;
        } else {
            return entityType.getKeyProperties();
        }
    }

    public EdmProperty getProperty() {
        // Null when the cursor is out of range, for example on a type with no properties.
        if ((propertyIndex >= 0) && (propertyIndex < getPropertyCount())) {
            return (EdmProperty) getCurrentEntityType().getProperties().get(propertyIndex);
        } else {
            return null;
        }
    }

    public int getPropertyCount() {
        EntityType type = getCurrentEntityType();
        if (type == null) {
            return 0;
        } else {
            return type.getProperties().size();
        }
    }

    public int getPropertyIndex() {
        return propertyIndex;
    }

    public void selectProperty(int propertyIndex) {
        // Out-of-range indexes throw 432 here, while loadProperty itself would quietly fall back
        // to 0.
        if ((propertyIndex >= 0) && (propertyIndex < getPropertyCount())) {
            loadProperty(propertyIndex);
        } else {
            throw new ProtocolException(432, "Invalid index (out of bounds).");
        }
    }

    private void loadProperty(int propertyIndex) {
        // Out of range falls back to 0 without touching the complex type cursor.
        if ((propertyIndex < 0) || (propertyIndex >= getPropertyCount())) {
            this.propertyIndex = 0;
        } else {
            this.propertyIndex = propertyIndex;
            // Looks up a complex type by the property's type name with prefix, so "Model.Address"
            // matches prefix "Model" and name "Address"; a type name with no match gives -1 and
            // getComplexType then returns null.
            complexTypeIndex = indexOfByName(complexTypes, getProperty().getType(), true);
            setComplexPropertyIndex(0);
        }
    }

    public ComplexType getComplexType() {
        // Range check against the complexTypes list, so the -1 set by loadProperty gives null.
        if ((complexTypeIndex >= 0) && (complexTypeIndex < complexTypes.size())) {
            return (ComplexType) complexTypes.get(complexTypeIndex);
        } else {
            return null;
        }
    }

    public EdmProperty getComplexProperty() {
        // Null both when no complex type is selected and when the complex property cursor is out
        // of range.
        ComplexType type = getComplexType();
        if (type == null) {
            return null;
        }
        if ((complexPropertyIndex >= 0) && (complexPropertyIndex < type.getProperties().size())) {
            return (EdmProperty) type.getProperties().get(complexPropertyIndex);
        } else {
            return null;
        }
    }

    public int getComplexPropertyCount() {
        ComplexType type = getComplexType();
        if (type == null) {
            return 0;
        } else {
            return type.getProperties().size();
        }
    }

    public int getComplexPropertyIndex() {
        return complexPropertyIndex;
    }

    public void selectComplexProperty(int complexPropertyIndex) {
        // The valid range comes from the selected complex type; with none selected the count is 0
        // and every index throws 432.
        if ((complexPropertyIndex >= 0) && (complexPropertyIndex < getComplexPropertyCount())) {
            setComplexPropertyIndex(complexPropertyIndex);
        } else {
            throw new ProtocolException(432, "Invalid index (out of bounds).");
        }
    }

    private void setComplexPropertyIndex(int complexPropertyIndex) {
        this.complexPropertyIndex = complexPropertyIndex;
    }

    public String getServiceRootUri() {
        return serviceRootUri;
    }

    public void setServiceRootUri(String serviceRootUri) {
        this.serviceRootUri = serviceRootUri;
    }

    private int getNameFormat() {
        return nameFormat;
    }

    private void setNameFormat(int nameFormat) {
        // Only 0, 1 and 2 are accepted; for example 3 throws 905 and leaves nameFormat unchanged.
        if ((nameFormat >= 0) && (nameFormat <= 2)) {
            this.nameFormat = nameFormat;
        } else {
            throw new ProtocolException(905, "NameAndEmailFormat must be between 0 and 2.");
        }
    }

    /**
     * Clears metadata, entries, cursors, headers and both readers, then restores version 3 (Auto)
     * through setVersion so effectiveVersion follows. serviceRootUri, resourcePath, the query
     * options, skipToken, nameFormat, requestFormat and the listener are kept.
     */
    private void resetState() {
        entitySets.clear();
        entityTypes.clear();
        complexTypes.clear();
        entitySetIndex = 0;
        propertyIndex = 0;
        complexPropertyIndex = 0;
        navigationPropertyIndex = 0;
        complexTypeIndex = 0;
        requestBody = "";
        headers = new HeaderCollection();
        emptyEntry = new ODataEntry();
        entryIndex = 0;
        entries.clear();
        xmlReader.reset();
        jsonReader.reset();
        entryCount = 0;
        enabled = true;
        setVersion(3);
        // The base reset runs last, after the readers have been reset.
        super.reset();
    }

    //
    // Helper methods
    //
    static boolean isEmpty(String value) {
        // Only null or zero length count as empty; a string of spaces is not empty.
        return ((value == null) || (value.length() <= 0));
    }

    static boolean isSameIgnoreCase(String a, String b) {
        // Two empty or null strings are not treated as equal, so indexOfByName never matches an
        // empty name.
        if (isEmpty(a) || isEmpty(b)) return false;
        return a.equalsIgnoreCase(b);
    }

    private String joinPath(String baseUri, String path, boolean useEncoded) {
        // Either part empty returns the other unchanged; otherwise one slash is inserted unless
        // baseUri already ends with one, so "root" and "Products" give "root/Products", as does
        // "root/" with "Products".
        if (isEmpty(path)) return baseUri;
        if (isEmpty(baseUri)) return path;
        // Only the path is encoded; baseUri is used as given.
        if (useEncoded) {
            path = encodeUrlPart(path, false);
        }
        return baseUri + (baseUri.endsWith("/") ? "" : "/") + path;
    }

    private String appendQuery(String url, String query) {
        if (isEmpty(query)) return url;
        // The separator depends on whether the URL already holds "?": "root/Products" plus
        // "$top=5" gives "root/Products?$top=5", and adding "$skip=10" then gives
        // "root/Products?$top=5&$skip=10".
        return url + (url.indexOf("?") < 0 ? "?" : "&") + query;
    }

    private void executeRequest(int method, String url, String body) {
        // A null or empty body is sent as zero bytes; other text is converted to bytes through
        // TextCodec.
        if (isEmpty(body)) {
            executeRequestBytes(method, url, emptyBody);
        } else {
            executeRequestBytes(method, url, TextCodec.encode(body));
        }
    }

    private void executeRequestBytes(int method, String url, byte[] data) {
        ProtocolException protocolError = null;
        setRequestMode(1);
        setUrl(url);
        setPostData(data);
        if (getOtherHeaders().length() > 0) {
            // append the user-supplied headers
            super.setOtherHeaders(super.getOtherHeaders() + getOtherHeaders());
        }
        // A ProtocolException is held rather than thrown at once, so the response body can be read
        // and reported first; other exceptions pass straight out and skip the header clearing
        // below.
        try {
            performAction(method);
        } catch (ProtocolException e) {
            protocolError = e;
        }
        super.setOtherHeaders("");
        byte[] rawData = getTransferredData();
        String rawDataMcDecoded = "";
        // With a BOM, decoding starts after its three bytes and covers the remaining length.
        if (XmlWriter.startsWith(rawData, UTF8_BOM)) {
            rawDataMcDecoded = TextCodec.decodeRange(rawData, UTF8_BOM.length,rawData.length - UTF8_BOM.length);
        } else {
            rawDataMcDecoded = TextCodec.decode(rawData);
        }
        // A non-empty body replaces the error with a 902 exception whose message is the body text,
        // except for error 151 with a 4xx status, where the original exception is rethrown; an
        // empty body also rethrows the original.
        if (protocolError != null) {
            if (!isEmpty(rawDataMcDecoded)) {
                if ((protocolError.getCode() != 151) || (!(getStatusCode(getStatusLine()).startsWith("4")))) {
                    throw new ProtocolException(902, rawDataMcDecoded);
                }
            }
            throw protocolError;
        }
        // A successful empty response, such as a delete with no content, leaves entries and
        // metadata untouched.
        if (isEmpty(rawDataMcDecoded)) return;
        // Only an exact "application/json" returned type goes to the JSON parser; anything else is
        // parsed as XML.
        if (super.getReturnedContentType().equals("application/json")) {
            // The full Content-Type header value is passed so that ODataEntry.removeValue can read
            // its parameters.
            parseJsonResponse(rawDataMcDecoded, HttpHeaders.findHeader(responseHeaders, "Content-Type").getValue());
        } else {
            parseXmlResponse(rawDataMcDecoded);
        }
    }

    // JSON response parser
    private void parseJsonResponse(String mc, String contentType) {
        int formatfound;
        int i;
        String path;

        jsonReader.reset();
        jsonReader.setBuildDom(true);
        jsonReader.setStrict(true);
        jsonReader.feed(mc);
        jsonReader.requireXPath("/");
        // The code derived from the content type is passed to every ODataEntry built below.
        formatfound = ODataEntry.removeValue(contentType);
        if (jsonReader.hasXPath("/json/@odata.context")) {
            String metadataUrl = jsonReader.getValue();
            if (jsonReader.hasXPath("/json/value")) {
                // Entries are rebuilt only when the value node reports type code 1; otherwise the
                // previous entries stay.
                if (jsonReader.getValueType() == 1) {
                    entries.clear();
                    // Top-level members are visited one-based until "/json/[i]" no longer exists,
                    // and each is dispatched by its name.
                    i = 1;
                    while (true) {
                        if (!(jsonReader.hasXPath("/json/[" + i++ + "]"))) break;
                        path = jsonReader.getName();
                        if (isSameIgnoreCase("value", path)) {
                            int j = 1;
                    		// Elements are walked with a relative "[1]" first and then "../[j]" to
                    		// step to the next sibling; each entry's path uses entries.size() + 1
                    		// before the add, so the third element gets "/json/value/[3]/".
                    		path = "[1]";
                            while (true) {
                                if (!(jsonReader.hasXPath(path))) break;
                                ODataEntry entry = new ODataEntry(jsonReader.currentElement, j, jsonReader.getDocument(), "/json/value/[" + (entries.size() + 1) + "]/", formatfound, metadataUrl, this.resourcePath);
                                entries.add(entry);
                                notifyEntry(entry);
                        		path = "../[" + ++j + "]";
                            }
                        } else if (isSameIgnoreCase("@odata.nextLink", path)) {
                            String nextLink = jsonReader.getValue();
                            // For a next link such as "Products?$skiptoken=abc&$top=5" the token
                            // is "abc"; without an "&" it runs to the end of the link.
                            int pos = nextLink.indexOf("$skiptoken=");
                            if (pos >= 0) {
                                // Everything after "$skiptoken=" up to the next "&" is kept.
                                int end = nextLink.indexOf('&', pos);
                                skipToken = nextLink.substring(pos + "$skiptoken=".length(), end >= 0 ? end : nextLink.length());
                            }
                        }
                    }
                }
                // if this was the collection of entities, load the first one
                loadEntry(0);
            } else {
                entries.clear();
                // A payload without a value member is one entity, read from the root with path
                // "/json/".
                jsonReader.requireXPath("/json");
                ODataEntry entry = new ODataEntry(jsonReader.rootElement, 1, jsonReader.getDocument(), "/json/", formatfound, metadataUrl, this.resourcePath);
                if (jsonReader.hasXPath("/json/@odata.etag")) {
                    String etag = jsonReader.getValue();
                    // An empty @odata.etag is not stored, so the entry keeps its own etag.
                    if (!isEmpty(etag)) entry.typeCode(etag);
                }
                entries.add(entry);
                notifyEntry(entry);
                loadEntry(0);
            }
        } else {
            // Builds "Code: X, Message: Y" from the error object; the message part is added only
            // when non-empty, and the exception is thrown whether or not either part was found.
            if (jsonReader.hasXPath("/json/error")) {
        		String msg = "";
                if (jsonReader.hasXPath("/json/error/code")) {
            	msg += "Code: "+jsonReader.getValue();
                }
                if (jsonReader.hasXPath("/json/error/message") && !isEmpty(jsonReader.getValue())) {
            	if (!isEmpty(msg)) msg += ", ";
		    msg += "Message: "+jsonReader.getValue();
                }
                throw new ProtocolException(902, msg);
            }
        }
    }

    /**
     * Parses an XML payload by the name read at its root: edmx goes to parseMetadata, feed and
     * entry rebuild the entries, error throws 902, and any other root is ignored.
     */
    private void parseXmlResponse(String mc) {
        String temp;
        // load the new data into XML parser and check response
        xmlReader.reset();
        // The DOM is built so that rootNode can be walked node by node below.
        xmlReader.setResolveXPathOnSet(false);
        xmlReader.setBuildDom(true);
        xmlReader.feed(mc);
        // if metadata, use special parsing method
        xmlReader.requireXPath("/");
        temp = xmlReader.getNodeText();
        if (isSameIgnoreCase(temp, "edmx")) {
            parseMetadata();
        } else if (isSameIgnoreCase(temp, "feed")) {
            entries.clear();
            xmlReader.requireXPath("/feed");
            headers.load(xmlReader.rootNode);
            // Counts every child, not only entries, so the number passed to ODataEntry is the
            // child's position under the feed.
            int nEntry = 0;
            XmlElement node = xmlReader.rootNode.getFirstChild();
            while (node != null) {
                // Children are classified by the value getNamespaceUri returns: entry, link or
                // count.
                if (isSameIgnoreCase("entry", node.getNamespaceUri())) {
                    ODataEntry entry = new ODataEntry(node, xmlReader.rootNode, nEntry, "", "/feed/entry[" + (entries.size() + 1) + "]");
                    entries.add(entry);
                    notifyEntry(entry);
                } else if (isSameIgnoreCase("link", node.getNamespaceUri())) {
                    // Only a link whose rel is "next" is read, and its href gives the skip token
                    // in the same way as the JSON next link.
                    if (node.hasAttribute("rel", "next")) {
                        for (int i = 0; i < node.attributes.size(); i++) {
                            XmlAttribute2 attr = (XmlAttribute2) node.attributes.get(i);
                            if (isSameIgnoreCase(attr.getLocalName(), "href")) {
                                String nextHref = attr.getValue();
                                int pos = nextHref.indexOf("$skiptoken=");
                                if (pos >= 0) {
                                    int end = nextHref.indexOf('&', pos);
                                    skipToken = nextHref.substring(pos + "$skiptoken=".length(), end >= 0 ? end : nextHref.length());
                                }
                                break;
                            }
                        }
                    }
                } else if (isSameIgnoreCase("count", node.getNamespaceUri())) {
                    try {
                        // A count that will not parse as an integer sets entryCount to 0 instead
                        // of failing the whole parse.
                        entryCount = StringUtil4.toInt(xmlReader.getNodeBuffer());
                    } catch (Exception e) {
                        entryCount = 0;
                    }
                }
                nEntry++;
                node = node.getNextSibling();
            }
            // Selects the first entry, which also copies its edit link into resourcePath.
            loadEntry(0);
        } else if (isSameIgnoreCase(temp, "entry")) {
            entries.clear();
            xmlReader.requireXPath("/entry");
            ODataEntry entry = new ODataEntry(xmlReader.rootNode, xmlReader.rootNode, 0, "", "/entry");
            // The etag attribute on the entry wins; when it is empty, the ETag response header is
            // used instead.
            String etag = xmlReader.findAttributeValue("etag");
            if (isEmpty(etag)) {
                etag = getEtagHeader();
            }
            if (!isEmpty(etag)) entry.typeCode(etag);
            entries.add(entry);
            notifyEntry(entry);
            loadEntry(0);
        } else if (isSameIgnoreCase(temp, "error")) {
    		String msg = "";
            // Code and message are added only when present and non-empty, and the exception is
            // thrown even if both are absent.
            if (xmlReader.pathExists("/error/code") && !isEmpty(xmlReader.getNodeBuffer())) {
        	msg += "Code: "+xmlReader.getNodeBuffer();
            }
            if (xmlReader.pathExists("/error/message") && !isEmpty(xmlReader.getNodeBuffer())) {
        	if (!isEmpty(msg)) msg += ", ";
		msg += "Message: "+xmlReader.getNodeBuffer();
            }
            throw new ProtocolException(902, msg);
    	}
    }

    /**
     * Returns the first response header named ETag, ignoring case, or "" when there is none.
     */
    private String getEtagHeader() {
        for (int i = 0; i < responseHeaders.size(); i++) {
            HeaderField current = (HeaderField) responseHeaders.elementAt(i);
            if (isSameIgnoreCase(current.getName(), "etag")){
                return current.getValue();
            }
        }
        return "";
    }

    /**
     * Returns 2 (V4) only for the V4 edmx namespace together with Version "4.0"; any other pairing
     * returns 1, which this class treats as V2 or V3.
     */
    private static int getODataVersion(String metadataNamespace, String metadataVersion) {
        if (metadataNamespace.equals("http://docs.oasis-open.org/odata/ns/edmx") && metadataVersion.equals("4.0")) {
            return 2; // v4
        }
        return 1; // v2 or v3
    }

    /**
     * Rebuilds the schema from an edmx document and finally selects entity set 0; a document with
     * no EntitySet makes that call throw 432.
     */
    private void parseMetadata() {
        // clear the existing information
        entitySets.clear();
        entityTypes.clear();
        complexTypes.clear();
        Vector relationships = new Vector();

        // navigate metadata as follows:
        //   Edmx
        //       DataServices (parent)
        //           Schema     (parent)
        //               EntityContainer (parent)
        //                   EntitySet
        //               EntityType
        //               ComplexType
        //               Association
        complexPropertyIndex = 0;
        navigationPropertyIndex = 0;
        complexTypeIndex = 0;
        propertyIndex = 0;
        entitySetIndex = 0;
        xmlReader.requireXPath("/Edmx");
        // This local version comes from the metadata document only; it steers how the schema is
        // read and does not change effectiveVersion.
        int version = getODataVersion(xmlReader.getElementNamespace(), xmlReader.findAttributeValue("Version"));
        xmlReader.requireXPath("/Edmx/DataServices");
        int i = 1;
        // Schemas are visited one-based until "Schema[i]" is missing; each is read with the reader
        // positioned by the lookup that found it.
        while (xmlReader.hasXPath("/Edmx/DataServices/Schema[" + i + "]")) {
            // get the namespace
            String currentNamespace = xmlReader.findAttributeValue("Namespace");
            int c = xmlReader.getChildCount();
            for (int j = 1; j <= c; j++) {
                // The child is selected again on each pass because the inner lookups move the
                // reader's current position.
                String currentNode = "/Edmx/DataServices/Schema[" + i + "]/[" + j + "]";
                xmlReader.requireXPath(currentNode);
                // load EntityContainer
                if (isSameIgnoreCase(xmlReader.getNodeText(), "EntityContainer")) {
                    int k = 1;
                    while (xmlReader.hasXPath(currentNode + "/EntitySet[" + k + "]")) {
                        // Each EntitySet constructor reads from the reader right after the
                        // hasXPath call that found its element, and the listener is told each
                        // set's name.
                        EntitySet entitySet = new EntitySet(currentNamespace, xmlReader, version);
                        notifyDocType(entitySet.getName());
                        entitySets.add(entitySet);
                        k++;
                    }
                } else if (isSameIgnoreCase(xmlReader.getNodeText(), "EntityType")) {
                    entityTypes.add(new EntityType(currentNamespace, xmlReader, version));
                } else if (isSameIgnoreCase(xmlReader.getNodeText(), "ComplexType")) {
                    complexTypes.add(new ComplexType(currentNamespace, xmlReader, version));
                } else if (version < 2 && isSameIgnoreCase(xmlReader.getNodeText(), "Association")) {
                    // associations are only read before v4
                    relationships.add(new EndPairElement(currentNamespace, xmlReader));
                }
            }
            i++;
        }
        // fix up v2/v3 navigation properties
        if (version < 2) {
            for (i = 0; i < entityTypes.size(); i++) {
                EntityType et = (EntityType) entityTypes.get(i);
                for (int j = 0; j < et.getNavigationProperties().size(); j++) {
                    NavigationProperty nev = (NavigationProperty) et.getNavigationProperties().get(j);
                    int idx = indexOfByName(relationships, nev.getRelationship(), true);
                    if (idx < 0) {
                        throw new ProtocolException(
                                903,
                                "Cannot find relationship: " + nev.getRelationship() + "."
                        );
                    }
                    EndPairElement end = (EndPairElement) relationships.get(idx);
                    nev.setFirstEnd(end.getFirstEnd());
                    nev.setSecondEnd(end.getSecondEnd());
                    RelationRoleInfo fromEnd = end.findEnd(nev.getFromRole());
                    if (fromEnd == null) {
                        throw new ProtocolException(
                                903,
                                "Cannot find from role: " + nev.getFromRole() + "."
                        );
                    }
                    nev.setFromEndName(fromEnd.getEndName());
                    nev.setFromType(fromEnd.getType());
                    nev.setFromMultiplicity(fromEnd.getMultiplicity());
                    nev.setFromEndRole(fromEnd.getEndRole());
                    // On-delete actions are copied only when non-zero; when both ends carry one,
                    // the to end's value is applied last and stays.
                    if (fromEnd.getOnDeleteAction() != 0){
                        nev.setOnDeleteAction(fromEnd.getOnDeleteAction());
                    }
                    RelationRoleInfo toEnd = end.findEnd(nev.getToRole());
                    if (toEnd == null) {
                        throw new ProtocolException(
                                903,
                                "Cannot find to role: " + nev.getToRole() + "."
                        );
                    }
                    nev.setToEndName(toEnd.getEndName());
                    nev.setToType(toEnd.getType());
                    nev.setToMultiplicity(toEnd.getMultiplicity());
                    nev.setToEndRole(toEnd.getEndRole());
                    if (toEnd.getOnDeleteAction() != 0) {
                        nev.setOnDeleteAction(toEnd.getOnDeleteAction());
                    }
                }
            }
        }
        selectEntitySet(0);
    }

    /**
     * Returns the first item whose name, or prefix.name when prefixed is true, equals the given
     * name ignoring case; with prefixed true, "Model.Product" matches prefix "Model" and name
     * "Product". An empty name or no match gives -1.
     */
    private int indexOfByName(Vector v, String name, boolean prefixed) {
        if (isEmpty(name)) return -1;
        for (int i = 0; i < v.size(); i++) {
            NamedDocumentedItem named = (NamedDocumentedItem) v.get(i);
            String fullName = (prefixed ? named.getPrefix() + "." : "") + named.getName();
            if (isSameIgnoreCase(name, fullName)) return i;
        }
        return -1;
    }

    /**
     * Maps a path to an entry: "entry[n]" or "/json/value/[n]" picks entry n counted from one,
     * other paths containing "entry/" or "json/" pick the first entry, other paths starting with
     * "/" give null, and the rest use the current entry.
     */
    private ODataEntry findEntryByPath(String path) {
        String temp;
        String lowercased;
        int index;
        int startPos;
        int endPos;
        boolean hasNumericIndex = false;
        if (isEmpty(path)){
        	return null;
        }
        lowercased = path.toLowerCase();
        // "entry[n]" and "/json/value/[n]" indexes are both one-based, so
        // "/json/value/[1]/" selects the first entry.
        if ((startPos = lowercased.indexOf("entry[")) < 0) {
            startPos = lowercased.indexOf("/json/value/[");
            hasNumericIndex = true;
        }
        if (startPos >= 0) {
            // The closing "]/" is searched from the start of the path; for
            // "/feed/entry[2]/content" the text between offset 12 and the bracket is "2", which
            // selects entries.get(1).
            endPos = lowercased.indexOf("]/");
            if (endPos == -1) return null;
            if (hasNumericIndex) {
                // 13 is the length of "/json/value/[", so "/json/value/[3]/Name" yields "3" and
                // entries.get(2).
                temp = lowercased.substring(startPos + 13, endPos);
            } else {
                temp = lowercased.substring(startPos + 6, endPos);
            }
            try {
                index = Integer.parseInt(temp);
            } catch (Exception e) {
                return null;
            }
            if(hasNumericIndex) {
            	// Indexes outside 1 to the entry count give null, so for example "[0]" is
            	// rejected.
            	if((index > 0) && (index <= getEntryCount())) {
                  return (ODataEntry) entries.get(index - 1);
            	} else {
                  return null;
            	}
            } else if ((index > 0) && (index <= getEntryCount())) {
                // for the first entry, the index is always one
                return (ODataEntry) entries.get(index - 1);
            } else {
                return null;
            }
        } else {
            if ((lowercased.indexOf("entry/") >= 0) || (lowercased.indexOf("json/") >= 0)) {
                if (getEntryCount() > 0) {
                    return (ODataEntry) entries.get(0);
                }
                // With no entries loaded, an unindexed path falls back to emptyEntry.
                return emptyEntry;
            } else if (lowercased.charAt(0) == '/') {
                return null;
            } else {
                return getCurrentEntry();
            }
        }
    }

    /**
     * Turns a full path into one relative to the entry. For XML entries it starts at
     * "content/properties/" or "properties/"; for JSON entries it strips the "entry[n]/",
     * "entry/", "json/value/[n]/" or "json/" lead.
     */
    private String relativePath(String path, ODataEntry entry) {
        String value;
        int index;
        int endPos;

        if (isEmpty(path)) return "";

        if ((entry == null) || !entry.isJsonMode()) {
            index = path.indexOf("properties/");
            if (index >= 0) {
                // The longer "content/properties/" prefix is preferred, so both forms of a path
                // resolve to the same relative text.
                if (path.indexOf("content/properties/") >= 0) {
                    index = path.indexOf("content/properties/");
                }
                return path.substring(index);
            } else {
                if ((entry != null) && (entry.getProperties().size() != 0)) {
                    // A bare name borrows the lead of the first property's getDirection value up
                    // to and including "properties/"; with "content/properties/ID" there, "Name"
                    // becomes "content/properties/Name" and the recursive call keeps it.
                    value = ((SoapParameter) entry.getProperties().get(0)).getDirection();
                } else {
                    value = null;
                }
                if (value != null) {
                    index = value.indexOf("properties/");
                    return relativePath(
                        value.substring(0, index + 11) + path, entry
                    );
                } else {
                    return "";
                }
            }
        }
        index = path.indexOf("entry[");
        if (index >= 0) {
            endPos = path.indexOf("]/", index);
            return path.substring(endPos + 2);
        } else if ((index = path.indexOf("entry/")) >= 0) {
            return path.substring(6);
        } else if ((index = path.indexOf("json/value/[")) >= 0) {
            // For "/json/value/[2]/Name" the search from offset 12 finds "]/" at 14, giving
            // "Name".
            endPos = path.indexOf("]/", 12);
            if (endPos < 0) return "";
            return path.substring(endPos + 2);
        } else if ((index = path.indexOf("json/")) >= 0) {
            // The JSON fallback drops five characters, so "json/Name" gives "Name".
            return path.substring(5);
        } else {
            return path;
        }
    }

    // Updates the effective protocol version from an OData-Version or DataServiceVersion
    // response header: 0=V2, 1=V3, 2=V4, 3=Auto.
    private void setVersionFromHeader(String odataVersionValue) {
        if(StringUtil4.isEmpty(odataVersionValue)){
        	return;
        }
        int newVer = effectiveVersion;
        if (odataVersionValue.startsWith("4.0")) {
            newVer = 2;
        } else if (odataVersionValue.startsWith("3.0")) {
            newVer = 1;
        } else if (odataVersionValue.startsWith("2.0")) {
            newVer = 0;
        } else if (odataVersionValue.startsWith("1.0")) {
            newVer = 0;
        } else if (odataVersionValue.equalsIgnoreCase("auto")) {
            newVer = 3;
        }
        if (newVer != effectiveVersion) {
            fireLog(1, "Changing OData Version to " + odataVersionValue, "Info");
            effectiveVersion = newVer;
        }
    }

    // set the Accept header based on the effective version and request format
    private void applyAcceptHeader() {
        if(effectiveVersion >= 2 && requestFormat != 1) {
            if(effectiveVersion == 2 && requestFormat == 0){
                setAccept("application/json;odata.metadata=full");
            } else if(requestFormat == 0){
            	setAccept("application/json;odata=verbose");
            }
        } else {
        	setAccept("application/atom+xml,application/atomsvc+xml,application/xml");
        }
    }

    // set the data service version headers based on the effective version
    private void applyVersionHeaders() {
        switch(effectiveVersion) {
            case 0:
                addHeaderIfAbsent("MinDataServiceVersion", "2.0");
                addHeaderIfAbsent("MaxDataServiceVersion", "2.0");
                break;
            case 1:
                addHeaderIfAbsent("MinDataServiceVersion", "3.0");
                addHeaderIfAbsent("MaxDataServiceVersion", "3.0");
                break;
            case 2:
                addHeaderIfAbsent("OData-MaxVersion", "4.0");
                break;
            default:
                // Auto (3): set both V4 and V3 headers
            	addHeaderIfAbsent("OData-MaxVersion", "4.0");
            	addHeaderIfAbsent("MaxDataServiceVersion", "3.0");
        }
    }

    // only add the header if the user hasn't already set it
    private void addHeaderIfAbsent(String name, String value) {
        // New headers are put in front of the base header text, which executeRequestBytes clears
        // after the request.
        if (!hasHeader(name)) {
        	super.setOtherHeaders(name + ": " + value + "\r\n" + super.getOtherHeaders());
        }
    }

    // check if JSON v4 format should be used
    private boolean isJsonV4() {
        // JSON bodies are used only for V4 with format 0; every other case writes Atom.
        return effectiveVersion == 2 && requestFormat == 0;
    }

    /**
     * Posts the current entry to resourcePath, using method code 2 in both branches below.
     */
    public void fetch() {
        // Auto version: fetch metadata first
        if((effectiveVersion == 3)) {
            // In Auto mode metadata is fetched first, so a version header on that response, if
            // reported through fireHeader, can replace Auto before the Accept header and body
            // format are chosen.
            fetchMetadata();
        }
        // get current entry
        ODataEntry entry = getCurrentEntry();
        // build url
        String url = appendQuery(joinPath(serviceRootUri, resourcePath, isEnabled()), resourceSuffix);
        // set Accept and version headers
        applyAcceptHeader();
        applyVersionHeaders();
        if (isJsonV4()) {
            // v4 JSON POST
            setContentType("application/json");
            // At JSON V4 the entry's properties are serialized as the body; otherwise the entry is
            // written as Atom with the namespaces of the last parsed XML document.
            executeRequestBytes(2, url, entry.serializeProperties());
        } else {
            // v2/v3 Atom POST
            setContentType("application/atom+xml");
            executeRequestBytes(
                2, url, entry.serializeAtom(xmlReader.getNamespaces(), false, effectiveVersion)
            );
        }
    }

    /**
     * Sends any verb to the given URL as is, with no Accept or version headers added here. An
     * empty method means GET, and names are upper-cased, so "patch" becomes a custom PATCH verb
     * carried over method code 1, while MERGE is carried over the PUT code 5.
     */
    public void sendRequest(String method, String resourcePathOverride, String payload) {
        int realMethod;
        boolean customVerb = false;
        String effectiveMethod = method;
        if(isEmpty(effectiveMethod)){
        	effectiveMethod = "GET";
        }
        effectiveMethod = effectiveMethod.toUpperCase();
        if (isSameIgnoreCase(effectiveMethod, "GET")) {
            realMethod = 1;
        } else if(isSameIgnoreCase(effectiveMethod, "DELETE")) {
            realMethod = 6;
        } else if(isSameIgnoreCase(effectiveMethod, "HEAD")) {
            realMethod = 3;
        } else if(isSameIgnoreCase(effectiveMethod, "POST")) {
            realMethod = 2;
        } else if(isSameIgnoreCase(effectiveMethod, "PUT")) {
            realMethod = 5;
        } else if(isSameIgnoreCase(effectiveMethod, "MERGE")) {
            realMethod = 5;
            customVerb = true;
            setRequestUriOverride(effectiveMethod);
        } else {
            // other methods are sent as a custom verb
            realMethod = 1;
            customVerb = true;
            setRequestUriOverride(effectiveMethod);
        }
        try {
            executeRequest(realMethod, resourcePathOverride, payload);
        } finally {
            // The verb override is cleared in finally so that a failed request does not leave it
            // on later calls.
            if (customVerb) {
                setRequestUriOverride("");
            }
        }
    }

    /**
     * Sends a delete for resourcePath with the entry's etag as If-Match, unless an If-Match header
     * is already present, then removes the entry locally. A failed request throws before the list
     * is changed.
     */
    public void delete() {

        if (!isEmpty(getEntryEtag()) && !hasHeader("If-Match")) {
        	super.setOtherHeaders("If-Match:" + getEntryEtag() + "\r\n" + super.getOtherHeaders());
        }

        // build URL
        String url = appendQuery(joinPath(serviceRootUri, resourcePath, isEnabled()), resourceSuffix);

        // execute action
        executeRequest(6, url, "");

        // update entries list - delete entry row
        if (entryIndex < entries.size()) {
            entries.removeElementAt(entryIndex);
        }
        // With three entries and index 2 deleted, two remain and index 1 is selected; removing the
        // only entry gives selectEntry(-1), which clears the list.
        if (entryIndex >= entries.size()) {
            selectEntry(entries.size() - 1);
        }
    }

    /**
     * A case-insensitive substring test over the base header text and the user text, so the name
     * counts wherever it appears in that text.
     */
    private boolean hasHeader(String name) {
        String temp = super.getOtherHeaders() + requestBody;
        if(isEmpty(temp)){
        		return false;
        }
        temp = temp.toLowerCase();
        return (temp.indexOf((name.toLowerCase())) >= 0);
    }

    /**
     * Both the entry and the relative path must resolve; otherwise 207 is thrown before the entry
     * is read.
     */
    public String getValueAt(String path) {
        ODataEntry entry = findEntryByPath(path);
        String xPath = relativePath(path, entry);
        if ((entry == null) || isEmpty(xPath)) {
            throw new ProtocolException(207, "Invalid xPath, please check if xPath is correct.");
        }
        return entry.getValue(xPath);
    }

    public void setValueAt(String path, String value) {
        // Writes only to the local entry; nothing is sent to the server.
        ODataEntry entry = findEntryByPath(path);
        String xPath = relativePath(path, entry);
        if ((entry == null) || isEmpty(xPath)) {
            throw new ProtocolException(207, "Invalid xPath, please check if xPath is correct.");
        }
        entry.setValue(xPath,value);
    }

    /**
     * Appends "$metadata" unless the root already contains it, so "root" becomes "root/$metadata";
     * the response goes through parseXmlResponse, whose edmx branch rebuilds the schema.
     */
    public void fetchMetadata() {
        if (isEmpty(serviceRootUri)) {
            throw new ProtocolException(901, "The ServiceRootURI must be set before get schema.");
        }
        String resourcePathOverride = serviceRootUri;
        if (resourcePathOverride.indexOf("$metadata") < 0) {
            resourcePathOverride = joinPath(resourcePathOverride, "$metadata", false);
        }
        executeRequest(1, resourcePathOverride, "");
    }

    public void executeQuery() {
        if (isEmpty(serviceRootUri)) {
            throw new ProtocolException(901, "The ServiceRootURI must be set before do action.");
        }
        // Options are added in a fixed order after resourceSuffix, so a filter and top of 5 give
        // "root/Products?$filter=...&$top=5".
        String url = appendQuery(joinPath(serviceRootUri, resourcePath, isEnabled()), resourceSuffix);

        // build url
        if (!isEmpty(filter)) {
            url = appendQuery(url, "$filter=" + encodeUrlPart(filter, true));
        }
        if (!isEmpty(orderBy)) {
            url = appendQuery(url, "$orderby=" + encodeUrlPart(orderBy, true));
        }
        if (!isEmpty(select)) {
            url = appendQuery(url, "$select=" + encodeUrlPart(select, true));
        }
        if(!isEmpty(skip)){
            url = appendQuery(url, "$skip=" + encodeUrlPart(skip, true));
        }
        if (!isEmpty(top)) {
            url = appendQuery(url, "$top=" + encodeUrlPart(top, true));
        }
        if (!isEmpty(skipToken)) {
            url = appendQuery(url, "$skiptoken=" + encodeUrlPart(skipToken, true));
        }
        // set Accept and version headers
        applyAcceptHeader();
        applyVersionHeaders();
        executeRequest(1, url, "");
    }

    @Override
    public void reset() {
        resetState();
    }

    public void selectEntityByName(String name) {
        // Entity sets are matched by their bare name, ignoring case.
        int i = indexOfByName(entitySets, name, false);
        if (i < 0) {
            throw new ProtocolException(
                    432,
                    "Could not find schema entity: " + name + "."
            );
        } else {
            selectEntitySet(i);
        }
    }

    public void selectPropertyByName(String name) {
        // Without a selected entity type there is nothing to search, so the same 432 error as for
        // an unknown name is thrown.
        EntityType type = getCurrentEntityType();
        if (type == null) {
            throw new ProtocolException(
                    432, "Could not find schema property: " + name + "."
            );
        }
        int i = indexOfByName(type.getProperties(), name, false);
        if (i < 0) {
            throw new ProtocolException(
                    432, "Could not find schema property: " + name + "."
            );
        } else {
            selectProperty(i);
        }
    }

    public void selectComplexTypeByName(String name) {
        // The complex type index is set before selectComplexProperty(0), so a type with no
        // properties throws 432 after the index has already moved.
        int i = indexOfByName(complexTypes, name, false);
        if (i < 0) {
            throw new ProtocolException(
                    432, "Could not find schema complex type: " + name + "."
            );
        } else {
            complexTypeIndex = i;
            selectComplexProperty(0);
        }
    }

    /**
     * Sends the current entry with method code 5 and the same body choice as fetch, adding
     * If-Match from the entry's etag unless one is present.
     */
    public void update() {
        // get current entry
        ODataEntry entry = getCurrentEntry();
        if (!isEmpty(getEntryEtag()) && !hasHeader("If-Match")) {
            super.setOtherHeaders("If-Match:" + getEntryEtag() + "\r\n" + super.getOtherHeaders());
        }
        // build url
        String url = appendQuery(joinPath(serviceRootUri, resourcePath, isEnabled()), resourceSuffix);
        // set Accept and version headers
        applyAcceptHeader();
        applyVersionHeaders();
        if (isJsonV4()) {
            // v4 JSON PUT
            setContentType("application/json");
            executeRequestBytes(5, url, entry.serializeProperties());
        } else {
            // v2/v3 Atom PUT
            setContentType("application/atom+xml");
            executeRequestBytes(
                5, url, entry.serializeAtom(xmlReader.getNamespaces(), false, effectiveVersion)
            );
        }
    }

    public void updateProperty(String xpath, String value) {
        boolean changeState = true;
        int odataTypeValue = 1;
        String odataTypeStr = "";
		byte[] data;
		// In Auto mode metadata is fetched first, so the response's version header can settle
		// which branch below runs.
		if(effectiveVersion == 3) fetchMetadata();

        if (isJsonV4()) {
            if (jsonReader.hasXPath(xpath)) {
                odataTypeValue = jsonReader.getValueType();
            }else{
                // A path missing from the last JSON document is sent with type code 2, the code
                // also used for the @odata.type field, and the local update is skipped.
                odataTypeValue = 2;
                changeState = false;
            }
            odataTypeStr = getEntryEditLink();
            if(!StringUtil4.isEmpty(odataTypeStr)){
                // A type such as "Model.Product" is sent as "#Model.Product".
                if(odataTypeStr.charAt(0)!='#'){
                	odataTypeStr = "#" + odataTypeStr;
                }
            }
            Vector propList = new Vector();
            if(!StringUtil4.isEmpty(odataTypeStr)){
            	propList.add(new JsonField("@odata.type", odataTypeStr, 2));
            }
            propList.add(new JsonField(xpath, value, odataTypeValue));
            JsonWriter4 writer = new JsonWriter4();
    		data = writer.serialize(propList);
            odataTypeStr = "PATCH";
            setContentType("application/json");
        } else {

        	// The element is rebuilt from the node at this path in the last parsed XML document,
        	// keeping its name, all declared namespaces and its attributes, with the new value as
        	// text.
        	xmlReader.requireXPath(xpath);
            XmlElement node = xmlReader.currentNode;
            XmlWriter2 writer = new XmlWriter2(null, syncObject);
            writer.setIndent(" ");
            writer.writeXmlDeclaration(
                "1.0", true,
                true
            );
            writer.writeStartElement(node.getNamespaceUri(), node.getPrefix());
            // write namespace attributes
            for (int i = 0; i < xmlReader.getNamespaces().size(); i++) {
                NamespaceDecl ns = (NamespaceDecl) xmlReader.getNamespaces().get(i);
                // write attribute name [xmlns]:prefix
                String tempStr = "xmlns";
                if (!isEmpty(ns.getPrefix())) {
                    tempStr += ":" + ns.getPrefix();
                }
                writer.writeAttribute(
                        tempStr,
                        "",
                        ns.getUri()
                );
            }
            // write other attribute values
            for (int i = 0; i < node.attributes.size(); i++) {
                XmlAttribute2 attr = (XmlAttribute2) node.attributes.elementAt(i);
                String tempValue = attr.getPrefix();
                if (!isEmpty(tempValue)) {
                    tempValue = tempValue + ":";
                }
                writer.writeAttribute(
                        tempValue + attr.getLocalName(),
                        attr.getNamespace(),
                        attr.getValue()
                );
            }
            // now close the tag and write the value
            writer.writeText(value);
            writer.writeEndElement();
            data = writer.toByteArray();
            setContentType("application/xml");
        }
        if (!isEmpty(getEntryEtag()) && !hasHeader("If-Match")) {
            super.setOtherHeaders("If-Match:" + getEntryEtag() + "\r\n" + super.getOtherHeaders());
        }
        // do request
        String resourcePathOverride = appendQuery(joinPath(serviceRootUri, resourcePath, isEnabled()), resourceSuffix);
        // Only the JSON branch sets odataTypeStr to "PATCH" at this point, so only it overrides
        // the verb; the override is cleared in finally.
        if (!StringUtil4.isEmpty(odataTypeStr)) {
            setRequestUriOverride(odataTypeStr);
        }
        try {
            executeRequestBytes(5, resourcePathOverride, data);
        } finally {
            if (!StringUtil4.isEmpty(odataTypeStr)) {
                setRequestUriOverride("");
            }
        }
        // update entries
        if (changeState) {
            setValueAt(xpath, value);
        }
        // update etag
        String etag = getEtagHeader();
        if (!isEmpty(etag)) {
            setEntryEtag(etag);
        }
    }

    public boolean hasXmlNode(String xPath) {
        return xmlReader.containsPath(xPath);
    }

    // TransferredHeaders returns the headers sent in the last request
    @Override
    protected String getOrSetProperty(ConfigEntry option) throws ProtocolException {
        if (option.matches("TransferredHeaders")) {
            if (option.isBare()) {
                return super.getTransferredHeaders();
            }

        } else if ((option.matches("ReadFile") || option.matches("ReadJSONFile")) && !option.isBare()) {
            XmlWriter buffer = new XmlWriter();
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(option.getValue()));
                // The file is copied in 16384-byte chunks; a read error becomes 305 naming the
                // file, and the stream is closed in finally.
                byte[] byteBuf = new byte[16384];
                int bytesRead = 0;

                while ((bytesRead = in.read(byteBuf, 0, byteBuf.length)) > 0) {
                    buffer.write(byteBuf, 0, bytesRead);
                }
            } catch (IOException e) {
                throw new ProtocolException(305,
                        "Can't read file \"" + option.getValue() + "\".");

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // discard exception
                    }
                }
            }
            if (option.matches("ReadJSONFile")) {
                // A JSON file has no response headers, so an empty content type is passed.
                parseJsonResponse(buffer.toString(), "");
            } else {
                parseXmlResponse(buffer.toString());
            }

        } else if (option.matches("NameAndEmailFormat")) {
            if (option.isBare()) {
                return "" + getNameFormat();
            } else {
                setNameFormat(option.getIntValue());
            }

        } else if (option.matches("GenerateEntryXML") && option.isBare()) {
            // Serializes the current entry with the true flag, unlike fetch and update, which pass
            // false.
            return StringUtil4.fromBytes(getCurrentEntry().serializeAtom(xmlReader.getNamespaces(), true, effectiveVersion));
        } else if (option.matches("EncodeResourcePath")) {
            if(option.isBare()){
                return ""+isEnabled();
            } else {
                setEnabled(option.getBooleanValue());
            }
            // request/response format option
        } else if (option.matches("RequestFormat")) {
            if(option.isBare()){
                return ""+requestFormat;
            } else {
                // No range check here; applyAcceptHeader acts only on 0 and 1.
                requestFormat = option.getIntValue();
            }
        } else {
            // pass other options to the base class
            return super.getOrSetProperty(option);
        }

        return "";
    }

    /**
     * The notify methods below forward to the listener only when one was given.
     */
    public void notifyDocType(String documentType) {
        if (listener != null) {
            listener.writeDocType(documentType);
        }
    }

    private void notifyEntry(ODataEntry entry) {
        notifyEntryDetails(entry.getTitle(), entry.getEditLink(), entry.getContent(), entry.getEtag());
    }

    public void notifyEntryDetails(String title, String type, String content, String etag) {
        if (listener != null) {
            listener.writeElement(title, type, content, etag);
        }
    }

    public void notifyProperty(String name, String type, boolean allowNull) {
        if (listener != null) {
            listener.writeAttribute(name, type, allowNull);
        }
    }

    /**
     * Errors go to the listener only; the base class is not called.
     */
    @Override
    public void fireError(int errorNumber, String errorMsg) {
        if (listener != null) {
            listener.writeError(errorNumber, errorMsg);
        }
    }

    @Override
    public void onWarning(int type, String messasge) {
        // The base class handles the warning before the listener hears of it.
        super.onWarning(type, messasge);
        if (listener != null) {
            listener.writeWarning(type, messasge);
        }
    }

    /**
     * Version headers update effectiveVersion before the header is passed on, so a request later
     * in the same call can use the detected version.
     */
    @Override
    public void fireHeader(String headerName, String headerValue) {
    	// detect version from the OData-Version or DataServiceVersion response header
        if (headerName.equalsIgnoreCase("OData-Version") || (headerName.equalsIgnoreCase("DataServiceVersion"))) {
            setVersionFromHeader(headerValue);
        }
        if (listener != null) {
            listener.writeProperty(headerName, headerValue);
        }
    }

    @Override
    public void onStatus(String rawRequest, String statusLine, String statusCode, String statusMessage, String contentType, boolean complete) {
        if (listener != null) {
            listener.writeFullElement(
                rawRequest, statusLine, statusCode,statusMessage, contentType, complete
            );
        }
    }

    @Override
    public void fireStartTransfer(int state) {
        // Only state 1 is forwarded; the other transfer callbacks below filter on type 1 in the
        // same way.
        if (state == 1) {
            if (listener != null) listener.fireStartTransfer(state);
        }
    }

    @Override
    public void fireTransferProgress(int type, long completed, int total, byte[] data) {
        if (type == 1) {
            if (listener != null) {
                listener.writeRecord(type, completed, total, data);
            }
        }
    }

    @Override
    public void fireEndTransfer(int type) {
        if (type == 1) {
            if (listener != null) {
                listener.fireEndTransfer(type);
            }
        }
    }

    @Override
    public void onParserText(int currentParserFlag, String text) {
        if (listener != null) {
            listener.writeInfo(currentParserFlag, text);
        }
    }

    @Override
    public void onPart(String title, int partIndex,
            String contentType) {
        if (listener != null) {
            listener.writeEntry(title, partIndex, contentType);
        }
    }

    @Override
    public void fireLog(int level, String message, String category){
        if(listener != null){
        	listener.writeLine(level, message, category);
        }
    }

}
