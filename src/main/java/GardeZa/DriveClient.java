package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Implements TlsEventListener itself so that events from the base class can be relayed to the
 * owner. Each on* method forwards to listener when it is set, and onResourceList also applies the
 * name filter first.
 */
public class DriveClient extends HttpConnection implements TlsEventListener {

    /**
     * Filled by listChanges with one DriveChange per entry of the current page, and cleared before
     * each parse so it holds only the latest page.
     */
    private Vector changes = new Vector();
    /**
     * Holds the results of listChildren (listFiles with true). It is separate from files, so a
     * child listing does not replace the list that uploads, updates and downloads consult.
     */
    private Vector searchedFiles = new Vector();
    /**
     * Holds DrivePermission entries parsed by listPermissions. updatePermissions sends each entry
     * whose pending action is nonzero, so callers edit this list in place before calling it.
     */
    private Vector permissions = new Vector();
    /**
     * Holds key/value pairs from addSearchQuery. mergeQueryParams adds them to the parameters of
     * each request, and a "q" entry is ANDed with any query the operation set itself.
     */
    private Vector searchQueries = new Vector();
    /**
     * Holds the resource list from listResources or getResourceInfo. It is also the metadata
     * source for uploadFile (first entry), for createFolder with includeFolderProperties, for
     * updateResource, for downloadResource lookups and for the indexed IconLink and
     * NormalizedFileName properties.
     */
    private Vector files = new Vector();
    private Vector teamDrives = new Vector();
    /**
     * Three-byte prefix that readResponseText strips from a response body before decoding it.
     */
    private static final byte[] UTF8_BOM = { (byte)0xef, (byte)0xbb, (byte)0xbf };
    private TextBuffer changesPageToken = new TextBuffer();
    private TextBuffer filesPageToken = new TextBuffer();
    /**
     * Intermediate file for encrypted content downloads, set through the DownloadTempFile property
     * or created on demand. After the transfer it is decrypted into the local file or content,
     * then deleted and cleared.
     */
    private TextBuffer downloadTempPath = new TextBuffer();
    /**
     * Passed to the base class only while downloadContent runs. Afterwards 0 is restored, so other
     * requests are not limited.
     */
    private long transferredDataLimit;
    /**
     * Selects the engine in createDecryptor and the key and IV sizes in deriveKeyAndIv. Values 0
     * to 9 are handled.
     */
    private int encryptionAlgorithm;
    private TextBuffer encryptionIv = new TextBuffer();
    private TextBuffer encryptionKey = new TextBuffer();
    /**
     * When non-empty, the password takes priority in crypt over the explicit key and IV. Any of
     * these three being non-empty turns on encryption for uploads and for content downloads.
     */
    private TextBuffer encryptionPassword = new TextBuffer();
    /**
     * Each export format setting holds either a known extension such as docx or a custom
     * "extension,mimeType" pair, which resolveExportFormat parses.
     */
    private TextBuffer docsExportFormat = new TextBuffer();
    private TextBuffer drawingsExportFormat = new TextBuffer();
    private TextBuffer sheetsExportFormat = new TextBuffer();
    private TextBuffer slidesExportFormat = new TextBuffer();
    /**
     * Number of bytes per request when uploading in fragments. The default is 10485760, and it can
     * be changed through the FragmentSize property.
     */
    private int fragmentSize;
    private boolean includeFolderProperties;
    private boolean includeTeamDriveItems;
    /**
     * 0 lists everything, 1 excludes folders and 2 lists only folders. listFiles applies the
     * setting as a "q" filter on the folder MIME type.
     */
    private int listResourcesMode;
    /**
     * Mapped to the corpora parameter by scopeToCorpora: 0 is user, 1 is domain, 2 is teamDrive
     * and 3 is user plus all team drives.
     */
    private int listResourcesScope;
    /**
     * Local path used as the download target or the upload source. It excludes the two streams:
     * setting either side clears the other.
     */
    private TextBuffer2 localFile = new TextBuffer2();
    /**
     * -1 means that no pageSize parameter is sent. maxResults and maxTeamDriveResults follow the
     * same rule.
     */
    private int maxPermissionResults;
    private int maxResults;
    private int maxTeamDriveResults;
    /**
     * Change-feed token kept exclusive with changesPageToken: setting one to a non-empty value
     * clears the other, so listChanges has one clear choice.
     */
    private TextBuffer startPageToken = new TextBuffer();
    private boolean overwrite;
    private TextBuffer remoteFileName = new TextBuffer();
    private TextBuffer fileFilter = new TextBuffer();
    private int transferMode;
    private int itemFlags;
    private TextBuffer permissionsPageToken = new TextBuffer();
    /**
     * Trace text built by logRawTransfer when transfer tracing is on. It can be read through the
     * RawRequest and RawResponse properties.
     */
    private TextBuffer rawRequest = new TextBuffer();
    private TextBuffer rawResponse = new TextBuffer();
    /**
     * In-memory payload. It is the upload source when no stream or local file is set, and it
     * receives download data that has no other target.
     */
    private DynamicByteBuffer content = new DynamicByteBuffer();
    private TextBuffer listPageToken = new TextBuffer();
    /**
     * Upload session URL taken from the Location header by startResumableUpload. Fragment,
     * whole-upload and status requests are all sent to it.
     */
    private TextBuffer resumeUrl = new TextBuffer();
    private boolean searchIncomplete;
    /**
     * Next byte offset of a resumable transfer. parseResumeRange advances it from 308 replies,
     * finished transfers reset it to 0, and a nonzero value makes downloadContent resume with a
     * Range header.
     */
    private long startByte;
    private TextBuffer teamDriveId = new TextBuffer();
    private TextBuffer teamDrivesPageToken = new TextBuffer();
    private TextBuffer tempPath = new TextBuffer();
    private boolean transferOwnership;
    private boolean useDomainAdminAccess;
    private boolean sendUploadLength;
    /**
     * The owner cast to TlsEventListener in the constructor, or null when the owner does not
     * implement it. Each event relay checks it before forwarding.
     */
    private TlsEventListener listener = null;
    /**
     * The caller's streams are kept here and handed to the base class for each request by
     * prepareDownloadTarget and uploadWhole, because cleanupRequest clears the base class streams
     * after every request.
     */
    private OutputStream downloadStream = null;
    private InputStream uploadStream = null;
    /**
     * Query parameters for one request. Operations fill it before sending, and cleanupRequest
     * empties it afterwards, so a new operation normally starts with an empty list.
     */
    private Vector queryParams = new Vector();
    private JsonWriter6 jsonRequestWriter;
    private JsonReader jsonResponseReader;
    /**
     * True while an operation makes several requests. It stops sendBytesRange from clearing the
     * raw trace between those requests, and it wraps each traced entry in BEGIN/END markers.
     */
    private boolean requestInProgress;
    /**
     * Fragment counters reported to onFragmentComplete. uploadInFragments sets them and resets
     * them to 0 when it finishes.
     */
    private int totalChunks;
    private int currentChunk;
    private TextBuffer hostName = new TextBuffer();
    /**
     * While this is true, buildUrl does not prefix hostName, because the resume URL is already
     * absolute.
     */
    private boolean inChunkRequest;
    /**
     * While this is true, buildUrl leaves out every "q" parameter. getResourceInfo sets it for its
     * per-id requests.
     */
    private boolean listingMode;
    /**
     * Makes cleanupRequest do nothing, so queryParams and listingMode survive across the several
     * requests of getResourceInfo.
     */
    private boolean listingInProgress;
    private TextBuffer pendingBuffer = new TextBuffer();

    /**
     * Creates the JSON writer and reader with the same arguments as the base class and then
     * applies the defaults. An exception from init is swallowed, so the constructor still
     * completes.
     */
    public DriveClient(Object owner, Object object2) {
        super(owner, object2);
        if (owner instanceof TlsEventListener) {
            listener = (TlsEventListener)owner;
        }
        jsonRequestWriter = new JsonWriter6(owner, object2);
        jsonResponseReader = new JsonReader(owner, object2);
        try {
            init();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Restores every default and is shared by the constructor and reset. A limit of -1 means no
     * pageSize is sent, the export formats default to docx, png, xlsx and pptx, and both charsets
     * are UTF-8 so that bodies are encoded and replies decoded the same way.
     */
    private void init() {
        requestInProgress = false;
        transferredDataLimit = 0L;
        encryptionAlgorithm = 0;
        fragmentSize = 10485760;
        totalChunks = 0;
        currentChunk = 0;
        inChunkRequest = false;
        listingMode = false;
        includeFolderProperties = false;
        includeTeamDriveItems = false;
        listResourcesMode = 0;
        listResourcesScope = 0;
        maxPermissionResults = -1;
        maxResults = -1;
        maxTeamDriveResults = -1;
        overwrite = false;
        searchIncomplete = false;
        listingInProgress = false;
        startByte = 0L;
        transferOwnership = false;
        useDomainAdminAccess = false;
        sendUploadLength = false;
        // The JSON writer and reader are reset first, so a reused client starts with empty request
        // and response trees.
        resetRequestJson();
        resetResponseJson();
        setContentType("application/json");
        changes.clear();
        searchedFiles.clear();
        changesPageToken.clear();
        filesPageToken.clear();
        downloadTempPath.clear();
        encryptionIv.clear();
        encryptionKey.clear();
        encryptionPassword.clear();
        docsExportFormat.set("docx");
        drawingsExportFormat.set("png");
        sheetsExportFormat.set("xlsx");
        slidesExportFormat.set("pptx");
        hostName.set("https://www.googleapis.com");
        localFile.clear();
        startPageToken.clear();
        queryParams.clear();
        permissions.clear();
        permissionsPageToken.clear();
        searchQueries.clear();
        files.clear();
        content.clear();
        listPageToken.clear();
        resumeUrl.clear();
        teamDriveId.clear();
        teamDrives.clear();
        teamDrivesPageToken.clear();
        pendingBuffer.clear();
        tempPath.clear();
        settings.setInputCharset("utf-8");
        settings.setOutputCharset("utf-8");
        uploadStream = null;
        downloadStream = null;
        setFollowRedirects(1);
    }

    public String getChangesPageToken() {
        return changesPageToken.value();
    }

    /**
     * A non-empty changes token clears any start token, while an empty string leaves the start
     * token alone. The clearing call passes an empty string, so setStartPageToken does not call
     * back into this method.
     */
    public void setChangesPageToken(String string) {
        if (lengthOf(string) > 0 && lengthOf(getStartPageToken()) > 0) {
            setStartPageToken("");
        }
        changesPageToken.set(string);
    }

    public String getFilesPageToken() {
        return filesPageToken.value();
    }

    public void setFilesPageToken(String string) {
        filesPageToken.set(string);
    }

    public Vector getChanges() {
        return changes;
    }

    public Vector getSearchedFiles() {
        return searchedFiles;
    }

    public int getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(int n) {
        encryptionAlgorithm = n;
    }

    public String getEncryptionIv() {
        return encryptionIv.value();
    }

    public void setEncryptionIv(String string) {
        encryptionIv.set(string);
    }

    public String getEncryptionKey() {
        return encryptionKey.value();
    }

    public void setEncryptionKey(String string) {
        encryptionKey.set(string);
    }

    public String getEncryptionPassword() {
        return encryptionPassword.value();
    }

    public void setEncryptionPassword(String string) {
        encryptionPassword.set(string);
    }

    public boolean isIncludeTeamDriveItems() {
        return includeTeamDriveItems;
    }

    public void setIncludeTeamDriveItems(boolean bl) {
        includeTeamDriveItems = bl;
    }

    public int getListResourcesMode() {
        return listResourcesMode;
    }

    /**
     * A value outside 0 to 2 throws ApiException 202 and leaves the current mode unchanged.
     */
    public void setListResourcesMode(int n) {
        if (n >= 0 && n <= 2) {
            listResourcesMode = n;
            return;
        }
        throw new ApiException(202, "ListResourcesMode must be set to 0, 1, or 2.");
    }

    public int getListResourcesScope() {
        return listResourcesScope;
    }

    /**
     * A value outside 0 to 3 throws ApiException 202. Scopes 2 and 3 also need
     * includeTeamDriveItems when listFiles runs.
     */
    public void setListResourcesScope(int n) {
        if (n >= 0 && n <= 3) {
            listResourcesScope = n;
            return;
        }
        throw new ApiException(202, "ListResourcesScope must be set to 0, 1, 2, or 3.");
    }

    @Override
    public String getLocalFile() {
        return localFile.value();
    }

    @Override
    public void setLocalFile(String string) {
        localFile.set(string);
        if (localFile.length() != 0) {
            setOutputStream((OutputStream)null);
            setInputStream((InputStream)null);
        }
    }

    public String getLocalFilePath() {
        return localFile.value();
    }

    /**
     * Hook called by downloadResource after it appends the export extension to the local file. It
     * does nothing here, so only subclasses that override it react.
     */
    protected void onLocalFileChanged(TextBuffer2 textBuffer2) {
    }

    public int getMaxPermissionResults() {
        return maxPermissionResults;
    }

    public void setMaxPermissionResults(int n) {
        // Accepts -1 or 1 to 100. For example, 0 fails the n < 1 test, 101 fails n > 100, and -1
        // skips the first test.
        if (n != -1 && n < 1 || n > 100) {
            throw new ApiException(202, "Valid values for MaxPermissionResults are -1 and 1-100 (inclusive).");
        }
        maxPermissionResults = n;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int n) {
        // Accepts -1 or 1 to 1000. For example, 0 and 1001 throw error 202, while 500 is stored
        // and later sent as pageSize=500.
        if (n != -1 && n < 1 || n > 1000) {
            throw new ApiException(202, "Valid values for MaxResults are -1 and 1-1000 (inclusive).");
        }
        maxResults = n;
    }

    public int getMaxTeamDriveResults() {
        return maxTeamDriveResults;
    }

    public void setMaxTeamDriveResults(int n) {
        if (n != -1 && n < 1 || n > 100) {
            throw new ApiException(202, "Valid values for MaxTeamDriveResults are -1 and 1-100 (inclusive).");
        }
        maxTeamDriveResults = n;
    }

    public String getStartPageToken() {
        return startPageToken.value();
    }

    public void setStartPageToken(String string) {
        // Mirrors setChangesPageToken: a non-empty start token clears the changes token, and the
        // clearing call passes an empty string so it does not call back here.
        if (lengthOf(string) > 0 && lengthOf(getChangesPageToken()) > 0) {
            setChangesPageToken("");
        }
        startPageToken.set(string);
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean bl) {
        overwrite = bl;
    }

    // The resource name an upload gets when none is passed.
    public void setRemoteFileName(String string) {
        remoteFileName.setValue(string);
    }

    public void setTransferMode(int n) {
        transferMode = n;
    }

    // Wildcard mask ('*', '?') the listed files must match; empty lists every file.
    public void setFileFilter(String string) {
        fileFilter.setValue(string);
    }

    public void setItemFlags(int n) {
        itemFlags = n;
    }

    public String getPermissionsPageToken() {
        return permissionsPageToken.value();
    }

    public void setPermissionsPageToken(String string) {
        permissionsPageToken.set(string);
    }

    public Vector getPermissions() {
        return permissions;
    }

    public Vector getSearchQueries() {
        return searchQueries;
    }

    public byte[] getContent() {
        return content.getBytes();
    }

    public void setContent(byte[] byArray) {
        content.set(byArray);
    }

    public String getListPageToken() {
        return listPageToken.value();
    }

    public void setListPageToken(String string) {
        listPageToken.set(string);
    }

    public Vector getFiles() {
        return files;
    }

    public String getResumeUrl() {
        return resumeUrl.value();
    }

    public void setResumeUrl(String string) {
        resumeUrl.set(string);
    }

    public long getStartByte() {
        return startByte;
    }

    public void setStartByte(long l) {
        startByte = l;
    }

    public String getTeamDriveId() {
        return teamDriveId.value();
    }

    public void setTeamDriveId(String string) {
        teamDriveId.set(string);
    }

    public String getTeamDrivesPageToken() {
        return teamDrivesPageToken.value();
    }

    public void setTeamDrivesPageToken(String string) {
        teamDrivesPageToken.set(string);
    }

    public Vector getTeamDrives() {
        return teamDrives;
    }

    public String getTempPath() {
        return tempPath.value();
    }

    public void setTempPath(String string) {
        tempPath.set(string);
    }

    public boolean isSendUploadLength() {
        return sendUploadLength;
    }

    public void setSendUploadLength(boolean bl) {
        sendUploadLength = bl;
    }

    public String getXPath() {
        return jsonResponseReader.getXPath();
    }

    public void setXPath(String string) {
        jsonResponseReader.setXPath(string);
    }

    public String getXElement() {
        return jsonResponseReader.getXElement();
    }

    public String getXParent() {
        return jsonResponseReader.getXParent();
    }

    public String getXSubTree() {
        return jsonResponseReader.getXSubTree();
    }

    public String getXText() {
        return jsonResponseReader.getXText();
    }

    public Vector getXChildren() {
        return jsonResponseReader.getXChildren();
    }

    @Override
    public void reset() {
        // Resets the base class and sets its transfer limit to 0, then runs init so every field of
        // this class returns to its default.
        super.reset();
        super.setTransferredDataLimit(0L);
        this.init();
    }

    @Override
    protected String getOrSetProperty(ConfigEntry pair) throws ApiException {
        String string;
        // Reading CanCreateTeamDrives sends a live request to the about endpoint, so it replaces
        // the current JSON reply.
        if (pair.isNamed("CanCreateTeamDrives") && pair.isGet()) {
            return "" + canCreateTeamDrives();
        }
        if (pair.isNamed("DocsExportFormat")) {
            if (pair.isGet()) {
                return docsExportFormat.value();
            }
            docsExportFormat.set(pair.stringValue());
        } else if (pair.isNamed("DownloadTempFile")) {
            if (pair.isGet()) {
                return downloadTempPath.value();
            }
            downloadTempPath.set(pair.stringValue());
        } else if (pair.isNamed("DrawingsExportFormat")) {
            if (pair.isGet()) {
                return drawingsExportFormat.value();
            }
            drawingsExportFormat.set(pair.stringValue());
        } else if (pair.isNamed("EncryptionIV")) {
            if (pair.isGet()) {
                return getEncryptionIv();
            }
            setEncryptionIv(pair.stringValue());
        } else if (pair.isNamed("EncryptionKey")) {
            if (pair.isGet()) {
                return getEncryptionKey();
            }
            setEncryptionKey(pair.stringValue());
        } else if (pair.isNamed("FragmentSize")) {
            if (pair.isGet()) {
                return "" + fragmentSize;
            }
            fragmentSize = pair.intValue();
        } else if (pair.isNamed("HostName")) {
            if (pair.isGet()) {
                return hostName.value();
            }
            hostName.set(pair.stringValue());
        } else {
            // Reads the icon link of the files entry at the given index. Only a get is handled,
            // and a set falls through to the later checks.
            if (pair.isNamed("IconLink") && pair.isGet()) {
                int n = pair.index();
                if (n >= 0 && n < files.size()) {
                    return ((CacheState)files.get(n)).getIconLink();
                }
                throw new ApiException(629, "Invalid index.");
            }
            if (pair.isNamed("IncludeFolderProperties")) {
                if (pair.isGet()) {
                    return "" + includeFolderProperties;
                }
                includeFolderProperties = pair.booleanValue();
            } else if (pair.isNamed("Interrupt")) {
                if (pair.isGet()) {
                    super.raiseInterrupt();
                }
            } else if (pair.isNamed("ListResourcesMode")) {
                if (pair.isGet()) {
                    return "" + getListResourcesMode();
                }
                setListResourcesMode(pair.intValue());
            } else if (pair.isNamed("MaxPermissionResults")) {
                if (pair.isGet()) {
                    return "" + getMaxPermissionResults();
                }
                setMaxPermissionResults(pair.intValue());
            } else if (pair.isNamed("MaxResults")) {
                if (pair.isGet()) {
                    return "" + getMaxResults();
                }
                setMaxResults(pair.intValue());
            } else if (pair.isNamed("MaxTeamDriveResults")) {
                if (pair.isGet()) {
                    return "" + getMaxTeamDriveResults();
                }
                setMaxTeamDriveResults(pair.intValue());
            } else {
                // Returns the name of the indexed files entry with its export extension added,
                // using the same rule downloadResource applies to local file names.
                if (pair.isNamed("NormalizedFileName") && pair.isGet()) {
                    int n = pair.index();
                    if (n >= 0 && n < files.size()) {
                        TextBuffer textBuffer = new TextBuffer();
                        this.normalizedFileName((CacheState)files.get(n), textBuffer);
                        return textBuffer.value();
                    }
                    throw new ApiException(629, "Invalid index.");
                }
                // RawRequest and RawResponse can be read only while transfer tracing is on. A set
                // with tracing on does nothing.
                if (pair.isNamed("RawRequest")) {
                    if (!isTransferTraceEnabled()) {
                        throw new ApiException(631, "You must set TransferredRequest to On first.");
                    }
                    if (pair.isGet()) {
                        return rawRequest.value();
                    }
                } else if (pair.isNamed("RawResponse")) {
                    if (!isTransferTraceEnabled()) {
                        throw new ApiException(631, "You must set TransferredRequest to On first.");
                    }
                    if (pair.isGet()) {
                        return rawResponse.value();
                    }
                } else {
                    if (pair.isNamed("SearchIncomplete") && pair.isGet()) {
                        return "" + searchIncomplete;
                    }
                    if (pair.isNamed("SheetsExportFormat")) {
                        if (pair.isGet()) {
                            return sheetsExportFormat.value();
                        }
                        sheetsExportFormat.set(pair.stringValue());
                    } else if (pair.isNamed("SlidesExportFormat")) {
                        if (pair.isGet()) {
                            return slidesExportFormat.value();
                        }
                        slidesExportFormat.set(pair.stringValue());
                    } else if (pair.isNamed("TempPath")) {
                        if (pair.isGet()) {
                            return this.getTempPath();
                        }
                        setTempPath(pair.stringValue());
                    } else if (pair.isNamed("TransferredDataLimit")) {
                        if (pair.isGet()) {
                            return "" + transferredDataLimit;
                        }
                        transferredDataLimit = pair.longValue();
                    } else if (pair.isNamed("TransferOwnership")) {
                        if (pair.isGet()) {
                            return "" + transferOwnership;
                        }
                        transferOwnership = pair.booleanValue();
                    } else if (pair.isNamed("UseDomainAdminAccess")) {
                        if (pair.isGet()) {
                            return "" + useDomainAdminAccess;
                        }
                        useDomainAdminAccess = pair.booleanValue();
                    } else if (pair.isNamed("XPath")) {
                        if (pair.isGet()) {
                            return getXPath();
                        }
                        setXPath(pair.stringValue());
                    } else if (pair.isNamed("XElement")) {
                        if (pair.isGet()) {
                            return getXElement();
                        }
                    } else if (pair.isNamed("XParent")) {
                        if (pair.isGet()) {
                            return getXParent();
                        }
                    } else if (pair.isNamed("XSubTree")) {
                        if (pair.isGet()) {
                            return getXSubTree();
                        }
                    } else if (pair.isNamed("XText")) {
                        if (pair.isGet()) {
                            return this.getXText();
                        }
                    } else if (pair.isNamed("XChildCount")) {
                        if (pair.isGet()) {
                            return "" + getXChildren().size();
                        }
                    } else if (pair.isNamed("XChildName")) {
                        if (pair.isGet()) {
                            int n = pair.index();
                            if (n >= 0 && n < getXChildren().size()) {
                                string = ((JsonPathNode)getXChildren().get(n)).getName();
                                return string;
                            }
                        }
                    } else if (pair.isNamed("XChildXText")) {
                        if (pair.isGet()) {
                            int n = pair.index();
                            if (n >= 0 && n < getXChildren().size()) {
                                string = ((JsonPathNode)getXChildren().get(n)).getXText();
                                return string;
                            }
                        }
                    } else {
                        // Names not handled above are passed to the base class.
                        string = super.getOrSetProperty(pair);
                        return string;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Adds the comma-separated parent ids without removing any current parent. updateParents sends
     * nothing if the list normalizes to empty.
     */
    public void addParents(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.updateParents(string, "", string2);
    }

    /**
     * Stores a query pair, or replaces one with the same key (ignoring case). The pair is merged
     * into each later request, and a "q" entry is ANDed with the operation's own query.
     */
    public void addSearchQuery(String string, String string2) {
        this.setParam(searchQueries, string, string2);
    }

    /**
     * Creates a permission on a file, folder or team drive for a user (type 0) or a group (type 1)
     * email address. Role 2 maps to owner in roleToString and is rejected, as are roles outside 0
     * to 4. Returns the new permission id read from the JSON reply.
     */
    public String createPermission(String string, int n, int n2, String string2) {
        this.requireNonEmpty(string, "Must specify a team drive Id when calling this method.");
        this.requireNonEmpty(string2, "Must specify an email when calling this method.");
        if (n < 0 || n > 4 || n == 2) {
            throw new ApiException(202, "Invalid role, must be 0, 1, 3, or 4.");
        }
        if (n2 < 0 || n2 > 1) {
            throw new ApiException(202, "Invalid type, must be 0 or 1.");
        }
        DrivePermission drivePermission = new DrivePermission();
        drivePermission.setRole(n);
        drivePermission.setType(n2);
        drivePermission.setEmailAddress(string2);
        // Pending action 1 makes sendPermission post a new permission with its role, type and
        // email address.
        drivePermission.setPendingAction(1);
        this.sendPermission(string, drivePermission);
        setXPath("/json/id");
        return this.getXText();
    }

    /**
     * Copies a resource under a new name, optionally into the comma-separated parent ids in
     * string3. An empty or blank list writes no parents field. Returns the id of the copy.
     */
    public String copyResource(String string, String string2, String string3) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.requireNonEmpty(string2, "Must specify a new name when calling this method.");
        TextBuffer textBuffer = new TextBuffer();
        StringRecordList stringRecordList = new StringRecordList();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        textBuffer.append("/copy");
        this.splitList(string3, ",", stringRecordList);
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.resetRequestJson();
        jsonRequestWriter.writeStartObject();
        jsonRequestWriter.writeNamedValue("name", string2, 2);
        this.putArrayIfNotEmpty(jsonRequestWriter, "parents", stringRecordList, 2);
        jsonRequestWriter.writeEndObject();
        this.send(textBuffer.value(), 2, jsonRequestWriter.getText());
        setXPath("/json/id");
        return this.getXText();
    }

    /**
     * Creates a folder by posting metadata with the folder MIME type and optional comma-separated
     * parents. With includeFolderProperties, the first files entry supplies created time,
     * description, modified time and the starred flag. Returns the new folder id.
     */
    public String createFolder(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a name when calling this method.");
        StringRecordList stringRecordList = new StringRecordList();
        this.splitList(string2, ",", stringRecordList);
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.resetRequestJson();
        jsonRequestWriter.writeStartObject();
        jsonRequestWriter.writeNamedValue("kind", "drive#file", 2);
        jsonRequestWriter.writeNamedValue("name", string, 2);
        jsonRequestWriter.writeNamedValue("mimeType", "application/vnd.google-apps.folder", 2);
        this.putArrayIfNotEmpty(jsonRequestWriter, "parents", stringRecordList, 2);
        if (includeFolderProperties && files.size() > 0) {
            CacheState cacheState = (CacheState)files.get(0);
            this.putIfNotEmpty(jsonRequestWriter, "createdTime", cacheState.getCreatedTime(), 2);
            this.putIfNotEmpty(jsonRequestWriter, "description", cacheState.getDescription(), 2);
            this.putIfNotEmpty(jsonRequestWriter, "modifiedTime", cacheState.getModifiedTime(), 2);
            // An unstarred entry gives an empty string, which putIfNotEmpty skips, so starred is
            // written only when it is true.
            this.putIfNotEmpty(jsonRequestWriter, "starred", cacheState.isStarred() ? "true" : "", 4);
        }
        jsonRequestWriter.writeEndObject();
        this.send("/drive/v3/files", 2, jsonRequestWriter.getText());
        setXPath("/json/id");
        return this.getXText();
    }

    /**
     * Creates a team drive. The request id goes in the query string and the name goes in the JSON
     * body. Returns the new drive id.
     */
    public String createTeamDrive(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a name when calling this method.");
        this.requireNonEmpty(string2, "Must specify a non-empty request Id when calling this method.");
        this.setParam(queryParams, "requestId", string2);
        this.resetRequestJson();
        jsonRequestWriter.writeStartObject();
        jsonRequestWriter.writeNamedValue("kind", "drive#teamDrive", 2);
        jsonRequestWriter.writeNamedValue("name", string, 2);
        jsonRequestWriter.writeEndObject();
        this.send("/drive/v3/teamdrives", 2, jsonRequestWriter.getText());
        setXPath("/json/id");
        return this.getXText();
    }

    /**
     * Deletes a file or folder with action code 6 and no body. The id is URL-encoded into the
     * path.
     */
    public void deleteResource(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.send(textBuffer.value(), 6, "");
    }

    public void deleteTeamDrive(String string) {
        this.requireNonEmpty(string, "Must specify a team drive Id when calling this method.");
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/teamdrives");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        // Team drive deletion sends no query parameters of its own. Only merged search queries can
        // be added.
        this.send(textBuffer.value(), 6, "");
    }

    /**
     * Downloads a resource into the output stream, the local file or content. Metadata comes from
     * files when the id is cached, otherwise from a request, and folders throw 636. With an empty
     * format, resolveExportFormat maps Google-native MIME types to an export and clears the format
     * for any other type, which is then downloaded directly. An explicit format is exported as
     * that MIME type and adds no extension.
     */
    public void downloadResource(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        CacheState cacheState = new CacheState();
        this.loadResource(string, cacheState);
        if (cacheState.getResourceType() == 1) {
            throw new ApiException(636, "The specified resource is a folder and cannot be downloaded.");
        }
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        textBuffer.set(string2);
        if (textBuffer.length() == 0) {
            textBuffer.set(cacheState.getMimeType());
            this.resolveExportFormat(textBuffer, textBuffer2);
        }
        if (textBuffer.length() > 0) {
            if (localFile.length() > 0 && textBuffer2.length() > 0) {
                TextBuffer textBuffer4 = new TextBuffer();
                TextBuffer textBuffer5 = new TextBuffer();
                // Both names are lower-cased before comparing. For example, a local file "report"
                // with a document type and the docx setting becomes "report.docx", while
                // "Report.DOCX" is left unchanged.
                textBuffer4.set(localFile.fullPath());
                textBuffer5.append(textBuffer2);
                textBuffer4.toLowerCase();
                textBuffer5.toLowerCase();
                // Append the export extension unless the local file already ends with it
                if (!textBuffer4.endsWith(textBuffer5.value())) {
                    localFile.append(textBuffer2.value());
                    this.onLocalFileChanged(localFile);
                }
            }
            this.exportResource(string, textBuffer.value());
            return;
        }
        downloadContent(string);
    }

    /**
     * Sends action 6 to the trash path of the files endpoint, with no body and no query parameters
     * of its own.
     */
    public void emptyTrash() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append("/trash");
        this.send(textBuffer.value(), 6, "");
    }

    /**
     * Requests a start token from the changes endpoint, scoped to teamDriveId when one is set. The
     * token is stored through setStartPageToken, which also clears any changes page token.
     */
    public void fetchStartPageToken() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/changes");
        textBuffer.append("/startPageToken");
        this.setParam(queryParams, "supportsTeamDrives", "true");
        if (teamDriveId.length() > 0) {
            this.setParam(queryParams, "teamDriveId", teamDriveId.value());
        }
        this.send(textBuffer.value(), 1, "");
        setXPath("/json/startPageToken");
        setStartPageToken(this.getXText());
    }

    /**
     * Fetches full metadata for each comma-separated id and replaces files with the results,
     * reporting each one through onResourceList. listingInProgress keeps queryParams from being
     * cleared between the fetches, and listingMode drops any "q" parameter, including merged
     * search queries. Results are collected in a local vector first, so a failing fetch leaves
     * files unchanged.
     */
    public void getResourceInfo(String string) {
        StringRecordList stringRecordList = new StringRecordList();
        this.splitList(string, ",", stringRecordList);
        try {
            this.setParam(queryParams, "supportsTeamDrives", "true");
            this.setParam(queryParams, "fields", "*");
            listingMode = true;
            listingInProgress = true;
            Vector vector = new Vector();
            for (int n = 0; n < stringRecordList.size(); ++n) {
                CacheState cacheState = new CacheState();
                this.fetchResource(stringRecordList.getItem(n), cacheState);
                vector.add(cacheState);
            }
            files.clear();
            setListPageToken("");
            for (int n = 0; n < vector.size(); ++n) {
                CacheState cacheState = (CacheState)vector.get(n);
                files.add(cacheState);
                this.onResourceList(cacheState.getId(), cacheState.getName(), cacheState.getFileExtension(), cacheState.getDescription(), cacheState.getResourceType(), cacheState.getTeamDriveId(), cacheState.getCreatedTime(), cacheState.getModifiedTime(), cacheState.getSize(), cacheState.isTrashed());
            }
            return;
        }
        finally {
            // The flag is cleared before cleanupRequest, so that call actually resets queryParams
            // and listingMode.
            listingInProgress = false;
            cleanupRequest();
        }
    }

    public void queryUploadStatus() {
        if (resumeUrl.length() == 0) {
            throw new ApiException(641, "ResumeURL must be specified before calling this method.");
        }
        int n = this.retryCount;
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        textBuffer.set(this.getOtherHeaders());
        textBuffer2.append("Content-Length: 0\r\n");
        textBuffer2.append("Content-Range: bytes */*\r\n");
        setRetryCount(0);
        this.setOtherHeaders(textBuffer2.value());
        try {
            inChunkRequest = true;
            this.send(resumeUrl.value(), 5, "");
            return;
        }
        catch (ApiException apiException) {
            if (this.parseResumeRange() > 0) {
                throw apiException;
            }
            return;
        }
        finally {
            setRetryCount(n);
            this.setOtherHeaders(textBuffer.value());
            inChunkRequest = false;
        }
    }

    /**
     * Lists one page of changes. When no token is held, fetchStartPageToken runs first. It has to
     * run before any parameter is set, because the cleanup after its request empties queryParams.
     * The changes token is preferred over the start token. A reply with nextPageToken continues
     * the chain, and newStartPageToken becomes the start token instead; storing either one clears
     * the other.
     */
    public void listChanges() {
        if (changesPageToken.length() == 0 && startPageToken.length() == 0) {
            fetchStartPageToken();
        }
        this.setParam(queryParams, "pageToken", changesPageToken.length() > 0 ? changesPageToken.value() : startPageToken.value());
        this.setParam(queryParams, "supportsTeamDrives", "true");
        if (includeTeamDriveItems) {
            this.setParam(queryParams, "includeTeamDriveItems", "true");
            if (teamDriveId.length() > 0) {
                this.setParam(queryParams, "teamDriveId", teamDriveId.value());
            }
        }
        if (maxResults != -1) {
            this.setIntParam(queryParams, "pageSize", maxResults);
        }
        this.send("/drive/v3/changes", 1, "");
        changes.clear();
        this.parseChanges();
        if (this.hasPath("/json/nextPageToken")) {
            setChangesPageToken(this.getXText());
        } else if (this.hasPath("/json/newStartPageToken")) {
            setStartPageToken(this.getXText());
        }
    }

    /**
     * Lists items whose parents include any of the comma-separated folder ids into searchedFiles,
     * paging with filesPageToken. For example, ids a,b give the query "'a' in parents or 'b' in
     * parents". mergeQueryParams wraps it in parentheses before ANDing any search query, which
     * keeps the "or" grouped.
     */
    public void listChildren(String string) {
        StringRecordList stringRecordList = new StringRecordList();
        this.splitList(string, ",", stringRecordList);
        if (stringRecordList.size() == 0) {
            throw new ApiException(202, "Must supply at least one folder Id when calling this method.");
        }
        TextBuffer textBuffer = new TextBuffer();
        for (int n = 0; n < stringRecordList.size(); ++n) {
            if (n > 0) {
                textBuffer.append(" or ");
            }
            textBuffer.append('\'');
            textBuffer.append(stringRecordList.getItem(n));
            textBuffer.append("' in parents");
        }
        this.setParam(queryParams, "q", textBuffer.value());
        this.listFiles(true);
    }

    /**
     * Reads the parents field of one resource and then runs getResourceInfo on those ids, so files
     * ends up holding the parent resources; a resource without parents leaves files empty.
     * requestInProgress keeps the raw trace of both steps together. The fields value set here
     * reaches only the first request, because its cleanup empties queryParams.
     */
    public void listParents(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        CacheState cacheState = new CacheState();
        this.setParam(queryParams, "fields", "parents");
        this.setParam(queryParams, "supportsTeamDrives", "true");
        try {
            this.requestInProgress = true;
            this.clearRawLog();
            this.fetchResource(string, cacheState);
            this.getResourceInfo(cacheState.getParents());
            return;
        }
        finally {
            this.requestInProgress = false;
        }
    }

    /**
     * Lists one page of permissions on a file, folder or team drive into permissions and reports
     * each through onPermissionList. The stored page token changes only when the reply contains
     * nextPageToken.
     */
    public void listPermissions(String string) {
        this.requireNonEmpty(string, "Must specify a file, folder, or team drive Id when calling this method.");
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        textBuffer.append("/permissions");
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.setParam(queryParams, "fields", "*");
        if (permissionsPageToken.length() > 0) {
            this.setParam(queryParams, "pageToken", permissionsPageToken.value());
        }
        if (maxPermissionResults != -1) {
            this.setIntParam(queryParams, "pageSize", maxPermissionResults);
        }
        if (useDomainAdminAccess) {
            this.setParam(queryParams, "useDomainAdminAccess", "true");
        }
        this.send(textBuffer.value(), 1, "");
        permissions.clear();
        this.parsePermissions();
        if (this.hasPath("/json/nextPageToken")) {
            setPermissionsPageToken(this.getXText());
        }
    }

    /**
     * Lists one page into files, using listPageToken and the scope, mode and page size settings
     * that listFiles applies.
     */
    public void listResources() {
        this.listFiles(false);
    }

    /**
     * Lists one page of team drives into teamDrives, applying the page token, page size and admin
     * access options. readTeamDrive turns each capabilities object into a bitmask.
     */
    public void listTeamDrives() {
        if (teamDrivesPageToken.length() > 0) {
            this.setParam(queryParams, "pageToken", teamDrivesPageToken.value());
        }
        if (maxTeamDriveResults != -1) {
            this.setIntParam(queryParams, "pageSize", maxTeamDriveResults);
        }
        if (useDomainAdminAccess) {
            this.setParam(queryParams, "useDomainAdminAccess", "true");
        }
        this.setParam(queryParams, "fields", "*");
        this.send("/drive/v3/teamdrives", 1, "");
        teamDrives.clear();
        this.parseTeamDrives();
        if (this.hasPath("/json/nextPageToken")) {
            setTeamDrivesPageToken(this.getXText());
        }
    }

    /**
     * Reads the current parents of a resource and passes all of them to updateParents as removals,
     * with string2 as additions, so the move is a single parent update request. An empty string2
     * only removes parents.
     */
    public void moveResource(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        CacheState cacheState = new CacheState();
        this.setParam(queryParams, "fields", "parents");
        this.setParam(queryParams, "supportsTeamDrives", "true");
        try {
            this.requestInProgress = true;
            this.clearRawLog();
            this.fetchResource(string, cacheState);
            this.updateParents(string, cacheState.getParents(), string2);
            return;
        }
        finally {
            this.requestInProgress = false;
        }
    }

    /**
     * Removes the comma-separated parent ids without adding any new one.
     */
    public void removeParents(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.updateParents(string, string2, "");
    }

    /**
     * Pending action 3 makes sendPermission address the permission by id and send action code 6
     * with no fields written.
     */
    public void deletePermission(String string, String string2) {
        this.requireNonEmpty(string, "Must specify a team drive Id when calling this method.");
        this.requireNonEmpty(string2, "Must specify a permission Id when calling this method.");
        DrivePermission drivePermission = new DrivePermission();
        drivePermission.setId(string2);
        drivePermission.setPendingAction(3);
        this.sendPermission(string, drivePermission);
    }

    /**
     * Clears the trashed flag through setTrashed. The resource keeps its id.
     */
    public void restoreResource(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.setTrashed(string, false);
    }

    @Override
    public void setOutputStream(OutputStream outputStream) throws ApiException {
        downloadStream = outputStream;
        if (outputStream != null) {
            this.setLocalFile("");
        }
    }

    @Override
    public void setInputStream(InputStream inputStream) throws ApiException {
        uploadStream = inputStream;
        if (inputStream != null) {
            this.setLocalFile("");
        }
    }

    /**
     * Sets the trashed flag through setTrashed. restoreResource clears it again.
     */
    public void trashResource(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.setTrashed(string, true);
    }

    /**
     * Sends the entries of permissions in order and skips those whose pending action is 0. On a
     * failure it stops and throws with the same code and the failing index in the message. Entries
     * already sent have their action reset to 0, so calling again resumes at the failed entry.
     */
    public void updatePermissions(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        this.clearRawLog();
        requestInProgress = true;
        int n = 0;
        while (n < permissions.size()) {
            DrivePermission drivePermission = (DrivePermission)permissions.get(n);
            try {
                this.sendPermission(string, drivePermission);
                ++n;
            }
            catch (Exception exception) {
                requestInProgress = false;
                TextBuffer textBuffer = new TextBuffer();
                textBuffer.set("The following error occurred while processing the Permission item at index ");
                textBuffer.append(n);
                textBuffer.append(": ");
                textBuffer.append(ApiException.messageOf(exception));
                throw new ApiException(ApiException.codeOf(exception), textBuffer.value());
            }
        }
        requestInProgress = false;
    }

    /**
     * Uploads new content and metadata for an entry already in files: its name, description,
     * modified time, starred, viewersCanCopyContent and trashed fields, plus the MIME type only
     * when there is content. Throws 627 when the id is not in files.
     */
    public void updateResource(String string) {
        this.requireNonEmpty(string, "Must specify a resource Id when calling this method.");
        CacheState cacheState = this.findResource(string);
        if (cacheState == null) {
            TextBuffer textBuffer = new TextBuffer();
            textBuffer.set("Could not find an item in the Resource");
            textBuffer.append("s collection property");
            textBuffer.append(" with the specified resource Id.");
            throw new ApiException(627, textBuffer.value());
        }
        this.upload("", "", cacheState, true);
    }

    /**
     * Changes only the role of an existing permission. Pending action 2 makes sendPermission write
     * just the role field.
     */
    public void updatePermission(String string, String string2, int n) {
        this.requireNonEmpty(string, "Must specify a team drive Id when calling this method.");
        this.requireNonEmpty(string2, "Must specify a permission Id when calling this method.");
        if (n < 0 || n > 4 || n == 2) {
            throw new ApiException(202, "Invalid role, must be 0, 1, 3, or 4.");
        }
        DrivePermission drivePermission = new DrivePermission();
        drivePermission.setId(string2);
        drivePermission.setRole(n);
        drivePermission.setPendingAction(2);
        this.sendPermission(string, drivePermission);
    }

    /**
     * Creates a resource named string, or remoteFileName when string is empty, with MIME type
     * string2, from the local file, the input stream or content. The first files entry, if any,
     * supplies extra metadata and receives the new id. With nothing to send, only the metadata is
     * created. Returns the new id.
     */
    public String uploadFile(String string, String string2) {
        if (string == null || string.length() == 0) {
            string = remoteFileName.getValue();
        }
        this.requireNonEmpty(string, "Must specify a file name to use as the new resource name when calling this method.");
        CacheState cacheState = null;
        if (files.size() > 0) {
            cacheState = (CacheState)files.get(0);
        }
        this.upload(string, string2, cacheState, false);
        setXPath("/json/id");
        if (cacheState != null) {
            cacheState.setId(this.getXText());
        }
        return this.getXText();
    }

    // Pending action: 1 creates, 2 updates, anything else deletes the permission
    private void sendPermission(String string, DrivePermission drivePermission) {
        int n = drivePermission.getPendingAction();
        if (n == 0) {
            return;
        }
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        textBuffer.append("/permissions");
        // Update and delete address an existing permission, so its id is appended to the path.
        // Create posts to the permissions collection.
        if (n >= 2) {
            textBuffer.append('/');
            textBuffer.appendUrlEncoded(drivePermission.getId());
        }
        this.resetRequestJson();
        this.setParam(queryParams, "supportsTeamDrives", "true");
        if (useDomainAdminAccess) {
            this.setParam(queryParams, "useDomainAdminAccess", "true");
        }
        if (n == 1 || n == 2) {
            if (transferOwnership) {
                this.setParam(queryParams, "transferOwnership", "true");
            }
            TextBuffer textBuffer2 = new TextBuffer();
            jsonRequestWriter.writeStartObject();
            this.roleToString(drivePermission.getRole(), textBuffer2);
            jsonRequestWriter.writeNamedValue("role", textBuffer2.value(), 2);
            if (n == 1) {
                this.typeToString(drivePermission.getType(), textBuffer2);
                jsonRequestWriter.writeNamedValue("type", textBuffer2.value(), 2);
                // Users and groups are addressed by email address. Domain (2) and anyone (3)
                // grants send allowFileDiscovery instead, and only domain grants also send the
                // domain name.
                if (drivePermission.getType() <= 1) {
                    jsonRequestWriter.writeNamedValue("emailAddress", drivePermission.getEmailAddress(), 2);
                } else {
                    if (drivePermission.getType() == 2) {
                        jsonRequestWriter.writeNamedValue("domain", drivePermission.getDomain(), 2);
                    }
                    jsonRequestWriter.writeNamedValue("allowFileDiscovery", drivePermission.isAllowFileDiscovery() ? "true" : "false", 2);
                }
            }
            jsonRequestWriter.writeEndObject();
        }
        // Action codes: create uses 2, update uses 7 and delete uses 6.
        int n2 = n == 1 ? 2 : n == 2 ? 7 : 6;
        this.send(textBuffer.value(), n2, jsonRequestWriter.getText());
        // Clearing the pending action marks the entry as sent, which lets updatePermissions resume
        // after a failure without sending it twice.
        drivePermission.setPendingAction(0);
        if (n == 1) {
            setXPath("/json/id");
            drivePermission.setId(this.getXText());
        }
    }

    /**
     * Writes the file metadata body into jsonRequestWriter for upload, where bl marks an update.
     * Updates send trashed but not createdTime or parents, while creates send createdTime and the
     * entry's comma-separated parents. Without a cache entry, only kind, name and a non-empty MIME
     * type are written. upload builds this body before startResumableUpload sends it.
     */
    private void buildResourceJson(String string, String string2, CacheState cacheState, boolean bl) {
        this.resetRequestJson();
        jsonRequestWriter.writeStartObject();
        jsonRequestWriter.writeNamedValue("kind", "drive#file", 2);
        jsonRequestWriter.writeNamedValue("name", string, 2);
        this.putIfNotEmpty(jsonRequestWriter, "mimeType", string2, 2);
        if (cacheState != null) {
            jsonRequestWriter.writeNamedValue("viewersCanCopyContent", cacheState.isViewersCanCopyContent() ? "true" : "false", 4);
            this.putIfNotEmpty(jsonRequestWriter, "description", cacheState.getDescription(), 2);
            this.putIfNotEmpty(jsonRequestWriter, "modifiedTime", cacheState.getModifiedTime(), 2);
            jsonRequestWriter.writeNamedValue("starred", cacheState.isStarred() ? "true" : "false", 4);
            if (!bl) {
                StringRecordList stringRecordList = new StringRecordList();
                this.putIfNotEmpty(jsonRequestWriter, "createdTime", cacheState.getCreatedTime(), 2);
                this.splitList(cacheState.getParents(), ",", stringRecordList);
                this.putArrayIfNotEmpty(jsonRequestWriter, "parents", stringRecordList, 2);
            }
            if (bl) {
                jsonRequestWriter.writeNamedValue("trashed", cacheState.isTrashed() ? "true" : "false", 4);
            }
        }
        jsonRequestWriter.writeEndObject();
    }

    /**
     * Requests only the canCreateTeamDrives field from the about endpoint and reads it with
     * readBoolean, so a missing field reads as false.
     */
    private boolean canCreateTeamDrives() {
        this.setParam(queryParams, "fields", "canCreateTeamDrives");
        this.send("/drive/v3/about", 1, "");
        setXPath("/json/canCreateTeamDrives");
        return readBoolean();
    }

    /**
     * Downloads the raw bytes of a resource that is not exported. With startByte at 0, an existing
     * local file must be allowed by Overwrite. With a nonzero startByte, the download resumes by
     * appending: plain downloads append to localFile, encrypted ones append to downloadTempPath,
     * and an encrypted resume to a stream throws 642. startByte returns to 0 after a successful
     * request.
     */
    private void downloadContent(String string) {
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        try {
            textBuffer.set("/drive/v3/files");
            textBuffer.append('/');
            textBuffer.appendUrlEncoded(string);
            this.setParam(queryParams, "alt", "media");
            this.setParam(queryParams, "supportsTeamDrives", "true");
            if (startByte == 0L) {
                this.checkOverwrite();
            } else if (encryptionPassword.length() != 0 || encryptionKey.length() != 0 || encryptionIv.length() != 0) {
                if (downloadStream != null) {
                    throw new ApiException(642, "Resuming a download of an encrypted file to a stream is not supported.");
                }
                if (downloadTempPath.length() > 0) {
                    this.setAppend(true);
                }
            } else if (localFile.length() > 0) {
                this.setAppend(true);
            }
            // For startByte 1000, the line "Range: bytes=1000-" is appended to the caller's extra
            // headers, after a CRLF if they lack one. The original headers are restored in
            // finally.
            if (startByte > 0L) {
                textBuffer2.set(this.getOtherHeaders());
                textBuffer3.set(this.getOtherHeaders());
                if (textBuffer2.length() > 0 && !textBuffer2.endsWith("\r\n")) {
                    textBuffer2.append("\r\n");
                }
                textBuffer2.append("Range: bytes=");
                textBuffer2.appendLong(startByte);
                textBuffer2.append("-\r\n");
                this.setOtherHeaders(textBuffer2.value());
            }
            // The data limit applies only to this request and is reset to 0 in finally, even when
            // the request fails.
            this.applyTransferredDataLimit(true);
            this.prepareDownloadTarget(true);
            this.sendText(textBuffer.value(), 1, "", false);
            startByte = 0L;
        }
        finally {
            this.setAppend(false);
            this.applyTransferredDataLimit(false);
            if (textBuffer2.length() > 0) {
                this.setOtherHeaders(textBuffer3.value());
            }
            // A decrypting stream that stays open must be flushed here to finish decryption. A
            // flush failure becomes error 2801.
            if (super.getOutputStream() != null && super.getOutputStream() instanceof EncryptingOutputStream && !this.isCloseStreamAfterTransfer()) {
                try {
                    super.getOutputStream().flush();
                }
                catch (Exception exception) {
                    this.cleanupRequest();
                    throw new ApiException(2801, "Error during decryption.");
                }
            }
            this.cleanupRequest();
        }
        // With no temp file, local file or stream as the target, the base class kept the bytes,
        // and they are copied into content.
        if (downloadTempPath.length() == 0 && localFile.length() == 0 && downloadStream == null) {
            this.storeResponseContent();
        }
        // An encrypted download lands in the temp file first and is decrypted from there
        if (downloadTempPath.length() > 0) {
            this.crypt(downloadTempPath.value(), false, null, 0, null);
            this.deleteFile(downloadTempPath.value());
            downloadTempPath.clear();
        }
    }

    /**
     * Exports a Google-native document in the given MIME type. Overwrite is checked before the
     * request. The result is never decrypted, since prepareDownloadTarget gets false, and it goes
     * to the stream, the local file or content.
     */
    private void exportResource(String string, String string2) {
        this.checkOverwrite();
        TextBuffer textBuffer = new TextBuffer();
        try {
            textBuffer.set("/drive/v3/files");
            textBuffer.append('/');
            textBuffer.appendUrlEncoded(string);
            textBuffer.append("/export");
            this.setParam(queryParams, "mimeType", string2);
            this.prepareDownloadTarget(false);
            this.sendText(textBuffer.value(), 1, "", false);
        }
        finally {
            this.cleanupRequest();
        }
        if (localFile.length() == 0 && downloadStream == null) {
            this.storeResponseContent();
        }
    }

    /**
     * Searches files in order for the id and returns the first match, or null when none matches.
     */
    private CacheState findResource(String string) {
        for (int n = 0; n < files.size(); ++n) {
            CacheState cacheState = (CacheState)files.get(n);
            if (compareText(string, cacheState.getId()) != 0) continue;
            return cacheState;
        }
        return null;
    }

    /**
     * Copies cached metadata when the id is in files, so no request is sent. Otherwise the
     * metadata is fetched.
     */
    private void loadResource(String string, CacheState cacheState) {
        CacheState cacheState2 = this.findResource(string);
        if (cacheState2 != null) {
            cacheState.copyFrom(cacheState2);
        } else {
            this.fetchResource(string, cacheState);
        }
    }

    /**
     * "teamDrive" gives 1 and any other text gives 0.
     */
    private int parseChangeType(String string) {
        if (compareText(string, "teamDrive") == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Any value other than 1, 2 or 3 falls back to "user". The setter already limits the scope to
     * 0 to 3.
     */
    private void scopeToCorpora(int n, TextBuffer textBuffer) {
        if (n == 3) {
            textBuffer.set("user,allTeamDrives");
        } else if (n == 2) {
            textBuffer.set("teamDrive");
        } else if (n == 1) {
            textBuffer.set("domain");
        } else {
            textBuffer.set("user");
        }
    }

    /**
     * Builds a local name for a files entry. For example, "Budget" with the spreadsheet type and
     * the xlsx setting gives "Budget.xlsx", while "budget.XLSX" stays unchanged because the
     * comparison is lower-cased. Other MIME types, or an empty name, give the plain name.
     */
    private void normalizedFileName(CacheState cacheState, TextBuffer textBuffer) {
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        textBuffer.set(cacheState.getName());
        textBuffer2.set(cacheState.getMimeType());
        if (textBuffer.length() > 0 && textBuffer2.length() > 0) {
            this.resolveExportFormat(textBuffer2, textBuffer3);
            if (textBuffer2.length() > 0 && textBuffer3.length() > 0) {
                TextBuffer textBuffer5 = new TextBuffer();
                TextBuffer textBuffer6 = new TextBuffer();
                textBuffer5.append(textBuffer);
                textBuffer6.append(textBuffer3);
                textBuffer5.toLowerCase();
                textBuffer6.toLowerCase();
                if (!textBuffer5.endsWith(textBuffer6.value())) {
                    textBuffer.append(textBuffer3.value());
                }
            }
        }
    }

    /**
     * Unknown roles, including reader, become 0, and roleToString maps 0 back to "reader".
     */
    private int parseRole(String string) {
        if (compareText(string, "organizer") == 0) {
            return 4;
        }
        if (compareText(string, "owner") == 0) {
            return 2;
        }
        if (compareText(string, "writer") == 0) {
            return 1;
        }
        if (compareText(string, "commenter") == 0) {
            return 3;
        }
        return 0;
    }

    private void roleToString(int n, TextBuffer textBuffer) {
        if (n == 4) {
            textBuffer.set("organizer");
        } else if (n == 2) {
            textBuffer.set("owner");
        } else if (n == 1) {
            textBuffer.set("writer");
        } else if (n == 3) {
            textBuffer.set("commenter");
        } else {
            textBuffer.set("reader");
        }
    }

    /**
     * "anyone" gives 3, "domain" 2, "group" 1, and any other text, including "user", gives 0.
     */
    private int parseType(String string) {
        if (compareText(string, "anyone") == 0) {
            return 3;
        }
        if (compareText(string, "domain") == 0) {
            return 2;
        }
        if (compareText(string, "group") == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Inverse of parseType. Any value other than 1, 2 or 3 is written as "user".
     */
    private void typeToString(int n, TextBuffer textBuffer) {
        if (n == 3) {
            textBuffer.set("anyone");
        } else if (n == 2) {
            textBuffer.set("domain");
        } else if (n == 1) {
            textBuffer.set("group");
        } else {
            textBuffer.set("user");
        }
    }

    /**
     * Requests one resource by id with action 1, using whatever queryParams the caller set, and
     * fills cacheState from the root of the reply.
     */
    private void fetchResource(String string, CacheState cacheState) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        this.send(textBuffer.value(), 1, "");
        this.readResource("/json", cacheState);
    }

    /**
     * Shared by listResources (false) and listChildren (true); the flag picks the page token and
     * the result vector. Scopes 2 and 3 need includeTeamDriveItems, and scope 2 also needs
     * teamDriveId, otherwise error 202 is thrown. The page token is cleared when the reply has no
     * nextPageToken, and searchIncomplete records the incompleteSearch field.
     */
    private void listFiles(boolean bl) {
        if (listResourcesScope >= 2 && !includeTeamDriveItems) {
            throw new ApiException(202, "IncludeTeamDriveItems must be True when ListResourcesScope is set to 2 or 3.");
        }
        if (listResourcesScope == 2 && teamDriveId.length() == 0) {
            throw new ApiException(202, "TeamDrive must be set to a valid team drive Id when ListResourcesScope is set to 2.");
        }
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        textBuffer2.set(bl ? filesPageToken.value() : listPageToken.value());
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.scopeToCorpora(listResourcesScope, textBuffer);
        this.setParam(queryParams, "corpora", textBuffer.value());
        this.setParam(queryParams, "fields", "*");
        if (textBuffer2.length() > 0) {
            this.setParam(queryParams, "pageToken", textBuffer2.value());
        }
        if (maxResults != -1) {
            this.setIntParam(queryParams, "pageSize", maxResults);
        }
        if (includeTeamDriveItems) {
            this.setParam(queryParams, "includeTeamDriveItems", "true");
            if (listResourcesScope == 2) {
                this.setParam(queryParams, "teamDriveId", teamDriveId.value());
            }
        }
        // Modes 1 and 2 set the "q" parameter to a filter on the folder MIME type, through
        // setParam.
        if (listResourcesMode == 1) {
            this.setParam(queryParams, "q", "mimeType != 'application/vnd.google-apps.folder'");
        } else if (listResourcesMode == 2) {
            this.setParam(queryParams, "q", "mimeType = 'application/vnd.google-apps.folder'");
        }
        this.send("/drive/v3/files", 1, "");
        if (bl) {
            searchedFiles.clear();
        } else {
            files.clear();
        }
        this.parseFiles(bl);
        if (this.hasPath("/json/nextPageToken")) {
            if (bl) {
                this.setFilesPageToken(this.getXText());
            } else {
                this.setListPageToken(this.getXText());
            }
        } else if (bl) {
            this.setFilesPageToken("");
        } else {
            this.setListPageToken("");
        }
        searchIncomplete = this.hasPath("/json/incompleteSearch") && this.readBoolean();
    }

    /**
     * Changes parents through the removeParents and addParents query parameters, with an empty
     * body sent as action 7. Both comma lists are trimmed and de-duplicated first, so " a, b,a"
     * becomes "a,b". If both lists end up empty, no request is sent.
     */
    private void updateParents(String string, String string2, String string3) {
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.setParam(queryParams, "fields", "id,parents");
        this.normalizeList(string2, ",", textBuffer2);
        this.normalizeList(string3, ",", textBuffer3);
        if (textBuffer2.length() == 0 && textBuffer3.length() == 0) {
            return;
        }
        if (textBuffer2.length() > 0) {
            this.setParam(queryParams, "removeParents", textBuffer2.value());
        }
        if (textBuffer3.length() > 0) {
            this.setParam(queryParams, "addParents", textBuffer3.value());
        }
        this.send(textBuffer.value(), 7, "");
    }

    /**
     * Points the reader at the changes array, counts its children, and then reads each entry by
     * 1-based index ([1], [2], ...), adding it to changes and reporting it.
     */
    private void parseChanges() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/json/changes");
        setXPath(textBuffer.value());
        int n = getXChildren().size();
        for (int i = 0; i < n; ++i) {
            DriveChange driveChange = new DriveChange();
            textBuffer.set("/json/changes");
            textBuffer.append("/[");
            textBuffer.append(i + 1);
            textBuffer.append(']');
            this.readChange(textBuffer.value(), driveChange);
            changes.add(driveChange);
            this.onChangeList(driveChange.getFileId(), driveChange.getTeamDriveId(), driveChange.isRemoved(), driveChange.getTime(), driveChange.getChangeType());
        }
    }

    /**
     * Each field is copied only when it is present. hasChildPath leaves the reader on that node,
     * so getXText and readBoolean read it.
     */
    private void readChange(String string, DriveChange driveChange) {
        if (this.hasChildPath(string, "/removed")) {
            driveChange.setRemoved(this.readBoolean());
        }
        if (this.hasChildPath(string, "/fileId")) {
            driveChange.setFileId(this.getXText());
        }
        if (this.hasChildPath(string, "/teamDriveId")) {
            driveChange.setTeamDriveId(this.getXText());
        }
        if (this.hasChildPath(string, "/time")) {
            driveChange.setTime(this.getXText());
        }
        if (this.hasChildPath(string, "/type")) {
            String string2 = this.getXText();
            driveChange.setChangeType(this.parseChangeType(string2));
        }
    }

    /**
     * Same pattern as parseChanges, applied to the permissions array.
     */
    private void parsePermissions() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/json/permissions");
        setXPath(textBuffer.value());
        int n = getXChildren().size();
        for (int i = 0; i < n; ++i) {
            DrivePermission drivePermission = new DrivePermission();
            textBuffer.set("/json/permissions");
            textBuffer.append("/[");
            textBuffer.append(i + 1);
            textBuffer.append(']');
            this.readPermission(textBuffer.value(), drivePermission);
            permissions.add(drivePermission);
            this.onPermissionList(drivePermission.getId(), drivePermission.getRole(), drivePermission.getType(), drivePermission.getEmailAddress(), drivePermission.getDomain(), drivePermission.isAllowFileDiscovery());
        }
    }

    /**
     * Pending action 0 marks parsed permissions as unchanged, so updatePermissions skips them
     * until the caller sets an action.
     */
    private void readPermission(String string, DrivePermission drivePermission) {
        drivePermission.setPendingAction(0);
        if (this.hasChildPath(string, "/allowFileDiscovery")) {
            drivePermission.setAllowFileDiscovery(this.readBoolean());
        }
        if (this.hasChildPath(string, "/domain")) {
            drivePermission.setDomain(this.getXText());
        }
        if (this.hasChildPath(string, "/emailAddress")) {
            drivePermission.setEmailAddress(this.getXText());
        }
        if (this.hasChildPath(string, "/id")) {
            drivePermission.setId(this.getXText());
        }
        if (this.hasChildPath(string, "/role")) {
            drivePermission.setRole(this.parseRole(this.getXText()));
        }
        if (this.hasChildPath(string, "/type")) {
            drivePermission.setType(this.parseType(this.getXText()));
        }
    }

    /**
     * Reads the files array into searchedFiles or files, depending on bl, and reports each entry
     * through onResourceList, which may filter it by name.
     */
    private void parseFiles(boolean bl) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/json/files");
        setXPath(textBuffer.value());
        int n = getXChildren().size();
        for (int i = 0; i < n; ++i) {
            CacheState cacheState = new CacheState();
            textBuffer.set("/json/files");
            textBuffer.append("/[");
            textBuffer.append(i + 1);
            textBuffer.append(']');
            this.readResource(textBuffer.value(), cacheState);
            if (bl) {
                searchedFiles.add(cacheState);
            } else {
                files.add(cacheState);
            }
            this.onResourceList(cacheState.getId(), cacheState.getName(), cacheState.getFileExtension(), cacheState.getDescription(), cacheState.getResourceType(), cacheState.getTeamDriveId(), cacheState.getCreatedTime(), cacheState.getModifiedTime(), cacheState.getSize(), cacheState.isTrashed());
        }
    }

    /**
     * Copies the present fields of one JSON file object into cacheState, and absent fields keep
     * their previous values. A folder MIME type sets resource type 1, and any other type sets 0.
     * Only the first owner is read.
     */
    private void readResource(String string, CacheState cacheState) {
        if (this.hasChildPath(string, "/viewersCanCopyContent")) {
            cacheState.setViewersCanCopyContent(this.readBoolean());
        }
        if (this.hasChildPath(string, "/createdTime")) {
            cacheState.setCreatedTime(this.getXText());
        }
        if (this.hasChildPath(string, "/description")) {
            cacheState.setDescription(this.getXText());
        }
        if (this.hasChildPath(string, "/fullFileExtension")) {
            cacheState.setFileExtension(this.getXText());
        }
        if (this.hasChildPath(string, "/iconLink")) {
            cacheState.setIconLink(this.getXText());
        }
        if (this.hasChildPath(string, "/id")) {
            cacheState.setId(this.getXText());
        }
        if (this.hasChildPath(string, "/md5Checksum")) {
            cacheState.setMd5Checksum(this.getXText());
        }
        if (this.hasChildPath(string, "/mimeType")) {
            cacheState.setMimeType(this.getXText());
            cacheState.setResourceType(compareText(cacheState.getMimeType(), "application/vnd.google-apps.folder") == 0 ? 1 : 0);
        }
        if (this.hasChildPath(string, "/modifiedTime")) {
            cacheState.setModifiedTime(this.getXText());
        }
        if (this.hasChildPath(string, "/name")) {
            cacheState.setName(this.getXText());
        }
        if (this.hasChildPath(string, "/originalFilename")) {
            cacheState.setOriginalFilename(this.getXText());
        }
        if (this.hasChildPath(string, "/owners/[1]/displayName")) {
            cacheState.setOwnerName(this.getXText());
        }
        if (this.hasChildPath(string, "/owners/[1]/emailAddress")) {
            cacheState.setOwnerEmail(this.getXText());
        }
        // The parents array is read element by element and joined with commas, so ["p1","p2"]
        // becomes "p1,p2". The child count is taken before selectArrayItem moves the reader.
        if (this.hasChildPath(string, "/parents")) {
            TextBuffer textBuffer = new TextBuffer();
            textBuffer.set(string);
            textBuffer.append("/parents");
            StringRecordList stringRecordList = new StringRecordList();
            int n = getXChildren().size();
            for (int i = 1; i <= n; ++i) {
                this.selectArrayItem(textBuffer.value(), i);
                stringRecordList.addString(this.getXText());
            }
            textBuffer.clear();
            this.joinList(stringRecordList, ",", textBuffer);
            cacheState.setParents(textBuffer.value());
        }
        if (this.hasChildPath(string, "/size")) {
            cacheState.setSize(this.readLong());
        }
        if (this.hasChildPath(string, "/starred")) {
            cacheState.setStarred(this.readBoolean());
        }
        if (this.hasChildPath(string, "/teamDriveId")) {
            cacheState.setTeamDriveId(this.getXText());
        }
        if (this.hasChildPath(string, "/trashed")) {
            cacheState.setTrashed(this.readBoolean());
        }
        if (this.hasChildPath(string, "/viewedByMe")) {
            cacheState.setViewedByMe(this.readBoolean());
        }
        if (this.hasChildPath(string, "/webViewLink")) {
            cacheState.setWebViewLink(this.getXText());
        }
    }

    /**
     * Same pattern as parseFiles for the teamDrives array, storing ColumnMetadata2 entries.
     */
    private void parseTeamDrives() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/json/teamDrives");
        setXPath(textBuffer.value());
        int n = getXChildren().size();
        for (int i = 0; i < n; ++i) {
            ColumnMetadata2 columnMetadata2 = new ColumnMetadata2();
            textBuffer.set("/json/teamDrives");
            textBuffer.append("/[");
            textBuffer.append(i + 1);
            textBuffer.append(']');
            this.readTeamDrive(textBuffer.value(), columnMetadata2);
            teamDrives.add(columnMetadata2);
            this.onTeamDriveList(columnMetadata2.getId(), columnMetadata2.getName(), columnMetadata2.getCreatedTime(), columnMetadata2.getCapabilities());
        }
    }

    private void readTeamDrive(String string, ColumnMetadata2 teamDrive) {
        int n;
        // For example, a drive that grants only canAddChildren and canCopy gets 1 | 8 = 9.
        // Capabilities that are missing or false leave their bit clear.
        if (this.hasChildPath(string, "/capabilities")) {
            TextBuffer textBuffer = new TextBuffer();
            textBuffer.set(string);
            textBuffer.append("/capabilities");
            // Each granted capability sets one bit
            n = 0;
            if (this.hasChildPath(textBuffer.value(), "/canAddChildren") && this.readBoolean()) {
                n |= 1;
            }
            if (this.hasChildPath(textBuffer.value(), "/canChangeTeamDriveBackground") && this.readBoolean()) {
                n |= 2;
            }
            if (this.hasChildPath(textBuffer.value(), "/canComment") && this.readBoolean()) {
                n |= 4;
            }
            if (this.hasChildPath(textBuffer.value(), "/canCopy") && this.readBoolean()) {
                n |= 8;
            }
            if (this.hasChildPath(textBuffer.value(), "/canDeleteTeamDrive") && this.readBoolean()) {
                n |= 0x10;
            }
            if (this.hasChildPath(textBuffer.value(), "/canDownload") && this.readBoolean()) {
                n |= 0x20;
            }
            if (this.hasChildPath(textBuffer.value(), "/canEdit") && this.readBoolean()) {
                n |= 0x40;
            }
            if (this.hasChildPath(textBuffer.value(), "/canListChildren") && this.readBoolean()) {
                n |= 0x80;
            }
            if (this.hasChildPath(textBuffer.value(), "/canManageMembers") && this.readBoolean()) {
                n |= 0x100;
            }
            if (this.hasChildPath(textBuffer.value(), "/canReadRevisions") && this.readBoolean()) {
                n |= 0x200;
            }
            if (this.hasChildPath(textBuffer.value(), "/canRemoveChildren") && this.readBoolean()) {
                n |= 0x400;
            }
            if (this.hasChildPath(textBuffer.value(), "/canRename") && this.readBoolean()) {
                n |= 0x800;
            }
            if (this.hasChildPath(textBuffer.value(), "/canRenameTeamDrive") && this.readBoolean()) {
                n |= 0x1000;
            }
            if (this.hasChildPath(textBuffer.value(), "/canShare") && this.readBoolean()) {
                n |= 0x2000;
            }
            teamDrive.setCapabilities(n);
        }
        if (this.hasChildPath(string, "/createdTime")) {
            teamDrive.setCreatedTime(this.getXText());
        }
        if (this.hasChildPath(string, "/id")) {
            teamDrive.setId(this.getXText());
        }
        if (this.hasChildPath(string, "/name")) {
            teamDrive.setName(this.getXText());
        }
    }

    /**
     * Opens a resumable session by sending the metadata already in jsonRequestWriter to the upload
     * path, as a new resource with action 2 or an existing id with action 7, with
     * uploadType=resumable. The length header is added only with sendUploadLength, and the type
     * header only for a non-empty MIME type. The caller's extra headers are restored in finally.
     */
    private void startResumableUpload(long l, String string, String string2) {
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        textBuffer3.set(this.getOtherHeaders());
        textBuffer2.set(this.getOtherHeaders());
        if (textBuffer2.length() > 0 && !textBuffer2.endsWith("\r\n")) {
            textBuffer2.append("\r\n");
        }
        if (sendUploadLength) {
            textBuffer2.append("X-Upload-Content-Length");
            textBuffer2.append(": ");
            textBuffer2.appendLong(l);
            textBuffer2.append("\r\n");
        }
        if (this.lengthOf(string) != 0) {
            textBuffer2.append("X-Upload-Content-Type");
            textBuffer2.append(": ");
            textBuffer2.append(string);
            textBuffer2.append("\r\n");
        }
        textBuffer.set("/upload/drive/v3/files");
        if (this.lengthOf(string2) > 0) {
            textBuffer.append('/');
            textBuffer.appendUrlEncoded(string2);
        }
        this.setParam(queryParams, "uploadType", "resumable");
        this.setOtherHeaders(textBuffer2.value());
        try {
            this.sendText(textBuffer.value(), this.lengthOf(string2) == 0 ? 2 : 7, jsonRequestWriter.getText(), false);
        }
        finally {
            this.setOtherHeaders(textBuffer3.value());
        }
        // The upload session URL is returned in the Location header
        resumeUrl.set(this.getResponseHeaders());
        int n = resumeUrl.indexOf("Location:");
        if (n < 0) {
            resumeUrl.clear();
        } else {
            // "Location:" is 9 characters long, so the value starts at n + 9 and ends at the next
            // carriage return, and strip removes the spaces around it. Without the header,
            // resumeUrl is left empty.
            resumeUrl.retainRange(n + 9, resumeUrl.length());
            resumeUrl.retainRange(0, resumeUrl.indexOfChar('\r'));
            resumeUrl.strip();
        }
    }

    /**
     * Shared by uploadFile (bl false) and updateResource (bl true). With data and any encryption
     * setting, the data is first encrypted into a temp file, whose length and path then replace
     * the source. A length of zero sends metadata only. Otherwise a session is opened, unless
     * sendUploadLength is on and startByte is above 0, in which case the existing resumeUrl is
     * reused. Fragments are used only with sendUploadLength, with retries off; otherwise the data
     * goes in one request.
     */
    private void upload(String string, String string2, CacheState cacheState, boolean bl) {
        this.checkLocalFileReadable();
        TextBuffer textBuffer = new TextBuffer();
        boolean bl2 = false;
        long l = this.contentLength();
        if ((l > 0L || this.uploadStream != null) && (encryptionPassword.length() > 0 || encryptionKey.length() > 0 || encryptionIv.length() > 0)) {
            this.createTempFileName(textBuffer);
            this.crypt(textBuffer.value(), true, content.getBytes(), content.length(), this.uploadStream);
            bl2 = true;
            l = this.fileLength(textBuffer.value());
        }
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        int n = this.retryCount;
        try {
            textBuffer2.set(this.getContentType());
            textBuffer3.set(this.getOtherHeaders());
            this.clearRawLog();
            requestInProgress = true;
            if (bl) {
                this.buildResourceJson(cacheState.getName(), l > 0L ? cacheState.getMimeType() : "", cacheState, true);
            } else {
                this.buildResourceJson(string, string2, cacheState, false);
            }
            if (l == 0L) {
                TextBuffer textBuffer4 = new TextBuffer();
                textBuffer4.set("/drive/v3/files");
                if (bl) {
                    textBuffer4.append('/');
                    textBuffer4.appendUrlEncoded(cacheState.getId());
                }
                this.setParam(queryParams, "supportsTeamDrives", "true");
                this.send(textBuffer4.value(), bl ? 7 : 2, jsonRequestWriter.getText());
                return;
            }
            if (!sendUploadLength || startByte <= 0L) {
                this.startResumableUpload(l, string2, bl ? cacheState.getId() : "");
            }
            if (sendUploadLength) {
                setRetryCount(0);
                this.uploadInFragments(l, string2, textBuffer.value());
                return;
            }
            this.uploadWhole(l, string2, textBuffer.value());
            return;
        }
        finally {
            // Runs even on failure: the encrypted temp file is deleted, and the content type,
            // extra headers and retry count that the range helpers overwrote are restored.
            if (bl2) {
                this.deleteFile(textBuffer.value());
            }
            this.setContentType(textBuffer2.value());
            this.setOtherHeaders(textBuffer3.value());
            setRetryCount(n);
            requestInProgress = false;
            this.cleanupRequest();
        }
    }

    /**
     * Passes the configured limit to the base class when bl is true, and 0 when it is false.
     */
    private void applyTransferredDataLimit(boolean bl) {
        super.setTransferredDataLimit(bl ? transferredDataLimit : 0L);
    }

    /**
     * Sends only the trashed flag as a patch with action 7. fields=id,trashed limits which fields
     * are returned.
     */
    private void setTrashed(String string, boolean bl) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("/drive/v3/files");
        textBuffer.append('/');
        textBuffer.appendUrlEncoded(string);
        this.setParam(queryParams, "supportsTeamDrives", "true");
        this.setParam(queryParams, "fields", "id,trashed");
        this.resetRequestJson();
        jsonRequestWriter.writeStartObject();
        jsonRequestWriter.writeNamedValue("trashed", bl ? "true" : "false", 4);
        jsonRequestWriter.writeEndObject();
        this.send(textBuffer.value(), 7, jsonRequestWriter.getText());
    }

    // Maps a Google document MIME type to the configured export MIME type and file extension
    private void resolveExportFormat(TextBuffer textBuffer, TextBuffer textBuffer2) {
        TextBuffer textBuffer3 = new TextBuffer();
        if (textBuffer.equalsText("application/vnd.google-apps.document")) {
            int n;
            // A leading dot is allowed, so ".docx" counts as "docx". A comma splits a custom pair:
            // "txt,text/plain" gives export type text/plain and extension txt. Otherwise the
            // extension selects a fixed MIME type, and an unknown one throws 202.
            textBuffer3.set(docsExportFormat.value());
            if (textBuffer3.indexOfChar('.') == 0) {
                textBuffer3.removeFirst(1);
            }
            if ((n = textBuffer3.indexOfChar(',')) != -1) {
                textBuffer.set(textBuffer3.substringFrom(n + 1));
                textBuffer3.retainRange(0, n);
            } else if (compareTextNoCase(textBuffer3.value(), "docx") == 0) {
                textBuffer.set("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (compareTextNoCase(textBuffer3.value(), "epub") == 0) {
                textBuffer.set("application/epub+zip");
            } else if (compareTextNoCase(textBuffer3.value(), "htm") == 0 || compareTextNoCase(textBuffer3.value(), "html") == 0) {
                textBuffer.set("text/html");
            } else if (compareTextNoCase(textBuffer3.value(), "odt") == 0) {
                textBuffer.set("application/vnd.oasis.opendocument.text");
            } else if (compareTextNoCase(textBuffer3.value(), "pdf") == 0) {
                textBuffer.set("application/pdf");
            } else if (compareTextNoCase(textBuffer3.value(), "rtf") == 0) {
                textBuffer.set("application/rtf");
            } else if (compareTextNoCase(textBuffer3.value(), "txt") == 0) {
                textBuffer.set("text/plain");
            } else if (compareTextNoCase(textBuffer3.value(), "zip") == 0) {
                textBuffer.set("application/zip");
            } else {
                throw new ApiException(202, "Invalid value set for DocsExportFormat setting.");
            }
        } else if (textBuffer.equalsText("application/vnd.google-apps.drawing")) {
            int n;
            textBuffer3.set(drawingsExportFormat.value());
            if (textBuffer3.indexOfChar('.') == 0) {
                textBuffer3.removeFirst(1);
            }
            if ((n = textBuffer3.indexOfChar(',')) != -1) {
                textBuffer.set(textBuffer3.substringFrom(n + 1));
                textBuffer3.retainRange(0, n);
            } else if (compareTextNoCase(textBuffer3.value(), "jpg") == 0 || compareTextNoCase(textBuffer3.value(), "jpeg") == 0) {
                textBuffer.set("image/jpeg");
            } else if (compareTextNoCase(textBuffer3.value(), "pdf") == 0) {
                textBuffer.set("application/pdf");
            } else if (compareTextNoCase(textBuffer3.value(), "png") == 0) {
                textBuffer.set("image/png");
            } else if (compareTextNoCase(textBuffer3.value(), "svg") == 0) {
                textBuffer.set("image/svg+xml");
            } else {
                throw new ApiException(202, "Invalid value set for DrawingsExportFormat setting.");
            }
        } else if (textBuffer.equalsText("application/vnd.google-apps.form")) {
            // Forms and scripts have fixed export targets that no setting changes.
            textBuffer.set("application/zip");
            textBuffer3.set("zip");
        } else if (textBuffer.equalsText("application/vnd.google-apps.script")) {
            textBuffer.set("application/vnd.google-apps.script+json");
            textBuffer3.set("json");
        } else if (textBuffer.equalsText("application/vnd.google-apps.spreadsheet")) {
            int n;
            textBuffer3.set(sheetsExportFormat.value());
            if (textBuffer3.indexOfChar('.') == 0) {
                textBuffer3.removeFirst(1);
            }
            if ((n = textBuffer3.indexOfChar(',')) != -1) {
                textBuffer.set(textBuffer3.substringFrom(n + 1));
                textBuffer3.retainRange(0, n);
            } else if (compareTextNoCase(textBuffer3.value(), "csv") == 0) {
                textBuffer.set("text/csv");
            } else if (compareTextNoCase(textBuffer3.value(), "ods") == 0) {
                textBuffer.set("application/vnd.oasis.opendocument.spreadsheet");
            } else if (compareTextNoCase(textBuffer3.value(), "pdf") == 0) {
                textBuffer.set("application/pdf");
            } else if (compareTextNoCase(textBuffer3.value(), "tsv") == 0) {
                textBuffer.set("text/tab-separated-values");
            } else if (compareTextNoCase(textBuffer3.value(), "xlsx") == 0) {
                textBuffer.set("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (compareTextNoCase(textBuffer3.value(), "zip") == 0) {
                textBuffer.set("application/zip");
            } else {
                throw new ApiException(202, "Invalid value set for SheetsExportFormat setting.");
            }
        } else if (textBuffer.equalsText("application/vnd.google-apps.presentation")) {
            int n;
            textBuffer3.set(slidesExportFormat.value());
            if (textBuffer3.indexOfChar('.') == 0) {
                textBuffer3.removeFirst(1);
            }
            if ((n = textBuffer3.indexOfChar(',')) != -1) {
                textBuffer.set(textBuffer3.substringFrom(n + 1));
                textBuffer3.retainRange(0, n);
            } else if (compareTextNoCase(textBuffer3.value(), "odp") == 0) {
                textBuffer.set("application/vnd.oasis.opendocument.presentation");
            } else if (compareTextNoCase(textBuffer3.value(), "pdf") == 0) {
                textBuffer.set("application/pdf");
            } else if (compareTextNoCase(textBuffer3.value(), "pptx") == 0) {
                textBuffer.set("application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (compareTextNoCase(textBuffer3.value(), "txt") == 0) {
                textBuffer.set("text/plain");
            } else {
                throw new ApiException(202, "Invalid value set for SlidesExportFormat setting.");
            }
        } else {
            // Other MIME types are not exported, so both outputs are cleared and callers download
            // the raw content.
            textBuffer.clear();
            textBuffer2.clear();
        }
        // The extension gets a leading dot, so "xlsx" becomes ".xlsx".
        if (textBuffer3.length() > 0) {
            textBuffer2.set(".");
            textBuffer2.append(textBuffer3.value());
        }
    }

    /**
     * Sends the data to resumeUrl in pieces of fragmentSize bytes, starting at startByte. The
     * source is the given path (the encrypted temp file), or localFile when no stream is set,
     * opened and skipped to startByte; otherwise it is the stream, skipped the same way, or
     * content. After each fragment, onFragmentComplete can abort with error 640, and startByte
     * then still holds the progress so far.
     */
    private void uploadInFragments(long l, String string, String string2) {
        if (l == 0L) {
            return;
        }
        FileInputStream fileInputStream = null;
        if (this.lengthOf(string2) <= 0 && (uploadStream != null || localFile.length() <= 0)) {
            if (uploadStream != null && startByte > 0L) {
                try {
                    uploadStream.skip(startByte);
                }
                catch (Exception exception) {
                    throw new ApiException(651, "Could not seek upload stream to StartByte.");
                }
            }
        } else {
            String string3 = this.lengthOf(string2) > 0 ? string2 : this.getLocalFile();
            try {
                fileInputStream = new FileInputStream(string3);
                if (startByte > 0L) {
                    fileInputStream.skip(startByte);
                }
            }
            catch (Exception exception) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException iOException) {}
                }
                throw new ApiException(638, "Cannot open file \"" + string3 + "\" for reading.");
            }
        }
        // For example, 26214400 bytes in 10485760-byte fragments give two full fragments plus a
        // remainder, so totalChunks is 3. Resuming at startByte 10485760 sets currentChunk to 1.
        totalChunks = (int)(l / (long)fragmentSize) + (l % (long)fragmentSize == 0L ? 0 : 1);
        currentChunk = (int)(startByte / (long)fragmentSize);
        // The loop ends once startByte reaches the length. uploadFragment sets it to the total on
        // success, and on a 308 failure parseResumeRange moves it past the acknowledged range.
        while (startByte < l) {
            try {
                this.uploadFragment(fileInputStream != null ? fileInputStream : uploadStream, l, string, string2);
            }
            catch (ApiException apiException) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException iOException) {}
                }
                throw apiException;
            }
            ++currentChunk;
            boolean[] blArray = new boolean[]{false};
            this.onFragmentComplete(currentChunk, totalChunks, blArray);
            if (!blArray[0]) continue;
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException iOException) {}
            }
            throw new ApiException(640, "Upload was aborted by user.");
        }
        startByte = 0L;
        totalChunks = 0;
        currentChunk = 0;
        // The caller's stream is closed only when the base class is set to close streams after a
        // transfer. A file stream opened here is closed in any case, and a close error throws 638.
        if (uploadStream != null && this.isCloseStreamAfterTransfer()) {
            try {
                uploadStream.close();
            }
            catch (Exception exception) {
                throw new ApiException(651, "Error when closing stream: " + ApiException.messageOf(exception));
            }
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            }
            catch (IOException iOException) {
                throw new ApiException(638, "Error when closing file: " + ApiException.messageOf(iOException));
            }
        }
    }

    /**
     * Reads one fragment of min(fragmentSize, l - startByte) bytes and sends it to resumeUrl with
     * a matching Content-Range. Reads from a stream or file loop because read can return fewer
     * bytes than asked, and they stop at end of stream. For example, l 26214400 and startByte
     * 20971520 give 5242880 bytes and the range 20971520-26214399/26214400.
     */
    private void uploadFragment(InputStream inputStream, long l, String string, String string2) {
        DynamicByteBuffer dynamicByteBuffer = new DynamicByteBuffer();
        int n = (int)(l - startByte > (long)fragmentSize ? (long)fragmentSize : l - startByte);
        int n2 = n;
        if (uploadStream != null || localFile.length() > 0 || this.lengthOf(string2) > 0) {
            while (n2 > 0) {
                byte[] byArray = new byte[n2];
                int n3 = 0;
                try {
                    n3 = inputStream.read(byArray, 0, byArray.length);
                }
                catch (IOException iOException) {
                    if (uploadStream != null) {
                        throw new ApiException(651, "Error when reading stream: " + ApiException.messageOf(iOException));
                    }
                    throw new ApiException(639, "Error when reading file: " + ApiException.messageOf(iOException));
                }
                if (n3 < 0) {
                    break;
                }
                dynamicByteBuffer.append(byArray, n3);
                n2 -= n3;
            }
        } else {
            // With no stream, local file or path, the fragment is sliced from in-memory content,
            // starting at startByte.
            byte[] byArray = content.bytesFrom((int)startByte);
            dynamicByteBuffer.set(byArray, n2);
        }
        this.setContentRangeHeaders(n, string, startByte, startByte + (long)dynamicByteBuffer.length() - 1L, l);
        try {
            inChunkRequest = true;
            this.sendBytesRange(resumeUrl.value(), 5, dynamicByteBuffer.getBytes(), dynamicByteBuffer.length(), true);
            // On success, startByte is set to the total, which ends the caller's loop. A failure
            // that parseResumeRange reads as a 308 is swallowed with startByte advanced, and any
            // other failure is rethrown.
            startByte = l;
        }
        catch (ApiException apiException) {
            inChunkRequest = false;
            if (this.parseResumeRange() > 0) {
                throw apiException;
            }
        }
    }

    /**
     * Sends all l bytes to resumeUrl in one request with the range 0 to l-1. The source is the
     * encrypted temp path, then the stream, then the local file, each handed to the base class
     * with an empty body. In-memory content is sent directly, and with none of these nothing is
     * sent.
     */
    private void uploadWhole(long l, String string, String string2) {
        this.setContentRangeHeaders(l, string, 0L, l - 1L, l);
        boolean bl = false;
        if (this.lengthOf(string2) > 0) {
            super.setInputPath(string2);
        } else if (uploadStream != null) {
            super.setInputStream(uploadStream);
        } else if (localFile.length() > 0) {
            super.setInputPath(this.getLocalFile());
        } else {
            if (content.length() <= 0) {
                return;
            }
            bl = true;
        }
        try {
            inChunkRequest = true;
            if (bl) {
                this.sendBytesRange(resumeUrl.value(), 5, content.getBytes(), content.length(), true);
                return;
            }
            this.send(resumeUrl.value(), 5, "");
            return;
        }
        finally {
            inChunkRequest = false;
        }
    }

    /**
     * Encrypts when bl is true and decrypts otherwise. Encryption reads the stream, else the given
     * bytes when n > 0, else the local file, and writes to the temp path. Decryption reads the
     * temp path and writes to localFile with overwrite; with no local file, the output stays in
     * memory and is copied into content. A password takes priority, and otherwise the IV and key
     * are decoded first.
     */
    private void crypt(String string, boolean bl, byte[] byArray, int n, InputStream inputStream) {
        KeySizeSetting keySizeSetting = new KeySizeSetting(null, this.lock);
        if (bl) {
            if (inputStream != null) {
                keySizeSetting.setCloseInputAfter(this.isCloseStreamAfterTransfer());
                keySizeSetting.setInputStream(inputStream);
                keySizeSetting.setOutputFile(string);
            } else if (n > 0) {
                keySizeSetting.setInputData(byArray);
                keySizeSetting.setOutputFile(string);
            } else {
                keySizeSetting.setInputFile(this.getLocalFilePath());
                keySizeSetting.setOutputFile(string);
            }
        } else {
            keySizeSetting.setInputFile(string);
            if (this.lengthOf(this.getLocalFilePath()) > 0) {
                keySizeSetting.setOverwrite(true);
                keySizeSetting.setOutputFile(this.getLocalFilePath());
            }
        }
        keySizeSetting.setAlgorithm(this.getEncryptionAlgorithm());
        if (encryptionPassword.length() > 0) {
            keySizeSetting.setKeyPassword(this.getEncryptionPassword());
        } else {
            TextBuffer textBuffer = new TextBuffer();
            TextBuffer textBuffer2 = new TextBuffer();
            this.decodeKeyMaterial(encryptionIv.toBytes(), textBuffer);
            this.decodeKeyMaterial(encryptionKey.toBytes(), textBuffer2);
            keySizeSetting.setIv(textBuffer.toBytes());
            keySizeSetting.setKey(textBuffer2.toBytes());
        }
        if (bl) {
            keySizeSetting.encrypt();
        } else {
            keySizeSetting.decrypt();
            if (localFile.length() == 0) {
                content.set(keySizeSetting.getOutputData());
            }
        }
        keySizeSetting.setOverwrite(false);
    }

    /**
     * Decodes the configured key or IV text into raw bytes with a CipherDecoder in decode mode. On
     * a decoding error the output buffer is emptied and the exception is rethrown.
     */
    private int decodeKeyMaterial(byte[] byArray, TextBuffer textBuffer) {
        int n = 0;
        CipherDecoder cipherDecoder = new CipherDecoder(null, new Object());
        cipherDecoder.setEncode(false);
        cipherDecoder.setInput(byArray);
        cipherDecoder.setFormat(8);
        try {
            cipherDecoder.run();
        }
        catch (ApiException apiException) {
            textBuffer.set("");
            throw apiException;
        }
        textBuffer.set(cipherDecoder.getOutput());
        return n;
    }

    /**
     * Builds the decrypting engine for encrypted downloads streamed to the caller.
     * encryptionAlgorithm selects one of ten engines, with key and IV from deriveKeyAndIv, and any
     * other value throws 2801.
     */
    private ModeEngine createDecryptor() {
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        this.deriveKeyAndIv(textBuffer, textBuffer2);
        if (encryptionAlgorithm == 0) {
            return new AesCipherCore(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 1) {
            return new TableCipherStream(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 2) {
            return new CipherBlockStream2(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 3) {
            return new IntKeyBlockStream(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 4) {
            return new Rc2Stream(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 5) {
            return new IntKeyBlockCipher(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 6) {
            return new CipherBlockEngine(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 7) {
            return new KeyedCipherStream4(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2, 64);
        }
        if (encryptionAlgorithm == 8) {
            return new BlockModeCipherC(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        if (encryptionAlgorithm == 9) {
            return new BlockCipherCore(textBuffer.toBytes(), textBuffer2.toBytes(), 1, 2);
        }
        throw new ApiException(2801, "Error when get decryptor.");
    }

    // Uses the configured key and IV, or derives both from the password with sizes per algorithm
    private void deriveKeyAndIv(TextBuffer textBuffer, TextBuffer textBuffer2) {
        EvpKeyDerivation keyDeriver4 = new EvpKeyDerivation();
        byte[] byArray = null;
        byte[] byArray2 = null;
        // The explicit key and IV are used only when both are set. If either one is missing, the
        // password path runs instead.
        if (encryptionKey.length() > 0 && encryptionIv.length() > 0) {
            this.decodeKeyMaterial(encryptionKey.toBytes(), textBuffer);
            this.decodeKeyMaterial(encryptionIv.toBytes(), textBuffer2);
        } else {
            keyDeriver4.setPassword(encryptionPassword.value());
            // The buffer sizes depend on the algorithm. For example, algorithm 0 derives a 32-byte
            // key and a 16-byte IV, and algorithm 6 a 128-byte key with no IV.
            if (encryptionAlgorithm == 0) {
                byArray = new byte[32];
                byArray2 = new byte[16];
            } else if (encryptionAlgorithm == 1) {
                byArray = new byte[56];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 2) {
                byArray = new byte[16];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 3) {
                byArray = new byte[8];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 4) {
                byArray = new byte[16];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 5) {
                byArray = new byte[16];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 6) {
                byArray = new byte[128];
                byArray2 = new byte[0];
            } else if (encryptionAlgorithm == 7) {
                byArray = new byte[16];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 8) {
                byArray = new byte[24];
                byArray2 = new byte[8];
            } else if (encryptionAlgorithm == 9) {
                byArray = new byte[32];
                byArray2 = new byte[16];
            }
            try {
                // Any exception during derivation becomes error 2801, and the output buffers are
                // then left as they were.
                keyDeriver4.derive(10, byArray, byArray2, false);
                textBuffer.set(byArray);
                textBuffer2.set(byArray2);
            }
            catch (Exception exception) {
                throw new ApiException(2801, "Error when get key and iv.");
            }
        }
    }

    /**
     * Creates a unique file in tempPath, then deletes it, so only the name is reserved for the
     * writer that follows.
     */
    private void createTempFileName(TextBuffer textBuffer) {
        File file = TempFileFactory.createTempFile(tempPath.value());
        String string = file.getAbsolutePath();
        file.delete();
        textBuffer.set(string);
    }

    /**
     * Fails early with 638 when localFile names a missing file. An empty localFile passes, so a
     * stream or content can be the source.
     */
    private void checkLocalFileReadable() {
        if (localFile.length() > 0 && !new File(this.getLocalFile()).exists()) {
            throw new ApiException(638, "Cannot open file \"" + this.getLocalFile() + "\" for reading.");
        }
    }

    /**
     * Called before the download or export request is sent, so the check fails before any data is
     * transferred.
     */
    private void checkOverwrite() {
        if (!overwrite && new File(this.getLocalFile()).exists()) {
            throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
        }
    }

    /**
     * Upload size, taken from the first source that applies: the stream's available() count, then
     * the content length, then the local file size. A stream error or a missing file gives 0,
     * which upload treats as a metadata-only request.
     */
    private long contentLength() {
        if (uploadStream != null) {
            try {
                return uploadStream.available();
            }
            catch (IOException iOException) {
                return 0L;
            }
        }
        if (content.length() != 0) {
            return content.length();
        }
        if (localFile.length() != 0) {
            File file = new File(this.getLocalFile());
            if (!file.exists()) {
                return 0L;
            }
            return file.length();
        }
        return 0L;
    }

    /**
     * Returns 0 for an empty name or a missing file, otherwise the file length. upload uses it to
     * size the encrypted temp file.
     */
    private long fileLength(String string) {
        if (this.lengthOf(string) > 0) {
            File file = new File(string);
            if (!file.exists()) {
                return 0L;
            }
            return file.length();
        }
        return 0L;
    }

    /**
     * Deletes the file if it can. Empty names and errors are ignored, so cleanup in finally blocks
     * cannot throw from here.
     */
    private void deleteFile(String string) {
        if (string == null || string.length() == 0) {
            return;
        }
        try {
            new File(string).delete();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Called before each body is built, so text from the previous request body is dropped.
     */
    private void resetRequestJson() {
        jsonRequestWriter.reset();
        jsonRequestWriter.setBuildDom(true);
        jsonRequestWriter.setMode(3);
    }

    /**
     * Writes the pair only when both the name and the value are non-empty, so absent metadata is
     * left out.
     */
    private void putIfNotEmpty(JsonWriter6 jsonWriter, String string, String string2, int n) {
        if (string == null || this.lengthOf(string) <= 0) {
            return;
        }
        if (string2 == null || this.lengthOf(string2) <= 0) {
            return;
        }
        jsonWriter.writeNamedValue(string, string2, n);
    }

    /**
     * Writes a named JSON array of the list items. An empty or null list writes nothing at all.
     */
    private void putArrayIfNotEmpty(JsonWriter6 jsonWriter, String string, StringRecordList stringRecordList, int n) {
        if (string == null || this.lengthOf(string) <= 0) {
            return;
        }
        if (stringRecordList == null || stringRecordList.size() == 0) {
            return;
        }
        jsonWriter.writeName(string);
        jsonWriter.writeStartArray();
        for (int i = 0; i < stringRecordList.size(); ++i) {
            jsonWriter.writeValue(stringRecordList.getItem(i), n);
        }
        jsonWriter.writeEndArray();
    }

    /**
     * Called before each parse, so XPath lookups cannot see the previous reply.
     */
    private void resetResponseJson() {
        jsonResponseReader.reset();
        jsonResponseReader.setBuildDom(true);
        jsonResponseReader.setFormat(3);
    }

    /**
     * Reads the current node's text, normalizes it and compares it with "true". Any other text,
     * including an empty string, gives false.
     */
    private boolean readBoolean() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set(this.getXText());
        textBuffer.normalize();
        return textBuffer.equalsText("true");
    }

    /**
     * Converts the current node's text to a long. readResource uses it for the size field.
     */
    private long readLong() {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set(this.getXText());
        return textBuffer.toLong();
    }

    /**
     * Moves the reader to element n, counted from 1, of the array at the given path, for example
     * path/[2].
     */
    private void selectArrayItem(String string, int n) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set(string);
        textBuffer.append("/[");
        textBuffer.append(n);
        textBuffer.append(']');
        setXPath(textBuffer.value());
    }

    /**
     * A successful tryXPath leaves the reader on that node, so a following getXText reads it.
     */
    private boolean hasPath(String string) {
        return jsonResponseReader.tryXPath(string);
    }

    private boolean hasChildPath(String string, String string2) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set(string);
        textBuffer.append(string2);
        return jsonResponseReader.tryXPath(textBuffer.value());
    }

    /**
     * Points the base class at this request's output. For exports (bl false) or without
     * encryption, the target is the stream, else localFile, else nothing, so the bytes stay in
     * memory. Encrypted content going to a stream is wrapped in a decrypting stream. For a file it
     * goes to downloadTempPath, which is created when missing, except that a resume without one
     * throws 643.
     */
    private void prepareDownloadTarget(boolean bl) {
        if (!bl || encryptionPassword.length() <= 0 && encryptionIv.length() <= 0 && encryptionKey.length() <= 0) {
            if (downloadStream != null) {
                super.setOutputStream(downloadStream);
            } else if (localFile.length() > 0) {
                super.setOutputPath(this.getLocalFilePath());
            }
        } else if (downloadStream != null) {
            super.setOutputStream(new EncryptingOutputStream(downloadStream, this.createDecryptor()));
        } else {
            if (downloadTempPath.length() == 0) {
                if (startByte > 0L) {
                    throw new ApiException(643, "DownloadTempFile must be specified when resuming download of an encrypted file.");
                }
                this.createTempFileName(downloadTempPath);
            }
            super.setOutputPath(downloadTempPath.value());
        }
    }

    /**
     * Replaces the extra headers with Content-Length and Content-Range and sets the content type,
     * so callers save and restore the previous values. For example, length 10, range 0 to 9 of 10
     * gives "Content-Range: bytes 0-9/10".
     */
    private void setContentRangeHeaders(long l, String string, long l2, long l3, long l4) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.set("Content-Length: ");
        textBuffer.appendLong(l);
        textBuffer.append("\r\nContent-Range: bytes ");
        textBuffer.appendLong(l2);
        textBuffer.append('-');
        textBuffer.appendLong(l3);
        textBuffer.append('/');
        textBuffer.appendLong(l4);
        textBuffer.append("\r\n");
        this.setOtherHeaders(textBuffer.value());
        this.setContentType(string);
    }

    // Joins all "q" parameters with "and", then adds the user supplied search queries
    private void mergeQueryParams() {
        TextBuffer textBuffer = new TextBuffer();
        // Walking backwards keeps indices valid while entries are removed. For example, an
        // operation query X plus a search query Y gives q = "((X)) and (Y)".
        for (int i = queryParams.size() - 1; i >= 0; --i) {
            DualValue dualValue = (DualValue)queryParams.get(i);
            if (compareText(dualValue.getKey(), "q") != 0) continue;
            if (textBuffer.length() > 0) {
                textBuffer.append(" and ");
            }
            textBuffer.append('(');
            textBuffer.append(dualValue.getValue());
            textBuffer.append(')');
            queryParams.removeElementAt(i);
        }
        int n = -1;
        if (textBuffer.length() > 0) {
            n = queryParams.size();
            this.setParam(queryParams, "q", textBuffer.value());
        }
        // Search queries with other keys are set as ordinary parameters and replace any parameter
        // of the same name that the operation set.
        for (int i = 0; i < searchQueries.size(); ++i) {
            DualValue dualValue = (DualValue)searchQueries.get(i);
            if (compareText(dualValue.getKey(), "q") == 0) {
                if (n >= 0) {
                    if (this.lengthOf(dualValue.getValue()) > 0) {
                        DualValue dualValue2 = (DualValue)queryParams.get(n);
                        TextBuffer textBuffer2 = new TextBuffer();
                        textBuffer2.append('(');
                        textBuffer2.append(dualValue2.getValue());
                        textBuffer2.append(") and (");
                        textBuffer2.append(dualValue.getValue());
                        textBuffer2.append(')');
                        dualValue2.setValue(textBuffer2.value());
                    }
                    continue;
                }
                n = queryParams.size();
            }
            this.setParam(queryParams, dualValue.getKey(), dualValue.getValue());
        }
    }

    /**
     * Builds the full URL from hostName, without a trailing slash, and the path, or from the path
     * alone during chunk requests, then appends queryParams. A parameter whose "key=" already
     * appears in the URL is skipped, so a resume URL keeps its own values. The first appended
     * parameter uses "?" unless the URL already contains one.
     */
    private void buildUrl(String string, TextBuffer textBuffer) {
        this.mergeQueryParams();
        if (!inChunkRequest) {
            textBuffer.set(hostName.value());
            if (textBuffer.endsWith("/")) {
                textBuffer.retainRange(0, textBuffer.length() - 1);
            }
        } else {
            textBuffer.clear();
        }
        textBuffer.append(string);
        textBuffer.trim();
        TextBuffer textBuffer2 = new TextBuffer();
        boolean bl = false;
        for (int i = 0; i < queryParams.size(); ++i) {
            DualValue dualValue = (DualValue)queryParams.get(i);
            if (listingMode && compareText(dualValue.getKey(), "q") == 0) continue;
            textBuffer2.clear();
            textBuffer2.appendUrlEncoded(dualValue.getKey());
            textBuffer2.append('=');
            if (textBuffer.contains(textBuffer2.value())) continue;
            textBuffer.append(bl || textBuffer.indexOfChar('?') >= 0 ? '&' : '?');
            textBuffer.append(textBuffer2.value());
            textBuffer.appendUrlEncoded(dualValue.getValue());
            bl = true;
        }
    }

    /**
     * send parses the reply as JSON. Download paths call sendText with false, which leaves the
     * body unparsed.
     */
    private void send(String string, int n, String string2) {
        this.sendText(string, n, string2, true);
    }

    private void sendText(String string, int n, String string2, boolean bl) {
        this.sendBytes(string, n, settings.encode(string2), bl);
    }

    private void sendBytes(String string, int n, byte[] byArray, boolean bl) {
        this.sendBytesRange(string, n, byArray, byArray.length, bl);
    }

    /**
     * Every request passes through this method: URL, body range and action. In finally, the raw
     * trace is updated and per-request state is cleaned up, even when the request fails.
     */
    private void sendBytesRange(String string, int n, byte[] byArray, int n2, boolean bl) {
        TextBuffer textBuffer = new TextBuffer();
        try {
            this.buildUrl(string, textBuffer);
            super.setUrl(textBuffer.value());
            this.setPostDataRange(byArray, 0, n2);
            this.executeRequest(n, bl);
            return;
        }
        finally {
            // Outside a multi-request operation, the trace is cleared first so that it shows only
            // this request.
            if (!requestInProgress) {
                this.clearRawLog();
            }
            this.logRawTransfer(requestInProgress);
            this.cleanupRequest();
        }
    }

    /**
     * Runs the action, and for action 7 clears the method override again in finally. On a failure
     * it prefers the server's error body over the transport exception.
     */
    private void executeRequest(int n, boolean bl) {
        ApiException apiException = null;
        try {
            // Method 7 is sent as PATCH through method 5
            if (n == 7) {
                this.setRequestUriOverride("PATCH");
                n = 5;
            }
            this.performAction(n);
        }
        catch (ApiException apiException2) {
            apiException = apiException2;
        }
        finally {
            this.setRequestUriOverride("");
        }
        TextBuffer textBuffer = new TextBuffer();
        if (apiException != null) {
            this.readResponseText(textBuffer);
            // A failure with a non-empty body becomes an ApiException built from the JSON error
            // message. An empty body, or error code 301, rethrows the original exception.
            if (textBuffer.length() > 0 && apiException.getCode() != 301) {
                this.throwResponseError(textBuffer);
            } else {
                throw apiException;
            }
        }
        // Only JSON replies are parsed. Download paths pass false, so binary content is left to
        // the base class.
        if (bl) {
            this.readResponseText(textBuffer);
            this.parseResponse(textBuffer);
        }
    }

    /**
     * Clears the per-request flags, queryParams and the base class input and output targets,
     * except while listingInProgress holds them for getResourceInfo.
     */
    private void cleanupRequest() {
        if (!listingInProgress) {
            inChunkRequest = false;
            listingMode = false;
            queryParams.clear();
            super.setOutputPath("");
            super.setInputPath("");
            super.setOutputStream((OutputStream)null);
            super.setInputStream((InputStream)null);
        }
    }

    /**
     * An empty body leaves a reset reader, so later XPath reads find nothing. Otherwise the root
     * is selected as /json.
     */
    private void parseResponse(TextBuffer textBuffer) {
        this.resetResponseJson();
        if (textBuffer.length() == 0) {
            return;
        }
        jsonResponseReader.setInput(textBuffer.value());
        jsonResponseReader.parse();
        jsonResponseReader.setXPath("/json");
    }

    /**
     * A body that cannot be parsed becomes error 605 with the raw text. Otherwise
     * /json/error/message is used, falling back to the body. Messages that mention invalid
     * credentials or a required login get code 602 instead of 605.
     */
    private void throwResponseError(TextBuffer textBuffer) {
        TextBuffer textBuffer2 = new TextBuffer();
        this.resetResponseJson();
        try {
            jsonResponseReader.setInput(textBuffer.value());
            jsonResponseReader.parse();
        }
        catch (ApiException apiException) {
            throw new ApiException(605, textBuffer.value());
        }
        try {
            jsonResponseReader.setXPath("/json/error/message");
            textBuffer2.set(jsonResponseReader.getXText());
        }
        catch (Exception exception) {
            textBuffer2.set(textBuffer.toBytes());
        }
        if (textBuffer2.contains("Invalid Credentials") || textBuffer2.contains("Login Required")) {
            throw new ApiException(602, textBuffer2.value());
        }
        throw new ApiException(605, textBuffer2.value());
    }

    // A 308 response reports the last received byte in its Range header; the next upload starts after it
    private int parseResumeRange() {
        int n = 0;
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        textBuffer2.set(this.getStatusLine());
        // Returns 0 when startByte was advanced and 605 otherwise, and callers rethrow on a
        // positive result. For example, "Range: bytes=0-10485759" sets startByte to 10485760. Both
        // searches need their match after position 0.
        if (textBuffer2.indexOf("308") > 0) {
            textBuffer.set(this.getResponseHeaders());
            int n2 = textBuffer.indexOf("Range:");
            if (n2 > 0) {
                textBuffer.retainRange(n2 + 6, textBuffer.length());
                n2 = textBuffer.indexOf("-");
                if (n2 > 0) {
                    textBuffer.retainRange(n2 + 1, textBuffer.indexOfChar('\r'));
                    startByte = textBuffer.toLong() + 1L;
                    return n;
                }
            }
        }
        n = 605;
        return n;
    }

    /**
     * Decodes the transferred bytes with the input charset, skipping the three-byte prefix when
     * the body starts with it.
     */
    private void readResponseText(TextBuffer textBuffer) {
        byte[] byArray = this.getTransferredData();
        if (ByteArrayBuilder.startsWith(byArray, UTF8_BOM)) {
            textBuffer.set(settings.decodeRange(byArray, UTF8_BOM.length, byArray.length - UTF8_BOM.length));
        } else {
            textBuffer.set(settings.decode(byArray));
        }
    }

    /**
     * Copies the base class's transferred bytes into content, for downloads that had no file or
     * stream target.
     */
    private void storeResponseContent() {
        byte[] byArray = this.getTransferredData();
        content.set(byArray);
    }

    /**
     * Returns the index of the first pair whose key matches, ignoring case, or -1 when none
     * matches.
     */
    private int findParam(Vector vector, String string) {
        for (int i = 0; i < vector.size(); ++i) {
            DualValue dualValue = (DualValue)vector.get(i);
            if (compareTextNoCase(string, dualValue.getKey()) != 0) continue;
            return i;
        }
        return -1;
    }

    private void setIntParam(Vector vector, String string, int n) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.append(n);
        this.setParam(vector, string, textBuffer.value());
    }

    /**
     * Adds a key/value pair, or replaces the value of an existing key (ignoring case); an empty or
     * null key is ignored. Each key therefore appears once, and a later set overrides an earlier
     * one.
     */
    private void setParam(Vector vector, String string, String string2) {
        if (string == null || this.lengthOf(string) == 0) {
            return;
        }
        int n = this.findParam(vector, string);
        if (n >= 0) {
            ((DualValue)vector.get(n)).setValue(string2);
        } else {
            DualValue dualValue = new DualValue();
            dualValue.setKey(string);
            dualValue.setValue(string2);
            vector.add(dualValue);
        }
    }

    private void splitList(String string, String string2, StringRecordList stringRecordList) {
        this.splitListWithOptions(string, string2, stringRecordList, true, false, false);
    }

    /**
     * Splits on the separator. bl trims each item, bl2 keeps empty items and bl3 keeps duplicates.
     * splitList trims, skips empties and drops duplicates, so " a, b ,a,," gives [a, b]. An empty
     * input returns without clearing the list.
     */
    private void splitListWithOptions(String string, String string2, StringRecordList stringRecordList, boolean bl, boolean bl2, boolean bl3) {
        if (this.lengthOf(string) == 0) {
            return;
        }
        TextTokenizer tokenizer = new TextTokenizer(string, string2, false);
        tokenizer.setSkipEmpty(!bl2);
        stringRecordList.clear();
        TextBuffer textBuffer = new TextBuffer();
        while (tokenizer.hasNext()) {
            textBuffer.set(tokenizer.next());
            if (bl) {
                textBuffer.trim();
                if (!bl2 && textBuffer.length() == 0) continue;
            }
            if (!bl3 && stringRecordList.indexOf(textBuffer.value()) >= 0) continue;
            stringRecordList.addString(textBuffer.value());
        }
    }

    /**
     * Appends the items separated by the given text, so [a, b] with "," gives "a,b". The buffer is
     * appended to, not reset.
     */
    private void joinList(StringRecordList stringRecordList, String string, TextBuffer textBuffer) {
        if (stringRecordList.size() == 0) {
            return;
        }
        for (int i = 0; i < stringRecordList.size(); ++i) {
            if (i > 0) {
                textBuffer.append(string);
            }
            textBuffer.append(stringRecordList.getItem(i));
        }
    }

    /**
     * Splits and rejoins a list, trimming items and dropping empty and duplicate ones. An empty
     * input leaves the buffer untouched.
     */
    private void normalizeList(String string, String string2, TextBuffer textBuffer) {
        if (this.lengthOf(string) == 0) {
            return;
        }
        StringRecordList stringRecordList = new StringRecordList();
        this.splitList(string, string2, stringRecordList);
        this.joinList(stringRecordList, string2, textBuffer);
    }

    /**
     * Throws error 202 with the given message when the value is null or empty.
     */
    private void requireNonEmpty(String string, String string2) {
        if (string == null || this.lengthOf(string) == 0) {
            throw new ApiException(202, string2);
        }
    }

    /**
     * Appends the request bytes followed by the post data, both as text.
     */
    private void appendRawRequest(TextBuffer textBuffer) {
        if (!this.isTransferTraceEnabled()) {
            throw new ApiException(631, "You must set TransferredRequest to On first.");
        }
        textBuffer.append(ByteUtils.toText(this.requestBytes) + ByteUtils.toText(this.getPostData()));
    }

    /**
     * Appends the status line, the headers and a printable form of the body, separated by CRLF.
     */
    private void appendRawResponse(TextBuffer textBuffer) {
        if (!this.isTransferTraceEnabled()) {
            throw new ApiException(631, "You must set TransferredRequest to On first.");
        }
        textBuffer.append(super.getStatusLine() + "\r\n" + super.getResponseHeaders() + "\r\n" + ByteUtils.toPrintableText(super.getTransferredData()));
    }

    /**
     * Does nothing while tracing is off. Otherwise it empties both trace buffers.
     */
    private void clearRawLog() {
        if (!this.isTransferTraceEnabled()) {
            return;
        }
        rawRequest.clear();
        rawResponse.clear();
    }

    /**
     * Appends this request and response to the trace. BEGIN/END markers are added only during
     * multi-request operations, so each step stays separated.
     */
    private void logRawTransfer(boolean bl) {
        if (!this.isTransferTraceEnabled()) {
            return;
        }
        if (bl) {
            rawRequest.append("*********BEGIN REQUEST*********\r\n");
        }
        this.appendRawRequest(rawRequest);
        if (bl) {
            rawRequest.append("\r\n*********END REQUEST*********\r\n");
            rawResponse.append("*********BEGIN RESPONSE*********\r\n");
        }
        this.appendRawResponse(rawResponse);
        if (bl) {
            rawResponse.append("\r\n*********END RESPONSE*********\r\n");
        }
    }

    /**
     * Forwards to the owner's listener when one is present, and otherwise drops the event.
     */
    public void onChangeList(String string, String string2, boolean bl, String string3, int n) {
        if (listener != null) {
            listener.onChangeList(string, string2, bl, string3, n);
        }
    }

    @Override
    public void onConnected(int n, String string) {
        if (listener != null) {
            listener.onConnected(n, string);
        }
    }

    @Override
    public void onDisconnected(int n, String string) {
        if (listener != null) {
            listener.onDisconnected(n, string);
        }
    }

    @Override
    public void onStartTransfer(int n) {
        if (listener != null) {
            listener.onStartTransfer(n);
        }
    }

    @Override
    public void onError(int n, String string) {
        if (listener != null) {
            listener.onError(n, string);
        }
    }

    /**
     * The one-element array is the abort flag. A listener that sets it to true makes
     * uploadInFragments stop with error 640.
     */
    public void onFragmentComplete(int n, int n2, boolean[] blArray) {
        if (listener != null) {
            listener.onFragmentComplete(n, n2, blArray);
        }
    }

    @Override
    public void onHeader(String string, String string2) {
        if (listener != null) {
            listener.onHeader(string, string2);
        }
    }

    public void onPermissionList(String string, int n, int n2, String string2, String string3, boolean bl) {
        if (listener != null) {
            listener.onPermissionList(string, n, n2, string2, string3, bl);
        }
    }

    /**
     * The filter tests the name argument with '*' and '?' wildcards, and entries that pass are
     * forwarded unchanged.
     */
    public void onResourceList(String string, String string2, String string3, String string4, int n, String string5, String string6, String string7, long l, boolean bl) {
        // Files (type other than 1, folder) not matching the FileFilter mask are not reported.
        if (n != 1 && fileFilter.length() > 0 && !WildcardMatcher.matches(string2, fileFilter.getValue())) {
            return;
        }
        if (listener != null) {
            listener.onResourceList(string, string2, string3, string4, n, string5, string6, string7, l, bl);
        }
    }

    @Override
    public void onSetCookie(String string, String string2, String string3, String string4, String string5, boolean bl) {
        if (listener != null) {
            listener.onSetCookie(string, string2, string3, string4, string5, bl);
        }
    }

    @Override
    public void onSslStatus(String string) {
        if (listener != null) {
            listener.onSslStatus(string);
        }
    }

    @Override
    public void onSslServerAuthentication(byte[] byArray, String string, String string2, String string3, boolean[] blArray) {
        if (listener != null) {
            listener.onSslServerAuthentication(byArray, string, string2, string3, blArray);
        }
    }

    @Override
    public void onEndTransfer(int n) {
        if (listener != null) {
            listener.onEndTransfer(n);
        }
    }

    @Override
    public void onLog(String string, int n, String string2) {
        if (listener != null) {
            listener.onLog(string, n, string2);
        }
    }

    public void onTeamDriveList(String string, String string2, String string3, int n) {
        if (listener != null) {
            listener.onTeamDriveList(string, string2, string3, n);
        }
    }

    @Override
    public void onTransfer(int n, long l, int n2, byte[] byArray) {
        if (listener != null) {
            listener.onTransfer(n, l, n2, byArray);
        }
    }
}
