package GardeZa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents a Box File or Folder.
 *
 * <dl>
 * <dt>Configuration Settings</dt>
 *
 * <dt> EncryptionKey</dt>
 * <dd>The key for encrypting file data during upload or decrypting file data during download.</dd>
 *
 * <dt> EncryptionIV</dt>
 * <dd>The IV for encrypting file data during upload or decrypting file data during download.</dd>
 *
 * <dt> TempPath</dt>
 * <dd>The path for creating temporary files.</dd>
 *
 * <dt> DownloadTempFile</dt>
 * <dd>The temporary file used during downloads.</dd>
 *
 * <dt> UploadTempFile</dt>
 * <dd>The temporary file used for preparing multipart uploads.</dd>
 *
 * <dt> IncludeFileHash</dt>
 * <dd>Whether to include the Content-MD5 header in upload requests.</dd>
 *
 * <dt> ResourceClientCreatedDate</dt>
 * <dd>The content_created_at value sent when a file is uploaded.</dd>
 *
 * <dt> ResourceClientModifiedDate</dt>
 * <dd>The content_modified_at value sent when a file is uploaded.</dd>
 *
 * <dt> ResourceSequenceId</dt>
 * <dd>The sequence_id of the item (read-only).</dd>
 *
 * <dt> RetryAfter</dt>
 * <dd>The Retry-After value returned when downloadThumbnail fails with error 676 because the thumbnail is not yet available (read-only).</dd>
 *
 * </dl>
 */

public class BoxItem extends RestRequest implements ItemListener {

	// private members
	private ItemListener listener = null;
    private InputStream uploadStream = null;
    private OutputStream downloadStream = null;
    private MultipartBody multipartBody;
    private SharedLinkSettings sharedLink;
    private BoxUser user;
    private AbstractSequence localFile;
    private boolean overwrite;
    private Vector pairs;
    private int thumbnailType;
    private int thumbnailSize;
    private int requestType;
    private int requestSubtype;
    // The page of a listing the object is on; reset2 puts it back to the first.
    private int currentPage;
    private boolean includeFileHash;
    private AbstractSequence scratch;
    private AbstractSequence searchQuery;
    private AbstractSequence itemFilter;
    private AbstractSequence uploadTempFile;
    private AbstractSequence retryAfter;
    /** Query parameters (DualValue) added to the URL of list requests. */
    private Vector requestBody;
    private long spaceAmount;
    private long spaceUsed;
    private long startByte;

    private AbstractSequence id; 
    private AbstractSequence contentCreatedAt ;
    private AbstractSequence contentModifiedAt ;
    private AbstractSequence createdAt ;
    private AbstractSequence modifiedAt ;
    private AbstractSequence createdBy;
    private AbstractSequence trashedAt ;
    private AbstractSequence description ;
    private AbstractSequence modifiedBy ;
    private AbstractSequence etag ;
    private AbstractSequence sha1 ;
    private AbstractSequence name ;
    private AbstractSequence ownedBy ;
    private AbstractSequence purgedAt ;
    private AbstractSequence sequenceId ;
    private AbstractSequence parentId ;
    private AbstractSequence tags ;
    private AbstractSequence fileVersionId ;
    private boolean trashed;
    private long size ;
    private int syncState;
    private int itemType;
    private AbstractSequence remoteFileName = new AbstractSequence();
    private AbstractSequence fileFilter = new AbstractSequence();
    private int transferMode;

    /**
     * Wraps a Box file or folder and sends one API request per public operation. Each operation
     * fills in the item fields from the response, so the instance describes whichever item the
     * last response returned.
     */
    public BoxItem(Object config, Object valueStore) {
        super(config, valueStore);

        // The config object also receives the item callbacks when it implements ItemListener.
        // Otherwise listener stays null and every forwarded event is dropped.
        if (config instanceof ItemListener) {
			listener = (ItemListener) config;
        }
        localFile = new AbstractSequence();
        multipartBody = new MultipartBody(null, valueStore);
        sharedLink = new SharedLinkSettings();
        user = new BoxUser();
        pairs = new Vector();
        scratch = new AbstractSequence();
        searchQuery = new AbstractSequence();
        itemFilter = new AbstractSequence();
        uploadTempFile = new AbstractSequence();
        retryAfter = new AbstractSequence();
        requestBody = new Vector();

        id = new AbstractSequence();
        contentCreatedAt = new AbstractSequence();
        contentModifiedAt = new AbstractSequence();
        createdAt = new AbstractSequence();
        modifiedAt = new AbstractSequence();
        createdBy = new AbstractSequence();
        trashedAt = new AbstractSequence();
        description = new AbstractSequence();
        modifiedBy = new AbstractSequence();
        etag = new AbstractSequence();
        sha1 = new AbstractSequence();
        name = new AbstractSequence();
        ownedBy = new AbstractSequence();
        purgedAt = new AbstractSequence();
        sequenceId = new AbstractSequence();
        parentId = new AbstractSequence();
        tags = new AbstractSequence();
        fileVersionId = new AbstractSequence();

        // Runs after every field is allocated, because reset2 calls clear on each of them.
        reset2();
    }

    /**
     * Puts the request state and item fields back to their defaults. reset() calls it after the
     * base reset, and the constructor calls it once at the end.
     */
    private void reset2() {

        overwrite = false;
        includeFileHash = false;
        thumbnailType = 0;
        thumbnailSize = 0;
        // currentPage is reset here together with this class's own paging state.
        currentPage = 0;
        requestType = 0;
        requestSubtype = 0;
        spaceAmount = 0;
        spaceUsed = 0;
        startByte = 0;
        uploadTempFile.clear();
        retryAfter.clear();
        requestBody.clear();
        localFile.clear();
        scratch.clear();
        searchQuery.clear();
        itemFilter.clear();
        tags.clear();
        fileVersionId.clear();
        parentId.clear();
        multipartBody.clear();
        pairs.clear();
        sharedLink.reset();
        user.clear();
        clearItemFields();
        uploadStream = null;
        downloadStream = null;
    }

    /**
     * Whether existing local files are overwritten.
     * @return
     */
    public boolean sendConnectRequest() {
        return overwrite;
    }

    /**
     * Sets whether to overwrite existing local files.
     * @param value
     */
    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    /**
     * Length of the local file setting; zero when no local file is set.
     * @return
     */
    public int getLocalFileLength() {
        return localFile.length();
    }

    /**
     * The local file.
     * @return
     */
    @Override
    public String getOutputPath() {
        return localFile.getValue();
    }

    /** The name an upload gets when none is passed. */
    public void setRemoteFileName(String value) {
        remoteFileName.set(value);
    }

    public void setTransferMode(int value) {
        transferMode = value;
    }

    /** Wildcard mask ('*', '?') the listed files must match; empty lists every file. */
    public void setFileFilter(String value) {
        fileFilter.set(value);
    }

    /** Selects the listed entry at this index; -1 selects none and blanks the item fields. */
    public void setItemFlags(int value) {
        parseEntry(value);
    }

    /** The offset a download resumes from; 0 downloads the whole file. */
    public void setStartByte(long value) {
        startByte = value;
    }

    /**
     * The resolved path of the local file.
     * @return
     */
    public String getLocalPath() {
        return localFile.getString();
    }

    /** Copies the local file setting. */
    public void setFileInfo(AbstractSequence value){
        localFile.copyFrom(value);
    }

    /**
     * Sets the local file. When a local file is given, the upload and download streams are cleared.
     * @param value
     */
    @Override
    public void setOutputPath(String value) {
        // Passing an empty value leaves the length at zero, so the streams are kept.
        // setUploadStream and setDownloadStream depend on this when they clear the local file.
        localFile.setValue(value);
        // A local file and a stream are mutually exclusive. Setting a non-empty file drops both
        // streams.
        if (getLocalFileLength() != 0) {
            setDownloadStream((OutputStream) null);
            setUploadStream((InputStream) null);
        }
    }
   
    /** Stream to read the file to upload from, used instead of a local file.
        Setting a stream clears the local file. */
    @Override
    public void setUploadStream(InputStream value) throws ApiException{
        uploadStream = value;
        if (value != null) {
            // Clearing the local file with "" does not reach back into the streams, because the
            // length check in setOutputPath fails for an empty value. This keeps the two
            // setters from undoing each other.
            setOutputPath("");
        }
    }
   
    /** Stream to save the file to if an alternate stream is desired.
        Setting a stream clears the local file. */
    @Override
    public void setDownloadStream(OutputStream value) throws ApiException{
        downloadStream = value;
        if (value != null) {
            setOutputPath("");
        }
    }
   
    /**
     * Type of thumbnail to retrieve. Possible values are:
     * 0 (default) - JPEG thumbnail.
     * Any other value - PNG thumbnail.
     */
    public int sendHttpConnect(){ 
        return thumbnailType; 
    }
    /** Type of thumbnail to retrieve. */
    public void checkJdk(int value) {
        thumbnailType = value;
    }

    /**
     * Dimensions of the thumbnail to return. 
     * Possible values are:
     * 0 (default) - 32 x 32 min size. 
     * 1 - 94 x 94 min size. 
     * 2 - 160 x 160 min size. 
     * 3 - 320 x 320 min size. 
     * 4 - 64 x 64 min size. 
     * 5 - 128 x 128 min size. 
     * 6 - 256 x 256 min size. 
     */
    public int sendSocks4Connect(){ 
        return thumbnailSize; 
    }

    /** Dimensions of the thumbnail to return. */
    public void setThumbnailSize(int value) {
        thumbnailSize = value;
    }

    /** Number of entries in the last response. */
    public int sendSocks4aConnect(){ 
        return getEntryCount(); 
    }

    /** Total number of items in all collections listed across however many pages. */
    public int sendSocks5Greeting(){ 
        return getTotalCount(); 
    }

    /** The total_count of the last list response: the number of items over all of its pages. */
    public int getTotalCount() {
        return getIntValue("/json/total_count");
    }

    /** Parses a paged collection to initialize the object properties
     *
     * @param index
     */
    public void parseEntry(int index) {

        // The body is cleared first, so bytes left over from a download are never mistaken for
        // entry data.
        body.clear();
        setEntryIndex(index);
        // An index of -1 means no entry is selected. The item fields are blanked and nothing is
        // read.
        if (index == -1) {
            clearItemFields();
            return;
        }

        AbstractSequence json = new AbstractSequence();
        // A list response keeps its items under /json/entries. A single-item response is the /json
        // object itself.
        if (hasXPath("/json/entries")) {
            json.set("/json/entries");
        }
        if (json.length() > 0) {
            json.append("/[");
            // JSON paths here are 1-based, so index 0 becomes "/json/entries/[1]".
            json.appendInt(index + 1);
            json.append("]");
        }
        else {
            json.set("/json");
        }

        AbstractSequence itemStatus = new AbstractSequence();
        AbstractSequence type = new AbstractSequence();
        AbstractSequence syncState2 = new AbstractSequence();

        setXPath(json.getString()) ;
        contentCreatedAt.set(getRawValue("content_created_at")) ;
        contentModifiedAt.set(getRawValue("content_modified_at")) ;
        createdAt.set(getRawValue("created_at")) ;
        modifiedAt.set(getRawValue("modified_at")) ;
        createdBy.set(getPathValue(json.getString(), "created_by/login")) ;
        modifiedBy.set(getPathValue(json.getString(), "modified_by/login")) ;
        description.set(getRawValue("description")) ;
        etag.set(getRawValue("etag")) ;
        sha1.set(getRawValue("sha1")) ;
        id.set(getRawValue("id")) ;
        name.set(getRawValue("name")) ;
        ownedBy.set(getPathValue(json.getString(), "owned_by/login")) ;
        purgedAt.set(getRawValue("purged_at")) ;
        sequenceId.set(getRawValue("sequence_id")) ;
        trashedAt.set(getRawValue("trashed_at")) ;
        fileVersionId.set(getPathValue(json.getString(), "file_version/id")) ;
        syncState2.set(getRawValue("sync_state"));
        syncState2.lowerCase();
        // An unknown or missing sync_state maps to 3. appendSyncState turns 3 into an empty name,
        // so updateItem leaves sync_state out of the request.
        if (syncState2.equalsString("synced")) {
            syncState = 0;
        }
        else if (syncState2.equalsString("not_synced")) {
            syncState = 1;
        }
        else if (syncState2.equalsString("partially_synced")) {
            syncState = 2;
        }
        else {
            syncState = 3;
        }

        // A version listing (request type 15) returns version objects, so their "id" is a version
        // id. It is moved to fileVersionId and id is left empty.
        if (requestType == 15) {
            fileVersionId.set(getRawValue("id"));
            id.clear();
        }

        size = getRawLong("size");
        type.set(getRawValue("type"));
        type.lowerCase();
        if (type.equalsString("folder")) {
            itemType = 1;
        }
        else {
            itemType = 0;
        }


        // Entries from the trash listing (type 13) are always trashed, whatever item_status says.
        if (requestType == 13) {
            trashed = true;
        }
        else {
            itemStatus.set(getRawValue("item_status"));
            trashed = itemStatus.equalsString("trashed");
        }

        String parent_id = getPathValue(json.getString(), "parent/id");
        // parentId is only overwritten when the response has a parent. A value set before the call
        // survives responses that do not carry one.
        if (lengthOf(parent_id) > 0) {
            parentId.set(parent_id);
        }
        // Only the local path is extended here. Shared link details are read by parseSharedLink,
        // which callers invoke with their own path.
        json.append("/shared_link");
    }

    private void clearItemFields() {
        id.clear(); 
        contentCreatedAt.clear() ;
        contentModifiedAt.clear() ;
        createdBy.clear();
        createdAt.clear();
        trashedAt.clear() ;
        description.clear() ;
        modifiedBy.clear() ;
        modifiedAt.clear();
        etag.clear();
        sha1.clear();
        name.clear();
        ownedBy.clear();
        purgedAt.clear();
        sequenceId.clear();
        parentId.clear();
        tags.clear();
        fileVersionId.clear();
        trashed = false;
        size = 0;
        syncState = 0;
        itemType = 0;
    }

    /**
     * Does nothing when the response has no shared_link object, so the earlier settings are kept.
     */
    private void parseSharedLink(String path) {
        if (hasXPath(path)) {

            AbstractSequence access = new AbstractSequence();
            new AbstractSequence();

            setXPath(path);
            sharedLink.setDatabaseName(getRawValue("url"));
            sharedLink.setServerName(getRawValue("unshared_at"));
            sharedLink.setUserName(getRawValue("download_url"));
            sharedLink.setLanguage(getRawValue("password"));
            sharedLink.setClosed(getBooleanAt(path, "permissions/can_preview"));
            sharedLink.setReady(getBooleanAt(path, "permissions/can_download"));
            sharedLink.setPassword(getRawValue("vanity_url"));
            sharedLink.setFailed(getRawBoolean("is_password_enabled"));

            access.set(getRawValue("access"));
            access.lowerCase();
            if (access.equalsString("open")) {
                // Access is stored as 1 open, 2 company, 3 collaborators and 0 for a JSON null.
                // Any other value leaves the previous number in place.
                sharedLink.setRowCount(1);
            }
            else if (access.equalsString("company")) {
                sharedLink.setRowCount(2);
            }
            else if (access.equalsString("collaborators")) {
                sharedLink.setRowCount(3);
            }
            else if (access.equalsString("null")) {
                sharedLink.setRowCount(0);
            }
        }
    }

    /** Date that the content was created on the client. */
    public String sendSocks5Auth() {
        return contentCreatedAt.getString(); 
    }
    /** Date that the content was created on the client. */
    public void configureProxy(String value) {
        contentCreatedAt.set(value);
    }

    /** Date that the content was last modified on the client. */
    public String sendSocks5Begin() {
        return contentModifiedAt.getString(); 
    }
    /** Date that the content was last modified on the client. */
    public void findProxyServer(String value) {
        contentModifiedAt.set(value);
    }

    /**Login of the user that created this item.*/
    public String sendSocks5Connect() {
        return createdBy.getString(); 
    }

    /** Date this item was created in Box.*/
    public String onProxyConnected() {
        return createdAt.getString(); 
    }

    /** Description of this item. */
    public String getDescription() {
        return description.getString(); 
    }
    /** Description of this item. */
    public void findProxyPort(String value) {
        description.set(value);
    }

    /** The etag of this item.
    It is sent in the If-Match header of update and delete requests.*/ 
    public String getEtag() {
        return etag.getString(); 
    }

    /** Checksum of the file. */
    public String getSha1() {
        return sha1.getString(); 
    }

    /** The unique identifier for this item. */
    public String getId() {
        return id.getString(); 
    }

    /** The unique identifier for this item. */
    public void sendRequest(String value) {
        id.set(value);
    }

    /**Login of the user that last modified this item.*/
    public String getModifiedBy() {
        return modifiedBy.getString(); 
    }

    /** Date that the item was last modified.*/
    public String getModifiedAt() {
        return modifiedAt.getString(); 
    }

    /** Name of the item. */
    public String getName() {
        return name.getString(); 
    }

    /** Name of the item. */
    public void buildHttp2Headers(String value) {
        name.set(value);
    }
    
    /** Login of the user that owns this item.*/
    public String getOwnedBy() {
        return ownedBy.getString(); 
    }

    /** ID of the parent folder; "0" when not set. */
    public String getParentId() {
        // When no parent is known, "0" is stored and returned. Later requests then address the
        // folder with id "0".
        if (parentId.length() == 0) {
            parentId.set("0");
        }
        return parentId.getString(); 
    }
    /** ID of the parent folder. */
    public void parseNtlmChallenge(String value) {
        parentId.set(value);
    }

    /** If present, the date that the file was permanently purged from Box after being previously in the trash.*/
    public String getPurgedAt() {
        return purgedAt.getString(); 
    }

    /** sequence_id of the file. */
    public String getSequenceId() {
        return sequenceId.getString(); 
    }

    /** Amount of bytes used by this item. */
    public long getSize() {
        return size; 
    }

    /** If true, the item is in the trash. */
    public boolean isTrashed() {
        return trashed; 
    }

    /** If true, the item is in the trash. */
    public void setTrashed(boolean value) {
        trashed = value;
    }

    /**Tags of this item, populated by getItemInfo.*/
    public String getTags() {
        return tags.getString(); 
    }

    /**
     * Used by getItemInfo before the main GET. Request type 25 keeps onEntryReceived from parsing
     * this partial response as an item.
     */
    private void loadTags(String path) {
        AbstractSequence url = new AbstractSequence();
        requestType = 25;
        url.set(path);
        url.append("?fields=tags");
        prepareAuth(true);
        setContentType("");
        sendText(url.getString(), "GET", "");
        // The whole /json/tags value is read. If that value is a bracketed list, the
        // brackets are removed so the result can be put back between brackets in updateItem.
        tags.set(getPlainValue("/json/tags"));
        if (tags.startsWith("[") && tags.endsWith("]")) {
            tags.substring(1, tags.length() - 1);
        }
    }

    /**Comma-separated tags of this item.*/
    public void maskPassword(String value) {
        tags.set(value);
    }

    /** Date that the item was trashed. */
    public String getTrashedAt() {
        return trashedAt.getString(); 
    }

    /** File or folder. */
    public int getItemType() {
        return itemType; 
    }

    /** File or folder. */
    public void setItemType(int value) {
        itemType = value;
    }

    /**Version of the file. */
    public String getFileVersionId() {
        return fileVersionId.getString(); 
    }

    /**Version of the file. */
    public void setFileVersionId(String value) {
        fileVersionId.set(value);
    }

    /**Enablement setting for an item with type folder. 
        Possible values are:
        0 (default) - The folder is synced. 
        1 - The folder is not synced. 
        2 - Some items within the folder are synced.*/
    public int getSyncState() {
        return syncState; 
    }

    /**Enablement setting for an item with type folder. 
        Possible values are:
        0 (default) - The folder is synced. 
        1 - The folder is not synced. 
        2 - Some items within the folder are synced.*/
    public void setSyncState(int value) {
        // The computed name is not kept. Only the number is stored.
        AbstractSequence syncStateName = new AbstractSequence();

        appendSyncState(syncStateName, value);

        syncState = value;
    }

    /**
     * Paging marker (offset) of the next page of search results.
     */
    public String getSearchQuery() {
        return searchQuery.getString(); 
    }

    /**
     * Paging marker (offset) of the next page of search results.
     */
    public void setSearchQuery(String value) {
        searchQuery.set(value);
    }

    /**
     * Paging marker (offset) of the next page of folder or trash items.
     */
    public String getItemFilter() {
        return itemFilter.getString(); 
    }

    /**
     * Paging marker (offset) of the next page of folder or trash items.
     */
    public void setItemFilter(String value) {
        itemFilter.set(value);
    }

    /** The shared link URL. */
    public String getSharedLinkUrl() {
        return sharedLink.getDatabaseName(); 
    }

    /**Total allocated space. */
    public long getSpaceAmount() {
        return spaceAmount; 
    }

    /**Total space in use. */
    public long getSpaceUsed() {
        return spaceUsed; 
    }

    /**Shared link properties. */
    public SharedLinkSettings getSharedLinkSettings() {
        return sharedLink; 
    }

    /**Shared link properties. */
    public void setSharedLinkSettings(SharedLinkSettings value) {
        sharedLink = value;
    }

    /** Info about the current user. */
    public BoxUser getUser() {
        return user; 
    }

    /** Sets a query parameter of the list requests; a name already set gets the new value. */
    public void setQueryParam(String name, String value) {
        for (int i = 0; i < requestBody.size(); i++) {
            DualValue param = (DualValue) requestBody.get(i);
            if (compareText(name, param.getKey()) == 0) {
                param.setValue(value);
                return;
            }
        }
        requestBody.add(new DualValue(name, value));
    }

    /** Sends a list request to the URL with the query parameters it does not hold yet. */
    private void executeList(AbstractSequence url, String command, Vector params) {
        TextBuffer builder = new TextBuffer();
        builder.set(url.getString());
        buildQuery(builder, command, params);
    }

    /** Metadata pairs for this item. */
    public Vector getPairs() {
        return pairs; 
    }

    @Override
    public void reset() {
        super.reset();
        reset2();
    }

    /**
     * Creates a copy of an item.
     * @param parentId The parent to copy the item to.
     * @param name An optional new name for the copied item.
     */
    public void maskHeaders(String parentId, String name){
        // Sends POST files|folders/{id}/copy with body {"parent":{"id":...}}, adding "name" only
        // when a non-empty name is given. The copy's details then replace this item's fields.
        AbstractSequence url = new AbstractSequence();
        AbstractSequence parentJson = new AbstractSequence();
        AbstractSequence copyData = new AbstractSequence();
        setRequestType(1, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        url.append("/copy");
        parentJson.append("{");
        appendJsonField(parentJson, "id", parentId, true);
        parentJson.append("}");
        copyData.append("{");
        appendJsonField(copyData, "parent", parentJson.getString(), false);
        // A null or empty name keeps the source name.
        if (name != null && lengthOf(name) > 0) {
            appendJsonField(copyData, "name", name, true);
        }
        copyData.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "POST", copyData.getString());
        parseEntry(0);
    }

    /**
     * Creates a new folder inside the parent folder.
     * @param folderName Name for the new folder.
     * @return The id of the new folder.
     */
    public String createFolder(String folderName){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence parentJson = new AbstractSequence();
        AbstractSequence folderData = new AbstractSequence();
        // createFolder does not check the resource id. The folder is placed under getParentId(),
        // which is "0" when no parent is set.
        setRequestType(2, 0);
        url.set("https://api.box.com/2.0/");
        url.append("folders");
        parentJson.append("{");
        appendJsonField(parentJson, "id", getParentId(), true);
        parentJson.append("}");
        folderData.append("{");
        appendJsonField(folderData, "name", folderName, true);
        appendJsonField(folderData, "parent", parentJson.getString(), false);
        folderData.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "POST", folderData.getString());
        parseEntry(0);
        return getId();
    }

    /** Creates a Shared Link. 
    Returns the URL for the new shared link. */
    public String createSharedLink(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();
        AbstractSequence shared_link = new AbstractSequence();
        setRequestType(3, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        json.append("{");
        // appendSharedLink writes a complete JSON object, which is then nested under
        // "shared_link".
        appendSharedLink(shared_link);
        appendJsonField(json, "shared_link", shared_link.getString(), false);
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "PUT", json.getString());
        parseEntry(0);
        // parseEntry only reads the item fields. The link details are read here, from the same
        // response.
        parseSharedLink("/json/shared_link");
        return getSharedLinkUrl();
    }

    /** Removes a Shared Link. */
    public void removeSharedLink(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();

        setRequestType(3, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        json.append("{");
        // Sending a JSON null for shared_link removes the link.
        appendJsonField(json, "shared_link", "null", false);
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "PUT", json.getString());
        parseEntry(0);
    }

    /** Adds the metadata pairs to the file. */
    public void createMetadata(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();
        // Subtype 1 marks metadata requests. onEntryReceived ignores them, and the response is
        // read as key/value pairs by parseItemList.
        setRequestType(4, 1);
        appendMetadataPath(url);
        json.append("{");
        for (int i = 0; i < pairs.size(); i++) {
            FieldPair pair = (FieldPair) pairs.get(i);
            appendJsonField(json, pair.getKey(), pair.getValue(), true);
        }
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "POST", json.getString());
        parseItemList();
    }

    /** Deletes the metadata of the file. */
    public void deleteMetadata(){
        AbstractSequence url = new AbstractSequence();
        setRequestType(5, 1);
        appendMetadataPath(url);

        sendText(url.getString(), "DELETE", "");
        parseItemList();

    }


    /** Deletes this file or folder.
    Items that are already in the trash are deleted from the trash. */
    public void deleteItem(){
        AbstractSequence url = new AbstractSequence();
        // The trash state is read before the request, because a successful delete sets trashed to
        // true.
        boolean trashed = isTrashed();
        setRequestType(6, 0);
        checkResourceId();
        url.set("https://api.box.com/2.0/");
        if (getItemType() == 1) {
            url.append("folders/");
            url.append(getId());
            // Folders not yet trashed are deleted with recursive=true, so a folder that still has
            // content is removed along with it.
            if (!trashed) {
                url.append("?recursive=true");
            }
        }
        else {
            url.append("files/");
            url.append(getId());
        }

        // For an item that is already trashed, the URL gets /trash, which deletes it from the
        // trash for good.
        if (trashed) {
            url.append("/trash");
        }
        // The If-Match header goes into the shared extra headers. The finally block clears them
        // even when the request fails.
        prepareAuth(false);

        try {
            appendIfMatch();
            sendText(url.getString(), "DELETE", "");
            // A first delete moves the item to the trash, so the local state follows. A later
            // deleteItem then goes through the /trash path.
            if (!trashed) {
                setTrashed(true);
            }
        }
        finally {
            setOtherHeaders("");
        }
    }

    /** Downloads the contents of a file. */
    public void downloadFile(){
        AbstractSequence url = new AbstractSequence();

        if (getItemType() == 1) {
            throw new ApiException(636, "The specified resource is a folder and cannot be downloaded.");
        }

        AbstractSequence header = new AbstractSequence();
        setRequestType(7, 0);
        checkResourceId();
        url.set("https://api.box.com/2.0/");
        url.append("files/");
        url.append(getId());
        url.append("/content");

        header.set(getOtherHeaders());

        try {
            // A fresh download (startByte 0) refuses to replace an existing local file unless
            // overwrite is set. A resumed download must append to that file, so the check is
            // skipped.
            if (startByte == 0) {
                if (!overwrite && new File(getOutputPath()).exists()) {
                    throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
                }
            }
            else {
                // A plain resume appends to the local file. An encrypted resume appends to
                // DownloadTempFile, because the ciphertext is only decrypted after all of it has
                // arrived.
                if (xPathValue.length() == 0 && iv.length() == 0 && key.length() == 0) {
                    if (getLocalFileLength() > 0) {
                        super.setAppend(true);
                    }
                }
                else {
                    if (downloadStream != null) {
                        // Decryption to a stream happens while the data flows in. Starting partway
                        // through the ciphertext is not supported, so this case is rejected before
                        // any request is sent.
                        throw new ApiException(672, "Resuming a download of an encrypted file to a stream is not supported.");
                    }
                    if (scratch2.length() > 0) {
                        super.setAppend(true);
                    }
                }
            }

            if (startByte > 0) {
                // The Range header is added after any caller headers, on a line of its own.
                // Example: startByte 1000 adds "Range: bytes=1000-\r\n".
                if (!(header.length() <= 0 || header.endsWith("\r\n"))) {
                    header.append("\r\n");
                }
                header.append("Range: bytes=");
                header.append(Long.toString(startByte));
                header.append("-\r\n");
            }
            if (xPathValue.length() > 0 || key.length() > 0 || iv.length() > 0) {

                if (downloadStream != null) {
                    ModeEngine decryptionEngineParams = createDecryptionEngine();
                    OutputStream fileOutputStream = downloadStream;

                    // With a download stream, decryption happens on the fly by wrapping the
                    // caller's stream.
                    super.setDownloadStream(new EncryptingOutputStream(fileOutputStream, decryptionEngineParams));
                }
                else {
                    // Without a stream, the ciphertext is first written to a temp file and
                    // decrypted after the transfer. A resumed download needs a temp file the
                    // caller named, because a new temp path would hold none of the bytes already
                    // received.
                    if (scratch2.length() == 0) {
                        if (startByte > 0) {
                            throw new ApiException(673, "DownloadTempFile must be specified when resuming " +
                                "download of an encrypted file.");
                        }
                        else {
                            this.createTempPath(scratch);
                            scratch2.set(scratch.getString());
                        }
                    }
                    super.setOutputPath(scratch2.getText());
                }
            }
            else if (downloadStream != null) {
                super.setDownloadStream(downloadStream);
            }
            else if (getLocalFileLength() > 0) {
                super.setOutputPath(getLocalPath());
            }

            prepareAuth(false);
            setOtherHeaders(header.getString());
            setContentType("");
            sendText(url.getString(), "GET", "");
        }
        finally {
            // Whatever happens, the base transfer state is restored: append mode off, extra
            // headers cleared, no target file, no stream.
            super.setAppend(false);
            setOtherHeaders("");
            super.setOutputPath("");
            // If the stream is not closed after the transfer, the decrypting wrapper is flushed so
            // its last block reaches the caller's stream. A flush failure is reported as a
            // decryption error.
            if (outputStream != null && outputStream instanceof EncryptingOutputStream) {
                if (!closeStreamAfterTransfer) {
                    try {
                        outputStream.flush();
                    }
                    catch (Exception e) {
                        throw new ApiException(2801, "Error during decryption.");
                    }
                }
            }
            
            super.setDownloadStream((OutputStream) null);
            
        }
        
        
        
        // With no file or stream target, the downloaded bytes become the item body.
        if (scratch2.length() == 0 && getLocalFileLength() == 0  && downloadStream == null) {
            byte[] bodyBytes = getTransferredData();
            body.setBytes(bodyBytes);    
        }

        // Decrypts the temp file into the local file, or into the body when no local file is set.
        // The temp file is then deleted and the setting cleared, so a later download gets a new
        // path.
        if (scratch2.length() > 0) {
            executeRequest(scratch2.getText(), false, null, 0, null);
            deleteFile(scratch2.getText());

            scratch2.clear();
        }            
    }

    /** Gets the metadata of the file. */
    public void getMetadata(){
        AbstractSequence url = new AbstractSequence();
        setRequestType(9, 1);
        appendMetadataPath(url);

        prepareAuth(true);
        setContentType("");
        sendText(url.getString(), "GET", "");
        parseItemList();
    }

    /** Gets a Preview URL for a file. */
    public String getPreviewLink(){
        AbstractSequence url = new AbstractSequence();

        if (getItemType() == 1) {
            throw new ApiException(636, "The specified resource is a folder and does not support preview links.");
        }

        setRequestType(10, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        url.append("?fields=expiring_embed_link");

        prepareAuth(true);
        setContentType("");
        sendText(url.getString(), "GET", "");
        // Only the url inside expiring_embed_link is returned. The item fields stay as they were.
        return getPathValue("/json/expiring_embed_link", "url");
    }

    /** Retrieves the information and the tags of this item.
    Items in the trash are read from the trash. */
    public void getItemInfo(){
        AbstractSequence url = new AbstractSequence();
        // Trashed items are read from /trash. The tags request and the info request use the same
        // URL.
        boolean trashed = isTrashed();
        setRequestType(8, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());

        if (trashed) {
            url.append("/trash");
        }

        loadTags(url.getString());
        // loadTags set the request type to 25. It is set back to 8 so that onEntryReceived handles
        // the info response.
        requestType = 8;
        prepareAuth(true);
        setContentType("");
        sendText(url.getString(), "GET", "");
        parseEntry(0);
    }

    /**
     * Returns an item's information based on a shared link.
     * @param sharedUrl The url of the shared item.
     * @param sharedPassword Password for the shared link.
     */
    public void getSharedItem(String sharedUrl, String sharedPassword){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence query = new AbstractSequence();
        setRequestType(11, 0);
        url.append("https://api.box.com/2.0/");
        url.append("shared_items");
        // The shared link and optional password go in a BoxApi header, sent with this request
        // only.
        query.append("BoxApi: shared_link=");
        query.append(sharedUrl);
        if (sharedPassword != null && lengthOf(sharedPassword) > 0) {
            query.append("&shared_link_password=");
            query.append(sharedPassword);
        }
        query.append("\r\n");
        try {
            setOtherHeaders(query.getString());
            prepareAuth(true);
            setContentType("");
            sendText(url.getString(), "GET", "");
        }
        finally {
            setOtherHeaders("");
        }
        parseEntry(0);
        parseSharedLink("/json/shared_link");
    }

    /** Retrieves the thumbnail.
    If the thumbnail is not yet available, RetryAfter is set and error 676 is thrown. */
    public void downloadThumbnail(){
        AbstractSequence url = new AbstractSequence();
        if (getItemType() == 1) {
            throw new ApiException(636, "The specified resource is a folder and does not support thumbnails.");
        }
        setRequestType(12, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        url.append("/thumbnail.");
        if (thumbnailType == 0) {
            url.append("jpg");
        }
        else {
            url.append("png");
        }
        url.append("?");
        if (thumbnailSize == 0) {
            url.append("min_height=32&min_width=32");
        }
        else if (thumbnailSize == 1) {
            url.append("min_height=94&min_width=94");
        }
        else if (thumbnailSize == 2) {
            url.append("min_height=160&min_width=160");
        }
        else if (thumbnailSize == 3) {
            url.append("min_height=320&min_width=320");
        }
        else if (thumbnailSize == 4) {
            url.append("min_height=64&min_width=64");
        }
        else if (thumbnailSize == 5) {
            url.append("min_height=128&min_width=128");
        }
        else if (thumbnailSize == 6) {
            url.append("min_height=256&min_width=256");
        }

        try {

            if (getLocalFileLength() > 0) {
                if (!overwrite && new File(getOutputPath()).exists()) {
                    throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
                }
                super.setOutputPath(getLocalPath());
            }

            // Sets the response stream directly, without the local-file clearing that the public
            // setter does. A null stream means the body is buffered.
            super.setDownloadStream(downloadStream);

            prepareAuth(false);
            setContentType("");
            sendText(url.getString(), "GET", "");
        }
        finally {
            super.setOutputPath("");
            // prepareAuth(true) is restored after the thumbnail GET, whose own request used false.
            prepareAuth(true);
            super.setDownloadStream((OutputStream) null);
        }

        // A Retry-After header means the thumbnail is still being generated. Its value is cut out
        // of the raw header text and kept for the RetryAfter setting, and the call then fails with
        // error 676. Example: "Retry-After: 5\r\n..." gives "5".
        retryAfter.set(getTransferredHeaders());
        if (retryAfter.indexOf("Retry-After:") > -1) {
            retryAfter.removeFirst(retryAfter.indexOf("Retry-After:") + lengthOf("Retry-After:"));
            retryAfter.substring(0, retryAfter.indexOfChar('\r'));
            retryAfter.trim();
            throw new ApiException(676, "The thumbnail is not yet available. Retry the request later.");
        }
        // A successful response clears any Retry-After value left from an earlier call.
        retryAfter.clear();

        if (scratch2.length() == 0 && getLocalFileLength() == 0  && downloadStream == null) {
            byte[] bodyBytes = getTransferredData();
            this.body.setBytes(bodyBytes);    
        }
    }

    /** Retrieves information about the current user.
    The user info and the space amount and usage are set from the response.*/
    public void getCurrentUser(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence status = new AbstractSequence();
        AbstractSequence role = new AbstractSequence();

        setRequestType(22, 2);
        url.set("https://api.box.com/2.0/");
        // The base URL already ends with "/", so this produces "2.0/users/me".
        url.append("users/me");
        setContentType("");
        sendText(url.getString(), "GET", "");

        setXPath("/json");
        user.setId(getRawValue("id"));
        user.setLogin(getRawValue("login"));
        user.setName(getRawValue("name"));
        user.setAddress(getRawValue("address"));
        user.setCreatedAt(getRawValue("created_at"));
        user.setModifiedAt(getRawValue("modified_at"));
        user.setMyTags(getRawValue("my_tags"));
        user.setPhone(getRawValue("phone"));
        status.set(getRawValue("status"));
        role.set(getRawValue("role"));
        user.setMaxUploadSize(getRawLong("max_upload_size"));

        // Status is compared without regard to case, but role is compared exactly. Unknown values
        // map to 0 in both cases.
        if (status.equalsIgnoreCase("active")) {
            user.setStatus(0);
        }
        else if (status.equalsIgnoreCase("inactive")) {
            user.setStatus(1);
        }
        else if (status.equalsIgnoreCase("cannot_delete_edit")) {
            user.setStatus(2);
        }
        else if (status.equalsIgnoreCase("cannot_delete_edit_upload")) {
            user.setStatus(3);
        }
        else {
            user.setStatus(0);
        }

        if (role.equalsString("user")) {
            user.setRole(0);
        }
        else if (role.equalsString("coadmin")) {
            user.setRole(1);
        }
        else if (role.equalsString("admin")) {
            user.setRole(2);
        }
        else {
            user.setRole(0);
        }

        spaceAmount = getRawLong("space_amount");
        spaceUsed = getRawLong("space_used");
    }

    /** Lists the items directly within the parent folder. */
    public void listFolderItems(){
        AbstractSequence url = new AbstractSequence();
        setRequestType(14, 0);
        url.set("https://api.box.com/2.0/");
        url.append("folders/");
        url.append(getParentId());
        url.append("/items");

        // Paging parameters are only added when a limit or a continuation offset is present. The
        // first unpaged call uses the server's default page size.
        if (getMaxResults() > 0 || itemFilter.length() > 0) {
            url.append("?");
            // The marker holds the next offset as digits. It is empty on the first page, and toInt
            // then gives the starting offset.
            appendPaging(url, getMaxResults(), itemFilter.toInt());
        }
        prepareAuth(true);
        setContentType("");
        executeList(url, "GET", requestBody);
        // Stores the offset of the next page, or empties the marker when the last page has been
        // read. An empty marker signals that the listing is complete.
        appendNextPage(itemFilter);
        // The object shows the first entry of the page. The other entries only arrive through
        // onEntryReceived.
        if (getEntryCount() > 0) {
            parseEntry(0);
        }
    }

    /** Lists the versions of this file.
    Not applicable to folders.*/
    public void listFileVersions(){
        AbstractSequence url = new AbstractSequence();
        if (getItemType() == 1) {
            throw new ApiException(636, "Revisions are not applicable to folders.");
        }

        setRequestType(15, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        url.append("/versions");

        prepareAuth(true);
        setContentType("");
        executeList(url, "GET", requestBody);
        if (getEntryCount() > 0) {
            parseEntry(0);
        }
    }

    /** Lists the items in the trash. */
    public void listTrashItems(){
        AbstractSequence url = new AbstractSequence();
        setRequestType(13, 0);
        url.set("https://api.box.com/2.0/");
        url.append("folders/trash/items");

        if (getMaxResults() > 0 || itemFilter.length() > 0) {
            url.append("?");
            appendPaging(url, getMaxResults(), itemFilter.toInt());
        }
        prepareAuth(true);
        setContentType("");
        executeList(url, "GET", requestBody);
        appendNextPage(itemFilter);
        if (getEntryCount() > 0) {
            parseEntry(0);
        }
    }

    /**
     * Locks the file, preventing users other than the lock owner from making changes to the file.
     * @param expirationDate The date and time at which the lock expires. 
     * @param allowDownload If false, downloads of the locked file are prevented.
     */
    public void setUrlInternal(String expirationDate, boolean allowDownload){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();
        AbstractSequence lock = new AbstractSequence();
        setRequestType(16, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());

        lock.append("{");
        appendJsonField(lock, "type", "lock", true);
        appendJsonField(lock, "expires_at", expirationDate, true);
        // is_download_prevented is written as a JSON boolean, not a string.
        if (!allowDownload) {
            appendJsonField(lock, "is_download_prevented", "true", false);
        }
        else {
            appendJsonField(lock, "is_download_prevented", "false", false);
        }
        lock.append("}");

        json.append("{");
        appendJsonField(json, "lock", lock.getString(), false);
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "PUT", json.getString());
        parseEntry(0);
    }

    /** Unlocks a file by removing the lock. */
    public void unlockFile(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence lock = new AbstractSequence();
        setRequestType(17, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());

        lock.append("{");
        // Sending "lock": null removes the lock.
        appendJsonField(lock, "lock", "null", false);
        lock.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "PUT", lock.getString());
        parseEntry(0);
    }

    /**
     * Moves and/or renames this item.
     * @param parentFolderId The id of the new parent folder, if any.
     * @param itemName The new name of the item, if any.
     */
    public void moveItem(String parentFolderId, String itemName){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();

        setRequestType(18, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());

        json.append("{");

        if (itemName != null && lengthOf(itemName) > 0) {
            appendJsonField(json, "name", itemName, true);
        }

        if (parentFolderId != null && lengthOf(parentFolderId) > 0) {
            AbstractSequence parent = new AbstractSequence();
            parent.append("{");
            appendJsonField(parent, "id", parentFolderId, true);
            parent.append("}");
            appendJsonField(json, "parent", parent.getString(), false);
        }

        // The body always contains "{", so the closing brace is always added. With no name and no
        // parent the body is "{}".
        if (json.length() > 0) {
            json.append("}");
        }

        prepareAuth(true);
        setContentType("application/json");
        // This class sends the move as a PUT to the item URL.
        sendText(url.getString(), "PUT", json.getString());
        parseEntry(0);
    }

    /** Makes the version given by the file version id the current version of the file. */
    public void promoteVersion(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();
        setRequestType(23, 0);
        checkResourceId();
        appendResourcePath(url);
        url.append(getId());
        url.append("/versions/current");

        json.append("{");
        appendJsonField(json, "type", "file_version", true);
        // The version to promote comes from fileVersionId, which listFileVersions fills in.
        appendJsonField(json, "id", getFileVersionId(), true);
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        sendText(url.getString(), "POST", json.getString());
        parseEntry(0);
    }

    /**
     * Searches for items matching the query.
     * @param query
     */
    public void searchItems(String query){
        AbstractSequence url = new AbstractSequence();
        setRequestType(24, 0);
        url.set("https://api.box.com/2.0/");
        url.append("search?query=");
        url.append(query);
        // Search results are paged with searchQuery, a separate marker from the folder and trash
        // listings.
        if (getMaxResults() > 0 || searchQuery.length() > 0) {
            url.append("&");
            appendPaging(url, getMaxResults(), searchQuery.toInt());
        }
        prepareAuth(true);
        setContentType("");
        executeList(url, "GET", requestBody);
        appendNextPage(searchQuery);
        if (getEntryCount() > 0) {
            parseEntry(0);
        }
    }

    /** Updates the metadata of the file with the operations of the metadata pairs. */
    public void updateMetadataPatch(){
        AbstractSequence url = new AbstractSequence();
        AbstractSequence opType = new AbstractSequence();
        AbstractSequence json = new AbstractSequence();
        AbstractSequence op = new AbstractSequence();
        setRequestType(19, 1);
        appendMetadataPath(url);

        json.append("[");
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) {
                json.append(",");
            }
            AbstractSequence path = new AbstractSequence();
            FieldPair pair = (FieldPair) pairs.get(i);
            // opType is reused across iterations. An unknown operation code leaves the previous op
            // name in place.
            appendOperation(opType, pair.getOperation());
            op.clear();
            op.append("{");
            appendJsonField(op, "op", opType.getString(), true);
            path.append("/");
            path.append(pair.getKey());
            appendJsonField(op, "path", path.getString(), true);
            // remove operations carry no value, as JSON Patch requires.
            if (!opType.equalsString("remove")) {
                appendJsonField(op, "value", pair.getValue(), true);
            }
            op.append("}");
            json.appendBytes(op.getBytes());
        }
        json.append("]");

        prepareAuth(true);
        setContentType("application/json-patch+json");
        sendText(url.getString(), "PUT", json.getString());
        // The content type goes back to JSON right away, so later requests do not inherit the
        // patch type.
        setContentType("application/json");
        parseItemList();
    }

    /** Updates the information of this item.
    For files, the content is uploaded as well when an upload stream, a local file or a body is set.*/
    public void updateItem(){
        AbstractSequence url = new AbstractSequence();
        // The item type is captured before the info PUT, because parseEntry may replace it from
        // the response.
        int itemType = getItemType();
        AbstractSequence json = new AbstractSequence();
        AbstractSequence parentIdJson = new AbstractSequence();
        AbstractSequence jSyncState = new AbstractSequence();
        AbstractSequence uploadPath = new AbstractSequence();

        setRequestType(20, 0);
        checkResourceId();
        // The body is saved before parseEntry clears it. It is put back after the PUT so it can
        // serve as upload content.
        uploadPath.setBytes(body.getBytes());
        appendResourcePath(url);
        url.append(getId());

        json.append("{");
        if (lengthOf(getName()) > 0) {
            appendJsonField(json, "name", getName(), true);
        }
        if (lengthOf(getDescription()) > 0) {
            appendJsonField(json, "description", getDescription(), true);
        }
        // getParentId always returns at least "0", so a parent is always sent.
        if (lengthOf(getParentId()) > 0) {
            parentIdJson.append("{");
            appendJsonField(parentIdJson, "id", getParentId(), true);
            parentIdJson.append("}");
            appendJsonField(json, "parent", parentIdJson.getString(), false);
        }
        if (itemType == 1) {
            appendSyncState(jSyncState, getSyncState());
            if (jSyncState.length() > 0) {
                appendJsonField(json, "sync_state", jSyncState.getString(), true);
            }
        }
        // tags holds the comma-separated list without brackets. It is wrapped here so it is sent
        // as a JSON array.
        if (lengthOf(getTags()) > 0) {
            AbstractSequence tagsJson = new AbstractSequence();
            tagsJson.append("[");
            tagsJson.append(getTags());
            tagsJson.append("]");
            appendJsonField(json, "tags", tagsJson.getString(), false);
        }
        json.append("}");

        prepareAuth(true);
        setContentType("application/json");
        try {

            appendIfMatch();
            sendText(url.getString(), "PUT", json.getString());
        }
        finally {
            setOtherHeaders("");
        }
        parseEntry(0);

        body.setBytes(uploadPath.getBytes());

        // Only files upload content. New content is sent when a stream, a local file or the saved
        // body is present, and the response updates the item.
        if (itemType == 0) {
            if (uploadStream != null || getLocalFileLength() != 0 || body.length() != 0) {
                sendUpload(getName(), true);
                parseEntry(0);
            }
        }
    }

    /** Uploads a new file into the parent folder.
    Returns the id of the new file. */
    public String uploadNewFile(String fileName){
        setRequestType(21, 0);
        if (lengthOf(fileName) == 0) {
            fileName = remoteFileName.getString();
        }
        // A new upload goes into getParentId(), which is the root "0" when no parent was set.
        sendUpload(fileName, false);
        return getId();
    }

    /** Builds the error message from the error response body. */
    @Override
    protected void onRecord(TextBuffer message) {

        // The error text is the top-level message, followed by each context_info error message
        // joined by ";".
        message.set(getPlainValue("/json/message"));
        AbstractSequence errorPath = new AbstractSequence();
        errorPath.set("/json/context_info/errors");
        if (hasXPath(errorPath.getString())) {
            message.append(": ");

            int errorCount = readCount(errorPath.getString());
            for (int i = 0; i < errorCount; i++) {
                if (i > 0) {
                    message.append(";");
                }

                errorPath.set("/json/context_info/errors/[");
                errorPath.appendInt(i + 1);
                errorPath.append("]/message");
                if (hasXPath(errorPath.getString())) {
                    message.append(getPlainValue(errorPath.getString()));
                }
            }
        }
        super.onRecord(message);
    }

    /** The number of entries received. */
    @Override
    public void setEntryCount(int value) {
        // For list responses, the count is taken from the number of JSON entries, and the value
        // passed in is ignored.
        int count = value;
        if (hasXPath("/json/entries")) {
            count = readCount("/json/entries");
        }
        super.setEntryCount(count);
    }

    /**
     * Sends a multipart upload. A new file (existing false) gets POST files/content with an
     * attributes part. A new version of an existing file gets POST files/{id}/content, guarded by
     * If-Match.
     */
    private void sendUpload(String shortName, boolean existing) {

        // The path used to upload the file.
        AbstractSequence url = new AbstractSequence();
        // The JSON attributes of the uploaded file.
        AbstractSequence jsonPart = new AbstractSequence();
        AbstractSequence itemLocation = new AbstractSequence();
        // The multipart header of the part holding the file content.
        AbstractSequence contentHeader = new AbstractSequence();
        AbstractSequence header = new AbstractSequence();

        // Fails early with 670 when the local file path is set but the file does not exist.
        checkUploadFile();

        url.set("https://upload.box.com/api/2.0/files/");

        if (existing) {
            url.append(getId());
            url.append("/");
        }

        url.append("content");

        jsonPart.append("{");
        appendJsonField(jsonPart, "name", shortName, true);

        itemLocation.append("{");
        appendJsonField(itemLocation, "id", getParentId(), true);
        itemLocation.append("}");

        appendJsonField(jsonPart, "parent", itemLocation.getString(), false);
        if (lengthOf(sendSocks5Auth()) > 0) {
            appendJsonField(jsonPart, "content_created_at", sendSocks5Auth(), true);
        }
        if (lengthOf(sendSocks5Begin()) > 0) {
            appendJsonField(jsonPart, "content_modified_at", sendSocks5Begin(), true);
        }
        jsonPart.append("}");

        // File Part.
        contentHeader.append("Content-Disposition: form-data; name=\"files\";filename=\"");
        contentHeader.append(shortName);
        contentHeader.append("\"\r\n");
        contentHeader.append("Content-Type: application/octet-stream\r\n");

        boolean deleteLocalTempFile = false;
        AbstractSequence localTempFile = new AbstractSequence();

        // Encrypted uploads are sent from an encrypted temporary file.
        if (getUploadSize() > 0 || uploadStream != null) {

            // With any encryption setting, the content is first encrypted into a temp file, which
            // is then uploaded in place of the plain content. deleteLocalTempFile makes sure the
            // temp file is removed in the finally block.
            if ((xPathValue.length() > 0 || iv.length() > 0 || key.length() > 0)) {
                deleteLocalTempFile = true;
                createTempPath(localTempFile);
                executeRequest(localTempFile.getString(), true, body.getBytes(), body.length(), uploadStream);
            }
        }

        header.set("Content-Disposition: form-data; name=\"");
        header.append("attributes\"\r\n");

        multipartBody.clear();
		// Each upload starts with an empty part list and no limit on its parts.
		multipartBody.setLimit(-1);
        // Only a new file gets the attributes part.
        if (!existing) {
            MultipartPart attributesPart = new MultipartPart();
            attributesPart.data = jsonPart.getBytes();
            attributesPart.setHeaders(header.getString());
            multipartBody.getParts().addElement(attributesPart);
        }

        // File content part.
        MultipartPart binaryPart = new MultipartPart();
        binaryPart.setHeaders(contentHeader.getString());
        multipartBody.getParts().addElement(binaryPart);


        try {

            // The MD5 hash must cover the exact bytes sent. A stream is therefore copied to a temp
            // file, because it cannot be read twice, and that copy is deleted afterwards.
            if (includeFileHash) {
                if (uploadStream != null) {
                    deleteLocalTempFile = true;
                }
                handleFailure(localTempFile);
            }
            // Only new versions are sent with If-Match, so a stale etag makes the upload fail.
            if (existing) {
                appendIfMatch();
            }

            sendMultipart(url.getString(), localTempFile.getString(), binaryPart);
        }
        catch (ApiException e) {
            throw e;
        }
        finally {

            // The temp file is removed, and headers, content type and upload source are reset,
            // even when the upload fails.
            if (deleteLocalTempFile) {
                deleteFile(localTempFile.getString());
            }
            setOtherHeaders("");
            setContentType("application/json");
            super.setInputPath("");
            super.setUploadStream((InputStream) null);
        }
        parseEntry(0);
    }

    private void sendMultipart(String url, String fileName, MultipartPart part) {

        // A stream is sent directly only when there is no temp file and no hashing. Otherwise the
        // content comes from a file or from the body bytes.
        if (includeFileHash || uploadStream == null || lengthOf(fileName) > 0) {

            if (lengthOf(fileName) > 0) {
                // Use the temp file
                part.setFileName(fileName);
                sendMultipartBody(url, part);
            }
            else if (getLocalFileLength() > 0) {
                // Use the local file.
                part.setFileName(getOutputPath());
                sendMultipartBody(url, part);
            }
            else if (body.length() > 0) {
                // User set the Body directly.
                part.data = body.getBytes();
                sendMultipartBody(url, part);
            }
            else {
                sendMultipartBody(url, part);
            }

        }
        else {
            part.inputStream = uploadStream;
            sendMultipartBody(url, part);
        }
    }

    /** The JSON parts of this class are AbstractSequence buffers: the field goes through the TextBuffer form of the base. */
    public void appendJsonField(AbstractSequence temp, String key, String value, boolean quote) { TextBuffer t = new TextBuffer(); t.setText(temp.getText()); appendJsonField(t, key, value, quote); temp.setText(t.getText()); }

    private void deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        try {

            File file = new File(path);
            // The delete is best effort. A failure to delete is ignored.
            file.delete();
        }
        catch (Exception e) {
        }
    }

    /**
     * The body takes precedence over the local file. A local file that does not exist counts as 0
     * bytes.
     */
    private long getUploadSize() {
        long fileLength = 0;
        if (body.length() != 0) {
            fileLength = body.length();
        }
        else if (getLocalFileLength() != 0) {
            File file = new File(getOutputPath());
            if (!file.exists()) {
                return 0;
            }
            fileLength = file.length();
        }
        return fileLength;
    }

    private void checkUploadFile() {
        String file = getLocalPath();
        if (lengthOf(file) > 0 && !new File(file).exists()) {
            throw new ApiException(670, "Cannot open file \"" + file + "\" for reading.");
        }
    }

    private void checkResourceId() {
        if (lengthOf(getId()) <= 0) {
            throw new ApiException(674, "ResourceId is required.");
        }
    }

    /** Adds the Content-MD5 header of the upload content; stream content is first written to a temporary file. */
    private void handleFailure(AbstractSequence localTempFile) {

        AbstractSequence hashValue = new AbstractSequence();

        if (uploadStream != null && localTempFile.length() == 0) {
            AbstractSequence which = new AbstractSequence();

            createTempPath(which);
            localTempFile.set(which.getString());
            OutputStream fos = null;
            try {
                fos = new FileOutputStream(localTempFile.getString());
                byte[] bytes = new byte[65536];
                int len;
                // Copies the stream in 64 KiB chunks until read returns a value of 0 or less.
                while ((len = uploadStream.read(bytes)) > 0) {
                    fos.write(bytes, 0, len);
                }
            }
            catch (FileNotFoundException e) {
                throw new ApiException(671, "Cannot create file \"" + localTempFile + "\".");
            }
            catch (IOException e) {
                throw new ApiException(675, "Cannot write to file \"" + localTempFile + "\".");
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException ex) {
                    }
                }

            }
        }

        // The hash is taken from the temp file if one exists, otherwise from the local file,
        // otherwise from the body. The same order decides what sendMultipart sends.
        Md5Calculator calculator = new Md5Calculator(this, lock);
        if (localTempFile.length() > 0) {
            calculator.setInputFile(localTempFile.getString());
        }
        else if (getLocalFileLength() > 0) {
            calculator.setInputFile(getLocalPath());
        }
        else {
            calculator.setInputBytes(body.getBytes());
        }
        calculator.setFormat(0);
        calculator.compute();

        hashValue.set(calculator.getResult());
        AbstractSequence md5 = new AbstractSequence();
        md5.append(getOtherHeaders());
        if (!(md5.length() <= 0 || md5.endsWith("\r\n"))) {
            md5.append("\r\n");
        }
        md5.append("Content-MD5: ");
        // The digest is lower-cased and added after any existing headers, on a line of its own.
        hashValue.lowerCase();
        md5.append(hashValue.getString());
        md5.append("\r\n");
        setOtherHeaders(md5.getString());
    }

    private void setRequestType(int type, int subtype) {
        requestType = type;
        requestSubtype = subtype;
        // A download (type 7) prepares the base for a file transfer. Every other type prepares an
        // ordinary request.
        if (type == 7) {
            applyLimit();
        }
        else {
            resetLimit();
        }
    }

    /**
     * Obtains a unique path in TempPath. The created file is deleted right away, so callers get a
     * path that does not exist yet.
     */
    private void createTempPath(AbstractSequence value) {

        File temp = TempFileFactory.createTempFile(lastValue.getText());
        String path = temp.getAbsolutePath();
        temp.delete();

        value.set(path);
    }

    /** Encrypts the upload content into outFile, or decrypts outFile into the local file or the body. */
    private void executeRequest(String outFile, boolean encrypt, byte[] bytes,
                                int bytesLen, InputStream inStream) {

        KeySizeSetting uploadRequest = new KeySizeSetting(null, lock);

        // Encrypt mode reads from the stream, the body bytes or the local file and writes outFile.
        // Decrypt mode reads outFile and writes the local file, or returns bytes when no local
        // file is set.
        if (encrypt) {

            if (inStream != null) {
                uploadRequest.setCloseInputAfter(closeStreamAfterTransfer);
                uploadRequest.setInputStream(inStream);
                uploadRequest.setOutputFile(outFile);
            }
            else if (bytesLen > 0) {
                uploadRequest.setInputData(bytes);
                uploadRequest.setOutputFile(outFile);
            }
            else {
                uploadRequest.setInputFile(getLocalPath());
                uploadRequest.setOutputFile(outFile);
            }
        }
        else {

            uploadRequest.setInputFile(outFile);
            if (getLocalFileLength() > 0) {
                uploadRequest.setOverwrite(overwrite);
                uploadRequest.setOutputFile(getLocalPath());
            }
        }
        uploadRequest.setAlgorithm(getEncryptionType());
        if (xPathValue.length() > 0) {
            uploadRequest.setKeyPassword(getXPathValue());
        }
        else {
            TextBuffer key = new TextBuffer();
            TextBuffer iv = new TextBuffer();
            // The key and IV are decoded from their stored form before use. A password, when set,
            // is used instead of them.
            decodeBytes(this.key.getBytes(), key);
            decodeBytes(this.iv.getBytes(), iv);
            uploadRequest.setKey(key.getBytes());
            uploadRequest.setIv(iv.getBytes());
        }

        if (encrypt) {
            uploadRequest.encrypt();
        }
        else {
            uploadRequest.decrypt();
            // With no local file, the decrypted bytes become the item body.
            if (getLocalFileLength() == 0) {
                body.setBytes(uploadRequest.getOutputData());
            }
        }

        uploadRequest.setOverwrite(false);
    }

    private void appendSharedLink(AbstractSequence json) {
        AbstractSequence permissions = new AbstractSequence();
        json.append("{");
        // Access 0 produces a nested {"shared_link":{}} object. Any other value sends access, the
        // optional password and expiry, and both permissions.
        if (sharedLink.getRowCount() == 0) {
            appendJsonField(json, "shared_link", "{}", false);
            json.append("}");
        }
        else {
            appendJsonField(json, "access", getSharingAccessName(sharedLink.getRowCount()), true);
            if (lengthOf(sharedLink.getLanguage()) > 0) {
                appendJsonField(json, "password", sharedLink.getLanguage(), true);
            }
            if (lengthOf(sharedLink.getServerName()) > 0) {
                appendJsonField(json, "unshared_at", sharedLink.getServerName(), true);
            }

            permissions.append("{");
            appendJsonField(permissions, "can_download", sharedLink.isReady() ? "true" : "false", false);
            appendJsonField(permissions, "can_preview", sharedLink.isClosed() ? "true" : "false", false);
            permissions.append("}");

            appendJsonField(json, "permissions", permissions.getString(), false);
            json.append("}");
        }
    }

    private void appendResourcePath(AbstractSequence url) {
        url.set("https://api.box.com/2.0/");
        if (getItemType() == 1) {
            url.append("folders/");
        }
        else {
            url.append("files/");
        }
    }


    private void appendMetadataPath(AbstractSequence url) {

        checkResourceId();
        url.set("https://api.box.com/2.0/");
        url.append("files/");
        url.append(getId());
        url.append("/metadata/");
        url.append("global");
        url.append("/");
        url.append("properties");
    }

    /**
     * Replaces the pairs with each top-level field of the metadata response. Fields whose names
     * start with "$" are left out.
     */
    private void parseItemList() {

        AbstractSequence path = new AbstractSequence();
        AbstractSequence jsonPath = new AbstractSequence();
        pairs.clear();
        int count = readCount("/json");
        for (int i = 0; i < count; i++) {
            jsonPath.set("/json/[");
            jsonPath.appendInt(i + 1);
            jsonPath.append("]");
            setXPath(jsonPath.getString());

            path.set(getXElement());
            // Names starting with "$" are Box's own fields.
            if (!path.startsWith("$")) {
                FieldPair pair = new FieldPair();
                pair.setKey(path.getString());
                pair.setValue(getPlainValue(jsonPath.getString()));
                pairs.add(pair);
            }

        }
    }

    private void appendOperation(AbstractSequence opType, int operation) {

        if (operation == 0) {
            opType.set("add");

        }
        else if (operation == 1) {
            opType.set("replace");
        }
        else if (operation == 2) {
            opType.set("remove");
        }
    }

    /**
     * Maps 0 to 2 onto the API names and 3 to an empty name. Any other value leaves the target
     * unchanged.
     */
    private void appendSyncState(AbstractSequence value, int state) {
        if (state == 0) {
            value.set("synced");
        }
        else if (state == 1) {
            value.set("not_synced");
        }
        else if (state == 2) {
            value.set("partially_synced");
        }
        else if (state == 3) {
            value.set("");
        }
    }

    private void sendMultipartBody(String url, MultipartPart localPart) {

        boolean isFileMode = false;
        // When UploadTempFile is set, the multipart body is written to that file and streamed from
        // there instead of being built in memory.
        if (uploadTempFile.length() > 0) {
            isFileMode = true;
            // Write the multipart body to the upload temp file and send it from there.
            multipartBody.setTempFilePath(uploadTempFile.getString());
            multipartBody.writeToFile();
            super.setInputPath(uploadTempFile.getString());
        }
        else {
            multipartBody.writeToBytes();
        }

        AbstractSequence multipartSubType = new AbstractSequence();
        // The boundary is quoted in the Content-Type header and must match the boundary
        // MultipartBody used while writing.
        multipartSubType.set("multipart/form-data; boundary=\"");
        multipartSubType.append(multipartBody.getBoundary());
        multipartSubType.append("\"");
        setContentType(multipartSubType.getString());

        prepareAuth(true);	
        if (isFileMode) {
            sendText(url, "POST", "");
        }
        else {
            sendBytes(url, "POST", multipartBody.getBytes());
        }
    }

    /**
     * Adds If-Match only when an etag is known. Without one, the request goes out unconditionally.
     */
    private void appendIfMatch() {
        AbstractSequence header = new AbstractSequence();
        String localEtag = getEtag();
        header.append(getOtherHeaders());
        if (lengthOf(localEtag) > 0) {
            if (!(header.length() <= 0 || header.endsWith("\r\n"))) {
                header.append("\r\n");
            }
            header.append("If-Match: ");
            header.append(localEtag);
            header.append("\r\n");
            setOtherHeaders(header.getString());
        }
    }

    private void appendNextPage(AbstractSequence marker) {

        try {
            // Defaults in case the response has no paging fields. An exception leaves the marker
            // cleared, which ends the paging.
            int totalItemCount = 0, maxResults = 100, pageStart = 0;
            marker.clear();
            totalItemCount = getIntValue("/json/total_count");
            maxResults = getIntValue("/json/limit");
            pageStart = getIntValue("/json/offset");
            // Example: offset 0, limit 100, total_count 250 gives marker "100". At offset 200
            // nothing is set, because 300 is not below 250.
            if (pageStart + maxResults < totalItemCount) {
                marker.appendInt(maxResults + pageStart);
                // The page size the server reports is kept, so later pages ask for the same limit.
                setMaxResults(maxResults);
            }
        }
            // ignore any parser exceptions when trying to resolve paging.
        catch (ApiException e) {
        }
    }


    private void appendPaging(AbstractSequence url, int limit, int offset) {
        // A negative limit becomes 10485760, so the server applies its own cap.
        if (limit < 0) {
            limit = 10 * 1024 * 1024; // No limit given; use a large one.
        }
        url.append("limit=");
        url.appendInt(limit);
        url.append("&offset=");
        url.appendInt(offset);
    }

    private String getSharingAccessName(int access) {
        switch (access) {
            case 0:
                return "null";
            case 1:
                return "open";
            case 2:
                return "company";
            case 3:
                return "collaborators";
            default:
                return "null";
        }

    }
    
    @Override
    public void onEntry(int position){
        // Only item requests (subtype 0) are forwarded, and never the tags lookup (type 25).
        // Metadata and user responses are not item entries.
        if (requestSubtype == 0 && requestType != 25) {
            parseEntry(position);
            // Files not matching the FileFilter mask are not reported; folders always are.
            if (getItemType() == 0 && fileFilter.length() > 0 && !WildcardMatcher.matches(getName(), fileFilter.getString())) {
                return;
            }
            onHeader(isTrashed(), getEtag(), getId(), getName(), getFileVersionId(), getItemType());
        }
    }
    

    // public notification.

    public void onHeader(boolean trashed, String etag, String id, String name,
                         String fileVersionId, int itemType) {
        if (listener != null) {
            listener.onHeader(trashed, etag, id, name, fileVersionId, itemType);
        }
    }

    
    @Override
    public void onBlockStart(int id){
		if (listener != null)
				listener.onBlockStart(id);
    }

    @Override
    public void writeCode(int id, String code){
		if (listener != null)
				listener.writeCode(id, code);
    }

    @Override
    public void onBlockEnd(int id){
		if (listener != null)
				listener.onBlockEnd(id);
    }

    @Override
    public void setAlias(String alias){
		if (listener != null)
				listener.setAlias(alias);
    }

    @Override
    public void readBlock(byte[] cert, String certEncoded, String subjectDN, String localConfig, boolean[] act){
		if (listener != null)
				listener.readBlock(cert, certEncoded, subjectDN, localConfig, act);
    }

    @Override
    public void onData(int dataLength, long bytesTotal, int percentDone, byte[] text){
		if (listener != null)
				listener.onData(dataLength, bytesTotal, percentDone, text);
    }

    /**
     * Gets or sets the value of a configuration setting.
     * @param configEntry The configuration setting to access.
     */
    @Override
    protected String getOrSetProperty(ConfigEntry configEntry) throws ApiException{

        // Each known setting is read or written here. A set falls through and returns "".
        // ResourceSequenceId and RetryAfter ignore writes, and unknown names go to the base class.
        if (configEntry.hasName("EncryptionKey")) {
            if (configEntry.isGet()) {
                return getKey();
            }
            setKey(configEntry.getValue());
        }
        else if (configEntry.hasName("EncryptionIV")) {
            if (configEntry.isGet()) {
                return getIv();
            }
            setIv(configEntry.getValue());
        }
        else if (configEntry.hasName("TempPath")) {
            if (configEntry.isGet()) {
                return getLastValue();
            }
            setLastValue(configEntry.getValue());
        }
        else if (configEntry.hasName("DownloadTempFile")) {
            if (configEntry.isGet()) {
                return scratch2.getText();
            }
            scratch2.set(configEntry.getValue());
        }
        else if (configEntry.hasName("UploadTempFile")) {
            if (configEntry.isGet()) {
                return uploadTempFile.getString();
            }
            uploadTempFile.set(configEntry.getValue());
        }
        else if (configEntry.hasName("IncludeFileHash")) {
            if (configEntry.isGet()) {
                return (this.includeFileHash ? "True" : "False");
            }
            this.includeFileHash = configEntry.getBooleanValue();
        }
        else if (configEntry.hasName("ResourceClientCreatedDate")) {
            if (configEntry.isGet()) {
                return sendSocks5Auth();
            }
            configureProxy(configEntry.getValue());
        }
        else if (configEntry.hasName("ResourceClientModifiedDate")) {
            if (configEntry.isGet()) {
                return sendSocks5Begin();
            }
            findProxyServer(configEntry.getValue());
        }
        else if (configEntry.hasName("ResourceSequenceId")) {
            if (configEntry.isGet()) {
                return getSequenceId();
            }
        }
        else if (configEntry.hasName("RetryAfter")) {
            if (configEntry.isGet()) {
                return retryAfter.getString();
            }

        }
        else {
            return super.getOrSetProperty(configEntry);
        }

        return("");
    }

}
