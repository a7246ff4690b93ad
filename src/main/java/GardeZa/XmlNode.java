/*
 * Drives request and reply cycles whose state is shared across calls. Each request method sets
 * operation before sending: 0 for a single entry, 1 for a list and 2 when parseResponse must
 * ignore the reply. Replies arrive through onError, which either throws or hands the body to
 * parseResponse. That method records one path per result in counter and stores any paging value.
 * setResultCodeFlag then loads one recorded path into entries and copies its etag into
 * headerBuffer, and buildBody serializes entries for add and update.
 */
package GardeZa;

import java.util.Vector;

/**
 * Client for JSON feed services: builds list, add, update and delete requests, keeps the parsed
 * response tree and exposes the selected entry's top-level fields as an editable list of SignerBase2
 * items.
 */
public class XmlNode extends TransferRequest {

    protected int operation;
    /**
     * Reset through resetReader before every parse, and also used to read error replies.
     */
    private JsonReader responseReader;
    private TextBuffer baseUrl = new TextBuffer();
    private TextBuffer feedUrl = new TextBuffer();//FeedURL property, used instead of baseUrl when set
    /**
     * Holds the paging value from the last list reply, or whatever findProxyServer set.
     * listRequest sends it back as a pageToken field for kind 0, or as the whole request URL for
     * kind 1.
     */
    private TextBuffer pageToken = new TextBuffer();
    private TextBuffer itemsPath = new TextBuffer();
    private TextBuffer resultLimitParam = new TextBuffer();//maxResults//top
    /**
     * SignerBase2 items of the selected result. setResultCodeFlag rebuilds them and the helpers
     * below edit them.
     */
    Vector entries = new Vector();
    private int itemsKind = 0;//(0==Google Json,1==OData,2==contents/cursor)
    /**
     * Event forwarding and finishConnect call it directly, so those paths need it non-null.
     * resetReader and handleErrorResponse accept null.
     */
    private XmlQueryNode listener9 = null;

    public XmlNode(Object handle, Object owner, XmlQueryNode listener9) {
        super(handle, owner);
        responseReader = new JsonReader(handle, owner);
        this.listener9 = listener9;
        setContentType("application/json");
        itemsKind = 0;
        itemsPath.set("/json/items");
        // Any exception from the initial clearing is ignored, so it cannot abort construction.
        try {
            notifyConnected();
        } catch (Exception ex) {
        }
    }

    /**
     * Operation 2 makes parseResponse skip any body until another request sets a different
     * operation.
     */
    private void notifyConnected() {
        operation = 2;
        resetReader();
        baseUrl.clear();
        feedUrl.clear();
        entries.clear();
        pageToken.clear();
    }

    /**
     * Values other than 0, 1 and 2 are stored but leave itemsPath unchanged. listRequest treats
     * every nonzero kind as using top for the limit name, and adds a pageToken field only for kind
     * 0.
     */
    public void setItemsKind(int newValue) {
        itemsKind = newValue;
        if (itemsKind == 0) {
            itemsPath.set("/json/items");
        } else if (itemsKind == 1) {
            itemsPath.set("/json/value");
        } else if (itemsKind == 2) {
            itemsPath.set("/json/contents");
        }
    }

    @Override
    public void setUrl(String newValue) {
        baseUrl.set(newValue);
    }

    /**
     * Returns only baseUrl. feedUrl is checked separately wherever both URLs matter.
     */
    @Override
    public String getFullUrl() {
        return baseUrl.get();
    }

    public void configureProxy(String newValue) {
        feedUrl.set(newValue);
    }

    public String sendNtlmConnect() {
        return feedUrl.get();
    }

    public void findProxyServer(String newValue) {
        pageToken.set(newValue);
    }

    public String sendHttpConnect() {

        return pageToken.get();
    }

    public void setOperation(int flag) {
        operation = flag;
    }

    /**
     * Selects a node in the last parsed reply. The accessor methods that follow read from that
     * selection.
     */
    public void findProxyPort(String newValue) {
        responseReader.selectPath(newValue);
    }

    public String sendSocks4Connect() {

        return responseReader.getName();
    }

    public String sendSocks4aConnect() {

        return responseReader.getParentName();
    }

    public String sendSocks5Greeting() {

        return responseReader.getNodeBuffer();
    }

    public String sendSocks5Auth() {

        return responseReader.getElementType();
    }

    public String sendSocks5Begin() {

        return responseReader.getValue();
    }

    public Vector sendSocks5Connect() {

        return responseReader.getChildren();
    }

    public boolean sendRequest(String json) {
        return responseReader.hasXPath(json);
    }

    /**
     * The path selected in the last parsed response, as findProxyPort takes it.
     */
    public String getSelectedPath() {
        return responseReader.getXPath();
    }

    @Override
    public void reset() {
        notifyConnected();
        super.reset();
    }

    /**
     * Sends the serialized entries to uriQuery with operation 0, so a reply body is parsed as one
     * entry.
     */
    public void addEntry(String uriQuery, Vector fieldList, boolean processTokens) {
        if (lengthOf(uriQuery) == 0) {
            throw new ApiException(601, "You must provide an URL when performing an Add.");
        }
        // headerBuffer holds the selected result's etag. Adding therefore requires no selection,
        // and setResultCodeFlag(-1) clears it.
        if (headerBuffer.length() != 0) {
            throw new ApiException(611, "The ETag value must be empty before creating a new entry. Set Index to -1 to clear existing entries.");
        }
        operation = 0;
        TextBuffer json;
        json = new TextBuffer();
        TextBuffer rawQueryBuf;
        rawQueryBuf = new TextBuffer();
        if (processTokens == true) {
            appendQuery(uriQuery, rawQueryBuf, fieldList);
            uriQuery = rawQueryBuf.get();
        }
        // The body comes from entries, not from fieldList. fieldList only feeds the URL query, and
        // only when processTokens is true.
        this.buildBody(json);
        sendText(uriQuery, 2, 2, json.get());
    }

    public void addEntry(Vector fieldList, boolean processTokens) {
        if (baseUrl.length() == 0 && feedUrl.length() == 0) {
            throw new ApiException(601, "You must provide an URL when performing an Add.");
        }
        if (headerBuffer.length() != 0) {
            throw new ApiException(611, "The ETag value must be empty before creating a new entry. Set Index to -1 to clear existing entries.");
        }
        // feedUrl is used instead of baseUrl when both are set.
        if(feedUrl.length() == 0)
        {
            this.addEntry(baseUrl.get(), fieldList, processTokens);
        }else{
            this.addEntry(feedUrl.get(), fieldList, processTokens);
        }
    }

    public void updateEntry(String uriQuery, boolean mode, Vector fieldList, boolean processTokens) {
        // Because && binds tighter than ||, an empty uriQuery throws even when both stored URLs
        // are set.
        if ((baseUrl.length() == 0) && (feedUrl.length() == 0) || (lengthOf(uriQuery) == 0)) {
            throw new ApiException(601, "You must provide an URL when performing an Update.");
        }
        operation = 0;
        TextBuffer json;
        json = new TextBuffer();
        TextBuffer rawQueryBuf;
        rawQueryBuf = new TextBuffer();
        if (processTokens == true) {
            appendQuery(uriQuery, rawQueryBuf, fieldList);
            uriQuery = rawQueryBuf.get();
        }
        this.buildBody(json);
        if (mode == true) {
            sendText(uriQuery, 5, 5, json.get());
        } else {
            sendText(uriQuery, 4, 5, json.get());
        }
    }

    /**
     * Index -1 adds no limit field to the list query.
     */
    public void onProxyConnected() {
        listWithIndex(-1);
    }

    public void listWithIndex(int begin) {
        listWithParams(new Vector(), begin);
    }

    public void listWithParams(Vector fieldList, int begin) {
        listRequest("", fieldList, begin);
    }

    public void listRequest(String uriQuery, Vector fieldList, int begin) {
        // Fails only when uriQuery, baseUrl and feedUrl are all empty.
        if ((lengthOf(uriQuery) == 0) && (lengthOf(this.getFullUrl()) == 0) && feedUrl.length() == 0) {
            throw new ApiException(601, "URL is empty.");
        }
        operation = 1;
        TextBuffer queryString = new TextBuffer();
        if ((pageToken.length() > 0) && (itemsKind == 1)) {
            // OData: the stored next/delta link is the whole request URL
            queryString.set(pageToken.get());
        } else {
            // Otherwise the query is rebuilt from the caller's fields, plus the stored page token
            // and the result limit.
            Vector innerFields = new Vector();
            int flag = 0;
            int limitChecked = 0;
            boolean needPageToken = false;
            if (itemsKind == 0) {
                needPageToken = true;
            }

            String limitStr = "";
            if (resultLimitParam.length() == 0) {
                if (itemsKind == 0) {
                    limitStr = "maxResults";
                } else {
                    limitStr = "top";
                }
            } else {
                limitStr = resultLimitParam.get();
            }
            int count = fieldList.size();
            int i = 0;
            // Caller fields keep their order. A caller-supplied pageToken or limit field
            // suppresses the automatic one.
            for (i = 0; i < count; i++) {
                DualValue pair = (DualValue) fieldList.get(i);
                if ((needPageToken == true) && (compareText(pair.getKey(), "pageToken") == 0)) {
                    flag = 1;
                }
                if (compareText(pair.getKey(), limitStr) == 0) {
                    limitChecked = 1;
                }
                innerFields.add(pair);
            }
            if ((needPageToken == true) && (flag == 0) && (pageToken.length() > 0)) {
                DualValue pair = new DualValue();
                pair.setKey("pageToken");
                pair.setValue(pageToken.get());
                innerFields.add(pair);
            }
            // Example: with kind 0, begin 25 and no maxResults in fieldList, a maxResults field
            // with value 25 is added. With begin -1 nothing is added.
            if ((limitChecked == 0) && (begin >= 0)) {
                DualValue pair = new DualValue();
                pair.setKey(limitStr);
                pair.setNumericValue(begin);
                innerFields.add(pair);
            }
            // The base URL is chosen in this order: feedUrl, then a non-empty uriQuery, then
            // baseUrl. feedUrl therefore overrides even an explicit uriQuery.
            if (feedUrl.length() == 0) {
                if (lengthOf(uriQuery) > 0) {
                    appendQuery(uriQuery, queryString, innerFields);
                } else {
                    appendQuery(baseUrl.get(), queryString, innerFields);
                }
            } else {
                appendQuery(feedUrl.get(), queryString, innerFields);
            }
        }
        sendText(queryString.get(), 1, 1, "");
    }

    /**
     * Deletes the selected result using its top-level id field. With nothing selected,
     * getEntryValue gives an empty string and buildHttp2Headers throws 601.
     */
    public void selectPlatformOnce() {
        buildHttp2Headers(this.getEntryValue("id"));
    }

    public void buildHttp2Headers(String entryID) {
        if (baseUrl.length() == 0 && feedUrl.length() == 0) {
            throw new ApiException(601, "You must provide an URL when performing an Delete.");
        }
        if (lengthOf(entryID) == 0) {
            throw new ApiException(601, "Invalid entry index, can't get entry id.");
        }
        // Operation 2 keeps the delete reply from being parsed as an entry.
        operation = 2;
        TextBuffer url = new TextBuffer();
        this.buildEntryUrl(entryID, url);
        sendText(url.get(), 3, 6, "");
    }

    public void parseNtlmChallenge(String uriQuery) {
        if (lengthOf(uriQuery) == 0) {
            throw new ApiException(601, "You must provide an URL when performing an Delete.");
        }
        // Unlike the id-based delete, operation 0 lets a reply body be parsed as a single entry.
        operation = 0;
        sendText(uriQuery, 3, 6, "");
    }

    public void maskPassword(String entryID) {
        if (lengthOf(entryID) == 0) {
            throw new ApiException(601, "You must provide an URL when performing get entry.");
        }
        operation = 0;
        sendText(entryID, 1, 1, "");
    }

    @Override
    protected String getOrSetProperty(ConfigEntry propItem) throws ApiException {
        String matchPath;
        matchPath = "";
        // Reading FeedURL returns the stored value. Setting it stores the new value and returns an
        // empty string.
        if (propItem.matchesKey("FeedURL")) {
            if (propItem.isBare() == true) {
                matchPath = feedUrl.get();
            } else {
                feedUrl.set(propItem.getValue());
            }
            return matchPath;
        } else {
            matchPath = super.getOrSetProperty(propItem);
        }
        return matchPath;
    }

    /**
     * When ex is non-null this always throws. A non-empty body with any code except 301 goes to
     * handleErrorResponse, which throws; otherwise ex is rethrown. parseResponse therefore runs
     * only when ex is null and canRetry is true.
     */
    @Override
    protected void onError(ApiException ex, boolean canRetry) {
        TextBuffer retry = new TextBuffer();
        readBody(retry);

        if (ex != null) {
            if ((retry.length() > 0) && (ex.getCode() != 301)) {
                handleErrorResponse(retry);
            } else {
                throw ex;
            }
        }
        if (canRetry == true) {
            parseResponse(retry.get());
        }
    }

    public int finishConnect() {
        return this.listener9.getTimeout();
    }

    @Override
    protected void selectPlatform(int socketPort) {
        super.selectPlatform(socketPort);
        // The listener's timeout replaces the connection timeout after the base call.
        super.setConnectionTimeout(this.finishConnect());
    }

    private void resetReader() {
        responseReader.reset();
        responseReader.setBuildDom(true);
        // Strings are decoded unless a listener asks for raw strings.
        responseReader.setDecodeStrings(listener9 == null ? true : !listener9.isReturnRawString());

    }


    /**
     * Always ends by throwing. It throws 605 with the raw text if parsing fails. Otherwise it
     * takes the message at /json/error/message, or the whole raw text if that path fails, and
     * passes it to the listener first.
     */
    private void handleErrorResponse(TextBuffer raw) {
        TextBuffer rawJson = new TextBuffer();
        resetReader();
        try {
            responseReader.parse(raw.get());
        } catch (Exception ex) {
            throw new ApiException(605, raw.get());
        }

        try {
            responseReader.selectPath("/json/error/message");
            rawJson.set(responseReader.getValue());
            SignerBase2.trimQuotes(rawJson);
        } catch (Exception ex2) {
            rawJson.set(raw.asString());
        }
        if (listener9 != null) {
            listener9.onErrorMessage(rawJson);
        }
        // Example: a message containing Login Required gives code 602; any message without either
        // phrase gives 605.
        if (rawJson.contains("Invalid Credentials") == true || rawJson.contains("Login Required") == true) {
            throw new ApiException(602, rawJson.get());
        }
        throw new ApiException(605, rawJson.get());
    }

    /**
     * Records one reader path per result in counter and fires checkJdk and onResponseCode for
     * each. A single entry is recorded as /json with index 0.
     */
    private void parseResponse(String s) {
        if (operation == 2) {
            return;
        }
        // Clearing resultCode and counter first means an empty body leaves no results recorded.
        resultCode = -1;
        this.counter.truncate(0);
        if ((s == null) || (lengthOf(s) <= 0)) {
            return;
        }
        resetReader();
        responseReader.parse(s);
        responseReader.selectPath("/json");
        if (operation == 0) {
            //single entry
            counter.add("/json");
            checkJdk(0);
            onResponseCode(0);
        } else {
            //list
            String objectPath = "";
            // Each kind reads its own paging field. Only OData falls back to @odata.deltaLink when
            // no nextLink exists.
            if (itemsKind == 1) {
                objectPath = "/json/@odata.nextLink";
            } else if (itemsKind == 0) {
                objectPath = "/json/nextPageToken";
            } else if (itemsKind == 2) {
                objectPath = "/json/cursor";
            }
            boolean isValid = false;
            if (responseReader.hasPath(objectPath) == true) {
                isValid = true;
            } else if (itemsKind == 1) {
                objectPath = "/json/@odata.deltaLink";
                if (responseReader.hasPath(objectPath) == true) {
                    isValid = true;
                }
            }
            if (isValid == true) {
                responseReader.selectPath(objectPath);
                pageToken.set(responseReader.getValue());
                SignerBase2.trimQuotes(pageToken);
            } else {
                // With no paging field the token is cleared, so the next list call starts without
                // one.
                pageToken.clear();
            }
            if (responseReader.hasPath(itemsPath.get()) == true) {
                responseReader.selectPath(itemsPath.get());
                int count = responseReader.getChildCount();
                int i = 0;
                // Item paths are 1-based: for kind 0 the first item is recorded as
                // /json/items/[1].
                for (i = 0; i < count; i++) {
                    TextBuffer buf = new TextBuffer();
                    buf.set(itemsPath.get());
                    buf.append("/[");
                    buf.append(i + 1);
                    buf.append("]");
                    responseReader.selectPath(buf.get());

                    counter.add(buf.get());
                    checkJdk(i);
                    onResponseCode(i);
                }
            } else {
                // A reply without the items array still reports through checkJdk, with -1.
                checkJdk(-1);
            }
        }
    }

    /**
     * Selects a recorded result and rebuilds entries from its children, at paths such as the
     * result path followed by /[1]. entries and headerBuffer are cleared first, so every call
     * starts from an empty selection.
     */
    @Override
    public void setResultCodeFlag(int newIndex, boolean silent) {
        int i = 0;
        int index = 0;
        int entryCount = 0;
        entries.clear();
        headerBuffer.clear();
        // If the index is out of range and silent is set, nothing is selected. Otherwise -1 passes
        // and any other bad index throws 629, for example 5 when three results were recorded.
        if ((newIndex < 0) || (newIndex >= getRequestCount())) {
            if (silent == true) {
                newIndex = -1;
            } else if (newIndex != -1) {
                throw new ApiException(629, "Invalid entry index.");
            }
        }
        resultCode = newIndex;
        if (newIndex > -1) {
            responseReader.selectPath(counter.get(newIndex));
            entryCount = responseReader.getChildCount();
            TextBuffer buf = new TextBuffer();
            for (index = 0; index < entryCount; index++) {
                SignerBase2 item = new SignerBase2();
                buf.set(counter.get(newIndex));
                buf.append("/[");
                buf.append(index + 1);
                buf.append("]");
                item.load(responseReader, buf.get());
                entries.add(item);
            }
            headerBuffer.clear();
            // Only the first item named etag goes into headerBuffer. Without one, headerBuffer
            // stays empty, which is what addEntry requires.
            for (i = 0; i < entries.size(); i++) {
                SignerBase2 item = (SignerBase2) entries.get(i);
                if (compareText(item.getName(), "etag") == 0) {
                    headerBuffer.set(item.getValue());
                    return;
                }
            }
        }

    }

    protected void setItemsPath(String newValue) {
        itemsPath.set(newValue);
    }

    protected void setResultLimitParam(String newValue) {
        resultLimitParam.set(newValue);
    }

    /**
     * Example: two entries give an opening brace, the first item, a comma, the second item and a
     * closing brace, each followed by CRLF. No entries give just the two braces.
     */
    protected void buildBody(TextBuffer body) {
        body.clear();
        body.append("{\r\n");
        for (int i = 0; i < entries.size(); i++) {
            SignerBase2 item = (SignerBase2) entries.get(i);
            item.write(body);
            if (i < entries.size() - 1) {
                body.append(",\r\n");
            } else {
                body.append("\r\n");
            }
        }
        body.append("}\r\n");
    }

    protected SignerBase2 findEntry(String itemName) {
        return validateTlsSupportedGroups(itemName, false);
    }

    /**
     * Only the first name match counts. With insertIfMissing, a new named item is appended and
     * returned.
     */
    protected SignerBase2 validateTlsSupportedGroups(String itemName, boolean insertIfMissing) {
        int i = 0;
        SignerBase2 item = null;
        SignerBase2 newItem = null;
        for (i = 0; i < entries.size(); i++) {
            item = (SignerBase2) entries.get(i);
            if (compareText(item.getName(), itemName) == 0) {
                return item;
            }
        }
        if (insertIfMissing == true) {
            newItem = new SignerBase2();
            newItem.indexOfName(itemName);
            entries.add(newItem);
            return (SignerBase2) entries.get(entries.size() - 1);
        }
        return null;
    }

    protected SignerBase2 findChild(SignerBase2 entry, String itemName) {
        return findOrCreateChild(entry, itemName, false);
    }

    /**
     * A null entry returns null even when creation is allowed.
     */
    protected SignerBase2 findOrCreateChild(SignerBase2 entry, String itemName, boolean allowLoopback) {
        if (entry == null) {
            return null;
        }
        int i = 0;
        SignerBase2 item = null;
        SignerBase2 newItem = null;
        for (i = 0; i < entry.childCount(); i++) {
            item = entry.getChild(i);
            if (compareText(itemName, item.getName()) == 0) {
                return item;
            }
        }
        if (allowLoopback == true) {
            newItem = new SignerBase2();
            newItem.indexOfName(itemName);
            entry.addChild(newItem);
            return entry.getChild(entry.childCount() - 1);
        }
        return null;
    }

    protected String getEntryValue(String itemName) {
        SignerBase2 item = null;
        item = findEntry(itemName);
        // The second name check repeats findEntry's own match. A miss returns an empty string.
        if ((item == null) || (compareText(item.getName(), itemName) != 0)) {
            return "";
        }
        return item.getValue();
    }

    protected boolean getBoolean(String itemName) {
        TextBuffer value = new TextBuffer();
        value.set(getEntryValue(itemName));
        value.trim();
        // Only a trimmed value that equalsText accepts as true gives true. Missing or empty values
        // give false.
        if (value.equalsText("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With create false, a missing item stays missing and the call does nothing.
     */
    protected void setEntryValue(String itemName, String theValue, boolean create) {
        SignerBase2 item = findEntry(itemName);
        if ((item == null) || (compareText(item.getName(), itemName) != 0)) {
            if (create == true) {
                item = new SignerBase2();
                item.indexOfName(itemName);
                item.setValue(theValue);
                entries.addElement(item);
            }
            return;
        }
        item.setValue(theValue);
    }

    /**
     * Creates the item if needed and stores the text True or False.
     */
    protected void setUrlInternal(String itemName, boolean create) {
        if (create) {
            setEntryValue(itemName, "True", true);
        } else {
            setEntryValue(itemName, "False", true);
        }
    }

    protected String maskHeaders(String entryName, String childName) {
        SignerBase2 item = findEntry(entryName);
        SignerBase2 child = null;
        if (item != null) {
            child = findChild(item, childName);
            if (child != null) {
                return child.getValue();
            }
        }
        return "";
    }

    /**
     * An existing item loses its children and value and gets type 2. A missing item is created
     * with type 2 only when create is set.
     */
    protected void clearEntryValue(String itemName, boolean create) {
        SignerBase2 item = null;
        item = this.findEntry(itemName);
        if ((item == null) || (compareText(item.getName(), itemName) != 0)) {
            if (create == true) {
                item = new SignerBase2();
                item.indexOfName(itemName);
                item.setType(2);
                entries.addElement(item);
            }
            return;
        }
        item.clearChildren();
        item.setType(2);
        item.setValue("");
    }

    /**
     * An existing child is updated even when create is false. Otherwise, with create set, the
     * entry and the child are added as needed.
     */
    protected void setChildValue(String chain, String targetName, String destValue, boolean create) {
        SignerBase2 entry = null;
        SignerBase2 e1 = null;
        entry = findEntry(chain);
        if (entry != null) {
            e1 = findChild(entry, targetName);
            if (e1 != null) {
                e1.setValue(destValue);
                return;
            }
        }
        if (create == true) {
            if (entry == null) {
                e1 = new SignerBase2();
                e1.indexOfName(chain);
                entries.add(e1);
                entry = findEntry(chain);
            }
            e1 = findChild(entry, targetName);
            if (e1 == null) {
                e1 = new SignerBase2();
                e1.indexOfName(targetName);
                e1.setValue(destValue);
                entry.addChild(e1);
            }
        }
    }

    private SignerBase2 logHeader(String filePath, String levelAttr) {
        return findOrCreateNode(filePath, levelAttr, false);
    }

    /**
     * With autoCreate false, a missing entry leads to findChild(null), which returns null, so the
     * caller gets null rather than an exception.
     */
    private SignerBase2 findOrCreateNode(String filePath, String levelAttr, boolean autoCreate) {
        SignerBase2 entry = null;
        SignerBase2 child = null;
        SignerBase2 rootNode = null;

        entry = findEntry(filePath);
        if ((entry == null) && (autoCreate == true)) {
            rootNode = new SignerBase2();
            rootNode.indexOfName(filePath);
            entries.add(rootNode);
            entry = findEntry(filePath);
        }
        child = findChild(entry, levelAttr);
        if ((child == null) && (autoCreate == true)) {
            rootNode = new SignerBase2();
            rootNode.indexOfName(levelAttr);
            entry.addChild(rootNode);
            child = findChild(entry, levelAttr);
        }
        return child;
    }

    /**
     * Walks entry, child and grandchild, and returns an empty string at the first missing level.
     */
    protected String getNestedValue(String filePath, String levelAttr, String entryId) {
        SignerBase2 host = logHeader(filePath, levelAttr);
        if (host == null) {
            return "";
        }
        host = host.findChild(entryId);
        if (host == null) {
            return "";
        }
        return host.getValue();
    }

    /**
     * Removes only the first item with the given name.
     */
    protected void removeEntry(String itemName) {
        int i = 0;
        SignerBase2 item = null;
        int entryIndex = -1;
        for (i = 0; i < entries.size(); i++) {
            item = (SignerBase2) entries.get(i);
            if (compareText(item.getName(), itemName) == 0) {
                entryIndex = i;
                break;
            }
        }
        if (entryIndex != -1) {
            entries.removeElementAt(entryIndex);
        }
    }

    protected void processResponseHeader(String itemName, String namespaceName) {
        SignerBase2 item = null;
        item = findEntry(itemName);
        if (item != null) {
            item.removeChild(namespaceName);
        }
    }

    /**
     * Example: base api/feed?alt=json and id 42 give api/feed/42?alt=json. The query is cut off, a
     * slash is added if missing, the id is appended and the query is restored.
     */
    protected void buildEntryUrl(String entryID, TextBuffer uriBuf) {
        if (lengthOf(entryID) == 0) {
            throw new ApiException(601, "You must provide an Entry ID.");
        }
        uriBuf.clear();
        uriBuf.append(feedUrl.length() > 0 ? feedUrl : baseUrl);
        TextBuffer tailBuf = new TextBuffer();
        int cutPos = uriBuf.indexOf('?');
        if (cutPos != -1) {
            tailBuf.set(uriBuf.substringFrom(cutPos));
            uriBuf.crop(0, cutPos);
        }
        if (uriBuf.endsWith("/") == false) {
            uriBuf.append('/');
        }
        uriBuf.appendSegment(entryID);
        if (tailBuf.length() > 0) {
            uriBuf.append(tailBuf.get());
        }
    }

    /**
     * These overrides pass each transport and response event on to listener9 unchanged.
     */
    @Override
    protected void onResponseCode(int entity) {
        listener9.fireEntry(entity);
    }

    @Override
    public void onStatus(int reasonCode, String message) {
        listener9.fireStatus(reasonCode, message);
    }

    @Override
    public void onProxyStatus(int reasonCode, String message) {
        // The base class handles the proxy status before the listener receives it.
        super.onProxyStatus(reasonCode, message);
        listener9.fireProxyStatus(reasonCode, message);
    }


    @Override
    public void onBlockStart(int flags) {
        listener9.fireBlockStart(flags);
    }

    @Override
    public void writeCode(int code, String reason) {
        listener9.fireCode(code, reason);
    }


    @Override
    public void fireHeader(String name, String value) {
        listener9.fireHeader(name, value);
    }


    @Override
    public void fireSetCookie(String name, String value, String comment, String domain, String path, boolean discard) {
        listener9.fireCookie(name, value, comment, domain, path, discard);
    }

    @Override
    public void onBlockEnd(int flags) {
        listener9.fireBlockEnd(flags);
    }

    /**
     * Maps to the listener's fireNotifyStatus, which is separate from the onStatus path above.
     */
    @Override
    public void fireStatus(String filePath, int objectType, String configValue) {

        listener9.fireNotifyStatus(filePath, objectType, configValue);
    }

    @Override
    public void fireTransferProgress(int length, long  headerLen, int contentLen, byte[] fileDatas) {
        listener9.fireData(length, headerLen, contentLen, fileDatas);
    }


    @Override
    public void setAlias(String accessToken) {
        listener9.fireAlias(accessToken);
    }


    @Override
    public void readBlock(byte[] filePath, String levelAttr, String nsPrefix, String announcement, boolean[] usesStylesheet) {
        listener9.fireReadBlock(filePath, levelAttr, nsPrefix, announcement, usesStylesheet);
    }

}
