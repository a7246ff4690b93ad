/*
 * Wraps the Drive v3 REST endpoints for files, permissions, changes and parents behind
 * property-style accessors and action methods, using five child request clients that each hold one
 * resource's URL and parsed records. Action methods set currentIndex to pick a client, build a
 * URL, send, and then set the record index to 0 so that the getters read from the result.
 * Per-record callbacks land in onOperationComplete, which uses currentIndex to fill the changes,
 * parents or listed-items vectors and raise events. Events are routed through the notify methods
 * to whichever of the delegate listener or sink the constructor chose. Uploads go through
 * resumable sessions, either in one body or in fragmentSize chunks that can resume from StartByte.
 * Downloads save raw bytes or export Google documents, and encryption settings send content
 * through a temporary file or a decrypting stream wrapper.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Google Drive v3 client for files, permissions, parents and changes, with chunked and encrypted transfers.
 */
public class DriveConnector extends XmlQueryNode implements TransferListener2 {
    /**
     * One request client per resource: fileClient for file metadata, uploads and downloads,
     * permissionClient for a file's permissions, changesClient for the changes feed, parentClient
     * for a file's parent list, and listClient for child listings and add/remove-parent calls;
     * currentIndex names the active one.
     */
    protected XmlNode fileClient, permissionClient, changesClient, parentClient, listClient;

    /**
     * Filled record by record in onOperationComplete (changes under index 2, listedItems under
     * index 4) or by loadParents; each is cleared before a new listing, and parents is also the
     * list that writeParents puts back into the file entry.
     */
    private Vector changes = new Vector(), parents = new Vector(), listedItems = new Vector();

    /**
     * When no local path or stream is set, uploads read from this buffer and downloads and exports
     * leave their bytes here; its length also takes part in choosing the upload source.
     */
    private DynamicByteBuffer content = new DynamicByteBuffer();    // In-memory upload/download content.

    private boolean overwrite, includeFiles, includeFolders, listOnlyRootItems;
    private TextBuffer textBuffer = new TextBuffer();
    private boolean uploadFlag;
    private TextBuffer ownerName = new TextBuffer(), ownerEmail = new TextBuffer();

    /**
     * setLocalPath derives the MIME type from this path's extension, and downloadFile may append
     * an export extension to it before saving.
     */
    private TextBuffer2 localFile = new TextBuffer2();  // returned as LocalFile.

    /**
     * Filled by appendRawLog and cleared by clearRawLog only while transfer tracing is on; read
     * back through the RawRequest and RawResponse settings.
     */
    private TextBuffer rawRequest = new TextBuffer();
    private TextBuffer rawResponse = new TextBuffer();
    /**
     * URL of the current resumable upload session, taken from the Location header after the
     * session is opened; body and chunk uploads and resumeUpload all send to it.
     */
    private TextBuffer resumeUrl = new TextBuffer();
    private TextBuffer pendingUrl = new TextBuffer();
    /**
     * Besides the ParentId property, listChanges keeps the next start page token here; setParentId
     * and setChangesUrl prevent it and the changes URL from being non-empty together.
     */
    private TextBuffer parentId = new TextBuffer();
    private boolean includeFolderProperties, resumable;
    /**
     * Byte offset to resume from, shared by uploads and downloads; a completed transfer resets it
     * to 0, and checkResumeRange moves it past the range the server reports.
     */
    private long startByte;
    /**
     * Bytes per upload chunk; resetState sets the default and the FragmentSize setting can change
     * it.
     */
    private int fragmentSize;
    /**
     * Progress counters for chunked uploads, passed to onProgress and reset to 0 when an upload
     * completes.
     */
    private int chunkIndex, chunkCount;
    /**
     * Export formats per Google document kind, each a plain extension or an "extension,mime" pair;
     * resolveExportMime turns them into the export MIME type and file extension.
     */
    private TextBuffer docsExportFormat = new TextBuffer(), drawingsExportFormat = new TextBuffer(), sheetsExportFormat = new TextBuffer(), slidesExportFormat = new TextBuffer();

    /**
     * At most one of these two is non-null, as chosen in the constructor.
     */
    private TransferListener2 delegateListener = null;
    private DriveEventSink delegateSink = null;
    private InputStream uploadStream = null;
    private OutputStream downloadStream = null;

    /**
     * Selects the key and IV sizes in generateKeyAndIv and the engine in createDecryptor; the
     * values 0 to 9 are handled there.
     */
    private int encryptionType;
    private TextBuffer encryptionKey = new TextBuffer();
    private TextBuffer encryptionIv = new TextBuffer();
    private TextBuffer encryptionPassword = new TextBuffer();
    private TextBuffer tempPath = new TextBuffer();
    /**
     * Intermediate file for encrypted downloads: the ciphertext lands here, is decrypted into the
     * local file or memory, and is then deleted. The caller must name it to resume an encrypted
     * download.
     */
    private TextBuffer downloadTempFile = new TextBuffer();

    /**
     * The sink is used as a TransferListener2 if it implements one, otherwise as a DriveEventSink;
     * never both.
     */
    public DriveConnector(Object sink, Object listener) {
        super(sink, listener);
        if ((sink instanceof TransferListener2)) {
            delegateListener = (TransferListener2) sink;
        } else if (((sink instanceof DriveEventSink))) {
            delegateSink = (DriveEventSink) sink;
        }
        try {
            uploadFlag = true;
            includeFiles = true;
            includeFolders = true;
            includeFolderProperties = false;
            listOnlyRootItems = false;
            // All five clients share the same sink and listener and receive this object as their
            // third argument; each is then added to childNodes.
            fileClient = new XmlNode(sink, listener, this);
            permissionClient = new XmlNode(sink, listener, this);
            changesClient = new XmlNode(sink, listener, this);
            parentClient = new XmlNode(sink, listener, this);
            listClient = new XmlNode(sink, listener, this);
            childNodes.add(fileClient);
            childNodes.add(permissionClient);
            childNodes.add(changesClient);
            childNodes.add(parentClient);
            childNodes.add(listClient);
            // resetState needs the clients to exist, since it sets their base URLs, item paths and
            // page-size parameter names.
            resetState();
        } catch (ApiException e) {
        }
    }

    /**
     * Restores per-operation state: clears buffers and vectors, resets resume, chunk and
     * encryption settings, reapplies base URLs and item paths, and restores the default export
     * formats. The include flags, includeFolderProperties, downloadTempFile and the delegates keep
     * their values.
     */
    private void resetState(){
        currentIndex = 0;
        overwrite = false;
        resumable = false;
        encryptionType = 0;
        // Default chunk size in bytes, used by uploadFileData and uploadChunk.
        fragmentSize = 10485760;
        chunkIndex = chunkCount = 0;
        startByte = 0;
        changes.clear();
        parents.clear();
        listedItems.clear();
        content.clear();
        localFile.clear();
        resumeUrl.clear();
        pendingUrl.clear();
        textBuffer.clear();
        ownerName.clear();
        ownerEmail.clear();
        fileClient.setUrl("https://www.googleapis.com/drive/v3/files");
        changesClient.setUrl("https://www.googleapis.com/drive/v3/changes");
        encryptionKey.clear();
        encryptionIv.clear();
        encryptionPassword.clear();
        tempPath.clear();
        parentId.clear();
        docsExportFormat.set("docx");
        drawingsExportFormat.set("png");
        sheetsExportFormat.set("xlsx");
        slidesExportFormat.set("pptx");
        // Each client is given the response array for its own resource: files, changes, parents or
        // permissions.
        fileClient.setItemsPath("/json/files");
        changesClient.setItemsPath("/json/changes");
        listClient.setItemsPath("/json/files");
        parentClient.setItemsPath("/json/parents");
        permissionClient.setItemsPath("/json/permissions");
        // pageSize is the v3 parameter that caps a page of results; permissionClient gets no
        // result-limit parameter.
        changesClient.setResultLimitParam("pageSize");
        fileClient.setResultLimitParam("pageSize");
        listClient.setResultLimitParam("pageSize");
        parentClient.setResultLimitParam("pageSize");
        uploadStream = null;
        downloadStream = null;
    }

    public boolean getIncludeFiles() {
        return includeFiles;
    }

    public void setIncludeFiles(boolean value) {
        this.includeFiles = value;
    }

    public boolean getIncludeFolders() {
        return includeFolders;
    }

    public void setIncludeFolders(boolean value) {
        this.includeFolders = value;
    }

    public boolean getListOnlyRootItems() {
        return listOnlyRootItems;
    }

    public void setListOnlyRootItems(boolean value) {
        this.listOnlyRootItems = value;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(int value) {
        encryptionType = value;
    }

    public String getEncryptionKey() {
        return encryptionKey.value();
    }

    /**
     * Key and IV are kept in encoded form and decoded through decryptKey each time they are used.
     */
    public void setEncryptionKey(String value) {
        encryptionKey.set(value);
    }

    public String getEncryptionIv() {
        return encryptionIv.value();
    }

    public void setEncryptionIv(String value) {
        encryptionIv.set(value);
    }

    public String getEncryptionPassword() {
        return encryptionPassword.value();
    }

    public void setEncryptionPassword(String value) {
        encryptionPassword.set(value);
    }

    public String getTempPath() {
        return tempPath.value();
    }

    public void setTempPath(String value) {
        tempPath.set(value);
    }

    public boolean isResumable() {
        return resumable;
    }

    /**
     * When on, createFile sends fragmentSize chunks that can be resumed, and writeUploadHeaders
     * adds X-Upload-Content-Length. When off, the body goes out in a single request.
     */
    public void setResumable(boolean value) {
        resumable = value;
    }

    public String getResumeUrl() {
        return resumeUrl.value();
    }

    /**
     * Set this to a session URL from an earlier run before calling resumeUpload or a resumed
     * createFile.
     */
    public void setResumeUrl(String value) {
        resumeUrl.set(value);
    }

    public long getStartByte() {
        return startByte;
    }

    /**
     * A positive value makes downloadFile send a Range request, and makes a resumable createFile
     * skip ahead in its source instead of opening a new session.
     */
    public void setStartByte(long value) {
        startByte = value;
    }

    public int getItemCount() {
        return fileClient.getRequestCount();
    }

    public String getCreatedTime() {
        return fileClient.getEntryValue("createdTime");
    }

    public String getRequestUrl() {
        return fileClient.sendHttpConnect();
    }

    public void setRequestUrl(String value) {
        fileClient.findProxyServer(value);
    }

    public String getChangesUrl() {
        return changesClient.sendHttpConnect();
    }

    public void setChangesUrl(String value) {
        // ChangesUrl and ParentId are kept exclusive: a non-empty changes URL first empties a
        // non-empty ParentId. setParentId does the reverse. Neither call loops, because each
        // clears the other only with an empty value.
        if (lengthOf(value) > 0 && lengthOf(getParentId()) > 0) {
            setParentId("");
        }
        changesClient.findProxyServer(value);
    }

    public String getListUrl() {
        return listClient.sendHttpConnect();
    }

    public void setListUrl(String value) {
        listClient.findProxyServer(value);
    }

    public String getPermissionsUrl() {
        return permissionClient.sendHttpConnect();
    }

    public void setPermissionsUrl(String value) {
        permissionClient.findProxyServer(value);
    }

    public String getParentId() {
        return parentId.value();
    }

    public void setParentId(String value) {
        // Mirror of setChangesUrl: a non-empty ParentId empties the changes URL, so the next
        // listChanges starts from this value.
        if (lengthOf(value) > 0 && lengthOf(getChangesUrl()) > 0) {
            setChangesUrl("");
        }
        parentId.set(value);
    }

    public Vector getListedItems() {
        return listedItems;
    }

    public Vector getChanges() {
        return changes;
    }

    public byte[] getContent() {
        return content.toBytes();
    }

    public void setContent(byte[] data) {
        content.set(data);
    }

    public Vector getParents2() {
        return parents;
    }

    public String getDescription() {
        return fileClient.getEntryValue("description");
    }

    public void setDescription(String value) {
        fileClient.setEntryValue("description", value, true);
    }

    public String getFileExtension() {
        return fileClient.getEntryValue("fileExtension");
    }

    public String getFileId() {
        return fileClient.getEntryValue("id");
    }

    public void setFileId(String value) {
        fileClient.setEntryValue("id", value, true);
    }

    public String getWebViewLink() {
        return fileClient.getEntryValue("webViewLink");
    }

    public String getIconLink() {
        return fileClient.getEntryValue("iconLink");
    }

    public int getPageIndex() {
        return fileClient.getResultCode();
    }

    public void setPageIndex(int value) {
        setPageAndRefresh(value, false);
    }

    /**
     * Moves fileClient to the given record index and rebuilds the parents vector from that
     * record's parents field, so getParents2 follows the selected file.
     */
    public void setPageAndRefresh(int value, boolean autoRefresh) {
        fileClient.setResultCodeFlag(value, autoRefresh);
        loadParents(false);
    }

    /**
     * Returns 1 only for the Drive folder MIME type, and 0 for anything else, including a missing
     * MIME type.
     */
    public int isFolder() {
        if (compare(getMimeType(), "application/vnd.google-apps.folder") == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Only 1 has an effect; any other value leaves the MIME type unchanged, so this cannot turn a
     * folder back into a file.
     */
    public void setFolder(int value) {
        if (value == 1) {
            setMimeType("application/vnd.google-apps.folder");
        }
    }

    public boolean getViewersCanCopyContent() {
        return fileClient.getBoolean("viewersCanCopyContent");
    }

    public boolean getStarred() {
        return fileClient.getBoolean("starred");
    }

    public boolean getTrashed() {
        return fileClient.getBoolean("trashed");
    }

    public boolean getViewedByMe() {
        return fileClient.getBoolean("viewedByMe");
    }

    public void setViewersCanCopyContent(boolean value) {
        fileClient.setUrlInternal("viewersCanCopyContent", value);
    }

    public void setStarred(boolean value) {
        fileClient.setUrlInternal("starred", value);
    }

    public void setTrashed(boolean value) {
        fileClient.setUrlInternal("trashed", value);
    }

    public String getMd5Checksum() {
        return fileClient.getEntryValue("md5Checksum");
    }

    public String getMimeType() {
        return fileClient.getEntryValue("mimeType");
    }

    public void setMimeType(String value) {
        fileClient.setEntryValue("mimeType", value, true);
    }

    public String getModifiedTime() {
        return fileClient.getEntryValue("modifiedTime");
    }

    public String getOriginalFilename() {
        return fileClient.getEntryValue("originalFilename");
    }

    /**
     * Reads displayName from the first entry of the owners array. The buffer is cleared first, so
     * a file without owners or without that field yields an empty string rather than an earlier
     * owner's name.
     */
    public String getOwnerName() {
        ownerName.clear();
        SignerBase2 owner = fileClient.findEntry("owners");
        if (owner != null && owner.childCount() > 0) {
            SignerBase2 item = fileClient.findChild(owner.getChild(0), "displayName");
            if (item != null) {
                ownerName.set(item.getValue());
            }
        }
        return ownerName.value();
    }

    /**
     * Same lookup as getOwnerName, reading emailAddress from the first owner.
     */
    public String getOwnerEmail() {
        ownerEmail.clear();
        SignerBase2 owner = fileClient.findEntry("owners");
        if (owner != null && owner.childCount() > 0) {
            SignerBase2 item = fileClient.findChild(owner.getChild(0), "emailAddress");
            if (item != null) {
                ownerEmail.set(item.getValue());
            }
        }
        return ownerEmail.value();
    }

    /**
     * The size field is held as text, so it is parsed into a long through a TextBuffer.
     */
    public long getFileSize() {
        TextBuffer buf = new TextBuffer();
        buf.append(fileClient.getEntryValue("size"));
        return buf.toLong();
    }

    public String getName() {
        return fileClient.getEntryValue("name");
    }

    public void setName(String value) {
        fileClient.setEntryValue("name", value, true);
    }

    public int getPermissionCount() {
        return permissionClient.getRequestCount();
    }

    public String getPermissionId() {
        return permissionClient.getEntryValue("id");
    }

    public void setPermissionId(String value) {
        permissionClient.setEntryValue("id", value, true);
    }

    public String getEmailAddress() {
        return permissionClient.getEntryValue("emailAddress");
    }

    public void setEmailAddress(String value) {
        permissionClient.setEntryValue("emailAddress", value, true);
    }

    public String getDomain() {
        return permissionClient.getEntryValue("domain");
    }

    public void setDomain(String value) {
        permissionClient.setEntryValue("domain", value, true);
    }

    public boolean getAllowFileDiscovery() {
        return permissionClient.getBoolean("AllowFileDiscovery");
    }

    public void setAllowFileDiscovery(boolean value) {
        permissionClient.setUrlInternal("AllowFileDiscovery", value);
    }

    public int getPermissionIndex() {
        return permissionClient.getResultCode();
    }

    public void setPermissionIndex(int value) {
        setPermissionIndexAndRefresh(value, false);
    }

    public void setPermissionIndexAndRefresh(int value, boolean autoRefresh) {
        permissionClient.setResultCodeFlag(value, autoRefresh);
    }

    /**
     * Unknown or missing role strings come back as 0 (reader) from parsePermissionRole.
     */
    public int getPermissionRole() {
        return parsePermissionRole(permissionClient.getEntryValue("role"));
    }

    public void setPermissionRole(int value) {
        // 0 reader, 1 writer, 2 owner, 3 commenter
        if (value <0 || value >3) {
            throw new ApiException(623, "Invalid permission role value.");
        }
        // The number is turned into the API string before it is stored; for example, 3 is stored
        // as commenter.
        TextBuffer temp = new TextBuffer();
        writePermissionRole(value, temp);
        permissionClient.setEntryValue("role", temp.value(), true);
    }

    /**
     * Unrecognised type strings read as 0 (user).
     */
    public int getPermissionType() {
        return parsePermissionType(permissionClient.getEntryValue("type"));
    }

    public void setPermissionType(int value) {
        // 0 User, 1 Group, 2 Domain, 3 Anyone
        if (value <0 || value >3) {
            throw new ApiException(624, "Invalid permission type value.");
        }
        TextBuffer temp = new TextBuffer();
        writePermissionType(value, temp);
        permissionClient.setEntryValue("type", temp.value(), true);
    }

    public String getLocalPath() {
        return localFile.value();
    }

    public String getLocalFileName() {
        return localFile.value();
    }

    public int getLocalPathLength() {
        return localFile.length();
    }

    public TextBuffer2 getLocalFileHandle() {
        return localFile;
    }

    public void setLocalFile(TextBuffer2 value) {
        localFile.copyFrom(value);
    }

    /**
     * Called after the local file name was changed to carry the export extension.
     */
    protected void onLocalFileSet(TextBuffer2 file) {
    }

    /**
     * Besides storing the path, this sets mimeType from its extension through detectMimeType. An
     * empty path removes the mimeType and fileExtension entries instead, so set MimeType after the
     * path when a specific type is wanted.
     */
    public void setLocalPath(String value) {
        localFile.set(value);
        detectMimeType();
        if (localFile.length() != 0) {// A local file replaces any transfer streams.
            // Passing null to setDownloadStream and setUploadStream does not call back into
            // setLocalPath, so this cannot loop.
            setDownloadStream((OutputStream) null);
            setUploadStream((InputStream) null);
        }
    }

    /**
     * Indicates whether to overwrite an existing file when downloading.
     */
    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    //-- event delegate methods --//

    public void notifyDetail(String fileId, String name, String description, int folder, String extension) {
        if (delegateListener != null) {
            delegateListener.notifyDetail(fileId, name, description, folder, extension);
        }
    }

    /**
     * onOperationComplete calls this with the file id, name, description, folder flag, file
     * extension, modified time and size, in that order. The sink gets all seven values, and the
     * listener gets the first five through notifyDetail.
     */
    public void notifyEntryFull(String id, String fileName, String title, int length, String itemType, String updateTime, long creationTime) {
        if (delegateSink != null) {
            delegateSink.fireDetail(id, fileName, title, length, itemType, updateTime, creationTime);
        }
        notifyDetail(id, fileName, title, length, itemType);
    }

    /**
     * This and each notify method below forward to the listener and to the sink; because the
     * constructor sets only one of them, each event reaches at most one receiver.
     */
    public void notifyText(String value) {
        if (delegateListener != null) {
            delegateListener.notifyText(value);
        }
        if (delegateSink != null) {
            delegateSink.fireText(value);
        }
    }

    public void notifyTriple(String index, String aclIndex, String aclId) {
        if (delegateListener != null) {
            delegateListener.notifyTriple(index, aclIndex, aclId);
        }
        if (delegateSink != null) {
            delegateSink.fireTriple(index, aclIndex, aclId);
        }
    }

    public void notifyFlag(String id, boolean hasNext, String aclId) {
        if (delegateListener != null) {
            delegateListener.notifyFlag(id, hasNext, aclId);
        }
        if (delegateSink != null) {
            delegateSink.fireFlag(id, hasNext, aclId);
        }
    }

    public void notifyFull(String id, int role, int type, String email, String domain, boolean discovery) {
        if (delegateListener != null) {
            delegateListener.notifyFull(id, role, type, email, domain, discovery);
        }
        if (delegateSink != null) {
            delegateSink.fireFull(id, role, type, email, domain, discovery);
        }
    }

    /**
     * Fires after each uploaded chunk.
     * @param chunkIndex Number of chunks sent so far.
     * @param chunkTotal Total number of chunks.
     * @param cancel Set the first element to true to abort the upload.
     */
    public void onProgress(int chunkIndex, int chunkTotal, boolean[] cancel) {
    }

    @Override
    public void notifyStatus(int statusCode, String message) {
        if (delegateListener != null) {
            delegateListener.notifyStatus(statusCode, message);
        }
        if (delegateSink != null) {
            delegateSink.fireStatus(statusCode, message);
        }
    }

    @Override
    public void notifyWarning(int statusCode, String message) {
        if (delegateListener != null) {
            delegateListener.notifyWarning(statusCode, message);
        }
        if (delegateSink != null) {
            delegateSink.fireWarning(statusCode, message);
        }
    }

    @Override
    public void notifyCode(int stage) {
        if (delegateListener != null) {
            delegateListener.notifyCode(stage);
        }
        if (delegateSink != null) {
            delegateSink.fireCode(stage);
        }
    }

    @Override
    public void notifyMessage(int stage, String message) {
        if (delegateListener != null) {
            delegateListener.notifyMessage(stage, message);
        }
        if (delegateSink != null) {
            delegateSink.fireMessage(stage, message);
        }
    }

    @Override
    public void notifyPair(String value, String found) {
        if (delegateListener != null) {
            delegateListener.notifyPair(value, found);
        }
        if (delegateSink != null) {
            delegateSink.firePair(value, found);
        }
    }

    @Override
    public void notifyRecord(String requestId, String fileId, String modifiedTime, String fileName, String mimeType, boolean removed) {
        if (delegateListener != null) {
            delegateListener.notifyRecord(requestId, fileId, modifiedTime, fileName, mimeType, removed);
        }
        if (delegateSink != null) {
            delegateSink.fireRecord(requestId, fileId, modifiedTime, fileName, mimeType, removed);
        }
    }

    @Override
    public void notifyCount(int count) {
        if (delegateListener != null) {
            delegateListener.notifyCount(count);
        }
        if (delegateSink != null) {
            delegateSink.fireCount(count);
        }
    }

    @Override
    public void notifyItem(String itemId, int role, String direction) {
        if (delegateListener != null) {
            delegateListener.notifyItem(itemId, role, direction);
        }
        if (delegateSink != null) {
            delegateSink.fireItem(itemId, role, direction);
        }
    }

    @Override
    public void notifyBlock(int transferId, long lengthRead, int dataLength, byte[] textBuffer) {
        if (delegateListener != null) {
            delegateListener.notifyBlock(transferId, lengthRead, dataLength, textBuffer);
        }
        if (delegateSink != null) {
            delegateSink.fireBlock(transferId, lengthRead, dataLength, textBuffer);
        }
    }

    @Override
    public void setAlias(String message) {
        if (delegateListener != null) {
            delegateListener.setAlias(message);
        }
        if (delegateSink != null) {
            delegateSink.fireAlias(message);
        }
    }

    @Override
    public void readBlock(byte[] data, String requestUrl, String responseStatus, String Response, boolean[] parsedRecords) {
        if (delegateListener != null) {
            delegateListener.readBlock(data, requestUrl, responseStatus, Response, parsedRecords);
        }
        if (delegateSink != null) {
            delegateSink.fireReadBlock(data, requestUrl, responseStatus, Response, parsedRecords);
        }
    }

    // Events of the child requests, handed on to the listener or sink as above.

    @Override
    public void fireStatus(int statusCode, String description) { notifyStatus(statusCode, description); }

    /**
     * Proxy status events are reported to the delegates as warnings.
     */
    @Override
    public void fireProxyStatus(int statusCode, String description) { notifyWarning(statusCode, description); }

    @Override
    public void onStateChanged(int direction) { notifyCode(direction); }

    @Override
    public void onErrorMessage(int errorCode, String description) { notifyMessage(errorCode, description); }

    @Override
    public void fireHeader(String field, String value) { notifyPair(field, value); }

    /**
     * Passes name, value, expires, domain, path and secure to notifyRecord in that order.
     */
    @Override
    public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) { notifyRecord(name, value, expires, domain, path, secure); }

    @Override
    public void onFinished(int direction) { notifyCount(direction); }

    @Override
    public void fireNotifyStatus(String message, int logLevel, String logType) { notifyItem(message, logLevel, logType); }

    @Override
    public void onChunk(int direction, long bytesTransferred, int percentDone, byte[] text) { notifyBlock(direction, bytesTransferred, percentDone, text); }

    @Override
    public void onMessage(String message) { setAlias(message); }

    /**
     * Certificate bytes and their subject, issuer and status go to readBlock by position. The same
     * accept array is passed on, so a value a delegate stores in it is visible to the caller.
     */
    @Override
    public void onMetadata(byte[] certificate, String subject, String issuer, String status, boolean[] accept) { readBlock(certificate, subject, issuer, status, accept); }

    /**
     * Fetches the root folder and returns its id.
     */
    public String fetchRootFolderId() {
        // Index 5 matches no branch in onOperationComplete, so per-record callbacks during this
        // call do nothing; currentNode falls back to fileClient.
        currentIndex = 5;
        TextBuffer temp = new TextBuffer();
        temp.set("https://www.googleapis.com/drive/v3/files");
        temp.append("/root?");
        // The files/root URL is handed to fileClient.maskPassword, and the id is then read from
        // fileClient's entries.
        fileClient.maskPassword(temp.value());
        return fileClient.getEntryValue("id");
    }

    /**
     * Adds the current file as a parent of the given item.
     */
    public String addToFolder(String parentId) {
        TextBuffer temp = new TextBuffer();
        temp.set("addParents=");
        temp.append(getFileId());
        setParentsQuery(temp.value(), parentId);
        // Index 4 sends records from this call into listedItems through onOperationComplete.
        currentIndex = 4; //files_list_parents
        listClient.operation = 0;
        // The record index is set to -1 before the send and to 0 after it, so the returned id
        // comes from the first record of the response.
        listClient.setResultCodeFlag(-1, true);
        listClient.sendText(listClient.getFullUrl(), 5, 5, "");
        listClient.setResultCodeFlag(0, true);
        return listClient.getEntryValue("id");
    }

    public String addParentFolder( String folderId) {
        // Puts addParents=<folderId> on the current file's URL in parentClient; setParentsQuery
        // throws 626 when the current file id is empty.
        TextBuffer buf = new TextBuffer();
        buf.set("addParents=");
        buf.append(folderId);
        setParentsQuery(buf.value());
        // Index 3 sends this call's records to the parent branch of onOperationComplete; the -1/0
        // index steps match addToFolder.
        currentIndex = 3;
        parentClient.operation = 0;
        parentClient.setResultCodeFlag(-1, true);
        parentClient.sendText(parentClient.getFullUrl(), 5, 5, "");
        parentClient.setResultCodeFlag(0, true);
        String newParentId = parentClient.getEntryValue("id");
        return newParentId;
    }

    /**
     * Uses the current permission fields to create a permission.
     */
    public String createPermission() {
        // The permission is posted to the current file's permissions URL with the fields set
        // through the permission setters plus kind. Index 0 is then refreshed, so getPermissionId
        // returns the new id.
        currentIndex = 1;
        setPermissionsUrlFor("");
        permissionClient.setEntryValue("kind", "drive#permission", true);
        permissionClient.addEntry(attributes, true);
        setPermissionIndexAndRefresh(0, true);
        return getPermissionId();
    }

    /**
     * Calls files.copy and returns the id of the copy.
     */
    public String copyFile(String newName) {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        currentIndex = 0;
        TextBuffer originalUrl = new TextBuffer();
        TextBuffer copyUrl = new TextBuffer();
        // The copy URL must be built here, before the id entry is removed below.
        fileClient.buildEntryUrl(getFileId(), copyUrl);
        copyUrl.append("/copy");
        // Server-managed fields are stripped so that the remaining metadata can be posted as the
        // body of the copy request; saveFile strips the same list.
        fileClient.removeEntry("id");
        fileClient.removeEntry("viewedByMe");
        fileClient.removeEntry("size");
        fileClient.removeEntry("createdTime");
        fileClient.removeEntry("explicitlyTrashed");
        fileClient.removeEntry("spaces");
        fileClient.removeEntry("version");
        fileClient.removeEntry("webContentLink");
        fileClient.removeEntry("webViewLink");
        fileClient.removeEntry("iconLink");
        fileClient.removeEntry("thumbnailLink");
        fileClient.removeEntry("thumbnailVersion");
        fileClient.removeEntry("modifiedByMeTime");
        fileClient.removeEntry("owners");
        fileClient.removeEntry("lastModifyingUser");
        fileClient.removeEntry("shared");
        fileClient.removeEntry("ownedByMe");
        fileClient.removeEntry("capabilities");
        fileClient.removeEntry("permissions");
        fileClient.removeEntry("fullFileExtension");
        fileClient.removeEntry("fileExtension");
        fileClient.removeEntry("md5Checksum");
        fileClient.removeEntry("quotaBytesUsed");
        fileClient.removeEntry("headRevisionId");
        fileClient.setEntryValue("name", newName, true);
        // The copy's parents come from the parents vector, not from the source record as fetched.
        writeParents();
        // Depending on whether sendNtlmConnect returns a value, the URL is swapped through setUrl
        // or through configureProxy. The previous value is kept so it can be put back after the
        // post.
        if (lengthOf(fileClient.sendNtlmConnect()) == 0) {
            originalUrl.set(fileClient.getFullUrl());
            fileClient.setUrl(copyUrl.value());
        } else {
            originalUrl.set(fileClient.sendNtlmConnect());
            fileClient.configureProxy(copyUrl.value());
        }
        fileClient.addEntry(attributes, true);
        // Record 0 now holds the copy's metadata, so getFileId returns the new id.
        setPageAndRefresh(0, true);
        // The saved URL is restored through the same call that replaced it.
        if (lengthOf(fileClient.sendNtlmConnect()) == 0) {
            fileClient.setUrl(originalUrl.value());
        } else {
            fileClient.configureProxy(originalUrl.value());
        }
        return getFileId();
    }

    /**
     * Creates a folder with the given name and returns its id.
     */
    public String createFolder(String title) {
        currentIndex = 0;
        // With IncludeFolderProperties off, the record index is set to -1 before the fields are
        // written and parents are not sent. With it on, the current entries and the parents vector
        // go with the request.
        if (!includeFolderProperties) {
            fileClient.setResultCodeFlag(-1, false);
        }
        fileClient.setEntryValue("kind", "drive#file", true);
        fileClient.setEntryValue("name", title, true);
        fileClient.setEntryValue("mimeType", "application/vnd.google-apps.folder", true);
        if (includeFolderProperties) {
            writeParents();
        }
        // After the post, record 0 holds the new folder, so getFileId returns its id.
        fileClient.addEntry(attributes, true);
        setPageAndRefresh(0, true);
        return getFileId();
    }

    public void removeFromFolder(String folderId) {
        if (lengthOf(folderId) == 0) {
            throw new ApiException(627, "Child id not specified.");
        }
        TextBuffer temp = new TextBuffer();
        temp.set("removeParents=");
        temp.append(getFileId());
        setParentsQuery(temp.value(), folderId);
        currentIndex = 4; //files_list_parents
        listClient.operation = 2;
        listClient.sendText(listClient.getFullUrl(), 5, 5, "");
    }

    public void deleteFile() {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        currentIndex = 0;
        fileClient.selectPlatformOnce();
    }

    public void removeParent(String parentId) {
        // Works on the current file through parentClient: removeParents=<parentId> is appended to
        // the current file's URL.
        if (lengthOf(parentId) == 0) {
            throw new ApiException(627, "Parent id not specified.");
        }
        TextBuffer temp = new TextBuffer();
        temp.set("removeParents=");
        temp.append(parentId);
        setParentsQuery(temp.value());
        currentIndex = 4; //files_list_parents
        parentClient.operation = 2;
        parentClient.sendText(parentClient.getFullUrl(), 5, 5, "");
    }

    public void deletePermission() {
        if (lengthOf(getPermissionId()) == 0) {
            throw new ApiException(627, "Permission id not specified.");
        }
        currentIndex = 1;
        setPermissionsUrlFor("");
        permissionClient.selectPlatformOnce();
    }

    /**
     * Downloads the current file; Google documents are exported in the given MIME type.
     */
    public void downloadFile(String format) {
        // Folders are rejected before any request, based on the current mimeType entry.
        if (isFolder() == 1) {
            throw new ApiException(636, "The specified resource is a folder and cannot be downloaded.");
        }
        TextBuffer hardCodedMime = new TextBuffer();
        TextBuffer realMime = new TextBuffer();
        hardCodedMime.set(format);
        // With no explicit format, the file's mimeType is looked up, either in the listed records
        // or with a files.get. resolveExportMime then maps Google types to an export MIME type in
        // hardCodedMime and an extension in realMime. For other types both come back empty, which
        // selects a plain download.
        if (hardCodedMime.length() == 0) {
            findChildId("mimeType", getFileId(), hardCodedMime);
            resolveExportMime(hardCodedMime, realMime);
        }
        if (hardCodedMime.length() > 0) {//if it is a google doc.
            // An explicit format leaves realMime empty, so the local name is only extended when
            // the format was derived. The check ignores case: with docx, report.DOCX is kept as it
            // is, and report becomes report.docx.
            if (getLocalPathLength() > 0 && realMime.length() > 0) {
                TextBuffer intended = new TextBuffer();
                TextBuffer actual = new TextBuffer();
                intended.set(localFile.text());
                actual.copyFrom(realMime);
                intended.toUpperCase();
                actual.toUpperCase();
                if (!intended.endsWith(actual.value())) {
                    localFile.append(realMime.value());
                    // Subclasses see the renamed path through this hook before the export runs.
                    onLocalFileSet(localFile);
                }
            }
            // Exports go through exportFile, which skips the resume and encryption handling below.
            exportFile(getFileId(), hardCodedMime.value());
            return;
        }
        currentIndex = 0;
        TextBuffer range = new TextBuffer();
        TextBuffer saved = new TextBuffer();
        TextBuffer anyUrl = new TextBuffer();
        try {
            // A fresh download refuses to replace an existing local file unless Overwrite is set.
            // A resumed plain download appends to the local file. A resumed encrypted download
            // cannot target a stream, and appends to the temp file when one is named.
            if (startByte == 0) {
                if (!overwrite && (new File(getLocalPath())).exists()) {
                    throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
                }
            } else if (encryptionPassword.length() == 0 && encryptionKey.length() == 0 && encryptionIv.length() == 0) {
                if (getLocalPathLength() > 0) {
                    fileClient.setAppend(true);
                }
            } else {
                if (downloadStream != null) {
                    throw new ApiException(642, "Resuming a download of an encrypted file to a stream is not supported.");
                }
                if (downloadTempFile.length() > 0) {
                    fileClient.setAppend(true);
                }
            }
            // A downloadUrl entry, when present, is used; otherwise the v3 media URL
            // files/<id>?alt=media is built.
            anyUrl.set(fileClient.getEntryValue("downloadUrl"));
            if (anyUrl.length() == 0) {
                if (lengthOf(getFileId()) <= 0) {
                    throw new ApiException(628, "The download URL could not be generated because a file format is required.");
                }
                anyUrl.set("https://www.googleapis.com/drive/v3/files");
                anyUrl.append("/");
                anyUrl.append(getFileId());
                anyUrl.append("?alt=media");
            }
            // For a resume, a Range header from startByte to the end is added after any existing
            // headers, with a CRLF inserted if they lack one. For example, startByte 1000 adds
            // Range: bytes=1000-. The old headers are kept in saved for the finally block.
            if (startByte > 0) {
                range.set(fileClient.getOtherHeaders());
                saved.set(fileClient.getOtherHeaders());
                if (range.length() > 0
                        && !range.endsWith("\r\n")) {
                    range.append("\r\n");
                }
                range.append("Range: bytes=");
                range.appendLong(startByte);
                range.append("-\r\n");
                fileClient.setOtherHeaders(range.value());
            }
            // Any of password, IV or key turns on decryption. With a stream, the stream is wrapped
            // so bytes are decrypted as they arrive. Without one, the ciphertext goes to
            // downloadTempFile: resolveTempPath picks that path for a fresh download, but the
            // caller must supply it for a resume.
            if (encryptionPassword.length() > 0 || encryptionIv.length() > 0 || encryptionKey.length() > 0) {
                if (downloadStream != null) {
                    ModeEngine decryptor = createDecryptor();
                    OutputStream target = downloadStream;
                    EncryptingOutputStream decrypting = new EncryptingOutputStream(target, decryptor);
                    fileClient.setDownloadStream(decrypting);
                } else {
                    if (downloadTempFile.length() == 0) {
                        if (startByte > 0) {
                            throw new ApiException(643, "DownloadTempFile must be specified when resuming download of an encrypted file.");
                        }
                        resolveTempPath(downloadTempFile);
                    }
                    fileClient.setOutputPath(downloadTempFile.value());
                }
            } else {
                // Without encryption, a stream takes precedence over the local path; with neither,
                // the bytes are collected from the client after the transfer.
                if (downloadStream != null) {
                    fileClient.setDownloadStream(downloadStream);
                } else if (getLocalPathLength() > 0) {
                    fileClient.setLocalFile(getLocalFileHandle().getText());
                }
            }
            fileClient.setOperation(2);
            fileClient.sendConnectRequest();
            fileClient.sendText(anyUrl.value(), 1, 1, "");
            // Reset only after the send returns, so a failed transfer keeps its offset for another
            // attempt.
            startByte = 0;
        } finally {
            // This cleanup also runs on failure: append mode, offset, extra headers, output path
            // and stream are all restored, so the next request on fileClient does not inherit
            // them.
            fileClient.setAppend(false);
            fileClient.restoreOffset();
            if (range.length() > 0) {
                fileClient.setOtherHeaders(saved.value());
            }
            fileClient.setOutputPath("");
            // The decrypting wrapper is flushed when the client will not close it, so its
            // remaining output reaches the caller's stream; a flush failure is reported as 2801.
            if (fileClient.outputStream != null
                    && fileClient.outputStream instanceof EncryptingOutputStream
                    && !fileClient.closeStreamAfterTransfer) {
                try {
                    fileClient.outputStream.flush();
                } catch (Exception e) {
                    throw new ApiException(2801, "Error during decryption.");
                }
            }
            fileClient.setDownloadStream((OutputStream) null);
        }
        if (downloadTempFile.length() == 0 && getLocalPathLength() == 0 && downloadStream == null) {// keep the response in memory.
            byte[] arr = fileClient.getTransferredData();
            content.set(arr);
        }
        if (downloadTempFile.length() > 0) {// decrypt the temp file, then delete it.
            // sendChunk in decrypt mode writes to the local file when one is set, and otherwise
            // into content.
            sendChunk(downloadTempFile.value(), false, null, 0, null);
            deleteLocalFile(downloadTempFile.value());
            // Clearing it means the next encrypted download picks a new temp path unless the
            // caller sets one.
            downloadTempFile.clear();
        }
    }

    /**
     * Calls files.export for the given file in the given MIME type.
     */
    public void exportFile(String fileId, String mimeType) {
        currentIndex = 0;
        if (lengthOf(fileId) == 0) {
            throw new ApiException(627, "Resource id not specified.");
        }
        // Exports have no resume, so the overwrite check always applies here.
        if (!overwrite && (new File(getLocalPath())).exists()) {
            throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
        }
        TextBuffer anyUrl = new TextBuffer();
        fileClient.buildEntryUrl(fileId, anyUrl);
        anyUrl.append("/export?");
        anyUrl.append("mimeType=");
        // The target MIME type is URL-encoded into the mimeType parameter of the file's /export
        // URL.
        anyUrl.appendEncoded(mimeType);
        try {
            if (downloadStream != null) {
                fileClient.setDownloadStream(downloadStream);
            } else if (getLocalPathLength() > 0) {
                fileClient.setLocalFile(getLocalFileHandle().getText());
            }
            fileClient.setOperation(2);
            fileClient.sendText(anyUrl.value(), 1, 1, "");
        } finally {
            fileClient.setDownloadStream((OutputStream) null);
            fileClient.setOutputPath("");
        }
        // With neither a local path nor a stream, the exported bytes are kept in content.
        if (getLocalPathLength() == 0 && downloadStream == null) {
            byte[] piece = fileClient.getTransferredData();
            content.set(piece);
        }
    }

    /**
     * Lists the items that have the current file as parent.
     */
    public void listChildren() {
        currentIndex = 4;
        TextBuffer query = new TextBuffer();
        query.append("https://www.googleapis.com/drive/v3/files");
        // For file id X the URL ends in ?q='X'+in+parents, where + stands for a space in the
        // query. Each returned record is added to listedItems by onOperationComplete under index
        // 4.
        query.append("?q='");
        query.append(getFileId());
        query.append("'+in+parents");
        listClient.setUrl(query.value());
        listedItems.clear();
        listClient.listWithParams(attributes, getMaxResults());
    }

    /**
     * Reloads all fields of the current file.
     */
    public void refreshFile() {
        String activeFileId = getFileId();
        currentIndex = 0;
        if (lengthOf(activeFileId) == 0) {
            throw new ApiException(627, "Resource id not specified.");
        }
        TextBuffer adjustUrl = new TextBuffer();
        fileClient.buildEntryUrl(activeFileId, adjustUrl);
        // A URL without a fields parameter gets fields=*, so all file fields are requested.
        ensureFieldsParam(adjustUrl, false);
        fileClient.maskPassword(adjustUrl.value());
        // Setting index 0 with refresh reloads the getters and the parents vector from the result.
        setPageAndRefresh(0, true);
    }

    /**
     * Queries the ResumeUrl for the upload status and sets StartByte.
     */
    public void resumeUpload() {
        if (resumeUrl.length() == 0) {
            throw new ApiException(641, "ResumeURL must be specified before calling this method.");
        }
        int oldMethod = fileClient.getFollowRedirects();
        TextBuffer oldType = new TextBuffer();
        TextBuffer oldLen = new TextBuffer();
        oldType.set(fileClient.getOtherHeaders());
        oldLen.append("Content-Length: 0");
        oldLen.append("\r\n");
        oldLen.append("Content-Range: bytes */*");
        oldLen.append("\r\n");
        // Redirects are turned off so a 308 reply is kept for checkResumeRange instead of being
        // followed.
        fileClient.setFollowRedirects(0);
        fileClient.setOperation(0);
        fileClient.setOtherHeaders(oldLen.value());
        try {
            fileClient.sendText(resumeUrl.value(), 9, 2, "");
        } catch (ApiException ex) {
            // A 308 with a Range header is the expected outcome: checkResumeRange sets startByte
            // past the stored bytes and the exception is dropped. Any other failure is rethrown.
            // For example, Range: bytes=0-524287 leaves startByte at 524288.
            if (checkResumeRange() > 0) {
                throw ex;
            }
        } finally {
            fileClient.setFollowRedirects(oldMethod);
            fileClient.setOtherHeaders(oldType.value());
        }
    }

    /**
     * Gets the parents of the current file.
     */
    public void listParents() {
        currentIndex = 3;
        // Asks only for the current file's parents field; loadParents(true) then copies the
        // records into the parents vector.
        setParentsQuery("fields=parents");
        parentClient.onProxyConnected();
        loadParents(true);
    }

    /**
     * Lists changes from the current page token, or from a new start page token.
     */
    public void listChanges() {
        currentIndex = 2;
        // Without a page token, a stored ParentId is moved into the changes URL (setChangesUrl
        // also empties ParentId). Failing that, a fresh start page token is fetched.
        if (lengthOf(changesClient.sendHttpConnect()) == 0) {
            if (parentId.length() > 0) {
                setChangesUrl(parentId.value());
            } else {
                fetchStartPageToken();
            }
        }
        changes.clear();
        // Each change record becomes a DriveChange in onOperationComplete under index 2.
        changesClient.listWithParams(attributes, getMaxResults());
        // ParentId is then reused for the next poll. When no further page is pending, the
        // response's newStartPageToken is read into it, so a later listChanges continues from
        // there. Failures of that read are ignored.
        parentId.clear();
        try {
            if (lengthOf(getChangesUrl()) == 0) {
                changesClient.findProxyPort("/json/newStartPageToken");
                parentId.set(changesClient.sendSocks5Begin());
            }
        } catch (Exception e) {
        }
    }

    public void fetchStartPageToken() {
        TextBuffer temp = new TextBuffer();
        currentIndex = 2;
        temp.set("https://www.googleapis.com/drive/v3/changes");
        temp.append("/startPageToken");
        changesClient.maskPassword(temp.value());
        // The token is stored as the changes URL, which also empties any ParentId.
        setChangesUrl(changesClient.getEntryValue("startPageToken"));
    }

    /**
     * Calls files.list with the current query parameters.
     */
    public void listFiles() {
        currentIndex = 0;
        if (!getIncludeFiles() && !getIncludeFolders()) {
            throw new ApiException(605, "The IncludeFiles and IncludeFolders configuration settings should not both be set to false.");
        }
        //fields support.
        int mask = 0;
        TextBuffer anyUrl = new TextBuffer();
        anyUrl.set(fileClient.getFullUrl());
        // A fields attribute supplied by the caller is left alone. Otherwise fields=* is added to
        // the URL, unless the URL already contains the word fields.
        for (int i = 0; i < attributes.size(); i++) {
            if (compare(((DualValue) attributes.get(i)).getKey(), "fields") == 0) {
                mask = 1;
                break;
            }
        }
        if (mask == 0) {
            ensureFieldsParam(anyUrl, true);
        }
        //q support.
        if (!getIncludeFiles() || !getIncludeFolders() || getListOnlyRootItems()) {
            Vector holder = new Vector();
            int mask2 = 0;
            for (int i = 0; i < attributes.size(); i++) {
                DualValue pair = ((DualValue) attributes.get(i));
                if (compare(pair.getKey(), "q") == 0) {
                    DualValue n = new DualValue();
                    TextBuffer q = new TextBuffer();
                    n.setKey("q");
                    q.set(pair.getValue());
                    if (!getIncludeFiles()) {
                        if (q.length() > 0) {
                            q.append(" and mimeType = 'application/vnd.google-apps.folder'");
                        } else {
                            q.append("mimeType = 'application/vnd.google-apps.folder'");
                        }
                    } else if (!getIncludeFolders()) {
                        if (q.length() > 0) {
                            q.append(" and mimeType != 'application/vnd.google-apps.folder'");
                        } else {
                            q.append("mimeType != 'application/vnd.google-apps.folder'");
                        }
                    }
                    if (getListOnlyRootItems()) {
                        if (q.length() > 0) {
                            q.append(" and 'root' in parents");
                        } else {
                            q.append("'root' in parents");
                        }
                    }
                    n.setValue(q.value());
                    holder.add(n);
                    mask2 = 1;
                } else {
                    holder.add(pair);
                }
            }
            // When no q attribute was present, one holding only the filters is added. With both
            // include flags on and ListOnlyRootItems on, it is just 'root' in parents.
            if (mask2 == 0) {
                DualValue n = new DualValue();
                TextBuffer q = new TextBuffer();
                n.setKey("q");
                if (!getIncludeFiles()) {
                    q.set("mimeType = 'application/vnd.google-apps.folder'");
                } else if (!getIncludeFolders()) {
                    q.set("mimeType != 'application/vnd.google-apps.folder'");
                }
                if (getListOnlyRootItems()) {
                    if (q.length() > 0) {
                        q.append(" and 'root' in parents");
                    } else {
                        q.append("'root' in parents");
                    }
                }
                n.setValue(q.value());
                holder.add(n);
            }
            fileClient.listRequest(anyUrl.value(), holder, getMaxResults());
        } else {
            fileClient.listRequest(anyUrl.value(), attributes, getMaxResults());
        }
        setPageAndRefresh(0, true);
    }

    /**
     * Gets all the permissions for the current file.
     */
    public void listPermissions() {
        // Each permission record passes through onOperationComplete under index 1 and raises
        // notifyFull; index 0 is then loaded for the getters.
        currentIndex = 1;
        setPermissionsUrlFor("");
        permissionClient.onProxyConnected();
        setPermissionIndexAndRefresh(0, true);
    }

    public void trashFile() {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        TextBuffer id = new TextBuffer();
        // The id is copied before the index moves to -1 and written back afterward, so saveFile
        // still has the file's id along with the trashed flag.
        id.set(getFileId());
        setPageIndex(-1);
        setTrashed(true);
        setFileId(id.value());
        saveFile();
    }

    public void untrashFile() {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        TextBuffer id = new TextBuffer();
        id.set(getFileId());
        // Same sequence as trashFile, with trashed set to false.
        setPageIndex(-1);
        setTrashed(false);
        setFileId(id.value());
        saveFile();
    }

    /**
     * Updates the current file's metadata and, if content is set, uploads it.
     */
    public void saveFile() {
        currentIndex = 0;
        // A local path that does not exist fails with 638 before anything is sent.
        checkLocalFile();
        clearRawLog();
        fileClient.setEntryValue("kind", "drive#file", true);
        long chunkLength = 0;
        boolean encrypted = false;
        TextBuffer dec = new TextBuffer();
        TextBuffer savedHeaders = new TextBuffer();
        savedHeaders.set(fileClient.getOtherHeaders());
        // Content counts as present when a local path, in-memory bytes or an upload stream is set.
        // An encrypted upload is first written to a temp file, and that file's size, not the plain
        // size, goes into the upload headers.
        if (getLocalPathLength() != 0 || content.length() != 0 || uploadStream != null) {
            chunkLength = getContentLength();
            if (chunkLength != 0) {
                if (encryptionPassword.length() > 0 || encryptionKey.length() > 0 || encryptionIv.length() > 0) {
                    encrypted = true;
                    resolveTempPath(dec);
                    sendChunk(dec.value(), true, content.toBytes(), content.length(), uploadStream);
                    chunkLength = getFileLength(dec.value());
                }
                writeUploadHeaders(chunkLength);
            }
        }
        TextBuffer uploadUrl = new TextBuffer();
        // If sendNtlmConnect returns a value, the entry URL is used. Otherwise content goes to the
        // file's upload endpoint, and a metadata-only save goes to the plain entry URL. With
        // content, the request opens a resumable session.
        String dispatchUrl = fileClient.sendNtlmConnect();
        if (lengthOf(dispatchUrl) != 0) {
            fileClient.buildEntryUrl(getFileId(), uploadUrl);
        } else {
            if (chunkLength > 0) {
                uploadUrl.set("https://www.googleapis.com/upload/drive/v3/files");
                uploadUrl.append("/");
                uploadUrl.append(getFileId());
            } else {
                fileClient.buildEntryUrl(getFileId(), uploadUrl);
            }
        }
        if (chunkLength > 0) {
            uploadUrl.append("?uploadType=resumable");
        }
        // read-only fields are not sent.
        writeParents();
        fileClient.removeEntry("id");
        fileClient.removeEntry("viewedByMe");
        fileClient.removeEntry("size");
        fileClient.removeEntry("createdTime");
        fileClient.removeEntry("explicitlyTrashed");
        fileClient.removeEntry("parents");
        fileClient.removeEntry("spaces");
        fileClient.removeEntry("version");
        fileClient.removeEntry("webContentLink");
        fileClient.removeEntry("webViewLink");
        fileClient.removeEntry("iconLink");
        fileClient.removeEntry("thumbnailLink");
        fileClient.removeEntry("thumbnailVersion");
        fileClient.removeEntry("modifiedByMeTime");
        fileClient.removeEntry("owners");
        fileClient.removeEntry("lastModifyingUser");
        fileClient.removeEntry("shared");
        fileClient.removeEntry("ownedByMe");
        fileClient.removeEntry("capabilities");
        fileClient.removeEntry("permissions");
        fileClient.removeEntry("fullFileExtension");
        fileClient.removeEntry("fileExtension");
        fileClient.removeEntry("md5Checksum");
        fileClient.removeEntry("quotaBytesUsed");
        fileClient.removeEntry("headRevisionId");
        // Real send.
        fileClient.updateEntry(uploadUrl.value(), true, attributes, true);
        appendRawLog();

        // For uploads, the session URL comes from the Location header of the metadata response,
        // and uploadContent sends the body to it. dec names the encrypted temp file, or is empty
        // so the plain source is used.
        if (uploadStream != null || getLocalPathLength() != 0 || content.length() != 0) {
            extractRedirectLocation(resumeUrl);
            uploadContent(chunkLength, dec.value());
        }
        // Restores the headers saved at the start, dropping the upload headers added above.
        applyOtherHeaders(savedHeaders.value());
        setPageAndRefresh(0, true);
        if (encrypted) {
            deleteLocalFile(dec.value());
        }
    }

    /**
     * Updates the role of the current permission.
     */
    public void updatePermission() {
        if (lengthOf(getPermissionId()) == 0) {
            throw new ApiException(627, "Permission id not specified.");
        }
        currentIndex = 1;
        // The role is read before the index changes to -1 and written back afterward, so the value
        // sent is the role shown before the call.
        int role = getPermissionRole();
        setPermissionsUrlFor(getPermissionId());
        permissionClient.setResultCodeFlag(-1, false);
        setPermissionRole(role);
        permissionClient.updateEntry(permissionClient.getFullUrl(), true, attributes, true);
        setPermissionIndexAndRefresh(0, true);
    }

    /**
     * Creates a file with the given name and MIME type, uploading the current content.
     * @param title The name of the new file.
     * @param mimeType The MIME type of the new file.
     * @return The id of the new file.
     */
    public String createFile(String title, String mimeType) {
        currentIndex = 0;
        TextBuffer arg = new TextBuffer();
        TextBuffer backUp = new TextBuffer();
        checkLocalFile();
        // Content type and extra headers are saved here and put back in finally, whatever the
        // outcome.
        backUp.set(fileClient.getContentType());
        arg.set(fileClient.getOtherHeaders());
        clearRawLog();
        fileClient.setEntryValue("kind", "drive#file", true);
        setName(title);
        setMimeType(mimeType);
        boolean encrypted = false;
        TextBuffer dec = new TextBuffer();
        TextBuffer path = new TextBuffer();
        // Only a non-empty source is encrypted; the temp file then replaces the plain source, and
        // its length is used.
        if (getContentLength() > 0 || uploadStream != null) {
            if (encryptionPassword.length() > 0 || encryptionKey.length() > 0 || encryptionIv.length() > 0) {
                encrypted = true;
                resolveTempPath(dec);
                sendChunk(dec.value(), true, content.toBytes(), content.length(), uploadStream);
            }
        }
        long chunkLength = encrypted
                ? getFileLength(dec.value())
                : getContentLength();
        writeParents();
        path.set("https://www.googleapis.com/upload/drive/v3/files");
        path.append("?uploadType=resumable");
        try {
            // No content creates a metadata-only file. Resumable sends fragmentSize chunks with
            // resume support. Otherwise one session is opened and the whole body is sent in one
            // request.
            if (chunkLength == 0) {
                createEmptyFile();
            } else if (resumable) {
                int oldType = fileClient.getFollowRedirects();
                // Redirects stay off during the chunk loop, so 308 replies reach checkResumeRange.
                fileClient.setFollowRedirects(0);
                uploadFileData(dec.value(), path.value(), chunkLength);
                fileClient.setFollowRedirects(oldType);
            } else {
                uploadInChunks(dec.value(), path.value(), chunkLength);
            }
        } catch (ApiException catchType) {
            throw catchType;
        } finally {
            if (encrypted) {
                deleteLocalFile(dec.value());
            }
            applyOtherHeaders(arg.value());
            fileClient.setInputPath("");
            fileClient.setContentType(backUp.value());
            fileClient.setUseChunked(false);
            fileClient.setUploadStream((InputStream) null);
        }
        setPageAndRefresh(0, true);
        return getFileId();
    }

    /**
     * @param stream Upload stream to use.
     * */
    public void setUploadStream(InputStream stream) throws ApiException {
        // A non-null stream clears the local path, which through detectMimeType also removes the
        // mimeType and fileExtension entries; set MimeType afterward.
        uploadStream = stream;
        if (stream != null) {
            setLocalPath("");
        }
    }

    /**
     * @param stream Download stream to use.
     * */
    public void setDownloadStream(OutputStream stream) throws ApiException {
        // As with uploads, a non-null stream clears the local path and, through detectMimeType,
        // the mimeType and fileExtension entries.
        downloadStream = stream;
        if (stream != null) {
            setLocalPath("");
        }
    }

    /**
     * Called with each record index of the active client. currentIndex decides which client is
     * moved to that record, which vector is filled and which event fires; index 5 and other values
     * do nothing.
     */
    @Override
    public void onOperationComplete(int entryIndex) {
        if (currentIndex == 0) {//file.
            setPageIndex(entryIndex);
            notifyEntryFull(getFileId(), getName(), getDescription(), isFolder(), getFileExtension(), getModifiedTime(), getFileSize());
        } else if (currentIndex == 3) {
            //operation for parentId.
            parentClient.setResultCodeFlag(entryIndex, false);
            // The record's path goes to findProxyPort, and the result of sendSocks5Begin is
            // reported as text, one parent id per record; loadParents reads records the same way.
            parentClient.findProxyPort(parentClient.counter.get(entryIndex));
            notifyText(parentClient.sendSocks5Begin());
        } else if (currentIndex == 2) {
            //operation for changes.
            DriveChange change = new DriveChange();
            changesClient.setResultCodeFlag(entryIndex, false);
            change.setFileId(changesClient.getEntryValue("fileId"));
            change.setRemoved(changesClient.getBoolean("removed"));
            change.setFileName(changesClient.maskHeaders("file", "name"));
            change.setTime(changesClient.getEntryValue("time"));
            changes.add(change);
            notifyFlag(change.getFileId(), change.isRemoved(), change.getFileName());
        }
        else if (currentIndex == 1) {//permission(s).
            setPermissionIndex(entryIndex);
            notifyFull(getPermissionId(),getPermissionRole(), getPermissionType(), getEmailAddress(), getDomain(), getAllowFileDiscovery());
        }
        else if (currentIndex == 4) {//files_list_parents
            CacheState file = new CacheState();
            listClient.setResultCodeFlag(entryIndex, false);
            file.setId(listClient.getEntryValue("id"));
            file.setName(listClient.getEntryValue("name"));
            file.setMimeType(listClient.getEntryValue("mimeType"));
            listedItems.add(file);
            notifyTriple(file.getId(), file.getName(),file.getMimeType());
        }
    }

    /**
     *Delete local file.
     * @param file File to be deleted.
     * */
    public void deleteLocalFile(String file) {
        // Null or empty paths are ignored and deletion errors are swallowed, so this can run in
        // cleanup code without throwing.
        if (file == null || file.length() == 0) {
            return;
        }
        try {
            (new File(file)).delete();
        } catch (Exception e) {
        }
    }

    // Encrypts the upload source into destination, or decrypts destination into the local file or memory.
    private void sendChunk(String destination, boolean crypting, byte[] backup, int backupSize, InputStream stream) {
        // When encrypting, the source order is upload stream, then in-memory bytes (backupSize >
        // 0), then the local file. When decrypting, destination is the input, and the output goes
        // to the local file with overwrite on, or stays in memory for content when there is no
        // local file.
        KeySizeSetting raw = new KeySizeSetting(null, lock);
        if (crypting) {
            if (stream != null) {
                raw.setCloseInputAfter(fileClient.closeStreamAfterTransfer);
                raw.setInputStream(stream);
                raw.setOutputFile(destination);
            } else if (backupSize > 0) {
                raw.setInputData(backup);
                raw.setOutputFile(destination);
            } else {
                raw.setInputFile(getLocalFileName());
                raw.setOutputFile(destination);
            }
        } else {
            raw.setInputFile(destination);
            if (lengthOf(getLocalFileName()) > 0) {
                raw.setOverwrite(true);
                raw.setOutputFile(getLocalFileName());
            }
        }

        raw.setAlgorithm(getEncryptionType());
        // Here a password wins over key and IV; without a password, both IV and key are decoded
        // through decryptKey before use.
        if (encryptionPassword.length() > 0) {
            raw.setKeyPassword(getEncryptionPassword());
        } else {
            TextBuffer temp = new TextBuffer();
            TextBuffer temp2 = new TextBuffer();
            decryptKey(encryptionIv.toBytes(), temp);
            decryptKey(encryptionKey.toBytes(), temp2);
            raw.setIv(temp.toBytes());
            raw.setKey(temp2.toBytes());
        }
        if (crypting) {
            raw.encrypt();
        } else {
            raw.decrypt();
            if (getLocalPathLength() == 0) {
                content.set(raw.getOutputData());
            }
        }
        raw.setOverwrite(false);
    }

    private int decryptKey( byte[] enc, TextBuffer  key) {
        int bytesWritten = 0;
        CipherDecoder codec = new CipherDecoder(null, new Object());
        // Runs in decode direction; the decoded output replaces the contents of key.
        codec.setEncode(false);
        codec.setInput(enc);
        // An input that fails to decode sets key to defaultText and the failure is passed on to
        // the caller.
        codec.setFormat(8);
        try {
            codec.decode();
        } catch (ApiException catchType) {
            key.set(defaultText);
            throw catchType;
        }
        key.set( codec.getOutput());
        return bytesWritten;
    }

    /**
     * Appends a fields parameter to the query if it has none.
     * @param query query strings.
     */
    private void ensureFieldsParam(TextBuffer query, boolean ignored) {
        // Any occurrence of the word fields in the text counts as present. A URL without ? gets
        // ?fields=*.
        if (!query.contains("fields")) {
            if (!query.contains("?")) {
                query.append("?");
            }
            query.append("fields=*");
        }
    }

    private void generateKeyAndIv(TextBuffer in, TextBuffer holder) {
        EvpKeyDerivation spec = new EvpKeyDerivation();
        byte[] key = null;
        byte[] iv = null;
        // An explicit key and IV are used only when both are set. Otherwise both are derived from
        // the password, with sizes chosen by encryptionType: type 0 gives a 32-byte key and a
        // 16-byte IV, and type 6 gives a 128-byte key and no IV.
        if (encryptionKey.length() > 0 && encryptionIv.length() > 0) {
            decryptKey(encryptionKey.toBytes(), in);
            decryptKey(encryptionIv.toBytes(), holder);
        } else {
            spec.setPassword(encryptionPassword.value());
            if (encryptionType == 0) {
                key = new byte[32];
                iv = new byte[16];
            } else if (encryptionType == 1) {
                key = new byte[56];
                iv = new byte[8];
            } else if (encryptionType == 2) {
                key = new byte[16];
                iv = new byte[8];
            } else if (encryptionType == 3) {
                key = new byte[8];
                iv = new byte[8];
            } else if (encryptionType == 4) {
                key = new byte[16];
                iv = new byte[8];
            } else if (encryptionType == 5) {
                key = new byte[16];
                iv = new byte[8];
            } else if (encryptionType == 6) {
                key = new byte[128];
                iv = new byte[0];
            } else if (encryptionType == 7) {
                key = new byte[16];
                iv = new byte[8];
            } else if (encryptionType == 8) {
                key = new byte[24];
                iv = new byte[8];
            } else if (encryptionType == 9) {
                key = new byte[32];
                iv = new byte[16];
            }
            // A derivation failure is reported as 2801.
            try {
                spec.deriveKey(10, key, iv, false);
                in.set(key);
                holder.set(iv);
            } catch (Exception e) {
                throw new ApiException(2801, "Error when get key and iv.");
            }
        }
    }

    /**
     * Builds the decrypting engine for encryptionType from the key and IV of generateKeyAndIv; a
     * type outside 0 to 9 throws 2801.
     */
    private ModeEngine createDecryptor() {
        TextBuffer temp1 = new TextBuffer();
        TextBuffer temp2 = new TextBuffer();
        generateKeyAndIv(temp1, temp2);
        if (encryptionType == 0) {
            return new AesCipherCore(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 1) {
            return new TableCipherStream(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 2) {
            return new CipherBlockStream2(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 3) {
            return new IntKeyBlockStream(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 4) {
            return new Rc2Stream(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 5) {
            return new IntKeyBlockCipher(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 6) {
            return new CipherBlockEngine(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 7) {
            return new KeyedCipherStream4(temp1.toBytes(), temp2.toBytes(), 1, 2, 64);
        }
        if (encryptionType == 8) {
            return new BlockModeCipherC(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        if (encryptionType == 9) {
            return new BlockCipherCore(temp1.toBytes(), temp2.toBytes(), 1, 2);
        }
        throw new ApiException(2801, "Error when get decryptor.");
    }

    /**
     * Creates a temp file under TempPath only to obtain a path, then deletes it, so the later
     * writer creates the file itself.
     */
    public void resolveTempPath(TextBuffer ins) {
        File temp = TempFileFactory.createTempFile(tempPath.value());
        String tempPath = temp.getAbsolutePath();
        temp.delete();
        ins.set(tempPath);
    }

    /**
     * Handles this class's settings: a query returns the current value as text, and a set stores
     * it and returns an empty string. Setting RawRequest, RawResponse or Interrupt does nothing.
     * ResourceIconLink and NormalizedFileName are answered only as queries, and other uses of
     * them, like unknown names, go to the superclass.
     */
    @Override
    protected String getOrSetProperty(ConfigEntry userParam) throws ApiException {
        if (userParam.isNamed("IncludeFiles")) {
            if (userParam.isQuery()) {
                return "" + getIncludeFiles();
            }
            setIncludeFiles(userParam.booleanValue());
        } else if (userParam.isNamed("IncludeFolders")) {
            if (userParam.isQuery()) {
                return "" + getIncludeFolders();
            }
            setIncludeFolders(userParam.booleanValue());
        } else if (userParam.isNamed("ListOnlyRootItems")) {
            if (userParam.isQuery()) {
                return "" + getListOnlyRootItems();
            }
            setListOnlyRootItems(userParam.booleanValue());
        } else if (userParam.isNamed("IncludeFolderProperties")) {
            if (userParam.isQuery()) {
                return "" + includeFolderProperties;
            }
            includeFolderProperties = userParam.booleanValue();
        } else if (userParam.isNamed("RawRequest")) {
            // Both raw logs require transfer tracing on fileClient, checked before the query is
            // answered (631).
            if (!fileClient.isTransferTraceEnabled()) {
                throw new ApiException(631, "You must set TransferredRequest to On first.");
            }
            if (userParam.isQuery()) {
                return rawRequest.value();
            }
        } else if (userParam.isNamed("RawResponse")) {
            if (!fileClient.isTransferTraceEnabled()) {
                throw new ApiException(631, "You must set TransferredRequest to On first.");
            }
            if (userParam.isQuery()) {
                return rawResponse.value();
            }
        } else if (userParam.isNamed("EncryptionKey")) {
            if (userParam.isQuery()) {
                return getEncryptionKey();
            }
            setEncryptionKey(userParam.stringValue());
        } else if (userParam.isNamed("EncryptionIV")) {
            if (userParam.isQuery()) {
                return getEncryptionIv();
            }
            setEncryptionIv(userParam.stringValue());
        } else if (userParam.isNamed("TempPath")) {
            if (userParam.isQuery()) {
                return getTempPath();
            }
            setTempPath(userParam.stringValue());
        } else if (userParam.isNamed("FragmentSize")) {
            if (userParam.isQuery()) {
                return "" + fragmentSize;
            }
            // The new size applies from the next upload; resetState restores the default.
            fragmentSize = userParam.intValue();
        } else if (userParam.isNamed("DownloadTempFile")) {
            if (userParam.isQuery()) {
                return downloadTempFile.value();
            }
            downloadTempFile.set(userParam.stringValue());
        } else if (userParam.isNamed("Interrupt")) {
            if (userParam.isQuery()) {
                super.interrupt();
                return "";
            }
        } else if (userParam.isNamed("ResourceIconLink") && userParam.isQuery()) {
            return getIconLink();
        } else if (userParam.isNamed("NormalizedFileName") && userParam.isQuery()) {
            TextBuffer temp = new TextBuffer();
            getNormalizedFileName(temp);
            return temp.value();
        } else if (userParam.isNamed("DocsExportFormat")) {
            if (userParam.isQuery()) {
                return docsExportFormat.value();
            }
            docsExportFormat.set(userParam.stringValue());
        } else if (userParam.isNamed("DrawingsExportFormat")) {
            if (userParam.isQuery()) {
                return drawingsExportFormat.value();
            }
            drawingsExportFormat.set(userParam.stringValue());
        } else if (userParam.isNamed("SheetsExportFormat")) {
            if (userParam.isQuery()) {
                return sheetsExportFormat.value();
            }
            sheetsExportFormat.set(userParam.stringValue());
        } else if (userParam.isNamed("SlidesExportFormat")) {
            if (userParam.isQuery()) {
                return slidesExportFormat.value();
            }
            slidesExportFormat.set(userParam.stringValue());
        } else {
            return super.getOrSetProperty(userParam);
        }
        return "";
    }

    /**
     * Maps currentIndex to the active client; any other value, such as 5 from fetchRootFolderId,
     * falls back to fileClient.
     */
    protected XmlNode currentNode() {
        if (currentIndex == 0) {
            return fileClient;
        } else if (currentIndex == 1) {
            return permissionClient;
        } else if (currentIndex == 2) {
            return changesClient;
        } else if (currentIndex == 4) {
            return listClient;
        } else if (currentIndex == 3) {
            return parentClient;
        }
        return fileClient;
    }

    /**
     * Raw logs are cleared at the start of saveFile and createFile and appended after each
     * request, so one call can leave several request and response blocks.
     */
    private void clearRawLog() {
        if (!fileClient.isTransferTraceEnabled()) {
            return;
        }
        rawRequest.clear();
        rawResponse.clear();
    }

    private void appendRawLog() {
        if (!fileClient.isTransferTraceEnabled()) {
            return;
        }
        rawRequest.append("*********BEGIN REQUEST*********\r\n");
        fileClient.appendUrl(rawRequest);
        rawRequest.append("\r\n*********END REQUEST*********\r\n");
        rawResponse.append("*********BEGIN RESPONSE*********\r\n");
        fileClient.appendHeaders(rawResponse);
        rawResponse.append("\r\n*********END RESPONSE*********\r\n");
    }

    /**
     * Unknown or empty strings fall back to 0 (reader), so only the four named roles survive a
     * parse-and-write round trip.
     */
    private int parsePermissionRole(String str) {
        // 0 reader, 1 writer, 2 owner, 3 commenter
        if (compare(str, "owner") == 0) {
            return 2;
        }
        if (compare(str, "writer") == 0) {
            return 1;
        }
        if (compare(str, "commenter") == 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Any value other than 1, 2 or 3 writes reader, matching the fallback in parsePermissionRole.
     */
    private void writePermissionRole(int role, TextBuffer target) {
        if (role == 2) {
            target.set("owner");
        } else if (role == 1) {
            target.set("writer");
        } else if (role == 3) {
            target.set("commenter");
        } else {
            target.set("reader");
        }
    }

    /**
     * Unknown strings fall back to 0, which writePermissionType writes as user.
     */
    private int parsePermissionType(String str) {
        // 0 User, 1 Group, 2 Domain, 3 Anyone
        if (compare(str, "anyone") == 0) {
            return 3;
        }
        if (compare(str, "domain") == 0) {
            return 2;
        }
        if (compare(str, "group") == 0) {
            return 1;
        }
        return 0;
    }

    private void writePermissionType(int type, TextBuffer target) {
        if (type == 3) {
            target.set("anyone");
        } else if (type == 2) {
            target.set("domain");
        } else if (type == 1) {
            target.set("group");
        } else {
            target.set("user");
        }
    }

    // Looks up a field of the given file in the listed records, fetching it if not found.
    private void findChildId(String parentId, String subItem, TextBuffer target) {
        // In use, parentId carries the field name (downloadFile passes mimeType) and subItem
        // carries the file id.
        TextBuffer root = new TextBuffer();
        TextBuffer temp = new TextBuffer();
        root.set(fileClient.getSelectedPath());
        target.clear();
        // Scans fileClient's records for one whose id equals subItem. If that record has a
        // non-empty value for the field, the value is returned without a request. The previously
        // selected path is restored in both cases.
        for (int i = 0; i < getItemCount(); i++) {
            temp.set(fileClient.counter.get(i));
            temp.append("/id");
            if (fileClient.sendRequest(temp.value())) {
                if (compare(subItem, fileClient.sendSocks5Begin()) == 0) {
                    temp.replace("id", parentId);
                    if (fileClient.sendRequest(temp.value())) {
                        if (lengthOf(fileClient.sendSocks5Begin()) != 0) {
                            target.set(fileClient.sendSocks5Begin());
                            if (root.length() > 0) {
                                fileClient.findProxyPort(root.value()); //restore.
                            }
                            return;
                        }
                    }
                    // A matching record without the field stops the scan and falls through to a
                    // fetch.
                    break;
                }
            }
        }
        if (root.length() > 0) {
            fileClient.findProxyPort(root.value());
        }
        // The fallback is a files.get for id and the field, with the comma encoded; the value is
        // then read from record 0. This also changes currentIndex and the selected file record.
        currentIndex = 0; // files_get
        fileClient.buildEntryUrl(subItem, temp);
        temp.append("?fields=id");
        temp.appendEncoded(",");
        temp.appendEncoded(parentId);
        fileClient.maskPassword(temp.value());
        setPageAndRefresh(0, true);
        target.set(fileClient.getEntryValue(parentId));
    }

    /**
     * Maps a Google document MIME type held in 'in' to its export MIME type, and puts the matching
     * dotted extension in holder; other types clear both. The per-kind setting may be a plain
     * extension or "extension,mime": md,text/markdown gives text/markdown and .md, while .pdf
     * gives application/pdf and .pdf. An unlisted extension throws 202.
     */
    private void resolveExportMime(TextBuffer in, TextBuffer holder) {
        TextBuffer value = new TextBuffer();
        if (in.isEqualTo("application/vnd.google-apps.document")) {
            value.set(docsExportFormat.value());
            // A leading dot in the setting is ignored.
            if (value.indexOf('.') == 0) {
                value.cutStart(1);
            }
            int multiType = value.indexOf(',');
            if (multiType != -1) {
                in.set( value.substring(multiType + 1));
                value.slice(0, multiType);
            } else if (compareTextNoCase(value.value(), "docx") == 0) {
                in.set("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (compareTextNoCase(value.value(), "epub") == 0) {
                in.set("application/epub+zip");
            } else if (compareTextNoCase(value.value(), "htm") == 0
                    || compareTextNoCase(value.value(), "html") == 0) {
                in.set("text/html");
            } else if (compareTextNoCase(value.value(), "odt") == 0) {
                in.set("application/vnd.oasis.opendocument.text");
            } else if (compareTextNoCase(value.value(), "pdf") == 0) {
                in.set("application/pdf");
            } else if (compareTextNoCase(value.value(), "rtf") == 0) {
                in.set("application/rtf");
            } else if (compareTextNoCase(value.value(), "txt") == 0) {
                in.set("text/plain");
            } else if (compareTextNoCase(value.value(), "zip") == 0) {
                in.set("application/zip");
            } else {
                throw new ApiException(202, "Invalid value set for DocsExportFormat setting.");
            }
        } else if (in.isEqualTo("application/vnd.google-apps.drawing")) {
            value.set(drawingsExportFormat.value());
            if (value.indexOf('.') == 0) {
                value.cutStart(1);
            }
            int multiType = value.indexOf(',');
            if (multiType != -1) {
                in.set( value.substring(multiType + 1));
                value.slice(0, multiType);
            } else if (compareTextNoCase(value.value(), "jpg") == 0
                    || compareTextNoCase(value.value(), "jpeg") == 0) {
                in.set("image/jpeg");
            } else if (compareTextNoCase(value.value(), "pdf") == 0) {
                in.set("application/pdf");
            } else if (compareTextNoCase(value.value(), "png") == 0) {
                in.set("image/png");
            } else if (compareTextNoCase(value.value(), "svg") == 0) {
                in.set("image/svg+xml");
            } else {
                throw new ApiException(202, "Invalid value set for DrawingsExportFormat setting.");
            }
        } else if (in.isEqualTo("application/vnd.google-apps.form")) {
            // Forms and scripts have fixed targets and no setting.
            in.set("application/zip");
            value.set("zip");
        } else if (in.isEqualTo("application/vnd.google-apps.script")) {
            in.set("application/vnd.google-apps.script+json");
            value.set("json");
        } else if (in.isEqualTo("application/vnd.google-apps.spreadsheet")) {
            value.set(sheetsExportFormat.value());
            if (value.indexOf('.') == 0) {
                value.cutStart(1);
            }
            int multiType = value.indexOf(',');
            if (multiType != -1) {
                in.set( value.substring(multiType + 1));
                value.slice(0, multiType);
            } else if (compareTextNoCase(value.value(), "csv") == 0) {
                in.set("text/csv");
            } else if (compareTextNoCase(value.value(), "ods") == 0) {
                in.set("application/vnd.oasis.opendocument.spreadsheet");
            } else if (compareTextNoCase(value.value(), "pdf") == 0) {
                in.set("application/pdf");
            } else if (compareTextNoCase(value.value(), "tsv") == 0) {
                in.set("text/tab-separated-values");
            } else if (compareTextNoCase(value.value(), "xlsx") == 0) {
                in.set("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (compareTextNoCase(value.value(), "zip") == 0) {
                in.set("application/zip");
            } else {
                throw new ApiException(202, "Invalid value set for SheetsExportFormat setting.");
            }
        } else if (in.isEqualTo("application/vnd.google-apps.presentation")) {
            value.set(slidesExportFormat.value());
            if (value.indexOf('.') == 0) {
                value.cutStart(1);
            }
            int multiType = value.indexOf(',');
            if (multiType != -1) {
                in.set( value.substring(multiType + 1));
                value.slice(0, multiType);
            } else if (compareTextNoCase(value.value(), "odp") == 0) {
                in.set("application/vnd.oasis.opendocument.presentation");
            } else if (compareTextNoCase(value.value(), "pdf") == 0) {
                in.set("application/pdf");
            } else if (compareTextNoCase(value.value(), "pptx") == 0) {
                in.set("application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (compareTextNoCase(value.value(), "txt") == 0) {
                in.set("text/plain");
            } else {
                throw new ApiException(202, "Invalid value set for SlidesExportFormat setting.");
            }
        } else {
            in.clear();
            holder.clear();
        }
        if (value.length() > 0) {
            holder.set(".");
            holder.append( value.value());
        }
    }

    /**
     * Appends the export extension to the file name for Google document types, unless the name
     * already ends with it, ignoring case. A document named Report with the default docx format
     * gives Report.docx. Other types keep their name unchanged.
     */
    protected void getNormalizedFileName(TextBuffer target) {
        TextBuffer origExt = new TextBuffer();
        TextBuffer exportExt = new TextBuffer();
        target.set(getName());
        origExt.set(getMimeType());
        if (target.length() > 0 && origExt.length() > 0) {
            resolveExportMime(origExt, exportExt);
            if (origExt.length() > 0 && exportExt.length() > 0) {
                TextBuffer t1 = new TextBuffer();
                TextBuffer t2 = new TextBuffer();
                t1.copyFrom(target);
                t2.copyFrom(exportExt);
                t1.toUpperCase();
                t2.toUpperCase();
                if (!t1.endsWith(t2.value())) {
                    target.append( exportExt.value());
                }
            }
        }
    }

    /**
     * Both overloads require a current file id (626). This one builds the entry URL for the given
     * id, not for the current file, and sets it on listClient; the other overload uses the current
     * file and parentClient.
     */
    private void setParentsQuery(String verb, String id) {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        TextBuffer temp = new TextBuffer();
        fileClient.buildEntryUrl(id, temp);
        temp.append("?");
        temp.append( verb);
        listClient.setUrl(temp.value());
    }

    private void setParentsQuery(String query) {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        TextBuffer temp = new TextBuffer();
        fileClient.buildEntryUrl(getFileId(), temp);
        temp.append("?");
        temp.append( query);
        parentClient.setUrl(temp.value());
    }

    private void setPermissionsUrlFor(String permissionId) {
        if (lengthOf(getFileId()) == 0) {
            throw new ApiException(626, "Resource id not specified.");
        }
        TextBuffer temp = new TextBuffer();
        fileClient.buildEntryUrl(getFileId(), temp);
        temp.append("/permissions");
        if (lengthOf(permissionId) > 0) {
            temp.append("/");
            temp.append( permissionId);
        }
        temp.append("?fields=*");
        permissionClient.setUrl(temp.value());
    }

    // Fills the parents list from the parents query result or from the current file's "parents" field.
    private void loadParents(boolean fromParentList) {
        parents.clear();
        if (fromParentList) {
            int count = parentClient.getRequestCount();
            for (int i = 0; i < count; i++) {
                ParentRef parent = new ParentRef();
                parentClient.setResultCodeFlag(i, false);
                parentClient.findProxyPort(parentClient.counter.get(i));
                parent.setId(parentClient.sendSocks5Begin());
                parents.add(parent);
            }
        } else {
            SignerBase2 nodes = fileClient.findEntry("parents");
            // A record without a parents field leaves the vector empty.
            if (nodes == null) {
                return;
            }
            int count = nodes.childCount();
            for (int i = 0; i < count; i++) {
                ParentRef parent = new ParentRef();
                parent.setId(nodes.getChild(i).getValue());
                parents.add(parent);
            }
        }
    }

    /**
     * Rebuilds fileClient's parents entry from the parents vector, replacing whatever ids it held,
     * so edits made through getParents2 are what the next request carries. An empty vector leaves
     * the entry with no children.
     */
    private void writeParents() {
        SignerBase2 node = fileClient.validateTlsSupportedGroups("parents", true);
        node.setType(1);
        node.clearChildren();
        int count = parents.size();
        for (int i = 0; i < count; i++) {
            ParentRef parent = (ParentRef) parents.get(i);
            SignerBase2 item = new SignerBase2();
            item.setType(1);
            item.setValue(parent.getId());
            node.addChild(item);
        }
    }

    /**
     * Checks the upload stream first (its available count, or 0 on IOException), then in-memory
     * content, then the local file, which counts as 0 when missing.
     */
    private long getContentLength() {
        if (uploadStream != null) {
            try {
                return (long) uploadStream.available();
            } catch (IOException e) {
                return 0;
            }
        } else if (content.length() != 0) {
            return content.length();
        } else if (getLocalPathLength() != 0) {
            File path = new File(getLocalPath());
            if (!path.exists()) {
                return 0;
            }
            return path.length();
        }
        return 0;
    }

    private void checkLocalFile() {
        String path = getLocalFileName();
        if (lengthOf(path) > 0) {
            File file = new File(path);
            if (!file.exists()) {
                throw new ApiException(638, "Cannot open file \"" + path + "\" for reading.");
            }
        }
    }

    private long getFileLength(String path) {
        if (lengthOf(path) > 0) {
            File file = new File(path);
            if (!file.exists()) {
                return 0;
            }
            return file.length();
        }
        return 0;
    }

    /**
     * Takes the text after Location: up to the next carriage return from the last response
     * headers, trimmed; for Location: X followed by CRLF, the result is X. With no Location
     * header, the target is emptied.
     */
    private void extractRedirectLocation(TextBuffer target) {
        target.set(fileClient.getTransferredHeaders());
        int index = target.indexOf("Location:");
        if (index == -1) {
            target.clear();
            return;
        }
        target.slice(index + "Location:".length(), target.length());
        target.slice(0, target.indexOf('\r'));
        target.trim();
    }

    /**
     * Adds the session headers to the existing extra headers: X-Upload-Content-Length only when
     * Resumable is on, and X-Upload-Content-Type always. For 5000 bytes of text/plain with
     * Resumable on, it adds X-Upload-Content-Length: 5000 and X-Upload-Content-Type: text/plain. A
     * missing MIME type is set to application/octet-stream on the file entry as well.
     */
    private void writeUploadHeaders(long chunkLength) {
        TextBuffer range = new TextBuffer();
        range.set(fileClient.getOtherHeaders());
        if (resumable) {
            range.append("X-Upload-Content-Length");
            range.append(": ");
            range.appendLong(chunkLength);
            range.append("\r\n");
        }
        range.append("X-Upload-Content-Type");
        range.append(": ");
        if (lengthOf(getMimeType()) == 0) {
            setMimeType("application/octet-stream");
        }
        range.append(getMimeType());
        range.append("\r\n");
        applyOtherHeaders(range.value());
    }

    /**
     * Sends the whole body to resumeUrl in one request, then restores the content type and headers
     * it saved. Source order is the encrypted temp path, then the local path, then content, then
     * the stream.
     */
    private void uploadContent(long oldLen, String path) {
        TextBuffer at = new TextBuffer();
        TextBuffer curr = new TextBuffer();
        curr.set(fileClient.getContentType());
        at.set(fileClient.getOtherHeaders());
        // Describes the body as one range; for 5000 bytes this is Content-Length: 5000 and
        // Content-Range: bytes 0-4999/5000.
        if (oldLen > 0) {
            writeRangeHeader(oldLen, oldLen, 0, oldLen - 1);
        }
        if (lengthOf(path) > 0) {
            fileClient.setInputPath(path);
            fileClient.sendText(resumeUrl.value(), 4, 5, "");
        } else if (getLocalPathLength() > 0) {
            fileClient.setInputPath(getLocalPath());
            fileClient.sendText(resumeUrl.value(), 4, 5, "");
        } else if (content.length() > 0) {
            fileClient.sendBytes(resumeUrl.value(), 4, 5, content.toBytes());
        } else if (uploadStream != null) {
            fileClient.setUploadStream(uploadStream);
            fileClient.sendText(resumeUrl.value(), 4, 5, "");
        }
        appendRawLog();
        fileClient.setUseChunked(false);
        fileClient.setUploadStream((InputStream) null);
        fileClient.setInputPath("");
        fileClient.setContentType(curr.value());
        applyOtherHeaders(at.value());
    }

    /**
     * Replaces all extra headers with Content-Length and Content-Range and sets the content type
     * to the file's MIME type; callers restore their own headers afterward. oldLen is the total
     * size, contentLen is this request's body length, and rangeStart to rangeEnd is the inclusive
     * byte range.
     */
    private void writeRangeHeader(long oldLen, long contentLen, long rangeStart, long rangeEnd) {
        TextBuffer range = new TextBuffer();
        range.append("Content-Length: ");
        range.appendLong(contentLen);
        range.append("\r\n");
        range.append("Content-Range: bytes ");
        range.appendLong(rangeStart);
        range.append('-');
        range.appendLong(rangeEnd);
        range.append('/');
        range.appendLong(oldLen);
        range.append("\r\n");
        fileClient.setOtherHeaders(range.value());
        fileClient.setContentType(getMimeType());
        // Chunked encoding follows uploadFlag, which the constructor sets to true.
        fileClient.setUseChunked(uploadFlag);
    }

    private void uploadFileData(String encrypted, String fileUrl, long chunkLength) {
        if (chunkLength == 0) {
            return;
        }
        // A startByte of 0 opens a new session. A positive startByte reuses the resumeUrl already
        // set, for example by setResumeUrl or resumeUpload.
        if (startByte <= 0) {
            sendContent(fileUrl, chunkLength);
        }
        FileInputStream in = null;
        // File sources (the encrypted temp file, or the local path when no stream is set) are
        // opened here and skipped to startByte. A stream is skipped in place, and in-memory
        // content needs neither.
        if (lengthOf(encrypted) > 0
                || (uploadStream == null && getLocalPathLength() > 0)) {
            String path = lengthOf(encrypted) > 0
                    ? encrypted
                    : getLocalPath();
            if (!(new File(path)).exists()) {
                throw new ApiException(638, "Cannot open file \"" + path
                        + "\" for reading.");
            }
            try {
                in = new FileInputStream(path);
                if (startByte > 0) {
                    in.skip(startByte);
                }
            } catch (Exception e) {
                throw new ApiException(638, "Cannot open file \"" + path
                        + "\" for reading.");
            }
        } else {// has upload input stream.
            if (uploadStream != null && startByte > 0) {
                try {
                    uploadStream.skip(startByte);
                } catch (Exception e) {
                    throw new ApiException(651, "Could not seek upload stream to StartByte.");
                }
            }
        }
        // chunkCount rounds up: 25,000,000 bytes with the default fragment of 10,485,760 give 2
        // full chunks plus 4,028,480 bytes, so 3 chunks. chunkIndex starts at startByte /
        // fragmentSize, so a resume from 10,485,760 starts at 1 and its first onProgress reports
        // 2.
        chunkCount = (int) (chunkLength / fragmentSize)
                + (chunkLength % fragmentSize == 0
                ? 0
                : 1);
        chunkIndex = (int) (startByte / fragmentSize);
        // Each pass sends one chunk; startByte then either jumps to the end or, after a 308, moves
        // to the next byte the server expects.
        while (startByte < chunkLength) {
            try {
                uploadChunk(in != null
                        ? in
                        : uploadStream, chunkLength, encrypted);
            } catch (ApiException catchType) {
                // The file is closed on failure or cancel whenever one was opened.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                throw catchType;
            }
            ++chunkIndex;
            // A listener stops the upload by setting cancel[0]; an opened file is then closed and
            // 640 is thrown.
            boolean[] cancel = new boolean[2];
            cancel[0] = false;
            onProgress(chunkIndex, chunkCount, cancel);
            if (cancel[0]) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                throw new ApiException(640, "Upload was aborted by user.");
            }
        }
        // Counters are reset only after the loop has reached the total length.
        startByte = chunkIndex = chunkCount = 0;
        TextBuffer ins = new TextBuffer();
        // An upload stream is closed only when the CloseStreamAfterTransfer setting reads true in
        // any case; an opened file is always closed.
        ins.set(config("CloseStreamAfterTransfer"));
        if (uploadStream != null && ins.equalsIgnoreCase("true")) {
            try {
                uploadStream.close();
            } catch (Exception e) {
                throw new ApiException(651, "Error when closing stream: "
                        + ApiException.describe(e));
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw new ApiException(638, "Error when closing file: "
                        + ApiException.describe(e));
            }
        }
    }

    /**
     * Opens a session, then sends the full body to it in a single request through uploadContent.
     */
    private void uploadInChunks(String backupKey, String targetPath, long chunkLength) {
        sendContent(targetPath, chunkLength);
        uploadContent(chunkLength, backupKey);
    }

    // Starts a resumable session and stores its Location in resumeUrl.
    private void sendContent(String oldType, long oldLen) {
        writeUploadHeaders(oldLen);
        // writeUploadHeaders must run before this post so the session headers go with it.
        fileClient.addEntry(oldType, attributes, true);
        appendRawLog();
        extractRedirectLocation(resumeUrl);
    }

    /**
     * Posts only the metadata to the files endpoint; createFile uses this when there is no
     * content.
     */
    private void createEmptyFile() {
        TextBuffer url = new TextBuffer();
        url.set("https://www.googleapis.com/drive/v3/files");
        fileClient.addEntry(url.value(), attributes, false);
    }

    private void uploadChunk(InputStream in, long chunkLength, String encrypted) {
        // A chunk is fragmentSize bytes or whatever remains: with 25,000,000 bytes and startByte
        // 20,971,520, it is 4,028,480 bytes.
        int length = (int) (chunkLength - startByte > fragmentSize
                ? fragmentSize
                : chunkLength - startByte);
        DynamicByteBuffer arg = new DynamicByteBuffer();
        // Stream and file sources are read in a loop until the chunk is full, since one read may
        // return fewer bytes. An early end of data fails with 651 for streams and 639 for files.
        if (uploadStream != null || getLocalPathLength() > 0
                || lengthOf(encrypted) > 0) {
            int available = length;
            while (available > 0) {
                int read;
                byte[] chunk = new byte[available];
                try {
                    read = in.read(chunk, 0, chunk.length);
                } catch (IOException e) {
                    if (uploadStream != null) {
                        throw new ApiException(651, "Error when reading stream: "
                                + ApiException.describe(e));
                    }
                    throw new ApiException(639, "Error when reading file: "
                            + ApiException.describe(e));
                }
                if (read < 0) {
                    if (uploadStream != null) {
                        throw new ApiException(651, "Error when reading stream: end of stream reached.");
                    }
                    throw new ApiException(639, "Error when reading file: end of file reached.");
                }
                arg.append(chunk, read);
                available -= read;
            }
        } else {
            // In-memory content is sliced starting at startByte.
            arg.set(content.bytesFrom((int) startByte), length);
        }
        // For the last chunk in the example above, the header is Content-Range: bytes
        // 20971520-24999999/25000000.
        writeRangeHeader(chunkLength, length, startByte, startByte
                + arg.length() - 1);
        try {
            fileClient.sendBytesLength(resumeUrl.value(), 4, 5, arg.toBytes(),
                    arg.length());
            // A send without an exception sets startByte to the total, ending the loop in
            // uploadFileData. If the send raises ApiException and the reply was a 308 with a Range
            // header, checkResumeRange moves startByte past that range and the loop continues;
            // other failures are rethrown.
            startByte = chunkLength;
        } catch (ApiException catchType) {
            if (checkResumeRange() > 0) {
                throw catchType;
            }
        }
        appendRawLog();
    }

    // After a 308 response, resumes from the byte after the server's Range; returns 605 otherwise.
    private int checkResumeRange() {
        int statusCode = 0;
        TextBuffer data = new TextBuffer();
        TextBuffer code = new TextBuffer();
        code.set(fileClient.getStatusLine());
        // The status line must contain 308 after its first character, and the headers must hold
        // Range: with a dash. The number after the dash, up to the carriage return, plus one
        // becomes startByte. A 308 without a usable Range returns 605 and leaves startByte
        // unchanged.
        if (code.indexOf("308") > 0) {
            data.set(fileClient.getTransferredHeaders());
            int index = data.indexOf("Range:");
            if (index > 0) {
                data.slice(index + "Range:".length(), data.length());
                int dash = data.indexOf("-");
                if (dash > 0) {
                    data.slice(dash
                            + "-".length(), data.indexOf('\r'));
                    startByte = data.toLong() + 1;
                    return 0;
                }
            }
        }
        return 605;
    }

    // Sets the MIME type from the local file's extension.
    private void detectMimeType() {
        if (localFile.length() == 0) {
            fileClient.removeEntry("fileExtension");
            fileClient.removeEntry("mimeType");
            return;
        }
        TextBuffer temp = new TextBuffer();
        temp.set(localFile.text());
        int index = temp.lastIndexOf('.');
        if (index != -1) {
            temp.slice(0, index);
            temp.set(localFile.text());
            temp.cutStart(index + 1);
            temp.set(localFile.text());
            // The whole path is uppercased and matched on its ending, so case does not matter:
            // notes.Txt gives text/plain, and an unlisted extension such as .zip gives
            // application/octet-stream.
            temp.toUpperCase();
            if (temp.endsWith(".CSV")) {
                setMimeType("text/csv");
            } else if (temp.endsWith(".TSV")) {
                setMimeType("text/tab-separated-values");
            } else if (temp.endsWith(".TAB")) {
                setMimeType("text/tab-separated-values");
            } else if (temp.endsWith(".HTML")) {
                setMimeType("text/html");
            } else if (temp.endsWith(".HTM")) {
                setMimeType("text/html");
            } else if (temp.endsWith(".DOC")) {
                setMimeType("application/msword");
            } else if (temp.endsWith(".DOCX")) {
                setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (temp.endsWith(".ODS")) {
                setMimeType("application/x-vnd.oasis.opendocument.spreadsheet");
            } else if (temp.endsWith(".ODT")) {
                setMimeType("application/vnd.oasis.opendocument.text");
            } else if (temp.endsWith(".RTF")) {
                setMimeType("application/rtf");
            } else if (temp.endsWith(".SXW")) {
                setMimeType("application/vnd.sun.xml.writer");
            } else if (temp.endsWith(".TXT")) {
                setMimeType("text/plain");
            } else if (temp.endsWith(".XLS")) {
                setMimeType("application/vnd.ms-excel");
            } else if (temp.endsWith(".XLSX")) {
                setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (temp.endsWith(".PDF")) {
                setMimeType("application/pdf");
            } else if (temp.endsWith(".PPT")) {
                setMimeType("application/vnd.ms-powerpoint");
            } else if (temp.endsWith(".PPS")) {
                setMimeType("application/vnd.ms-powerpoint");
            } else if (temp.endsWith(".PPTX")) {
                setMimeType(
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (temp.endsWith(".WMF")) {
                setMimeType("image/x-wmf");
            } else if (temp.endsWith(".PNG")) {
                setMimeType("image/png");
            } else if (temp.endsWith(".GIF")) {
                setMimeType("image/gif");
            } else if (temp.endsWith(".JPG")) {
                setMimeType("image/jpeg");
            } else if (temp.endsWith(".JPEG")) {
                setMimeType("image/jpeg");
            } else if (temp.endsWith(".BMP")) {
                setMimeType("image/bmp");
            } else {
                setMimeType("application/octet-stream");
            }
        } else {//no extension at all.
            // Without a dot, the existing mimeType entry is kept as it was.
            fileClient.removeEntry("fileExtension");
        }
    }
}
