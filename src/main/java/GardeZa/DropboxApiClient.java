/*
 * Wraps the file, sharing, search and account calls of a cloud storage web service on top of
 * RestRequest, building each call from a base URL, a JSON body or a Dropbox-API-Arg header line,
 * and a content type. Operations read state set beforehand (resourcePath, the local file or the
 * upload and download streams, cursors, write flags and encryption material) and leave their
 * results in the same fields. A caller therefore sets properties, calls an operation, then reads
 * getters or receives listener events. loadEntry and loadLink copy one element of the parsed JSON
 * reply into the entry or link fields, and onEntry turns an element index into the matching
 * resource, search or link event according to requestType. Uploads go in one request or in chunks
 * through an upload session, and encrypted transfers pass through a temporary file that is
 * encrypted before upload or decrypted after download.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Events reach the owner only when the owner implements ComponentApi; the class implements the
 * same interface, so it can sit in that chain itself.
 */
public class DropboxApiClient extends RestRequest implements ComponentApi {

    /**
     * Owner from the constructor when it implements ComponentApi; every fire method forwards to it
     * and does nothing while it is null.
     */
    private ComponentApi listener7 = null;
    /**
     * Caller's upload source, kept apart from the base class stream so uploadFile can choose
     * plain, encrypted or chunked sending before handing anything down.
     */
    protected InputStream inputStream5 = null;
    /**
     * Caller's download target; downloadFile may wrap it in a decrypting EncryptingOutputStream
     * before giving it to the base class, so the unwrapped reference is kept here.
     */
    protected OutputStream outputStream5 = null; 
    private AccountInfo accountInfo = new AccountInfo();
    /**
     * Rebuilt by listSharedLinks on each call: cleared, then filled with one QualifiedName2 per
     * link in the reply.
     */
    private Vector sharedLinks = new Vector();
    /**
     * Upload session id: filled by the start request in uploadChunk when empty, sent with every
     * append and with the finish call, cleared after finish; set it beforehand to resume an
     * earlier session.
     */
    private TextBuffer sessionId = new TextBuffer();
    private TextBuffer uploadResult = new TextBuffer();
    /**
     * Search paging position, sent as the start value, replaced from /json/start while the reply
     * reports more results and cleared otherwise.
     */
    private TextBuffer searchStart = new TextBuffer();
    private TextBuffer searchCursor = new TextBuffer();
    /**
     * Change cursor that listFolder and listFolderContinue refresh from every listing reply;
     * waitForChanges and listFolderContinue require it to be non-empty.
     */
    private TextBuffer changeMarker = new TextBuffer();
    /**
     * Continuation cursor for listFolder paging; non-empty only while the last listing reported
     * has_more, which makes the next listFolder call continue instead of starting over.
     */
    private TextBuffer folderCursor = new TextBuffer();
    /**
     * Local file path; a non-zero length, as returned by sendHttpConnect, is the test used
     * throughout for "a local file is the source or destination".
     */
    private TextBuffer2 localSource = new TextBuffer2();
    private boolean resumable;
    private boolean paused;
    private boolean renameIfExists;
    private boolean permanentlyDelete;
    private boolean includeMediaInfo;
    private boolean recurseSubfolders;
    /**
     * True only while a search request is in flight, so onEntry fires search results instead of
     * resource listings.
     */
    private boolean inSearch;
    private boolean shortUrl;
    private boolean overwrite;
    private TextBuffer remoteFileName = new TextBuffer();
    private TextBuffer fileFilter = new TextBuffer();
    private int transferMode;
    private int thumbnailSize;
    /**
     * Bytes per upload chunk: 10 * 1024 * 1024 = 10485760 by default, changeable through the
     * FragmentSize property.
     */
    private int chunkSize2;
    /**
     * Chunk counters reported to fireFragmentComplete; uploadInChunks recomputes both before the
     * first chunk and zeroes them after the finish request.
     */
    private int chunkIndex;
    private int chunkCount;
    private int imageFormat;
    private int apiVersion;
    private int searchMode;
    private int writeMode;
    /**
     * Decides what onEntry does with an element: 1 loads a file or folder entry, 2 loads a shared
     * link, 0 (account calls) does nothing.
     */
    private int requestType;
    private TextBuffer resourcePath = new TextBuffer();
    private TextBuffer pathDisplay = new TextBuffer();
    private TextBuffer id = new TextBuffer();
    private TextBuffer name = new TextBuffer();
    private TextBuffer serverModified = new TextBuffer();
    private TextBuffer clientModified = new TextBuffer();
    private TextBuffer rev = new TextBuffer();
    private TextBuffer matchType = new TextBuffer();
    private long size;
    /**
     * 1 when the loaded entry's .tag is folder, otherwise 0.
     */
    private int isFolder;
    private TextBuffer shareLinkPath = new TextBuffer();
    private TextBuffer expires = new TextBuffer();
    private TextBuffer url = new TextBuffer();
    private TextBuffer visibility = new TextBuffer();
    private TextBuffer locale = new TextBuffer();
    private TextBuffer referralLink = new TextBuffer();
    private boolean accountPaired;
    /**
     * Resume offset in bytes, used as the Range start for downloads and as the upload offset; each
     * uploaded chunk advances it, and a completed download or chunked upload sets it back to 0.
     */
    private long startByte;
    /**
     * Temporary file for encrypted downloads; naming it through DownloadTempFile allows an
     * encrypted download to resume, otherwise one is created on demand and cleared after
     * decryption.
     */
    private TextBuffer downloadTempFile = new TextBuffer();
    private TextBuffer tempDirectory = new TextBuffer();

    /**
     * The listener argument goes only to RestRequest; events raised by this class reach the owner,
     * and only when the owner implements ComponentApi.
     */
    public DropboxApiClient(Object owner, Object listener) {
        super(owner, listener);
        if (owner instanceof ComponentApi) {
            listener7 = (ComponentApi) owner;
        }
        
        reset5(); 
    }
    
    /**
     * Puts every option and cursor back to its default and clears cached account, link and entry
     * data; reset also calls it after the base class reset.
     */
    private void reset5() {
    	resumable = false;
        paused = false;
        overwrite = false;
        renameIfExists = false;
        permanentlyDelete = false;
        includeMediaInfo = false;
        recurseSubfolders = false;
        shortUrl = false;
        inSearch = false;
        startByte = 0;
        thumbnailSize = 0;
        chunkCount = 0;
        chunkIndex = 0;
        chunkSize2 = 10 * 1024 * 1024;
        imageFormat = 0;
        apiVersion = 2;
        searchMode = 0;
        writeMode = 0;
        localSource.clear();
        searchStart.clear();
        changeMarker.clear(); 
        folderCursor.clear();
        searchCursor.clear();

        accountInfo.clear();
        sharedLinks.clear();
        // JSON is the default body type; downloadFile and loadSpaceUsage set it back after sending
        // with an empty type.
        setContentType("application/json"); 
        resetMetadata();
        resetLinks();
        // Error text is read from this path of the parsed JSON reply.
        setErrorPath("/json/error_summary");
        inputStream5 = null;
        outputStream5 = null;
        
    }
    
    /**
     * Blanks the fields of the current file or folder entry; loadEntry calls it when index -1
     * selects no entry.
     */
    private void resetMetadata() {
        resourcePath.clear();
        pathDisplay.clear();
        id.clear();
        name.clear();  
        serverModified.clear();  
        clientModified.clear();  
        rev.clear(); 
        matchType.clear();
       
       size = 0;
       isFolder = 0;
    }
    
    /**
     * Blanks the fields of the current shared link; loadLink calls it for index -1.
     */
    private void resetLinks() {
        shareLinkPath.clear();
        expires.clear();  
        url.clear();  
        visibility.clear(); 
    }
    
   // Retrieves the account information.
   // The AccountInfo object. 
    public AccountInfo getAccountInfo() {
    	return accountInfo; 
    }
    
   // Returns the shared links for the account or a folder.
   // A list of shared link entries. 
    public Vector getSharedLinks() {
    	return sharedLinks; 
    }
    
    // Represents the image format to use.
    //  Valid values are: 0 (JPEG, default) and 1 (PNG).
    public int sendConnectRequest() {
    	return imageFormat; 
    }
    
    public void checkJdk(int imageFormat) {
    	// getThumbnail reads this value through imageFormatName; any value other than 0 or 1 falls
    	// back to jpeg there.
    	this.imageFormat = imageFormat; 
    }

    /*
     * Determines the version of the REST API used by the control.
     * The default is 2.
     */
    public int getApiVersion() {
    	return apiVersion;  
    }
    
    public void selectPlatform(int apiVersion) {
    	// Only version 2 makes uploadChunk open a session and build the append request; the URL
    	// helpers always write the 2/ segment.
    	this.apiVersion = apiVersion; 
    }
    
    public int getAuthScheme() {
    	// Returns the mode that the search request sends (see setSearchMode).
    	return searchMode;  
    }
    
    public void setSearchMode(int searchMode) {
    	// 0 searches file names, 1 names and content, 2 deleted names; searchModeName maps any
    	// other value to the file-name search.
    	this.searchMode = searchMode; 
    }
    
    /*
     * Start position of the next page of search results.
     */
    public String getSearchStart() {
    	return searchStart.getValue();  
    }
    
    public void setSearchStart(String val) {
    	// Set to resume a search at a later page; the search call converts it with toInt and
    	// replaces it from the reply.
    	searchStart.setValue(val); 
    }

    public String getChangeMarker() {
    	return changeMarker.getValue(); 
    }
    
    public void configureProxy(String val) {
    	// Stores the change cursor that waitForChanges and listFolderContinue require; listFolder
    	// also replaces it from each listing.
    	changeMarker.setValue(val);
    }
    
    public int sendHttpConnect() {
    	// Length of the local file path; callers treat a value above zero as "a local file is
    	// set".
    	return localSource.length(); 
    }

    // Represents the local file.
    @Override
    public String getOutputPath() {
    	return localSource.getValue(); 
    }

    public String getLocalFile() { return getOutputPath(); }

    public String getResolvedLocalFile() {
        // Passes the local file buffer through getMobValue; this resolved form, not the raw value,
        // is what transfers read and write and what checkSourceExists tests.
        return getMobValue(localSource); 
    }
    
    public void setLocalSource(TextBuffer2 localSource) {
        // Fills the existing field from the given buffer through copyFrom instead of replacing the
        // field.
        this.localSource.copyFrom(localSource);
    }
    
    public void setLocalFile(String value) { setOutputPath(value); }

    @Override
    public void setOutputPath(String value) {
    	
        // A local file and the streams exclude each other: a non-empty path drops both streams,
        // and setting a stream calls back here with an empty path, which clears the file without
        // touching the streams again because the length is then zero.
        localSource.setValue(value);
        if (localSource.length() != 0) {
        	setDownloadStream((OutputStream)null);
        	setUploadStream((InputStream) null);
        }
    }

    public String getUploadSessionId() {
    	return sessionId.getValue(); 
    }
    
    public void setUploadSessionId(String val) {
    	sessionId.setValue(val);
    }
     
    public String getLocale() {
    	return locale.getValue();  
    }
    
    public void setLocale(String val) {
    	locale.setValue(val);
    }

    // The byte offset a download or upload resumes from.
    public void setStartByte(long val) {
        // A completed download or chunked upload puts the offset back to 0, so it must be set
        // again before each resumed transfer.
        startByte = val;
    }

    // The directory temporary files are made in.
    public String getTempPath() {
        return tempDirectory.getValue();
    }

    /**
     * createTempPath makes the temporary files for encrypted transfers in this directory.
     */
    public void setTempPath(String val) {
        tempDirectory.setValue(val);
    }
    
    // Returns the space used by the account.
    // The used space in bytes.
    public long getUsedSpace() {  
    	// Reads the parsed JSON of the latest reply, so call loadSpaceUsage first and read this
    	// before another request replaces that reply.
    	return getLongValue("/json/used");  
    }

    // Returns the user's total quota allocation.
    // The total allocation in bytes.
    public long getAllocatedSpace() {  
    	// Same rule as getUsedSpace: meaningful only right after loadSpaceUsage.
    	return getLongValue("/json/allocation/allocated");  
    }
    
    // Cursor for continuing a folder listing.
    public String getFolderCursor() {
    	return folderCursor.getValue(); 
    }
    
    public void setFolderCursor(String val) {
    	// A non-empty cursor makes the next listFolder call continue that listing instead of
    	// listing resourcePath.
    	folderCursor.setValue(val);
    }
    
    public void setResourceClientDate(String val) {
        // Sent as client_modified by appendWriteOptions on uploads; loadEntry overwrites it from
        // every loaded entry.
        clientModified.setValue(val);
    }

    public int getResultCount() {
        return getEntryCount();
    }
    
    public int getResultLimit() {
    	return getMaxResults();
    }
    
    /**
     * Copies one element of the parsed reply into the entry fields. The element is item index of
     * /json/entries or, failing that, of /json/matches; when neither array exists the whole /json
     * object is used, which is how single-object replies from copy, move or metadata calls are
     * read with index 0.
     */
    public void loadEntry(int index) {
        
        // body is emptied first, so bytes left by an earlier transfer are dropped even when index
        // is -1.
        body.clear();
        setEntryIndex(index);        
        
        if (index == -1){
        	resetMetadata();  
        	return;
        }
        
        TextBuffer xpath = new TextBuffer();
               
        // entries is preferred over matches when both are present.
        if (hasXPath("/json/entries")) {
            xpath.setValue("/json/entries");
        }
        else if (hasXPath("/json/matches")) {
            xpath.setValue("/json/matches");
        }
        
        if (xpath.length() > 0){
            // XPath items are 1-based: index 0 becomes /json/entries/[1] and index 4 becomes
            // /json/entries/[5].
            xpath.append("/[");
            xpath.appendInt(index + 1);
            xpath.append("]");
        }
        else {
            xpath.setValue("/json");
        }
        
        TextBuffer tempSize = new TextBuffer();
        TextBuffer tempIsFolder = new TextBuffer();
        
        setXPath(xpath.getValue());
        // getMetadataField falls back to the element's metadata child, which covers elements that
        // hold their fields one level down.
        id.setValue(getMetadataField(xpath.getValue(), "id"));
        resourcePath.setValue(getMetadataField(xpath.getValue(), "path_lower"));
        name.setValue(getMetadataField(xpath.getValue(), "name"));  
        // rev is read straight from the element, without the metadata fallback the other fields
        // get.
        rev.setValue(getRawValue("rev")); 
        clientModified.setValue(getMetadataField(xpath.getValue(), "client_modified"));  
        serverModified.setValue(getMetadataField(xpath.getValue(), "server_modified"));  
        // match_type is read only through the element path, so it stays empty for entries that
        // lack it.
        matchType.setValue(getPathValue(xpath.getValue(), "match_type/.tag"));  
        tempSize.setValue(getMetadataField(xpath.getValue(), "size"));  
        tempIsFolder.setValue(getMetadataField(xpath.getValue(), ".tag"));  
        // Lower-casing lets the folder test accept the tag in any case.
        tempIsFolder.toLowerCase();

        if (tempIsFolder.isEqual("folder"))
            isFolder = 1;
        else
            isFolder = 0;  
        
        size = tempSize.toLong();
    }
    
    /**
     * Ignores val when the reply holds an entries, matches or links array, checked in that order,
     * and uses that array's item count instead; val is passed on only when none of them exists.
     */
    @Override
    public void setEntryCount(int val) {
    	
    	int index = val; 
        if (hasXPath("/json/entries")) {        	
        	index = readCount("/json/entries");
        }
        else if (hasXPath("/json/matches")) {
        	index = readCount("/json/matches");  
        }       
        else if (hasXPath("/json/links")) {
        	index = readCount("/json/links"); 
        }
        
        super.setEntryCount(index);
        
    }

    // Information about when the resource was last modified.
    public String getServerModified() {
        return serverModified.getValue(); 
    }
    
    // The lower-case path of the resource.
    public String getResourcePath() {
        return resourcePath.getValue(); 
    }

    // The file or folder name.
    public String getResourceName() {
        return name.getValue();
    }
    
    // The ID of the resource.
    public String getResourceId() {
        return id.getValue();  
    }

    public void setResourceId(String value) {
        id.setValue(value);
    }
    
    public void setResourcePath(String value) {
        resourcePath.setValue(value);
    }

    public void setPath(String value) { setResourcePath(value); }

    public String getResultPath() { return getResourcePath(); }

    public String getCursor() { return getFolderCursor(); }

    public void delete() { deleteFile(); }

    public void setEncryptionPassword(String value) { setXPathValue(value); }

    public void setEncryptionIv(String value) { setIv(value); }

    public void setEncryptionKey(String value) { setKey(value); }

    // The revision ID of the file version.
    public String getRevision() {
        return rev.getValue(); 
    }

    public void setRevision(String val) {
        rev.setValue(val);
    }
    
    // The size of the file in bytes.
    public long getSize() {
        return size;
    }
    
    public boolean getOverwrite() {
    	return overwrite;
    }

    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    // The path an upload goes to when none is passed.
    public void setRemoteFileName(String value) {
        remoteFileName.setValue(value);
    }

    public void setTransferMode(int value) {
        transferMode = value;
    }

    // Wildcard mask ('*', '?') the listed files must match; empty lists every file.
    public void setFileFilter(String value) {
        fileFilter.setValue(value);
    }

    // Selects the listed entry at this index; -1 selects none and blanks the entry fields.
    public void setItemFlags(int value) {
        loadEntry(value);
    }
      
    /**
     * Mirrors loadEntry for shared links: item val of /json/links with 1-based XPath (val 0 gives
     * /json/links/[1]), or the whole /json object when there is no links array; -1 blanks the link
     * fields. Unlike loadEntry it leaves body untouched.
     */
    public void loadLink(int val) {
    	
           
        setEntryIndex(val);        
        
        if (val == -1){
        	resetLinks();  
        	return;
        }
        
        TextBuffer xpath = new TextBuffer();
               
        if (hasXPath("/json/links")) {
            xpath.setValue("/json/links");
            xpath.append("/[");
            xpath.appendInt(val + 1);
            xpath.append("]");
        }
        else {
            xpath.setValue("/json");
        }
        
        setXPath(xpath.getValue());
        
        shareLinkPath.setValue(getRawValue("path")); 
        expires.setValue(getRawValue("expires"));
        url.setValue(getRawValue("url"));
        // visibility is read as the .tag of the visibility object, not as a plain field.
        visibility.setValue(getPathValue(xpath.getValue(), "visibility/.tag"));
    }

    
    /*
     * Specifies a stream to upload from, for example, a buffer you've allocated in memory.
     */
    @Override
    public void setUploadStream(InputStream value) throws ApiException {
        // A non-null stream clears the local file; null leaves the local file as it is.
        inputStream5 = value;
        if (inputStream5 != null) {
            setLocalFile("");
        }
    }

    /*
     * Specifies a stream to save the response to, for example, a buffer you've allocated in memory.
     */
    @Override
    public void setDownloadStream(OutputStream value) throws ApiException {
        // Same rule as setUploadStream: a non-null stream clears the local file.
        outputStream5 = value;
        if (outputStream5 != null) {
            setLocalFile("");
        }
    }
    
    public int getIsFolder() {
		return isFolder;
	}

	public void setIsFolder(int isFolder) {
		this.isFolder = isFolder;
	}

	public boolean getResumable() {
        return resumable;
    }

    public void setResumable(boolean value) {
        resumable = value;
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(int value) {
        thumbnailSize = value;
    }

    @Override
    public void reset() {
    	    	
        // The base reset runs first, so the defaults written by reset5, such as the JSON content
        // type and error path, are the ones that remain.
        super.reset();
        reset5();
    }
    
    // Copies the resource to the given path.
    public void maskPassword(String val) { 
        
        // Copies resourcePath to val through the files copy call; an empty resourcePath fails with
        // 667, and loadEntry(0) reads the single returned metadata object from /json into the
        // entry fields.
        requestType = 1; 
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        appendFilesUrl(url);
        url.append("copy");
        
        if (resourcePath.length() <= 0){
            throw new ApiException(667, "ResourcePath is required."); 
        }
        
        prepareAuth(true);

        json.append("{");
        appendJsonField(json, "from_path", resourcePath.getValue(), true);
        appendJsonField(json, "to_path", val, true);
        json.append("}");
        
        setContentType("application/json");
       
        sendText(url.getValue(), "POST", json.getValue());
        loadEntry(0);
        
    }
    
    /*
     * Creates a folder at a given path.
     */
    public void createFolder(String val ) { 
    	
    	// The target path comes from the argument, so resourcePath is neither checked nor used;
    	// the reply's metadata replaces the current entry.
    	requestType = 1;
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        prepareAuth(true);
        
        appendFilesUrl(url);
        url.append("create_folder");
        
        json.append("{");
        appendJsonField(json, "path", val, true);
        json.append("}");
        
        setContentType("application/json");
       
        sendText(url.getValue(), "POST", json.getValue());
        loadEntry(0);
        
    } 

    public String createSharedLink() {
    	
    	// Creates a link for resourcePath and returns /json/url from the reply; short_url is
    	// written with the false flag like the other boolean fields, and the reply is also loaded
    	// as the current entry.
    	requestType = 1;
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
    	prepareAuth(true);
    	
        appendRpcUrl(url);
        url.append("sharing/create_shared_link");
        
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        
        if (shortUrl)
            appendJsonField(json, "short_url", "true", false);
        else
            appendJsonField(json, "short_url", "false", false);
        
        json.append("}");
        
        setContentType("application/json");
       
        sendText(url.getValue(), "POST", json.getValue());
        loadEntry(0);
        
        return getPlainValue("/json/url"); 	
    } 

    public void revokeSharedLink(String val) {

        // Revokes the link given by its URL; nothing from the reply is loaded into any field, and
        // resourcePath plays no part.
        requestType = 1;
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
           
        appendRpcUrl(url);
        url.append("sharing/revoke_shared_link");
        
        json.append("{");
        appendJsonField(json, "url", val, true);
        json.append("}");
        
        prepareAuth(false);
        
        setContentType("application/json");
       
        sendText(url.getValue(), "POST", json.getValue());
        
    } 

    // Deletes a file or folder.

    public void deleteFile() { 
        
        // Deletes resourcePath (667 when empty); permanentlyDelete switches to the
        // permanently_delete call, and the returned metadata becomes the current entry.
        requestType = 1;
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        if (resourcePath.length() <= 0){
            throw new ApiException(667, "ResourcePath is required."); 
        }

        appendFilesUrl(url);
        
        if (permanentlyDelete) {
            url.append("permanently_delete");
        }
        else {
            url.append("delete"); 
        }
        
        prepareAuth(true);

        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        json.append("}");
        
        setContentType("application/json");
       
        sendText(url.getValue(), "POST", json.getValue());
        loadEntry(0);
        
    } 

    // Downloads file content.
    
    public void downloadFile() {
    	    	    	    	    	    	
        // Downloads resourcePath to the local file, the download stream, or into body when neither
        // is set. The path travels in a Dropbox-API-Arg header and the request body is empty. A
        // non-zero startByte resumes with a Range header, and a password, key or IV routes the
        // data through a decrypting stream or a temporary file.
        requestType = 1;
        TextBuffer url = new TextBuffer();
        
        if (resourcePath.length() == 0) {
            throw new ApiException(667, "ResourcePath is required."); 
            
        }
        
        TextBuffer urlVal = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        appendContentUrl(url);
        url.append("files/download");
        // The header line is built from its name, ": " and the JSON object holding the path.
        urlVal.append("Dropbox-API-Arg");
        urlVal.append(": "); 
                
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        json.append("}");
        
        urlVal.appendBytes(json.getBytes());

        prepareAuth(false);
        
        try {
        	// Empty content type for the empty body; the finally block sets application/json
        	// again.
        	setContentType("");
        	
            // The existing-file check applies only to fresh downloads, because a resume writes
            // into the file already there.
            if (startByte == 0) {
                if (!overwrite && new File(getLocalFile()).exists()) {
                    throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
                }
            }
            else {
                // Plain resume: with a local file the data is appended to it; with a stream
                // nothing changes here.
                if (xPathValue.length() == 0 && iv.length() == 0 && key.length() == 0 ) {
                    if (sendHttpConnect() > 0) {
                    	setAppend(true); 
                    }
                    
                }
                else if (outputStream5 != null ) { 
                    // A resumed encrypted download to a stream fails with 665; to a file it
                    // appends to the named temp file instead.
                    throw new ApiException(665, "Resuming a download of an encrypted file to a stream is not supported.");
                }
                else {
                    if (downloadTempFile.length() > 0) {
                    	setAppend(true); 
                    }
                    
                }
                        
            }

            if (startByte > 0) {
                // Resume downloading from the byte.
                if (urlVal.length() > 0 && !urlVal.endsWith("\r\n")) {
                    urlVal.append("\r\n");
                }
                
                // For startByte 1000 the added line is "Range: bytes=1000-", asking for everything
                // from that byte on.
                urlVal.append("Range: bytes=");
                urlVal.appendNumber(startByte);
                urlVal.append("-\r\n");
            }

            // Any one of password, key or IV turns decryption on.
            if (xPathValue.length() > 0 || key.length() > 0 || iv.length() > 0) {
                if (outputStream5 != null) {
                    ModeEngine cipher = createDecryptionEngine();
                    OutputStream out = outputStream5;              
                    
                    // A stream target gets plaintext as data arrives, through the decryption
                    // engine wrapped around the caller's stream.
                    super.setDownloadStream(new EncryptingOutputStream(out, cipher));
                    
                }
                else {
                    // A file target first receives the ciphertext in downloadTempFile and is
                    // decrypted after the transfer; a resume needs that temp file named beforehand
                    // (666), while a fresh download creates one.
                    if (downloadTempFile.length() == 0) {
                        if (startByte > 0) {
                            throw new ApiException(666, "DownloadTempFile must be specified when resuming download of an encrypted file.");
                        }
                       
                        createTempPath(downloadTempFile);
                    }
                                                                                
                    super.setOutputPath(downloadTempFile.getValue());
                    
                }
            }
            else {
                if (outputStream5 != null) {
                    super.setDownloadStream(outputStream5);
                    
                }
                else {
                    // With no local file and no stream no output is set, and the reply stays in
                    // the transferred data that is copied into body below.
                    if (sendHttpConnect() > 0) {
                        super.setOutputPath(getResolvedLocalFile());
                        
                    }

                 }
             }
                        

            // applyLimit here is paired with resetLimit in the finally block.
            applyLimit();
            setOtherHeaders(urlVal.getValue());
            sendText(url.getValue(),"POST","");
            // Reached only on success; a failed download keeps startByte so the caller can resume
            // from it.
            startByte = 0;
                                    
        }
        finally {
             	
             // Restores the base transfer state whether or not the request failed, so later JSON
             // calls are not sent with this download's headers, output path or append mode.
             setAppend(false);
             setOtherHeaders("");
             super.setOutputPath("");
             setContentType("application/json"); 
             resetLimit();
             // A wrapping decrypting stream is flushed when the caller's stream stays open after
             // the transfer; a flush failure is reported as 2801.
             if (getOutputStream()!= null && (getOutputStream() instanceof EncryptingOutputStream) ) { 
                 if (!closeStreamAfterTransfer) {
                     try {                           
                         getOutputStream().flush();	
                     }
                     catch (Exception e) {
                         throw new ApiException(2801, "Error during decryption.");   	                    	                 	
                     }               	
                 }
             }
             
             // Drops the base class's reference to the stream, wrapped or not; outputStream5
             // itself stays set.
             super.setDownloadStream((OutputStream) null);
        }
        
        // No temp file, no local file and no stream: the downloaded bytes become body.
        if (downloadTempFile.length() == 0 && sendHttpConnect() == 0 && outputStream5 == null) {
        	byte[] b = getTransferredData();
        	body.setBytes(b);
        }
        
        // Decrypt the temporary download into the local file, then remove it.
        if (downloadTempFile.length() > 0) {
            // With isRequest false the temp file is decrypted into the resolved local file, or
            // into body when no local file is set; the temp file is then deleted and its name
            // cleared, so the next encrypted download starts with a fresh one.
            prepareRequest(downloadTempFile.getValue(), false, null, 0, null);
            
            deleteTempFile(downloadTempFile.getValue());
            downloadTempFile.clear();
            

        }
            
    } 

    // Gets a preview for a file.

    public void getPreview() {
        
    	// Fetches a preview of resourcePath; uploadContent sends the request and directs the reply
    	// to the local file, the download stream or body, as a download without resume or
    	// decryption.
    	requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer urlVal = new TextBuffer();
        
        if (resourcePath.length() == 0) {
            throw new ApiException(667, "ResourcePath is required."); 
        }
        
        TextBuffer json = new TextBuffer();
        
        appendContentUrl(url);
        url.append("files/get_preview");
        
        urlVal.append("Dropbox-API-Arg");
        urlVal.append(": "); 
        
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        json.append("}");
        
        urlVal.appendBytes(json.getBytes());

        uploadContent(url.getValue(), urlVal.getValue());
  
    } 

   // Gets a thumbnail for a file.

    public void getThumbnail() { 
    	
        requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer urlVal = new TextBuffer();

        if (resourcePath.length() == 0) {
            throw new ApiException(667, "ResourcePath is required."); 
        }
        
        TextBuffer json = new TextBuffer();
        
        appendContentUrl(url);
        url.append("files/get_thumbnail");
            
        urlVal.append("Dropbox-API-Arg");
        urlVal.append(": "); 
        
            
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        // imageFormat 1 gives png; 0 and every other value give jpeg.
        appendJsonField(json, "format", imageFormatName(imageFormat), true);
        // thumbnailSizeName maps thumbnailSize 0 to 4 to w32h32, w64h64, w128h128, w640h480 and
        // w1024h768; other values give w32h32.
        appendJsonField(json, "size", thumbnailSizeName(thumbnailSize), true);
        json.append("}");
        
        urlVal.appendBytes(json.getBytes());
       
        uploadContent(url.getValue(), urlVal.getValue());

    }
     
    /*
     * Gets information about the current account.
     */
    public void loadAccountInfo() {
        
        // requestType 0 keeps onEntry from treating the account reply as a listing; the reply's
        // fields go into accountInfo, locale, referralLink and accountPaired.
        requestType = 0;
        
        TextBuffer url = new TextBuffer();
        String xpath = "/json";
        TextBuffer tempString = new TextBuffer();
        
        prepareAuth(true);
        
        appendRpcUrl(url);
        
        url.append("users/get_current_account");
        
        setContentType("");
                
        sendText(url.getValue(), "POST","");
        
        setXPath(xpath);
                
        accountInfo.setAccountId( getRawValue("account_id"));  
        accountInfo.setCountry( getRawValue("country"));  
        accountInfo.setEmail( getRawValue("email"));
        accountInfo.setGivenName( getPathValue(xpath, "name/given_name"));   
        accountInfo.setSurname( getPathValue(xpath, "name/surname"));  
        accountInfo.setDisplayName( getPathValue(xpath, "name/display_name"));  
        accountInfo.setTeamId( getPathValue(xpath, "team/id"));  
        accountInfo.setTeamName( getPathValue(xpath, "team/name"));         
        locale.setValue( getRawValue("locale")); 
        referralLink.setValue(getRawValue("referral_link"));  

        tempString.setValue(getPathValue(xpath, "account_type/.tag"));  
        

        accountPaired = getRawBoolean("is_paired");  

        // basic, pro and business map to 0, 1 and 2; any other tag leaves the account type as it
        // was.
        if (tempString.isEqual("basic"))
            accountInfo.setAccountType(0);
        else if (tempString.isEqual("pro"))
            accountInfo.setAccountType(1);
        else if (tempString.isEqual("business"))
            accountInfo.setAccountType(2);
              
    }
    
    /**
     * Only sends the request; getUsedSpace and getAllocatedSpace then read their values from this
     * reply.
     */
    public void loadSpaceUsage() {
        
        requestType = 0;
        
        TextBuffer url = new TextBuffer();
          
        prepareAuth(true);
        
        appendRpcUrl(url);
        
        url.append("users/get_space_usage");
        
        setContentType("");
                
        sendText(url.getValue(), "POST","");
        setContentType("application/json"); 

    }

    /**
     * Long-polls for changes after changeMarker for up to val seconds and returns /json/changes,
     * true when changes are waiting. It needs a marker from listFolder, listFolderContinue or
     * configureProxy, otherwise 667.
     */
    public boolean waitForChanges(int val) { 
        
        requestType = 1;
        
        if (changeMarker.length() <= 0){
            throw new ApiException(667, "ChangeMarker is required."); 
        }
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        TextBuffer tempHost = new TextBuffer();
        // Saved so the finally block can give back the caller's timeout and host after the poll.
        long tempTimeout = super.getTimeout();
                     
        
        prepareAuth(true);
        
        appendNotifyUrl(url); 
        url.append("files/list_folder/longpoll");
            
        json.append("{");
        appendJsonField(json, "cursor", changeMarker.getValue(), true);
        appendJsonInt(json, "timeout", val);
        json.append("}");
        
        tempHost.setValue(getHost());
        
        try {
        	setHost("");// change the host address...
        	// With val 30 the timeout becomes 120, leaving room beyond the poll time the server
        	// may hold the request.
        	super.setTimeout(val + 90); // allow more time for the connection...
            setContentType("application/json"); 
            sendText(url.getValue(), "POST", json.getValue());
        }
        finally {
        	setHost(tempHost.getValue());    
        	super.setTimeout(tempTimeout); 	
        }
        
        // After a true result, listFolderContinue returns the changed entries.
        return getBooleanValue("/json/changes");

    } 

    // Returns metadata for a file or folder.

     public void getMetadata() {
        
    	// Fetches metadata for resourcePath, which is not checked for emptiness here, and loads it
    	// as the current entry; include_media_info follows includeMediaInfo.
    	requestType = 1;
            
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();

        prepareAuth(true);
        
        appendRpcUrl(url);
            
        url.append("files/get_metadata");
        
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        appendJsonField(json, "include_media_info", (includeMediaInfo)?"true":"false", false);
        json.append("}");
        
        setContentType("application/json");
               
        sendText(url.getValue(), "POST", json.getValue());
        
        loadEntry(0); 

    }
    
    // Returns revisions for a file.

    public void listRevisions() { 
        
        // Sends limit only when MaxResults is above zero; the first returned revision, if there is
        // one, becomes the current entry.
        requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();

        prepareAuth(true);

        appendRpcUrl(url);
        url.append("files/list_revisions");
        
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        
        if (getMaxResults() > 0)
            appendJsonInt(json, "limit", getMaxResults());
        
        json.append("}");

        setContentType("application/json");
               
        sendText(url.getValue(), "POST", json.getValue());
        
        if (getEntryCount() > 0)
        	loadEntry(0); 

    } 

    // Returns the contents of a folder.
    
    public void listFolder() { 
  
    	// Lists resourcePath, or continues the previous listing when folderCursor is set; to page,
    	// call it repeatedly until getFolderCursor returns empty.
    	requestType = 1;
       
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        prepareAuth(true); 
        
        appendRpcUrl(url);
        
        url.append("files/list_folder");
        
        json.append("{");
        
        // A continuation sends only the cursor; path, recursive and media options apply to the
        // first page alone.
        if (folderCursor.length() > 0){
            url.append("/continue");
            appendJsonField(json, "cursor", folderCursor.getValue(), true);
            json.append("}");
        }
        else {
            appendJsonField(json, "path", resourcePath.getValue(), true);
            appendJsonField(json, "recursive", (recurseSubfolders) ? "true" : "false", false);
            appendJsonField(json, "include_media_info", (includeMediaInfo) ? "true" : "false", false);
            json.append("}");
        }
        

        setContentType("application/json");
               
        sendText(url.getValue(), "POST", json.getValue());
                
        // folderCursor survives only while more pages remain, whereas changeMarker always takes
        // the newest cursor for later use by listFolderContinue and waitForChanges.
        if (getBooleanValue("/json/has_more"))
            folderCursor.setValue(getPlainValue("/json/cursor"));
        else
            folderCursor.clear();
        
        changeMarker.setValue(getPlainValue("/json/cursor")); 
        
        if (getEntryCount() > 0)
        	loadEntry(0);

    } 

    //Gets changes that have occurred in a folder.
    public void listFolderContinue() {

    	// Lists what changed since changeMarker and moves the marker to the reply's cursor, so
    	// each call returns only newer changes.
    	requestType = 1;
       
        if (changeMarker.length() <= 0) { 
            throw new ApiException(667, "ChangeMarker is required."); 
        }
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        prepareAuth(true);

        appendRpcUrl(url);

        url.append("files/list_folder"); 
        url.append("/continue");

        json.append("{");
        appendJsonField(json, "cursor", changeMarker.getValue(), true);
        json.append("}");
        
        setContentType("application/json");
               
        sendText(url.getValue(), "POST", json.getValue());
        	
        changeMarker.setValue(getPlainValue("/json/cursor")); 
        if (getEntryCount() > 0)
        	loadEntry(0);
        
    } 

    public void listSharedLinks(String val) {
        
        // requestType 2 makes onEntry treat elements as shared links.
        requestType = 2;

        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        prepareAuth(true);
        
        appendRpcUrl(url);
        url.append("sharing/get_shared_links");
        
        // A non-empty path limits the result to that path and sends a JSON body; otherwise the
        // request goes with no body and an empty content type.
        if (val != null && lengthOf(val) > 0) {

            json.append("{");
            appendJsonField(json, "path", val, true);
            json.append("}");
            
            setContentType("application/json");
                   
            sendText(url.getValue(), "POST", json.getValue());
        }
        else {
            setContentType("");
            sendText(url.getValue(), "POST","");
        }
        

        QualifiedName2 link;
        // The list is rebuilt from the reply on each call, one QualifiedName2 per link.
        sharedLinks.clear();

        int i = getEntryCount();
        for (int j = 0; j < i; j++) {    	
            loadLink(j);
            link = new QualifiedName2();
            // this.url is the link field filled by loadLink; the local url buffer holds the
            // request address.
            link.set(shareLinkPath.getValue(), this.url.getValue(), visibility.getValue(), expires.getValue());
            sharedLinks.add(link);        	
        }

    } 

    // Moves a file.

    public void moveFile(String val) { 
        
        // Moves resourcePath to val (667 when resourcePath is empty) and loads the moved entry's
        // metadata.
        requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        if (resourcePath.length() <= 0) {
            throw new ApiException(667, "ResourcePath is required."); 
        }
        
        prepareAuth(true);
        
        appendFilesUrl(url);
        url.append("move");
        
        json.append("{");
        appendJsonField(json, "from_path", resourcePath.getValue(), true);
        appendJsonField(json, "to_path", val, true);
        json.append("}");
        
        setContentType("application/json");
        sendText(url.getValue(), "POST", json.getValue());
        
        loadEntry(0);

    } 

    
    // Restores a file to a specific revision.
    public void restoreFile(String val) {

        // Restores resourcePath to revision val (667 when resourcePath is empty) and loads the
        // restored file's metadata.
        requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        if (resourcePath.length() <= 0) {
            throw new ApiException(667, "ResourcePath is required."); 
        }
        
        prepareAuth(true);
        
        appendRpcUrl(url);
        url.append("files/restore");
        
        json.append("{");
        appendJsonField(json, "path", resourcePath.getValue(), true);
        appendJsonField(json, "rev", val, true);
        json.append("}");
        
        setContentType("application/json");
        sendText(url.getValue(), "POST", json.getValue());
        
        loadEntry(0);
        
    } 

   // Searches for files and folders.

    public void maskHeaders(String pa, String sstr) { 
        
        // Searches below pa for sstr: searchStart gives the first result, MaxResults caps the
        // count when above zero, and searchMode chooses what is matched.
        requestType = 1;
        
        TextBuffer url = new TextBuffer();
        TextBuffer json = new TextBuffer();
        
        prepareAuth(true);
        
        appendRpcUrl(url);
        url.append("files/search");
        
        json.append("{");
        appendJsonField(json, "path", pa, true); // Scope of search.
        appendJsonField(json, "query", sstr, true);
        appendJsonInt(json, "start", (searchStart.toInt()));
        
        if (getMaxResults() > 0)
            appendJsonInt(json, "max_results", getMaxResults());
        
        appendJsonField(json, "mode", searchModeName(searchMode), true);
        json.append("}");
                            
        // inSearch is cleared in finally, even when the request fails, so later listings fire
        // fireResourceList again.
        inSearch = true;
        try {
            setContentType("application/json");
            sendText(url.getValue(), "POST", json.getValue());
        }
        finally {
            inSearch = false;
        }

        if (getEntryCount() > 0)
        	loadEntry(0);
        
        // To page, call again while getSearchStart is non-empty; it then holds the start of the
        // next page.
        if (getBooleanValue("/json/more"))
            searchStart.setValue(getPlainValue("/json/start"));
        else
            searchStart.clear();
           
    } 

    // Creates a file.
    public String uploadFile(String val) {
    	
        // Uploads the stream, the local file or body to val, or to remoteFileName when val is
        // empty, and returns the path_lower of the stored file. Relative targets are placed under
        // resourcePath. With encryption the source is first encrypted into a temp file, which then
        // becomes the source; with resumable set and something to send, the data goes through a
        // chunked session.
        requestType = 1;
       
        TextBuffer url = new TextBuffer();
        TextBuffer filePath = new TextBuffer();
        TextBuffer sessionCursor;
        boolean deleteLocalSource;
                
        // Fails with 661 before any request when a local file is named but missing.
        checkSourceExists();
                        
        if (val == null || val.length() == 0) {
            val = remoteFileName.getValue();
        }
        filePath.setValue(val);
        // resourcePath /docs and val a.txt give /docs/a.txt; /x/a.txt stays as it is.
        handleFailure(filePath);
        
        // A plain resumable upload cannot read from a stream (663); an encrypted stream passes
        // because it is first written to a temp file.
        if (resumable && xPathValue.length() == 0 && iv.length() == 0 && key.length() == 0 && inputStream5 != null ) {
            throw new ApiException(663, "Resumable uploads are not supported with streams.");
        }
        
        appendContentUrl(url); // get the baseURL 
        
        prepareAuth(false);

        deleteLocalSource = false;
        sessionCursor = new TextBuffer();
        
        // the file is encrypted, so we need to encrypt, and save to a temp path...
        if ((getSourceLength() > 0 || inputStream5 != null )
            && (xPathValue.length() > 0 || iv.length() > 0 || key.length() > 0)) {            
               
        	// Marks the temp file for deletion in finally, whether or not the upload succeeds.
        	deleteLocalSource = true;
           
            createTempPath(sessionCursor);

            // prepareRequest reads the stream when there is one, body bytes when body is
            // non-empty, otherwise the resolved local file, and writes the encrypted result to the
            // path in sessionCursor.
            prepareRequest(sessionCursor.getValue(), true, body.getBytes(), body.length(), inputStream5);           
        }
        
        // True when there is nothing to send: no stream, no local file and no body; a resumable
        // upload then uses the single upload request instead.
        boolean singleRequest = (inputStream5 == null && sendHttpConnect() == 0 && body.length() == 0);

        
        
        try {
            setContentType("application/octet-stream");

            if (resumable && singleRequest == false) {
            	
                // Start an upload session, append the chunks,
                // then finish by passing the offset.
            
                url.append("files/upload_session/"); 
                // sessionCursor holds the encrypted temp path or is empty; uploadInChunks reads
                // from it when set, else from the local file or body.
                uploadInChunks(url.getValue(), sessionCursor.getValue(), filePath.getValue());
            }
   
           else {
        	   
                TextBuffer json = new TextBuffer();
                TextBuffer dropboxArg = new TextBuffer();
                
                // The whole source goes in one request, with the target path and write options in
                // the header line.
                url.append("files/upload");
                
                dropboxArg.append("Dropbox-API-Arg");
                dropboxArg.append(": "); 
                
                json.append("{");
                appendJsonField(json, "path", filePath.getValue(), true);
                appendWriteOptions(json);
                json.append("}");
                
                dropboxArg.appendBytes(json.getBytes());
               
               setOtherHeaders(dropboxArg.getValue());
               // uploadBody chooses the source; sessionCursor passes the encrypted temp path when
               // there is one.
               uploadBody(url.getValue(), sessionCursor.getValue());
            }
        }
        
        finally {
            if (deleteLocalSource != false) {
            	deleteTempFile(sessionCursor.getValue());
            }
            
            // Cleanup runs on success and failure, so headers, the input path and the base upload
            // stream do not carry into the next call.
            setOtherHeaders(""); 
            setInputPath("");
            super.setUploadStream((InputStream) null);
        }

        byte[] b = getTransferredData();
        
        TextBuffer content2 = new TextBuffer();
        content2.setBytes(b);
         
        // The reply metadata sets uploadResult to the stored path and fires fireUploadComplete; an
        // empty reply fires nothing.
        if (content2.length() > 0) {
            readMetadataEntry(content2.getValue(), uploadResult);
        }
        
        return uploadResult.getValue();
        
    }

   //  Makes a relative path absolute by prefixing it with the resource path.
    private void handleFailure(TextBuffer val) {
        
        // Empty and absolute values are left alone; otherwise resourcePath and a slash are put in
        // front, or just a slash when resourcePath is empty, so a.txt becomes /a.txt.
        if (val.length() > 0) {
            
            if (val.startsWith("/")) {
                return;
            }
            
            TextBuffer rp = new TextBuffer();
            rp.setValue(resourcePath.getValue());
            if (rp.length() > 0) {
                rp.append("/");
                rp.appendBytes(val.getBytes());
            }
            else {
                rp.append("/");
                rp.appendBytes(val.getBytes());
            }
            
            val.assign(rp.getBytes(), rp.length());
        }

    }

    private String imageFormatName(int format) {
        
        switch (format) {
        
            case 0: 
                return "jpeg";
            case 1: 
                return "png";
            default: 
                return "jpeg";
        }
    }

    private String thumbnailSizeName(int size) {
    
        if (thumbnailSize == 0)
            return "w32h32"; // 32 x 32 pixels
        else if (thumbnailSize == 1)
           return "w64h64"; // 64 x 64 pixels
        else if (thumbnailSize == 2)
           return "w128h128"; // 128 x 128 pixels
        else if (thumbnailSize == 3)
          return "w640h480"; // 640 x 480 pixels
        else if (thumbnailSize == 4)
          return "w1024h768"; // 1024 x 768 pixels
        
        return "w32h32"; // 32 x 32 pixels
    }

    
    private String searchModeName(int mode) {
        
        switch (mode) {
        
            case 0:
                return "filename";
            case 1:
                return "filename_and_content";
            case 2:
                return "deleted_filename";
            default: 
                return "filename";
        }

    }

    
    private void appendApiVersion(TextBuffer url) {
        // Always writes the segment 2/, whatever apiVersion holds.
        url.appendInt(2);
        url.append("/");
    }

    private void appendFilesUrl(TextBuffer url) {
        // Files prefix on the RPC host; callers append the call name, such as copy, move or
        // delete.
        url.setValue("https://api.dropboxapi.com/");
        url.append("2/files/");
    }

    
    private void appendRpcUrl(TextBuffer url) {
        // RPC host for calls whose parameters and reply are JSON; callers append paths such as
        // files/list_folder.
        url.setValue("https://api.dropboxapi.com/");
        appendApiVersion(url);
    }

    
    private void appendContentUrl(TextBuffer url) {
        // Content host, used where file data travels in the body and the parameters in the
        // Dropbox-API-Arg header.
        url.setValue("https://content.dropboxapi.com/");
        appendApiVersion(url);
    }

    
    private void appendNotifyUrl(TextBuffer url) {
        
        // Separate notification host, used only by the long-poll in waitForChanges.
        url.setValue("https://notify.dropboxapi.com/");
        appendApiVersion(url);

    }

    
    /**
     * Reads name from the element at the current XPath; when that is empty it reads metadata/name
     * below xpath instead, such as metadata/size.
     */
    private String getMetadataField(String xpath, String name) {
            
        String value = getRawValue(name);
        if (lengthOf(value) == 0)
        {
            TextBuffer p = new TextBuffer();
            p.setValue("metadata/");
            p.append(name);
            value = getPathValue(xpath, p.getValue());
        }
        return value;
    }

   // Appends the write mode, autorename and client_modified options.
    private void appendWriteOptions(TextBuffer json) {
            
       TextBuffer mode = new TextBuffer();
        
       // overwrite writes 1 into writeMode, and the field keeps 1 after overwrite is turned off
       // until reset runs.
       if (overwrite)
           writeMode = 1;
        
        // writeMode 0, 1 and 2 give add, overwrite and update; any other value sends no mode
        // field.
        if (writeMode == 0)
            mode.setValue("add");
        else if (writeMode == 1)
            mode.setValue("overwrite");
        else if (writeMode == 2)
            mode.setValue("update");

        if (mode.length() > 0)
            appendJsonField(json, "mode", mode.getValue(),true);
        
        // autorename is always sent, true or false from RenameIfExists.
        appendJsonField(json, "autorename", (renameIfExists)?"true":"false", false);
        
        if (clientModified.length() > 0)
            appendJsonField(json, "client_modified", clientModified.getValue(), true);

    }

    /**
     * Parses data as the current JSON, replacing the previous reply, copies path_lower into path
     * and fires fireUploadComplete with name, id, path, server date, revision and size in that
     * order.
     */
    private void readMetadataEntry(String data, TextBuffer path) {
          
        TextBuffer fileName = new TextBuffer();
        TextBuffer fileId = new TextBuffer();
        TextBuffer serverDate = new TextBuffer();
        TextBuffer fileRev = new TextBuffer();
        long size;

        
        loadJson(data);
        setXPath("/json");

        fileName.setValue(getRawValue("name"));
        fileId.setValue(getRawValue("id"));
        path.setValue( getRawValue("path_lower"));

        serverDate.setValue(getRawValue("server_modified"));
        fileRev.setValue(getRawValue("rev"));
        
        size = getRawLong("size");      
        
        fireUploadComplete(fileName.getValue(), fileId.getValue(), path.getValue(), serverDate.getValue(), fileRev.getValue(), size);
    }

    /**
     * Sends an empty-bodied POST to val with type as the extra header line and directs the reply
     * to the resolved local file, the download stream or body.
     */
    private void uploadContent(String val, String type) {
            
            try {
            	
            	// An existing local file fails with 610 unless overwrite is set.
            	if (sendHttpConnect() > 0) {
                    if (!overwrite && new File(getLocalFile()).exists()) {
                        throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
                    }
                    
                   super.setOutputPath(getResolvedLocalFile());
                }
                
                // Passed even when null, which clears any stream left on the base class.
                super.setDownloadStream(outputStream5);
                setContentType("");
                prepareAuth(false);
                setOtherHeaders(type);
                
                sendText(val,"POST","");
                    
        }
            
        finally {
            // Headers, output path and stream are cleared in finally, so a failed request does not
            // leave them set.
            setOtherHeaders("");
            super.setOutputPath("");
            super.setDownloadStream((OutputStream) null);
        }
                     
        // With no temp file, no local file and no stream, the reply bytes become body.
        if (downloadTempFile.length() == 0 && sendHttpConnect() == 0 && outputStream5 == null) {
        	byte[] b = getTransferredData();
            body.setBytes(b);
        }
        
    }

    /**
     * Sends the source in pieces of chunkSize2 bytes through an upload session, then commits it.
     * localSource is the encrypted temp path when set; otherwise the local file or body is read.
     * startByte is the next offset to send, so a resumed upload skips bytes already sent.
     */
    private void uploadInChunks(String baseUrl, String localSource, String resourcePath2 ) {
        
        // The total comes from the temp file when one is given, else from body or the local file.
        long totalBytesExpected = (lengthOf(localSource) == 0) ? getSourceLength() :
                                  getFileLength(localSource);
        
        
       FileInputStream fs = null;
        
        if (sendHttpConnect() > 0 || (lengthOf(localSource) > 0) ) {
            
            // The temp path is preferred over the local file.
            String tempSource = (lengthOf(localSource) > 0) ? localSource : getLocalFile();
            File file = new File(tempSource);
            
            if (!file.exists()){
               throw new ApiException(661, "Cannot open file \"" + tempSource + "\" for reading.");
            }
            
            try {
                fs = new FileInputStream(tempSource);
                if (startByte > 0) {
                    // skip moves the stream to the resume offset, so the first chunk read begins
                    // at startByte.
                    fs.skip(startByte);
                }
                

            }
                catch (Exception ex) {
                   throw new ApiException(661, "Cannot open file \"" + tempSource + "\" for reading.");
            }
            
        }
        
        // Ceiling division: 25 MiB in 10 MiB chunks gives 2 + 1 = 3 chunks; chunkIndex starts at
        // the chunk holding startByte, so an offset of 20 MiB gives 2.
        chunkCount = (int)(totalBytesExpected / chunkSize2) + ((totalBytesExpected % chunkSize2 == 0) ?  0 : 1);
        chunkIndex = (int) (startByte / chunkSize2);   
        
        // Each uploadChunk call advances startByte, which ends the loop once the total is reached.
        while (startByte < totalBytesExpected ) {
            
            try {
            	uploadChunk(fs, totalBytesExpected, localSource, baseUrl);
            }
            catch (ApiException ex){
                // The file is closed before the error is passed on.
                if (fs != null) {
                    
                    try {
                        fs.close();
                    }
                    catch (IOException ioexception) { }
                }
                
                throw ex;
            }
            
            chunkIndex++;
                                
            // The listener sets retVal[0] to ask for an abort; it takes effect only when a local
            // file is set, and then the file is closed and 664 is thrown.
            boolean[] retVal = new boolean[2];
            retVal[0] = false;

            // chunkIndex has already been incremented, so after the first chunk the report is 1 of
            // chunkCount.
            fireFragmentComplete(chunkIndex, chunkCount, retVal);
            
            if (retVal[0] && sendHttpConnect() > 0) {
                
                try {

                    fs.close();
                }
                catch (IOException ex1) {    
                }

                throw new ApiException(664, "Upload was aborted by user.");
            }
            
        }
        
        
        TextBuffer url = new TextBuffer();
        TextBuffer cursor = new TextBuffer();
        TextBuffer commit2 = new TextBuffer();
        TextBuffer dropboxArg = new TextBuffer();
        TextBuffer json = new TextBuffer();
        TextBuffer eVal = new TextBuffer();
 
        url.setValue(baseUrl);
        url.append("finish");
        
        // The finish request carries the session id and the final offset, by now the total length,
        // inside cursor, and the target path and write options inside commit; both go into the
        // outer object as raw JSON objects.
        cursor.append("{");
        appendJsonField(cursor, "session_id", sessionId.getValue(), true);
        eVal.appendLong(startByte);
        appendJsonField(cursor, "offset", eVal.getValue(), false);
        cursor.append("}");
        
        commit2.append("{");
        appendJsonField(commit2, "path", resourcePath2, true);
        appendWriteOptions(commit2);
        commit2.append("}");
        
        json.append("{");
        appendJsonField(json, "cursor", cursor.getValue(), false);
        appendJsonField(json, "commit", commit2.getValue(), false);
        json.append("}");
        
        dropboxArg.append("Dropbox-API-Arg");
        dropboxArg.append(": "); 
        dropboxArg.appendBytes(json.getBytes());
        
        setOtherHeaders(dropboxArg.getValue());
        
        // Empty body: every byte was already sent by the append requests.
        sendText(url.getValue(), "POST", "");
        
        // Counters, offset and session id are cleared only after a successful finish, so a failure
        // leaves them in place for a resume.
        startByte = 0;
        chunkIndex = 0;
        chunkCount = 0;
        
        sessionId.clear();

        
        if (fs != null) {
            try {
                fs.close();
            }
            catch (IOException ex2) {
                // A failure to close the file after a successful finish is reported as 662.
                throw new ApiException(662, "Error when closing file: " + ApiException.describe(ex2));
            }    	     
        }

    }

    /**
     * Sends the next chunk, starting at startByte, as one append request and advances startByte by
     * the chunk length.
     */
    private void uploadChunk(FileInputStream fs, long totalBytesExpected, String localSource, String baseUrl) {
            
        TextBuffer url = new TextBuffer();
                    
        // With no session id, a fresh upload (startByte 0) opens a session with the start request
        // and keeps the returned id; a resume without a session id fails with 667.
        if (apiVersion == 2 && sessionId.length() <= 0) {
                
            TextBuffer url2 = new TextBuffer();
                
            if (startByte > 0) {
                    throw new ApiException(667, "UploadSessionId must be specified before calling this method.");
            }
            
            url2.setValue(baseUrl);
            url2.append("start");

            sendText(url2.getValue(), "POST", "");
            
            byte[] b = getTransferredData();
            TextBuffer response = new TextBuffer();
            response.setBytes(b);
            // loadJson parses the start reply so that session_id can be read from it.
            loadJson(response.getValue());
                
            sessionId.setValue(getPlainValue("/json/session_id"));
            
        }        
        
        if (apiVersion == 2) {

            // Upload Session ID and the current upload position (in bytes) are required. 

            url.setValue(baseUrl);
            url.append("append");
            
            TextBuffer dropboxArg = new TextBuffer();
            TextBuffer json = new TextBuffer();
            TextBuffer eVal = new TextBuffer();

            dropboxArg.append("Dropbox-API-Arg");
            dropboxArg.append(": "); 
            
            json.append("{");
            // The header JSON holds the session id and this chunk's offset, such as 10485760 for
            // the second 10 MiB chunk.
            appendJsonField(json, "session_id", sessionId.getValue(), true);
            
            // current upload position
            eVal.appendLong(startByte);
            appendJsonField(json, "offset", eVal.getValue(), false);
            json.append("}");
            
            dropboxArg.appendBytes(json.getBytes());

            setOtherHeaders(dropboxArg.getValue());
            prepareAuth(false);

        }
        
        // The chunk length is the smaller of chunkSize2 and what remains: a 25 MiB total at offset
        // 20 MiB gives 5 MiB.
        int byteLength = (int)((totalBytesExpected - startByte > chunkSize2) ? chunkSize2 : (totalBytesExpected - startByte));

        DynamicByteBuffer chunks = new DynamicByteBuffer();
        int remaining = byteLength;
            
        // store the current chunk... i.e. partial upload...
        if (!(sendHttpConnect() == 0 && (lengthOf(localSource) == 0))) {
            
            while (remaining > 0) {
                    
                byte[] data = new byte[byteLength];
                int numberOfBytesRead = 0;
                
                try {
                    // read may return fewer bytes than asked, so the loop continues until the
                    // chunk is full; -1 means the file ended early and fails with 662.
                    numberOfBytesRead = fs.read(data, 0, remaining);
                }
                catch (IOException ex) {
                    throw new ApiException(662, "Error when reading file: " + ApiException.describe(ex));
                }
                if (numberOfBytesRead < 0) {
                    throw new ApiException(662, "Error when reading file: unexpected end of file.");
                }
                chunks.append(data, numberOfBytesRead);
                remaining = remaining - numberOfBytesRead;

            }
        }
        else {
            // Without a file, the chunk is taken from body beginning at startByte.
            chunks.set(body.bytesFrom((int)startByte), byteLength);
        }

            
        sendBytesWithLength(url.getValue(), "POST", chunks.getBytes(), chunks.length());
            
        // startByte moves only after the request has succeeded.
        startByte = startByte + byteLength;

    }

    private void uploadBody(String loc, String localFile) {
        
        // Order of sources: the stream when no temp file was given, then the given temp file, then
        // the local file, then body, else an empty body.
        if ((inputStream5 != null) && (lengthOf(localFile) == 0)) {
            super.setUploadStream(inputStream5);
            sendText(loc,"POST","");
        }
        else if (lengthOf(localFile) > 0) {
                    
            setInputPath(localFile);
            
            sendText(loc,"POST", "");
        }
        else if (sendHttpConnect() > 0) {
                    
            setInputPath(getLocalFile());
            
            sendText(loc, "POST", "");
        }
        else if (body.length() > 0) {
            sendBytes(loc, "POST",body.getBytes());
        }
        else {
            sendText(loc, "POST","");
        }

    }

    private long getFileLength(String fileName) {
            
        long retval = 0;
        // 0 for an empty name or a missing file, otherwise the file's length in bytes.
        if (lengthOf(fileName) > 0) {
        
            File file = new File(fileName);
        
            if (!file.exists()) {
                return 0;
            }
            retval = file.length();
        }
            
        return retval;
    }

    private void deleteTempFile(String fileName){
            
        if (fileName == null || fileName.length() == 0) {
            return;
        }
            
        // Errors while deleting are swallowed, so cleanup in finally blocks does not replace the
        // transfer's own exception.
        try {
            new File(fileName).delete();
        }
        catch (Exception ignored) { }
    }

    private long getSourceLength() {
        // Body length wins when body is non-empty; otherwise the local file's length, or 0 when no
        // file is set or the file does not exist.
        long retval = 0;
        
        if (body.length() != 0) {
            retval = body.length();
        }
        else {
            if ( sendHttpConnect() != 0 ) { 
                File file = new File(getLocalFile());
                	
                if (!file.exists()) {
                    return 0; 
                }
                retval = file.length();                	
            }
        }
            
        return retval;
    }

    private void checkSourceExists() {
        // Tests the resolved path that transfers use and fails with 661 when it is set but
        // missing; an empty path passes.
        String value = getResolvedLocalFile();
        if (lengthOf(value) > 0) {
            File f = new File(value);
            if (!f.exists()) {
               throw new ApiException(661, "Cannot open file \"" + value + "\" for reading.");
            }
        }
    }

    private void prepareRequest(String operation, boolean isRequest,
			byte[] sourceBytes, int offset, InputStream stream) {
		
        // Runs KeySizeSetting once, encrypting when isRequest is true and decrypting otherwise.
        // Encryption reads from stream, from sourceBytes when offset is above zero, or from the
        // resolved local file, and writes to the operation path. Decryption reads the operation
        // path and writes to the resolved local file when one is set, otherwise its output data is
        // copied into body.
        KeySizeSetting k = new KeySizeSetting(null, lock);
        
        if (isRequest) {
                       
            if (stream != null) {
                k.setCloseInputAfter(closeStreamAfterTransfer);
                k.setInputStream(stream);
                k.setOutputFile(operation); 
            }
            else if (offset > 0) {
                k.setInputData(sourceBytes);
                k.setOutputFile(operation); 
            }
            else {
                k.setInputFile(getResolvedLocalFile());
                k.setOutputFile(operation); 
            }
        }
        else {
            k.setInputFile(operation);
                    
           if (sendHttpConnect() > 0) {
                k.setOverwrite(overwrite);
                k.setOutputFile(getResolvedLocalFile());
            }
        }
            
        k.setAlgorithm(getEncryptionType());

        // A password, when set, is used instead of key and IV; otherwise both are decoded with
        // decodeBytes before they are handed over.
        if (xPathValue.length() > 0) 
            k.setKeyPassword(getXPathValue());
        else { 

                TextBuffer arg = new TextBuffer();
                TextBuffer result = new TextBuffer();
            
                decodeBytes(key.getBytes() , arg);
                decodeBytes(iv.getBytes(), result);
            
                k.setKey(arg.getBytes());
                k.setIv(result.getBytes());
            
        }

        if (isRequest)
            k.encrypt();
        else {
            k.decrypt();

            if (sendHttpConnect() == 0)
                body.setBytes(k.getOutputData());           
        }

        k.setOverwrite(false);
    
    }

    private void createTempPath(TextBuffer path) {
        // Creates a file in tempDirectory only to get a unique name, deletes it and keeps its
        // absolute path; the later transfer writes the file again.
        File tempPath = TempFileFactory.createTempFile(tempDirectory.getValue());
        String str = tempPath.getAbsolutePath();
        tempPath.delete();
        
        path.setValue(str);
    }
    
	@Override
	public void onEntry(int val) {
        
        // requestType 1 loads the entry at val: during a search it fires fireSearchResult for each
        // match, otherwise fireResourceList only for folders and for files whose name matches
        // fileFilter, with an empty filter passing every file. requestType 2 loads the link and
        // fires fireSharedLink; 0 fires nothing.
        if (requestType == 1){
        	
        	loadEntry(val);
        
        	if (inSearch){
        		fireSearchResult(getResourcePath(), getResourceName(), getResourceId(), getServerModified(), getRevision(), getSize(), this.getIsFolder(), matchType.getValue());
        	}
        	else if (this.getIsFolder() == 1 || fileFilter.length() == 0 || WildcardMatcher.matches(getResourceName(), fileFilter.getValue())) {
        		fireResourceList(getResourcePath(), getResourceName(), getResourceId(), getServerModified(), getRevision(), getSize(), this.getIsFolder()); 
        	} 	      
        }
        else if (requestType == 2){
        	loadLink(val);
        	// url here is the link field that loadLink has just filled.
        	fireSharedLink(shareLinkPath.getValue(), url.getValue(), visibility.getValue(), expires.getValue());
        }
	}


    public void fireResourceList(String localPath, String resourceId, String path,
			String serverModified, String rev, long size, int isFolder ){
    	 // Forwards the arguments unchanged and in the same order to the owner; without an owner
    	 // listener nothing happens.
    	 if (listener7 != null) {
             listener7.fireResourceList(localPath, resourceId, path, serverModified, rev, size, isFolder); 
         }     	
    }
    
    public void fireSearchResult(String localPath, String resourceId, String path,
			String serverModified, String rev, long size, int isFolder, String matchType ){
    	 // Forwards the search match unchanged to the owner, if one was set.
    	 if (listener7 != null) {
             listener7.fireSearchResult(localPath, resourceId, path, serverModified, rev, size, isFolder, matchType); 
         }     	
    }

    public void fireSharedLink(String shareLinkPath, String url, String visibility,	String expires){
   	 // Forwards the link fields unchanged to the owner, if one was set.
   	 if (listener7 != null) {
            listener7.fireSharedLink(shareLinkPath, url, visibility, expires);   
        }  
   	
    }
    
	public void fireUploadComplete(String resourceId, String resourceName, String path,
			String serverModified, String rev,long size) {
        // Forwards the upload result unchanged to the owner; readMetadataEntry calls it once per
        // non-empty upload reply.
        if (listener7 != null) {
            listener7.fireUploadComplete(resourceId, resourceName, path, serverModified, rev, size);
        }  
	}
    
	public void fireFragmentComplete(int chunkNumber, int totalChunks, boolean[] abort) {
        if (listener7 != null) {
           // The owner may set abort[0] to true, which uploadInChunks checks after the call
           // returns.
           listener7.fireFragmentComplete(chunkNumber, totalChunks, abort); 
        }		
	}
    
	@Override
	public void fireStartTransfer(int val) {
        if (listener7 != null) {
           listener7.fireStartTransfer(val);   
        }
	}
    
	@Override
	public void fireError(int code, String description) {
        if (listener7 != null) {
           listener7.fireError(code, description);        
        }
	}
    
	@Override
	public void fireEndTransfer(int val) {
        if (listener7 != null) {
           listener7.fireEndTransfer(val);  
        }
	}

	@Override
	public void fireStatus(String message) {
        if (listener7 != null) {
           listener7.fireStatus(message);   
        }
	}
    
	@Override
	public void fireCertificateCheck(byte[] value, String param, String data, String hash, boolean[] cancel) {
        if (listener7 != null) {
           listener7.fireCertificateCheck(value, param, data, hash, cancel);        
        }		
	}
    
	@Override
	public void fireTransferProgress(int blockNumber, long totalRead, int fileSize, byte[] value) {
        if (listener7 != null) {
           // Progress is handed on to the owner's fireTransfer.
           listener7.fireTransfer(blockNumber, totalRead, fileSize, value); 
        }		
	}

    @Override
    protected String getOrSetProperty(ConfigEntry entry)
        throws ApiException {
        // A get returns the value as text, True or False for flags; a set stores it and returns an
        // empty string; unknown names go to the base class. AccountIsPaired and
        // AccountReferralLink can only be read: a set leaves them unchanged.
        if (entry.hasName("FragmentSize")) {
            if (entry.isGet()) {
                return (new StringBuilder()).append(chunkSize2).toString();
            }
            // A new FragmentSize changes how uploadInChunks splits the next upload.
            chunkSize2 = entry.getInt();
        } else
        if (entry.hasName("RenameIfExists")) {
            if (entry.isGet()) {
                return renameIfExists ? "True" : "False";
            }
            renameIfExists = entry.getBoolean();
        } else
        if (entry.hasName("EncryptionKey")) {
            if (entry.isGet()) {
                return getKey();
            }
            setKey(entry.getString());
        } else
        if (entry.hasName("EncryptionIV")) {
            if (entry.isGet()) {
                return getIv();
            }
            setIv(entry.getString());
        } else
        if (entry.hasName("TempPath")) {
            if (entry.isGet()) {
                return getTempPath();
            }
            setTempPath(entry.getString());
        } else
        if (entry.hasName("DownloadTempFile")) {
            if (entry.isGet()) {
                return downloadTempFile.getValue();
            }
            // Naming a temp file here is what allows an encrypted download to be resumed.
            downloadTempFile.setValue(entry.getString());
        } else
        if (entry.hasName("PermanentlyDelete")) {
            if (entry.isGet()) {
                return permanentlyDelete ? "True" : "False";
            }
            permanentlyDelete = entry.getBoolean();
        } else
        if (entry.hasName("APIVersion")) {
            if (entry.isGet()) {
                return (new StringBuilder()).append(getApiVersion()).append("").toString();
            }
            // Goes through selectPlatform, the same path as the public setter.
            selectPlatform(entry.getInt());
        } else
        if (entry.hasName("RecurseSubfolders")) {
            if (entry.isGet()) {
                return recurseSubfolders ? "True" : "False";
            }
            recurseSubfolders = entry.getBoolean();
        } else
        if (entry.hasName("Locale")) {
            if (entry.isGet()) {
                return getLocale();
            }
            setLocale(entry.getString());
        } else
        if (entry.hasName("AccountIsPaired")) {
            if (entry.isGet()) {
                return accountPaired ? "True" : "False";
            }
        } else
        if (entry.hasName("AccountReferralLink")) {
            if (entry.isGet()) {
                return referralLink.getValue();
            }
        } else
        if (entry.hasName("ShortURL")) {
            if (entry.isGet()) {
                return shortUrl ? "True" : "False";
            }
            shortUrl = entry.getBoolean();
        } else
        if (entry.hasName("ResourceClientDate")) {
            if (entry.isGet()) {
                return clientModified.getValue();
            }
            setResourceClientDate(entry.getString());
        } else
        {
            return super.getOrSetProperty(entry);
        }
        return "";
    }
    
 
}
