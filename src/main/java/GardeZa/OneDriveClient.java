/*
 * Runs file, folder and drive operations against a drive REST service through two XmlNode
 * requests: itemRequest for items and driveRequest for drives. Each operation builds a URL from
 * the drive path, an item id or path, and an optional action segment, then sends it, and the
 * getters read the response fields back. currentIndex records which request ran last, so
 * onOperationComplete reports either item data or drive data to the callback. Uploads go out as
 * one request or as a resumable session of fragmentSize chunks, tracked by resumeUrl and
 * startByte. When an encryption key, IV or salt is set, uploads are encrypted into a temporary
 * file first, and downloads are decrypted through a stream wrapper or a temporary file.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Both request nodes are registered as children, and most getters and setters read or write fields
 * on the parsed response held by one of them.
 */
public class OneDriveClient  extends XmlQueryNode implements CloudSettings {
  // Object attributes
  protected XmlNode itemRequest;
  /**
   * Serves the drive listing and drive info calls; itemRequest serves every other operation.
   */
  protected XmlNode driveRequest;
  /**
   * Passed to itemRequest.setUseChunked only for single-request uploads, and switched back off
   * after each one.
   */
  private boolean chunkedEncoding;
  protected boolean useGraph;
  private boolean listGroupDrives;
  private boolean overwrite;
  private boolean renameIfExists;
  /**
   * Chooses the chunked upload-session path in uploadFileInternal instead of the single-request
   * path.
   */
  private boolean resuming;
  /**
   * Set only when the event target itself implements CloudSettings; every forwarding method checks
   * it for null first.
   */
  private CloudSettings callback;
  private OutputStream downloadStream;
  private InputStream uploadStream;
  /**
   * Holds upload data when no stream or local file is set, and receives downloaded or decrypted
   * bytes when no download target is set.
   */
  private DynamicByteBuffer contentBuffer;
  private TextBuffer2 localFile;
  private TextBuffer itemPath;
  private TextBuffer cacheKey;
  /**
   * Scratch buffer reused by getDrivePath, so each call overwrites the text that the previous call
   * returned.
   */
  private TextBuffer pathBuilder;
  /**
   * Upload-session URL; while it is non-empty, uploadInChunks reuses it instead of opening a new
   * session, which is how an interrupted upload resumes.
   */
  private TextBuffer resumeUrl;
  private TextBuffer uploadExpiry;
  private TextBuffer driveType;
  private TextBuffer groupId;
  private TextBuffer encryptionKey;
  private TextBuffer encryptionIv;
  private TextBuffer encryptionSalt;
  private TextBuffer tempPath;
  /**
   * When empty, an encrypted download creates a temporary file on its own; a resumed encrypted
   * download requires this to be set, so it can append to the same file.
   */
  private TextBuffer downloadTempFile;
  /**
   * Filled from the Location response header of a copy, and polled by pollCopyStatus.
   */
  private TextBuffer copyStatusUrl;
  private TextBuffer copyStatus;
  private TextBuffer copyPercent;
  /**
   * One of the SP_ codes below; both deriveKeyAndIv and createDecryptor branch on it.
   */
  private int encryptionMode;
  /**
   * Byte offset for resumes: a download adds a Range header from it, and an upload sends each
   * chunk starting here, then advances it by the chunk length.
   */
  private long startByte;
  private TextBuffer remoteFileName = new TextBuffer();
  private TextBuffer fileFilter = new TextBuffer();
  private int transferMode;
  private int fragmentSize;
  private int chunkIndex;
  private int chunkCount;

  // Object constants
  private static final int CMD_GET_ITEM             = 0;
  private static final int CMD_GET_DRIVE            = 1;

  private static final String DEF_URL_VALUE = "https://api.onedrive.com/v1.0";
  private static final String GRAPH_URL_VALUE = "https://graph.microsoft.com/v1.0";

  /**
   * Ten MiB (10 × 1024 × 1024).
   */
  private static final int DEF_FRAGMENT_SIZE = 10485760;

  private static final int DT_PERSONAL = 0;
  private static final int DT_BUSINESS = 1;
  private static final int DT_SHAREPOINT = 2;

  // encryption algorithms
  private static final int SP_AES_256   = 0;
  private static final int SP_TRIPLE_DES = 1;
  private static final int SP_AES_128   = 2;
  private static final int SP_DES       = 3;
  private static final int SP_RC2       = 4;
  private static final int SP_SMS4      = 5;
  private static final int SP_ARIA      = 6;
  private static final int SP_AES_128_CFB = 7;
  private static final int SP_RIJNDAEL = 8;
  private static final int SP_RIJNDAEL_128 = 9;
  /**
   * Same code as SP_AES_256, so the default algorithm is AES-256.
   */
  private static final int SP_DEFAULT   = 0;


  // Object constructor
  public OneDriveClient(Object eventTarget, Object eventListener ) {
    super(eventTarget, eventListener);

    // Every buffer field is created here, before reset6 runs, because reset6 calls set and clear
    // on them.
    callback = null;
    downloadStream = null;
    uploadStream = null;
    contentBuffer = new DynamicByteBuffer();
    localFile = new TextBuffer2();
    itemPath = new TextBuffer();
    cacheKey = new TextBuffer();
    pathBuilder = new TextBuffer();
    resumeUrl = new TextBuffer();
    uploadExpiry = new TextBuffer();
    driveType = new TextBuffer();
    groupId = new TextBuffer();
    encryptionKey = new TextBuffer();
    encryptionIv = new TextBuffer();
    encryptionSalt = new TextBuffer();
    tempPath = new TextBuffer();
    downloadTempFile = new TextBuffer();
    copyStatusUrl = new TextBuffer();
    copyStatus = new TextBuffer();
    copyPercent = new TextBuffer();

    // Events are forwarded to the event target only when it implements CloudSettings; otherwise
    // the callback methods do nothing.
    if (eventTarget instanceof CloudSettings)
      callback = (CloudSettings)eventTarget;

    itemRequest = new XmlNode(eventTarget, eventListener, this);
    itemRequest.setItemsKind( 1 );
    driveRequest = new XmlNode(eventTarget, eventListener, this);
    driveRequest.setItemsKind( 1 );
    childNodes.add( itemRequest );
    childNodes.add( driveRequest );

    // Puts every option back to its default, including the default non-Graph base URL on both
    // requests.
    reset6();
  }

  /**
   * Clears session, encryption and path state and resets both requests, so no resume URL, key or
   * start offset carries over into the next operation.
   */
  private void reset6() {
    currentIndex = CMD_GET_ITEM;
    overwrite = false;
    chunkedEncoding = true;
    startByte = 0;
    resuming = false;
    renameIfExists = false;
    fragmentSize = DEF_FRAGMENT_SIZE;
    chunkCount = chunkIndex = 0;
    encryptionMode = SP_DEFAULT;
    useGraph = false;
    listGroupDrives = true;
    // Field set directly, skipping the validation done in setDriveType.
    driveType.set("MyDrive");
    pathBuilder.clear();

    contentBuffer.clear();
    localFile.clear();
    itemRequest.reset();
    driveRequest.reset();
    itemRequest.setUrl(DEF_URL_VALUE);
    driveRequest.setUrl(DEF_URL_VALUE);
    itemPath.clear();
    cacheKey.clear();
    resumeUrl.clear();
    uploadExpiry.clear();
    encryptionKey.clear();
    encryptionIv.clear();
    encryptionSalt.clear();
    tempPath.clear();
    copyStatusUrl.clear();
    groupId.clear();
    uploadStream = null;
    downloadStream = null;
  }

  /**
   * Returns the current encryption algorithm code; processDownload uses it to configure the
   * cipher.
   */
  public int reset() {
     return encryptionMode;
  }

  /**
   * Stores the algorithm code without a range check; a code outside 0 to 9 produces no decryptor
   * in createDecryptor.
   */
  public void checkJdk(int algorithm) {
    encryptionMode = algorithm;
  }

  public String getEncryptionKey() {
    return encryptionKey.get();
  }

  public void setEncryptionKey(String value) {
    encryptionKey.set(value);
  }

  public String getEncryptionIv() {
    return encryptionIv.get();
  }

  public void setEncryptionIv(String value) {
    encryptionIv.set(value);
  }

  public String getEncryptionSalt() {
    return encryptionSalt.get();
  }

  public void setEncryptionSalt(String value) {
    encryptionSalt.set(value);
  }

  public String getTempPath() {
    return tempPath.get();
  }

  public void setTempPath(String value) {
    tempPath.set(value);
  }

  public String getDriveUrl() {
    return driveRequest.getFullUrl();
  }

  /**
   * A URL ending in my.sharepoint.com/_api/v2.0/me is cut at the first "/me", so the trailing
   * segment is dropped and later path building adds its own drive segment. The same URL goes to
   * both requests.
   */
  public void setBaseUrl(String value) {
    TextBuffer url = new TextBuffer();
    url.set(value);
    if (url.endsWith("my.sharepoint.com/_api/v2.0/me")) {
      url.keepRange(0, url.indexOf("/me"));
    }
    driveRequest.setUrl(url.get());
    itemRequest.setUrl(url.get());
  }

  private String getDriveType() {
    return driveType.get();
  }

  /**
   * Only "MyDrive" and "GroupDrive" are accepted, with any other value raising error 650;
   * getDrivePath uses "GroupDrive" together with groupId to address a group's drive under the
   * Graph API.
   */
  private void setDriveType(String value) {
    TextBuffer type = new TextBuffer();
    type.set(value);
    if (!type.matches("MyDrive") && !type.matches("GroupDrive"))
      throw new ApiException(650, "Valid values are \"MyDrive\" and \"GroupDrive\".");

    driveType.set(type.get());
  }

  public int getDriveStatusCode() {
    return driveRequest.getStatusCode();
  }

  public int getDriveFlags() {
    return driveRequest.getResultCode();
  }
  
  /**
   * Passes false for clearOnly, unlike getDriveInfo and listDrives, which pass true.
   */
  public void selectPlatform(int value) {
    driveRequest.setResultCodeFlag(value, false);
  }
  
  public void setDriveFlags(int value, boolean clearOnly) {
    driveRequest.setResultCodeFlag(value, clearOnly);
  }

  public String getDriveId() {
    return driveRequest.getEntryValue("id");
  }

  public void setDriveId(String value) {
    driveRequest.setEntryValue("id", value, true);
  }

  private String getDriveName() {
    return driveRequest.getEntryValue("name");
  }

  public int getDriveTypeCode() {
    // An unknown or missing driveType string maps to DT_PERSONAL, so 0 does not prove the drive is
    // personal.
    return parseDriveType(driveRequest.getEntryValue("driveType"));
  }

  public String getDriveOwnerId() {
    return driveRequest.getNestedValue("owner", "user", "id");
  }

  public String getDriveOwnerName() {
    return driveRequest.getNestedValue("owner", "user", "displayName");
  }

  public int getItemStatusCode() {
    return itemRequest.getStatusCode();
  }

  public String getCreatedDateTime() {
    return itemRequest.getEntryValue("createdDateTime");
  }

  public String getDescription() {
    return itemRequest.getEntryValue("description");
  }

  public void setDescription(String value) {
    itemRequest.setEntryValue("description", value, true);
  }

  public String getDownloadUrl() {
    // The property name depends on the API: it is prefixed with microsoft.graph under Graph and
    // with content otherwise.
    return itemRequest.getEntryValue(useGraph ? "@microsoft.graph.downloadUrl" : "@content.downloadUrl");
  }

  public void setDownloadUrl(String value) {
    itemRequest.setEntryValue((useGraph ? "@microsoft.graph.downloadUrl" : "@content.downloadUrl"), value, true);
  }

  public int getChildCount() {
    // A folder with no childCount value goes to StringUtil.parseInt with whatever maskHeaders
    // returns for a missing field.
    return StringUtil.parseInt(itemRequest.maskHeaders("folder", "childCount"));
  }

  public String getItemId() {
    return itemRequest.getEntryValue("id");
  }

  public void setItemId(String value) {
    itemRequest.setEntryValue("id", value, true);
  }

  public String getCrc32Hash() {
    return itemRequest.getNestedValue("file", "hashes", "crc32Hash");
  }

  public String getSha1Hash() {
    return itemRequest.getNestedValue("file", "hashes", "sha1Hash");
  }

  public String getItemPath() {
    return itemPath.get();
  }

  /** After createFolder, the new folder's path: its parent's path and its name. */
  public String getResultPath() { return getItemPath(); }

  public void setItemPath(String value) {
    itemPath.set(value);
  }

  public String getItemETag() {
    return itemRequest.getEntryValue("eTag");
  }

  public int getItemFlags() {
    return itemRequest.getResultCode();
  }

  /**
   * After flags change, itemPath is rebuilt from the parent path and item name, so any path the
   * caller set is replaced by the one derived from the latest response.
   */
  public void setItemFlags(int value, boolean clearOnly) {
    itemRequest.setResultCodeFlag(value, clearOnly);
    updateItemPath();
  }

  public void setItemFlags(int value) {
    setItemFlags(value, false);
  }


  public String getLastModified() {
    return itemRequest.getEntryValue("lastModifiedDateTime");
  }


  public String getItemName() {
    return itemRequest.getEntryValue("name");
  }

  public void setItemName(String value) {
    itemRequest.setEntryValue("name", value, true);
  }

  public String getParentId() {
    return itemRequest.maskHeaders("parentReference", "id");
  }

  /**
   * Setting a non-empty id also calls processResponseHeader on the parent's path field; an empty
   * value calls it on the id field instead. setParentPath mirrors this with the two fields
   * swapped.
   */
  public void setParentId(String value) {
    if (lengthOf(value) > 0) {
      itemRequest.setChildValue("parentReference", "id",  value, true);
      itemRequest.processResponseHeader("parentReference",  "path");
    }
    else {
      itemRequest.processResponseHeader("parentReference", "id");
    }
  }

  public String getParentPath() {
    return itemRequest.maskHeaders("parentReference", "path");
  }

  public void setParentPath(String value) {
    if (lengthOf(value) > 0) {
      itemRequest.setChildValue("parentReference", "path", value, true);
      itemRequest.processResponseHeader("parentReference", "id");
    }
    else {
      itemRequest.processResponseHeader("parentReference", "path");
    }
  }

  public String getItemJson() {
    return itemRequest.sendHttpConnect();
  }

  public void setItemJson(String value) {
    itemRequest.findProxyServer(value);
  }

  public long getItemSize() {
    // A missing size gives whatever toLong returns for empty text.
    TextBuffer value = new TextBuffer();
    value.append(itemRequest.getEntryValue("size"));
    return value.toLong();
  }

  public int getFolderFlag() {
    // Only the presence of the "folder" entry counts, not its contents.
    if (itemRequest.findEntry("folder") != null)
      return 1;
    else
      return 0;
  }

  /**
   * Only 1 adds the folder entry; 0 leaves an existing entry in place.
   */
  public void setFolderFlag(int value) {
    if (value == 1)
      itemRequest.setEntryValue("folder", "", true);
  }

  public boolean isDeleted() {
    return itemRequest.findEntry("deleted") != null;
  }

  public String getWebUrl() {
    return itemRequest.getEntryValue("webUrl");
  }

  public String getMimeType() {
    return itemRequest.maskHeaders("file", "mimeType");
  }

  public byte[] getContentBuffer() {
    return contentBuffer.getBytes();
  }

  public void setContentBuffer(byte[] value) {
    contentBuffer.setBytes(value);
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean value) {
    overwrite = value;
  }

  // The item name an upload gets when none is passed.
  public void setRemoteFileName(String value) {
    remoteFileName.setValue(value);
  }

  public void setTransferMode(int value) {
    transferMode = value;
  }

  // Wildcard mask ('*', '?') the reported files must match; empty reports every file.
  public void setFileFilter(String value) {
    fileFilter.setValue(value);
  }

  public String getResumeUrl() {
    return resumeUrl.get();
  }

  public void setResumeUrl(String value) {
    resumeUrl.set(value);
  }

  public long getStartByte() {
    return startByte;
  }

  public void setStartByte(long value) {
    startByte = value;
  }

  public boolean isResuming() {
    return resuming;
  }

  public void setResuming(boolean value) {
    resuming = value;
  }

  // Connection settings go to both requests, the item and the drive one.
  public void setFirewallSettings(FirewallSettings value) {
    itemRequest.setFirewallSettings(value);
    driveRequest.setFirewallSettings(value);
  }

  public void setProxySettings(ProxySettings2 value) {
    itemRequest.setProxySettings(value);
    driveRequest.setProxySettings(value);
  }

  public void setProgressHandler(CertificateWrapper value) {
    itemRequest.setProgressHandler(value);
    driveRequest.setProgressHandler(value);
  }

  public void setEventHandler(CertificateWrapper value) {
    itemRequest.setEventHandler(value);
    driveRequest.setEventHandler(value);
  }

  public CertificateWrapper getCurrentHandle() {
    return itemRequest.getCurrentHandle();
  }

  public void interrupt() {
    itemRequest.interrupt();
    driveRequest.interrupt();
  }


  /**
   * Returns the length of the path text, not the file size; callers treat a positive value as "a
   * local file is set".
   */
  public int getLocalFileState() {
    return localFile.length();
  }

  public String getLocalFilePath() {
    return localFile.getText();
  }

  public String getLocalFileName() {
    return localFile.getText();
  }

  public String getCopyPercent() {
    return copyPercent.get();
  }

  public String getCopyStatus() {
    return copyStatus.get();
  }

  /**
   * The four quota getters read one field each from driveRequest's quota object and parse it as a
   * long.
   */
  public long getQuotaDeleted() {
    TextBuffer value = new TextBuffer();
    value.set(driveRequest.maskHeaders("quota", "deleted"));
    return value.toLong();
  }

  public long getQuotaRemaining() {
    TextBuffer value = new TextBuffer();
    value.set(driveRequest.maskHeaders("quota", "remaining"));
    return value.toLong();
  }

  public long getQuotaTotal() {
    TextBuffer value = new TextBuffer();
    value.set(driveRequest.maskHeaders("quota", "total"));
    return value.toLong();
  }

  public long getQuotaUsed() {
    TextBuffer value = new TextBuffer();
    value.set(driveRequest.maskHeaders("quota", "used"));
    return value.toLong();
  }

  public int getQuotaState() {
    return parseQuotaState(driveRequest.maskHeaders("quota", "state"));
  }

  public TextBuffer2 getLocalFile() {
    return localFile;
  }

  public void setLocalFile(TextBuffer2 value) {
    localFile.assign(value);
  }

  /**
   * A non-empty path clears both streams. An empty path clears neither, which keeps the calls from
   * setUploadStream and setDownloadStream from clearing the stream they have just stored.
   */
  public void setLocalFilePath(String value) {
    localFile.setText(value);
    if (localFile.length() != 0) {
      setDownloadStream((OutputStream)null);
      setUploadStream((InputStream)null);
    }
  }

  public void reportItem(String id, String name, String description, int folderFlag, String lastModified, long itemSize) {
    // Files (folderFlag 0) not matching the FileFilter mask are not reported.
    if (folderFlag != 1 && fileFilter.length() > 0 && !WildcardMatcher.matches(name, fileFilter.getValue()))
      return;
    if (callback != null)
      callback.reportItem(id, name, description,  folderFlag, lastModified, itemSize);
  }

  /**
   * Forwards one drive's details to the callback; onOperationComplete calls it after each drive
   * response.
   */
  public void reportStatus(String driveId, int driveType, String owner, String name) {
    if (callback != null)
      callback.reportStatus(driveId, driveType, owner, name);
  }
  
  @Override
  public void onStateChanged( int event ) {
    if (callback != null)
      callback.onStateChanged( event );
  }
  
  @Override
  public void onErrorMessage( int errorCode, String message ) {
    if (callback != null)
      callback.onErrorMessage( errorCode, message );
  }
  
  @Override
  public void onFinished( int statusCode ) {
    if (callback != null)
      callback.onFinished( statusCode );
  }
  
  @Override
  public void onChunk( int id, long totalSize, int size, byte[] data ) {
    if (callback != null)
      callback.onChunk( id, totalSize, size, data );
  }
  
  @Override
  public void onMessage( String message ) {
    if (callback != null)
      callback.onMessage( message );
  }
  
  @Override
  public void onMetadata( byte[] metadata, 
      String recordDelim, String fieldDelim, String keyDelim, 
      boolean[] cancel ) {
    if (callback != null)
      callback.onMetadata( metadata, recordDelim, fieldDelim, keyDelim, cancel );
  }

  
  /**
   * uploadInChunks passes the chunk number just sent and the total chunk count here. A callback
   * that sets cancel[0] to true stops the upload with error 647.
   */
  public void onChunkProgress(int sizeOfChunk, int totalSize, boolean[] cancel) {
    if (callback != null)
      callback.onChunkProgress(sizeOfChunk, totalSize, cancel);
  }


  public void getDriveInfo() {
    // Marks the next completion as a drive result, so onOperationComplete reports drive fields.
    currentIndex = CMD_GET_DRIVE;
    TextBuffer oldUrl = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    oldUrl.set(driveRequest.getFullUrl());
    newUrl.set(driveRequest.getFullUrl());
    if (!newUrl.endsWith("/") )
      newUrl.append("/");
    // Example: with the Graph API and no drive id, the base URL gets "/me/drive" appended.
    newUrl.append(getDrivePath());
    driveRequest.maskPassword(newUrl.get());
    setDriveFlags(0, true);
  }

  public void listDrives() {
    // The listing URL goes on driveRequest only for this call, and the previous URL is put back
    // afterwards.
    currentIndex = CMD_GET_DRIVE;
    TextBuffer oldUrl = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    TextBuffer urlExtension = new TextBuffer();
    oldUrl.set(driveRequest.getFullUrl());
    newUrl.set(driveRequest.getFullUrl());
    // Non-Graph lists "drives". Under Graph, "me/drives" is used when group drives are off;
    // otherwise it is "groups/<id>/drives" when groupId is set, or plain "drives" when it is not.
    if (!useGraph)
      urlExtension.set("drives");
    else {
      if (!listGroupDrives)
        urlExtension.set("me/drives");
      else {
          if (groupId.length() > 0) {
            urlExtension.set("groups/");
            urlExtension.appendEncoded(groupId.get());
            urlExtension.appendChar('/');
          }
          urlExtension.append("drives");
      }
    }
    // With empty item id and path and oldRootSyntax on, the helper only appends "/" and the
    // extension, for example base + "/me/drives".
    buildItemPathWithSuffix(newUrl, urlExtension.get(), "", "", "", "", false, false, true);
    driveRequest.setUrl(newUrl.get());
    driveRequest.onProxyConnected();
    driveRequest.setUrl(oldUrl.get());
    setDriveFlags(0, true);
  }

  public void copyItem(String parentId, String name) {
    transferItem(parentId, name, true);
  }

  /** Fetches the item's metadata through the same request as refreshItemMetadata. */
  public void getItem() { refreshItemMetadata(); }

  /**
   * At least an item id or an item path is required (error 640). The id wins when both are set,
   * giving a URL such as base + "/drive/items/<id>".
   */
  public void deleteItem() {
    currentIndex = CMD_GET_ITEM;
    TextBuffer newUrl = new TextBuffer();
    newUrl.set(itemRequest.getFullUrl());
    buildItemPath(newUrl, getDrivePath(), getItemId(), getItemPath(), "", "", true, false);
    itemRequest.parseNtlmChallenge(newUrl.get());
  }

  public void downloadFile() {
    // Folders are rejected before any state is changed.
    int folderFlag = getFolderFlag();
    if (folderFlag == 1) {
      throw new ApiException(636, "The specified resource is a folder and cannot be downloaded.");
    }
    currentIndex = CMD_GET_ITEM;
    // A fresh download refuses to replace an existing local file unless overwrite is set. A
    // resumed one (startByte > 0) skips this check, because it appends to the partial file.
    if (startByte == 0) {
      boolean value = !overwrite && new File(getLocalFilePath()).exists();
      if (value) {
        throw new ApiException(610, "LocalFile exists and Overwrite is set to False.");
      }
    }
    else {
      // Unencrypted resumes append straight to the local file. Encrypted resumes append to the
      // temporary cipher file instead, which is why a download stream can't be resumed when
      // encryption is on.
      if (encryptionSalt.length() <= 0 && encryptionKey.length() <= 0 && encryptionIv.length() <= 0) {
        if (getLocalFileState() > 0)
          this.itemRequest.setAppend(true);
      }
      else {
        if (downloadStream != null) {
          throw new ApiException(648, "Resuming a download of an encrypted file to a stream is not supported.");
        }
        if (downloadTempFile.length() > 0)
          this.itemRequest.setAppend(true);
      }
    }
    TextBuffer newUrl = new TextBuffer();
    // The stored download URL is used as is only when neither an item id nor a path is set;
    // otherwise the URL is built as items/<id>/content or <path>:/content.
    if (lengthOf(getItemId()) == 0 && lengthOf(getItemPath()) == 0 && lengthOf(getDownloadUrl()) > 0) {
      newUrl.set(getDownloadUrl());
    }
    else {
      newUrl.set(itemRequest.getFullUrl());
      buildItemPath(newUrl, getDrivePath(), getItemId(), getItemPath(), "", "content", true, false);
    }
    TextBuffer oldHeaders = new TextBuffer();
    TextBuffer newHeaders = new TextBuffer();
    try {
      // Example: startByte 1000 adds "Range: bytes=1000-\r\n" after the existing headers.
      // newHeaders keeps the text from before the Range line, and the finally block puts it back
      // when that text is non-empty.
      if (startByte > 0) {
        oldHeaders.set(itemRequest.getOtherHeaders());
        newHeaders.set(itemRequest.getOtherHeaders());
        if (oldHeaders.length() > 0 && !oldHeaders.endsWith("\r\n"))
          oldHeaders.append("\r\n");
  
        oldHeaders.append("Range: bytes=");
        oldHeaders.appendNumber(startByte);
        oldHeaders.append("-\r\n");
  
        itemRequest.setOtherHeaders(oldHeaders.get());
      }
      // Encrypted content to a stream is decrypted on the fly by wrapping the caller's stream.
      // Otherwise it is written to a temporary file and decrypted after the transfer.
      if (encryptionSalt.length() > 0 || encryptionIv.length() > 0 || encryptionKey.length() > 0) {
        if (downloadStream != null) {
          ModeEngine decStream = createDecryptor();
          OutputStream myStream = downloadStream;
          EncryptingOutputStream str = new EncryptingOutputStream(myStream, decStream);
          itemRequest.setOutputStream(str);
        }
        else {
          if (downloadTempFile.length() == 0) {
            if (startByte > 0) {
              throw new ApiException(649, "DownloadTempFile must be specified when resuming download of an encrypted file.");
            }
            createTempFile(downloadTempFile);
          }
          this.itemRequest.setOutputPath(downloadTempFile.get());
        }
      }
      else {
        if (downloadStream != null)
          itemRequest.setOutputStream(downloadStream);
        else if (getLocalFileState() > 0)
          itemRequest.setOutputPath(getLocalFile().value());
      }
      this.itemRequest.setOperation(2);
      this.itemRequest.restoreOffset();
      itemRequest.sendText(newUrl.get(), 1, 1, "");
    }
    finally {
      this.itemRequest.setAppend(false);
      this.itemRequest.setOutputPath("");
      this.itemRequest.sendConnectRequest();
      if (newHeaders.length() > 0)
        itemRequest.setOtherHeaders(newHeaders.get());
      // When the request leaves the stream open, the wrapper is flushed here, so its last bytes
      // reach the caller's stream; a flush failure is reported as error 2801.
      if (itemRequest.outputStream != null && itemRequest.outputStream instanceof EncryptingOutputStream && !itemRequest.isCloseStreamAfterTransfer()) {
        try {
          itemRequest.outputStream.flush();
        } catch (Exception e) {
          throw new ApiException(2801, "Error during decryption.");
        }
      }
      itemRequest.setOutputStream((OutputStream)null);
    }
    // With no temporary file, no local file and no stream, the downloaded bytes are kept in
    // contentBuffer for getContentBuffer.
    if (downloadTempFile.length() == 0 && getLocalFileState() == 0 && downloadStream == null) {
      byte[] localContentBuffer = itemRequest.getTransferredData();
      contentBuffer.setBytes(localContentBuffer);
    }
    // Decrypts the temporary file into the local file (or into contentBuffer), then deletes it and
    // clears the name, so the next download starts without a temporary file.
    if (downloadTempFile.length() > 0) {
      processDownload(downloadTempFile.get(), false, null, 0, null);
      deleteLocalFile(downloadTempFile.get());
      downloadTempFile.clear();
    }
  }

  public void refreshItemMetadata() {
    String itemId = getItemId();
    currentIndex = CMD_GET_ITEM;
    TextBuffer newUrl = new TextBuffer();
    newUrl.set(itemRequest.getFullUrl());
    // Both branches of the ternary give getItemId(), so the id read at the start of the method is
    // the one used.
    buildItemPath(newUrl, getDrivePath(), lengthOf(itemId) > 0 ? itemId : getItemId(), getItemPath(), "", "", true, false);
    itemRequest.maskPassword(newUrl.get());
    // Rebuilds itemPath from the response's parent path and name.
    setItemFlags(0, true);
  }

  public void listChildren() {
    searchChildren("children", "");
  }

  /**
   * Both lists and searches go through searchChildren; only the action segment differs between the
   * Graph and the non-Graph API.
   */
  public void listDelta() {
    searchChildren((useGraph ? "delta" : "view.delta"), "" );
  }

  public void searchItems(String searchString) {
    searchChildren((useGraph ? "search" : "view.search"), searchString);
  }

  public void moveItem(String parentId) {
    transferItem(parentId, "", false);
  }

  public void updateItemMetadata() {
    // Sends a metadata update guarded by If-Match when an eTag is known, puts the original headers
    // back, then runs the upload path with isUpdate set and the eTag as ifMatch.
    currentIndex = CMD_GET_ITEM;
    TextBuffer newUrl = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    TextBuffer newHeaders = new TextBuffer();
    TextBuffer data = new TextBuffer();
    newUrl.set(this.itemRequest.getFullUrl());
    buildItemPath(newUrl, getDrivePath(), getItemId(), getItemPath(), "", "", true, false);
    newHeaders.set(itemRequest.getOtherHeaders());
    // When an eTag is present, the request carries it as If-Match.
    if (lengthOf(getItemETag()) > 0) {
      oldHeaders.set(itemRequest.getOtherHeaders());
      if (oldHeaders.length() > 0 && !oldHeaders.endsWith("\r\n"))
        oldHeaders.append("\r\n");

      oldHeaders.append("If-Match: ");
      oldHeaders.append(getItemETag());
      oldHeaders.append("\r\n");

      itemRequest.setOtherHeaders(oldHeaders.get());
    }

    // Here we create the JSON object to send:
    // name
    // description
    // parentReference
    //   id [or path]

    // Name is always written
    data.append("{\r\n\"name\": \"");
    data.append(getItemName());
    data.append("\"");

    // Description may be blank
    if (lengthOf(getDescription()) > 0) {
      data.append(",\r\n");
      data.append("\"description\": \"");
      data.append(getDescription());
      data.append("\"\r\n");
    }

    // Parent Id or Parent Path
    if (lengthOf(getParentId()) > 0 || lengthOf(getParentPath()) > 0) {
      data.append(",\r\n");
      data.append("\"parentReference\": {\r\n");

      if (lengthOf(getParentId()) > 0) {
        data.append("\"id\": \"");
        data.append(getParentId());
        data.append("\"\r\n");
      }
      else {
        data.append("\"path\": \"");
        data.append(getParentPath());
        data.append("\"\r\n");
      }
      data.append("}\r\n");
    }
    data.append("}\r\n");

    itemRequest.setOperation(0);
    itemRequest.sendText(newUrl.get(), 5, 5, data.get());
    itemRequest.setOtherHeaders(newHeaders.get());

    uploadFileInternal(getParentId(), getParentPath(), getItemName(), getItemETag(), true);
  }


  /**
   * Needs copyStatusUrl, which a prior copyItem fills from the Location header; otherwise it
   * raises error 643.
   */
  public void pollCopyStatus() {
    if (copyStatusUrl.length() == 0)
      throw new ApiException(643, "CopyStatusURL must be specified before calling this method.");

    itemRequest.setOperation(0);
    itemRequest.sendText(copyStatusUrl.get(), 1, 1, "");
    copyStatus.set(itemRequest.getEntryValue("status"));
    copyPercent.set(itemRequest.getEntryValue("percentageComplete"));
    // A response without a status field is read as a finished copy, with status "completed" and
    // percent "100.0".
    if (copyStatus.length() == 0) {
      copyStatus.set("completed");
      copyPercent.set("100.0");
    }
  }

  public String createFolder(String folderName) {
    currentIndex = CMD_GET_ITEM;
    TextBuffer newUrl = new TextBuffer();
    newUrl.set(itemRequest.getFullUrl());
    // Lists into the parent: with no parent id or path the URL becomes base +
    // "/drive/root/children"; with parent id P it becomes base + "/drive/items/P/children".
    buildItemPath(newUrl, getDrivePath(), getParentId(), getParentPath(), "", "children", false, true);
    itemRequest.checkJdk(-1);
    itemRequest.setEntryValue("name", folderName, true);
    itemRequest.clearEntryValue("folder", true);

    itemRequest.addEntry(newUrl.get(), attributes, true);

    // Refreshes itemPath from the new item's response, so getResultPath returns parent path + "/"
    // + folder name.
    setItemFlags(0, true);
    return getItemId();
}

  public String uploadFile(String localFileName) {
    // An empty argument falls back to the name set through setRemoteFileName.
    if (lengthOf(localFileName) == 0)
      localFileName = remoteFileName.getValue();
    uploadFileInternal(getParentId(), getParentPath(), localFileName, "", false);
    return getItemId();
  }

  public String createSharingLink(boolean readOnly) {
    currentIndex = CMD_GET_ITEM;
    TextBuffer newUrl = new TextBuffer();
    TextBuffer data = new TextBuffer();

    newUrl.append(itemRequest.getFullUrl());
    // Example: with the Graph API and item id X, the URL becomes base +
    // "/me/drive/items/X/createLink".
    buildItemPath(newUrl, getDrivePath(), getItemId(), getItemPath(), "", (useGraph ? "createLink" : "action.createLink"), true, false);

    data.append("{ \"type\": \"");
    // readOnly chooses a "view" link; false chooses "edit".
    data.append(readOnly ? "view" : "edit");
    data.append("\" }");
    itemRequest.setOperation(0);
    itemRequest.sendText(newUrl.get(), 2, 2, data.get());
    itemRequest.setResultCodeFlag(0, true);
    return itemRequest.maskHeaders("link","webUrl");
  }

  /**
   * Needs an open session URL (error 643 otherwise). Under the Graph API the node name is blanked
   * for the request and restored on both the success path and the error path.
   */
  public void cancelUploadSession() {
    if (resumeUrl.length() == 0)
      throw new ApiException(643, "ResumeURL must be specified before calling this method.");
    TextBuffer oldNode = new TextBuffer();
    if (useGraph) {
      oldNode.set(getNodeName());
      setNameOnChildren("");
    }
    itemRequest.setOperation(2);
    try {
      itemRequest.sendText(resumeUrl.get(), 3, 6, "");
    }
    catch (ApiException e) {
      if (useGraph)
        setNameOnChildren(oldNode.get());
      
      throw e;
    }
  
    if (useGraph)
      setNameOnChildren(oldNode.get());
    // The session URL and expiry are cleared only after the request succeeds, so a failed cancel
    // can be retried.
    resumeUrl.clear();
    uploadExpiry.clear();
  }

  /**
   * Reads the server's view of an open upload session and sets startByte to the first byte it
   * still expects, so the next chunked upload continues from there.
   */
  public void refreshUploadStatus() {
    if (resumeUrl.length() == 0)
      throw new ApiException(643, "ResumeURL must be specified before calling this method.");

    TextBuffer nodeValue = new TextBuffer();
    TextBuffer oldNode = new TextBuffer();
    if (useGraph) {
      oldNode.set(getNodeName());
      setNameOnChildren("");
    }
    itemRequest.setOperation(0);
    try {
    itemRequest.sendText(resumeUrl.get(), 1, 1, "");
    }
    catch (ApiException e) {
      if (useGraph)
        setNameOnChildren(oldNode.get());
      
      throw e;
    }
    if (useGraph)
      setNameOnChildren(oldNode.get());

    uploadExpiry.set(itemRequest.getEntryValue("expirationDateTime"));
    SignerBase2 ranges = itemRequest.findEntry("nextExpectedRanges");
    if (ranges != null) {
      SignerBase2 startRange = ranges.getChild(0);
      if (startRange != null)
        nodeValue.set(startRange.getValue());
    }
    // Example: a first expected range of "10485760-26214399" is cut at '-' and gives startByte
    // 10485760. No ranges at all gives 0.
    if (nodeValue.length() > 0) {
      int pos = nodeValue.indexOfChar('-');
      if (pos != -1)
        nodeValue.keepRange(0, pos);
      startByte = nodeValue.toLong();
    }
    else {
      startByte = 0;
    }
    itemRequest.checkJdk(-1);
    itemRequest.entries.setSize(0);
  }

  /**
   * A non-null stream clears the local file path, so uploads read from the stream.
   */
  public void setUploadStream(InputStream value) throws ApiException {
    uploadStream = value;
    if (value != null)
      setLocalFilePath("");
  }

  public void setDownloadStream(OutputStream value) throws ApiException {
    downloadStream = value;
    if (value != null)
      setLocalFilePath("");
  }




  /**
   * currentIndex, set by the operation that just ran, decides whether item fields or drive fields
   * are refreshed and reported.
   */
  @Override
  public void onOperationComplete( int statusCode ) {
    if( currentIndex == CMD_GET_ITEM ) {
      setItemFlags(statusCode);
      reportItem(getItemId(), getItemName(), getDescription(), 
      getFolderFlag(), getLastModified(), getItemSize());
    } else if (currentIndex == CMD_GET_DRIVE) {
        selectPlatform(statusCode);
        reportStatus(getDriveId(), getDriveTypeCode(), getDriveOwnerId(), getDriveOwnerName());
      }
  }


  /**
   * Null or empty names are ignored, and a failed delete is silently swallowed.
   */
  public void deleteLocalFile(String fileName) {
    if (fileName == null || fileName.length() == 0 )
      return;

    try {
      new File(fileName).delete();
    } catch (Exception e) {

    }
  }

  /**
   * Used for both directions. When encrypt is set, the source is the stream, else the buffer if
   * srcSize > 0, else the local file, and the cipher output goes to fileName. When decrypting,
   * fileName is the input and the output goes to the local file if one is set, or into
   * contentBuffer.
   */
  private void processDownload(String fileName, boolean encrypt, byte[] srcBuf, int srcSize, InputStream srcStr) {
    KeySizeSetting cipher = new KeySizeSetting(null, lock);
    if (encrypt) {
      if (srcStr != null) {
        cipher.setCloseInputAfter(itemRequest.isCloseStreamAfterTransfer());
        cipher.setInputStream(srcStr);
        cipher.setOutputFile(fileName);
      }
      else if (srcSize > 0) {
        cipher.setInputData(srcBuf);
        cipher.setOutputFile(fileName);
      }
      else {
        cipher.setInputFile(getLocalFileName());
        cipher.setOutputFile(fileName);
      }
    }
    else {
      cipher.setInputFile(fileName);
      if (getLocalFileState() > 0) {
        cipher.setOverwrite(isOverwrite());
        cipher.setOutputFile(getLocalFileName());
      }
    }
    cipher.setAlgorithm(reset());

    // A salt takes precedence: the cipher gets it directly, and the key and IV fields are not
    // used.
    if (encryptionSalt.length() > 0) {
      cipher.setSalt(getEncryptionSalt());
    }
    else {
      TextBuffer iv = new TextBuffer();
      TextBuffer key = new TextBuffer();
      // The stored IV and key text is decoded by decryptKeyMaterial before it reaches the cipher.
      decryptKeyMaterial(this.encryptionIv.getBytes(), iv);
      decryptKeyMaterial(this.encryptionKey.getBytes(), key);

      cipher.setIv(iv.getBytes());
      cipher.setKey(key.getBytes());
    }

    if (encrypt) {
      cipher.encrypt();
    }
    else {
      cipher.decrypt();
      if (getLocalFileState() == 0) {
        byte[] buf = cipher.getOutputData();
        contentBuffer.setBytes(buf);
      }
    }

    cipher.setOverwrite(false);
  }

  /**
   * Always returns 0. A decode failure clears value before the exception is rethrown, so the
   * caller never gets partial key material.
   */
  private int decryptKeyMaterial(byte[] svEnc, TextBuffer value) {
    int result = 0;

    CipherDecoder decoder = new CipherDecoder(null, new Object());
    decoder.setEncodeMode(false);

    decoder.setInput(svEnc);
    decoder.setFormat(8);
    try {
      decoder.decode();
    }
    catch (ApiException e) {
      value.set("");
      throw e;
    }
    value.setBytes(decoder.getOutput());
    return result;
  }

  /**
   * Uses the key and IV only when both are set, decoding them. Otherwise it derives them from the
   * salt used as a password, with the buffer sizes taken from encryptionMode; for example,
   * SP_AES_256 gives a 32-byte key and a 16-byte IV.
   */
  private void deriveKeyAndIv(TextBuffer key, TextBuffer iv) {
    EvpKeyDerivation kdf = new EvpKeyDerivation();
    byte[] sKey = null;
    byte[] sIV = null;
    if (encryptionKey.length() > 0 && encryptionIv.length() > 0) {
      decryptKeyMaterial(encryptionKey.getBytes(), key);
      decryptKeyMaterial(encryptionIv.getBytes(), iv);
    }
    else {
      kdf.setPassword(encryptionSalt.get());
      // key and IV sizes per algorithm
      if (encryptionMode == SP_AES_256) {
        sKey = new byte[32];
        sIV = new byte[16];
      } else if (encryptionMode == SP_TRIPLE_DES) {
        sKey = new byte[56];
        sIV = new byte[8];
      } else if (encryptionMode == SP_AES_128) {
        sKey = new byte[16];
        sIV = new byte[8];
      } else if (encryptionMode == SP_DES) {
        sKey = new byte[8];
        sIV = new byte[8];
      } else if (encryptionMode == SP_RC2) {
        sKey = new byte[16];
        sIV = new byte[8];
      } else if (encryptionMode == SP_SMS4) {
        sKey = new byte[16];
        sIV = new byte[8];
      } else if (encryptionMode == SP_ARIA) {
        sKey = new byte[128];
        sIV = new byte[0];
      } else if (encryptionMode == SP_AES_128_CFB) {
        sKey = new byte[16];
        sIV = new byte[8];
      } else if (encryptionMode == SP_RIJNDAEL) {
        sKey = new byte[24];
        sIV = new byte[8];
      } else if (encryptionMode == SP_RIJNDAEL_128) {
        sKey = new byte[32];
        sIV = new byte[16];
      }
      // A failure while deriving the key is reported as error 2801.
      try {
        kdf.deriveKey(10, sKey, sIV, false);
        key.setBytes(sKey);
        iv.setBytes(sIV);
      } catch (Exception e) {
        throw new ApiException(2801, "Error setting Key and IV.");
      }
    }
  }

  /**
   * Picks a cipher engine for encryptionMode from the derived key and IV; an algorithm code with
   * no matching branch leaves decryptor null and raises error 2801.
   */
  private ModeEngine createDecryptor() {
    TextBuffer key = new TextBuffer();
    TextBuffer iv = new TextBuffer();
    deriveKeyAndIv(key, iv);
    ModeEngine decryptor = null;
    if (encryptionMode == SP_AES_256) {
      decryptor = new AesCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_TRIPLE_DES) {
      decryptor = new TableCipherStream(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_AES_128) {
      decryptor = new CipherBlockStream2(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_DES) {
      decryptor = new IntKeyBlockStream(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_RC2) {
      decryptor = new Rc2Stream(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_SMS4) {
      decryptor = new IntKeyBlockCipher(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_ARIA) {
      decryptor = new CipherBlockEngine(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_AES_128_CFB) {
      decryptor = new KeyedCipherStream4(key.getBytes(), iv.getBytes(), 1, 2, 0x40);
    } else if (encryptionMode == SP_RIJNDAEL) {
      decryptor = new BlockModeCipherC(key.getBytes(), iv.getBytes(), 1, 2);
    } else if (encryptionMode == SP_RIJNDAEL_128) {
      decryptor = new BlockCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
    }
  
    if (decryptor == null)
      throw new ApiException(2801, "Error creating decryption engine.");
    return decryptor;
  }


  /**
   * The file created by TempFileFactory is deleted at once, and only its unique absolute path is
   * kept, for the download or encryption step to create later.
   */
  public void createTempFile(TextBuffer tmp) {
    File f = TempFileFactory.create(getTempPath());
    String fileName = f.getAbsolutePath();
    f.delete();
    tmp.set(fileName);
  }
    
  /**
   * A bare entry returns the current value. An entry carrying a value sets it and returns "".
   * CopyStatusURL and DriveName have no setter branch, so assigning them does nothing, and keys
   * not matched here go to the parent class.
   */
  @Override
  protected String getSetting(ConfigEntry entry) throws ApiException {
    if (entry.matchesKey("UseChunkedEncoding")) {
      if( entry.isBare())
        return chunkedEncoding ? "True" : "False";
      else
        chunkedEncoding = entry.getBoolean();
    } else if( entry.matchesKey("FragmentSize")) {
      if (entry.isBare())
        return "" + fragmentSize;
      else
        fragmentSize = entry.getInt();
    } else if( entry.matchesKey("RenameIfExists")) {
      if (entry.isBare())
        return renameIfExists ? "True" : "False";
      else
        renameIfExists = entry.getBoolean();
    } else if( entry.matchesKey("UploadExpDate")) {
      if (entry.isBare())
        return uploadExpiry.get();
      else
        uploadExpiry.set(entry.getValue());
    } else if( entry.matchesKey("EncryptionKey")) {
      if (entry.isBare())
        return getEncryptionKey();
      else
        setEncryptionKey(entry.getValue());
    } else if( entry.matchesKey("EncryptionIV")) {
      if (entry.isBare())
        return getEncryptionIv();
      else
        setEncryptionIv(entry.getValue());
    } else if( entry.matchesKey("TempPath")) {
      if (entry.isBare())
        return getTempPath();
      else
        setTempPath(entry.getValue());
    } else if( entry.matchesKey("DownloadTempFile")) {
      if (entry.isBare())
        return downloadTempFile.get();
      else
        downloadTempFile.set(entry.getValue());
    } else if( entry.matchesKey("CopyStatusURL")) {
      if (entry.isBare())
        return copyStatusUrl.get();
    } else if( entry.matchesKey("UseGraphAPI")) {
      // Setting this also replaces the base URL on both requests with the Graph or the default
      // endpoint, discarding any URL set through setBaseUrl.
      if (entry.isBare())
        return useGraph ? "True" : "False";
      else
        setUseGraphApi(entry.getBoolean());
    } else if( entry.matchesKey("ListGroupDrives")) {
      if (entry.isBare())
        return listGroupDrives ? "True" : "False";
      else
        listGroupDrives = entry.getBoolean();
    } else if( entry.matchesKey("GroupId")) {
      if (entry.isBare())
        return groupId.get();
      else
        groupId.set(entry.getValue());
    } else if( entry.matchesKey("DefaultDrive")) {
      if (entry.isBare())
        return getDriveType();
      else
        setDriveType(entry.getValue());
    } else if( entry.matchesKey("DriveName")) {
      if (entry.isBare())
        return getDriveName();
    } else
      return super.getSetting(entry);

    return "";
  }

  // Private methods

  private void searchChildren(String reqType, String searchString) {
    // Example: searchItems("report") under the Graph API with no parent gives base +
    // "/me/drive/root/search(q='report')". The non-Graph API gives base +
    // "/drive/root/view.search?q=report". The URL is set only for the listing and put back
    // afterwards.
    currentIndex = CMD_GET_ITEM;
    TextBuffer oldUrl = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    oldUrl.set(itemRequest.getFullUrl());
    newUrl.set(itemRequest.getFullUrl());

    buildItemPath(newUrl, getDrivePath(), getParentId(), getParentPath(), "", reqType, false, true);
    if (lengthOf(searchString) > 0) {
      newUrl.append((useGraph ? "(q='" : "?q="));
      newUrl.appendEncoded(searchString);
      if (useGraph)
        newUrl.append("')");
    }
    itemRequest.setUrl(newUrl.get());
    itemRequest.listWithParams(attributes, getMaxResults());
    itemRequest.setUrl(oldUrl.get());
    setItemFlags(0, true);
  }

  /**
   * Shorthand for the full builder with oldRootSyntax off, so action segments after a path get the
   * ":" separator.
   */
  private void buildItemPath(TextBuffer url, String driveType, String itemId, String itemPath, String leafName, String newRoot, boolean isRequired, boolean isBuildFromItem) {
    buildItemPathWithSuffix(url, driveType, itemId, itemPath, leafName, newRoot, isRequired, isBuildFromItem, false);
  }

  /**
   * Appends to url, in order: an item address (drive path + "/items/<id>", or the item path), or,
   * when neither is set, the drive path plus "root" if isBuildFromItem. Then an optional leaf
   * name, then an optional action segment, with ":" marking where a path ends and an action
   * begins. Each step inserts "/" only if url doesn't already end with one.
   */
  private void buildItemPathWithSuffix(TextBuffer url, String driveType, String itemId, String itemPath, String leafName, String newRoot, boolean isRequired, boolean isBuildFromItem, boolean oldRootSyntax) {
    if (isRequired && lengthOf(itemId) == 0 && lengthOf(itemPath) == 0)
     throw new ApiException(640, "ResourceId or ResourcePath must be specified.");
     // prefix path with the drive path when an item id is provided
    boolean useColon = false;
    if (lengthOf(itemId) > 0) {
      if (lengthOf(driveType) > 0) {
        if (!url.endsWith("/"))
          url.append("/");

        url.append(driveType);
      }
      if (!url.endsWith("/"))
        url.append("/");

        url.append("items/");
        url.appendEncoded(itemId);
    }
    else if (lengthOf(itemPath) > 0) {
      if (!url.endsWith("/"))
        url.append("/");
      TextBuffer tmp = new TextBuffer();
      tmp.set(itemPath);
      // A leading "/" is dropped because the builder adds its own separator.
      if (tmp.startsWith("/") )
        tmp.dropPrefix(1);
  
      // A path ending in "root:" with no leaf is cut at its first ':', so the URL addresses the
      // root itself with no colon. Any other path sets useColon, so a later action follows ':'.
      if (!tmp.endsWith( "root:") || lengthOf(leafName) > 0) {
        useColon = true;
      }
      else {
        tmp.keepRange(0, tmp.positionOfChar(':'));
      }
      url.appendEncoded(tmp.get());
    }

    if (lengthOf(itemId) == 0 && lengthOf(itemPath) == 0) {
      if (!url.endsWith("/"))
        url.append("/");
  
      url.append(driveType);
      if (isBuildFromItem) {
        if (!url.endsWith("/"))
          url.append("/");
  
        url.appendEncoded("root");
      }
    }

    // Example for an upload of a.txt with no parent: after base + "/drive/root", this adds ":" and
    // "/a.txt", and a "content" action then adds ":/content", giving base +
    // "/drive/root:/a.txt:/content".
    if (lengthOf(leafName) > 0) {
      if (lengthOf(itemId) > 0 || lengthOf(itemPath) == 0) {
        url.append(":");
        useColon = true;
      }
      if (!url.endsWith("/"))
        url.append("/");
      url.appendEncoded(leafName);
    }

    if (lengthOf(newRoot) > 0) {
      if (!oldRootSyntax && useColon)
        url.append(":");
      if (!url.endsWith("/") )
        url.append("/");
      url.appendEncoded(newRoot);
    }
  }

  /**
   * Copy and move share this builder. A copy adds a "Prefer: respond-async" header and the copy
   * action segment. A move posts the body straight to the item URL, and only a copy includes the
   * new name.
   */
  private void transferItem(String parentId, final String newName, final boolean itemCopy) {
    currentIndex = CMD_GET_ITEM;
    TextBuffer oldHeaders = new TextBuffer();
    TextBuffer newHeaders = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    TextBuffer data = new TextBuffer();

    if (itemCopy) {
      newHeaders.set(itemRequest.getOtherHeaders());
      oldHeaders.set(itemRequest.getOtherHeaders());
      if (oldHeaders.length() > 0 && !oldHeaders.endsWith("\r\n"))
          oldHeaders.append("\r\n");
      oldHeaders.append("Prefer: respond-async\r\n");
      itemRequest.setOtherHeaders(oldHeaders.get());
    }

    newUrl.append(itemRequest.getFullUrl());
    buildItemPath(newUrl, getDrivePath(), getItemId(), getItemPath(), "", itemCopy ? (useGraph ? "copy" : "action.copy") : "", true, false);

    data.append("{\r\n\"parentReference\": {\r\n\"id\": \"");
    data.append(parentId);
    data.append("\"\r\n}\r\n");
    if (itemCopy && lengthOf(newName) > 0) {
      data.append(",\r\n\"name\": \"");
      data.append(newName);
      data.append("\"\r\n");
    }
    data.append("\r\n}\r\n");

    itemRequest.setOperation(0);
    itemRequest.sendText(newUrl.get(), itemCopy ? 10 : 5, itemCopy ? 2 : 5, data.get());
    if (itemCopy)
      itemRequest.setOtherHeaders(newHeaders.get());

    copyStatusUrl.set(itemRequest.getResponseHeaders());
    if (copyStatusUrl.indexOf( "Location:") >= 0) {
      copyStatusUrl.dropPrefix(copyStatusUrl.indexOf("Location:") + lengthOf("Location:"));
      copyStatusUrl.keepRange(0, copyStatusUrl.indexOfChar('\r'));
      copyStatusUrl.trim();
    }
  }

  /**
   * Source priority: the upload stream when no file name is passed, then the passed file name,
   * then the local file path, then contentBuffer. With no source at all, an overwrite returns
   * quietly, and anything else raises error 641.
   */
  private void uploadSimple(String parentId, String parentPath, String itemPath, boolean overwrite, boolean forceRename, boolean renameIfExists, String localFileName) {
    if (uploadStream == null && getLocalFileState() <= 0 && contentBuffer.size() == 0){
      if (overwrite)
        return;
      else
        throw new ApiException(641, "Cannot upload an empty file.");
    }
    TextBuffer oldNode = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    oldNode.set(itemRequest.getFullUrl());
    newUrl.set(itemRequest.getFullUrl());
    oldHeaders.set(itemRequest.getContentType());
    buildItemPath(newUrl, getDrivePath(), parentId, parentPath, itemPath, "content", false, true);
    // forceRename asks the server to rename on a name clash, and renameIfExists being false asks
    // it to fail. When neither applies, no conflict parameter is sent.
    if (forceRename) {
      newUrl.append("?");
      newUrl.appendEncoded(useGraph ? "@microsoft.graph.conflictBehavior" : "@name.conflictBehavior");
      newUrl.append("=rename");
    }
    else {
      if (!renameIfExists) {
        newUrl.append("?");
        newUrl.appendEncoded(useGraph ? "@microsoft.graph.conflictBehavior" : "@name.conflictBehavior");
        newUrl.append("=fail");
      }
    }
    itemRequest.setContentType("application/octet-stream");
    itemRequest.setOperation(0);
    itemRequest.setUseChunked(chunkedEncoding);
    if (uploadStream != null && localFileName.length() == 0) {
        itemRequest.setInputStream(uploadStream);
        itemRequest.sendText(newUrl.get(), 4, 5, "");
    }
    else if (lengthOf(localFileName) > 0){
        itemRequest.setInputPath(localFileName);
        itemRequest.sendText(newUrl.get(), 4, 5, "");
    }
    else if (getLocalFileState() > 0) {
      itemRequest.setInputPath(getLocalFilePath());
      itemRequest.sendText(newUrl.get(), 4, 5, "");
    }
    else if (contentBuffer.size() > 0) {
      itemRequest.sendBytes(newUrl.get(), 4, 5, contentBuffer.getBytes());
    }
    // Chunking, input, content type and URL are put back so the next request on itemRequest starts
    // clean; this restore is skipped if the send throws.
    itemRequest.setUseChunked(false);
    itemRequest.setInputStream((InputStream)null);
    itemRequest.setInputPath("");
    itemRequest.setContentType(oldHeaders.get());
    itemRequest.setUrl(oldNode.get());
  }

  private void createUploadSession(String parentId, String parentPath, String itemPath, String ifMatch, boolean overwrite, boolean renameIfExists) {
    TextBuffer oldUrl = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    TextBuffer data = new TextBuffer();
    TextBuffer newHeaders = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    newUrl.set(itemRequest.getFullUrl());
    oldUrl.set(itemRequest.getFullUrl());
    oldHeaders.append(itemRequest.getOtherHeaders());
    newHeaders.append(itemRequest.getOtherHeaders());
    buildItemPath(oldUrl, getDrivePath(), parentId, parentPath, itemPath, (useGraph ? "createUploadSession" : "upload.createSession"), false, true);
    // The request body sets a conflict behaviour (rename, replace or fail from the two flags) and
    // the item name.
    data.append(useGraph ? "{\r\n\"item\": {\r\n\"@microsoft.graph.conflictBehavior\": \"" : "{\r\n\"item\": {\r\n\"@name.conflictBehavior\": \"");
    if (overwrite) {
      data.append("rename");
    }
    else {
      if (renameIfExists)
        data.append("replace");
      else
        data.append("fail");
    }
    data.append("\",\r\n");
    data.append("\"name\": \"");
    data.append(itemPath);
    data.append("\"\r\n}\r\n}\n");
    if (lengthOf(ifMatch) > 0) {
      if (newHeaders.length() > 0 && !newHeaders.endsWith("\r\n"))
          newHeaders.append("\r\n");
      newHeaders.append("If-Match: ");
      newHeaders.append(ifMatch);
      newHeaders.append("\r\n");
      itemRequest.setOtherHeaders(newHeaders.get());
    }
    itemRequest.setOperation(0);
    itemRequest.sendText(oldUrl.get(), 4, 2, data.get());
    itemRequest.setOtherHeaders(oldHeaders.get());
    itemRequest.setUrl(newUrl.get());

    // The session URL returned by the server is stored for the chunk uploads; a response without
    // one raises error 642.
    resumeUrl.set(itemRequest.getEntryValue("uploadUrl"));
    uploadExpiry.set(itemRequest.getEntryValue("expirationDateTime"));
    if (resumeUrl.length() == 0)
      throw new ApiException(642, "Cannot get resumable URL.");
  }

  private void uploadChunk(InputStream curStr, long totalSize, String localFileName) {
    // Example: with a total of 26214400 and startByte 20971520, 5242880 bytes remain, which is
    // less than fragmentSize, so this chunk is 5242880 bytes.
    int iSize = (int) (totalSize - startByte > (long)fragmentSize ? fragmentSize : totalSize - startByte);
    DynamicByteBuffer newBuf = new DynamicByteBuffer();
    int filled = iSize;
    if (uploadStream != null || getLocalFileState() > 0 || lengthOf(localFileName) > 0) {
      // Reads repeatedly until the full chunk length has arrived, because a single read may return
      // fewer bytes. An early end of data is an error rather than a short chunk.
      while (filled > 0) {
        byte[] buf = new byte [iSize];
        int bytesRead = 0;
        try {
          // read no more than what is left of this chunk
          bytesRead = curStr.read(buf, 0, filled);
        } catch ( IOException e ) {
          if (uploadStream != null)
            throw new ApiException(651, "Error when reading stream: " + ApiException.messageOf(e));
          else
            throw new ApiException(645, "Error when reading file: " + ApiException.messageOf(e));
        }
        if (bytesRead < 0) {
          if (uploadStream != null)
            throw new ApiException(651, "Error when reading stream: unexpected end of data.");
          else
            throw new ApiException(645, "Error when reading file: unexpected end of data.");
        }
        newBuf.append(buf,bytesRead);
        filled -= bytesRead;
      }
    }
    else {
      newBuf.set(contentBuffer.bytesFrom((int)startByte), iSize);
    }
    TextBuffer oldContentType = new TextBuffer();
    TextBuffer newUrl = new TextBuffer();
    TextBuffer oldHeaders = new TextBuffer();
    TextBuffer newHeaders = new TextBuffer();
    oldContentType.set(itemRequest.getContentType());
    newHeaders.set(itemRequest.getFullUrl());
    oldHeaders.append(itemRequest.getOtherHeaders());

    // Replaces the custom headers entirely for this request. The example above sends
    // "Content-Range: bytes 20971520-26214399/26214400".
    newUrl.set("Content-Length: ");
    newUrl.appendNumber((long)iSize);
    newUrl.append("\r\n");
    newUrl.append("Content-Range: bytes ");
    newUrl.appendNumber(startByte);
    newUrl.appendChar('-');
    newUrl.appendNumber(startByte + iSize - 1L);
    newUrl.appendChar('/');
    newUrl.appendNumber(totalSize);
    newUrl.append("\r\n");
    itemRequest.setOtherHeaders(newUrl.get());
    itemRequest.setContentType("application/octet-stream");
    itemRequest.setOperation(0);
    itemRequest.sendBytesLength(resumeUrl.get(), 4, 5, newBuf.getBytes(), newBuf.size());
    itemRequest.setInputPath("");
    itemRequest.setContentType(oldContentType.get());

    itemRequest.setOtherHeaders(oldHeaders.get());
    itemRequest.setUrl(newHeaders.get());
    // startByte advances only after the send returns, so a failed chunk leaves it at that chunk's
    // start for a later resume.
    startByte += iSize;
  }

  /**
   * Opens a session unless resumeUrl already holds one, skips the source forward to startByte,
   * then sends chunks until startByte reaches the size, reporting progress after each chunk.
   * Success resets the offset, the counters and the session fields.
   */
  private void uploadInChunks(String parentId, String parentPath, String itemPath, String ifMatch, boolean overwrite, boolean renameIfExists, boolean forceRename, String localFileName) {
    long fileSize = lengthOf(localFileName) == 0 ? getLocalSize() : getFileSize(localFileName);
    // An empty source returns quietly when overwrite is set and raises error 641 otherwise, before
    // any session is opened.
    if (fileSize == 0) {
      if (overwrite)
        return;
      else
        throw new ApiException(641, "Cannot upload an empty file.");
    }
    if (resumeUrl.length() == 0)
      createUploadSession(parentId, parentPath, itemPath, ifMatch, renameIfExists, forceRename);

    FileInputStream inStr = null;
    if (uploadStream == null && (getLocalFileState() > 0 || lengthOf(localFileName) > 0)) {
      String fileName = lengthOf(localFileName) > 0 ? localFileName : getLocalFilePath();
      if (!new File(fileName).exists())
        throw new ApiException(644, "Cannot open file \"" + fileName + "\" for reading.");
      try {
        inStr = new FileInputStream(fileName);
        if (startByte > 0) {
          inStr.skip(startByte);
        }
      } catch (Exception e) {
        throw new ApiException(644, "Cannot open file \"" + fileName + "\" for reading.");
      }
    }
    else {
      if (uploadStream != null && startByte > 0) {
        try {
          uploadStream.skip(startByte);
        } catch (Exception e) {
          throw new ApiException(651, "Could not seek upload stream to StartByte.");
        }
      }
    }
    // Example: 26214400 bytes with a fragmentSize of 10485760 gives 2 full chunks plus 1 partial,
    // so 3; a startByte of 10485760 makes chunkIndex 1.
    chunkCount = (int)(fileSize / fragmentSize) + ((fileSize % fragmentSize == 0)?0:1);
    chunkIndex = (int)(startByte/ fragmentSize);

    TextBuffer oldNode = new TextBuffer();
    TextBuffer oldUrl = new TextBuffer();
    if (useGraph) {
      oldNode.set(getNodeName());
      setNameOnChildren("");
    }
    oldUrl.set(itemRequest.getOtherHeaders());

    while (startByte < fileSize) {
      try {
        uploadChunk(uploadStream != null ? uploadStream : inStr, fileSize, localFileName);
      }
      catch (ApiException e) {
        if (useGraph)
          setNameOnChildren(oldNode.get());
        itemRequest.setOtherHeaders(oldUrl.get());
        if (uploadStream == null && getLocalFileState() > 0) {
          try {
            inStr.close();
          } catch (IOException e1) {
          }
        }
        throw e;
      }
      chunkIndex++;
      boolean[] cancel = new boolean[2];
      cancel[0] = false;
      onChunkProgress(chunkIndex, chunkCount, cancel);
      // The callback's cancel flag stops the upload after the current chunk, also keeping the
      // session for a resume.
      if (cancel[0]) {
        if (useGraph)
          setNameOnChildren(oldNode.get());
        itemRequest.setOtherHeaders(oldUrl.get());
        if (uploadStream == null && getLocalFileState() > 0) {
          try {
            inStr.close();
          } catch (IOException e) {
          }
        }
        throw new ApiException(647, "Upload was aborted by user.");
      }
    }
    startByte = 0;
    chunkIndex = 0;
    chunkCount = 0;
    if (useGraph)
      setNameOnChildren(oldNode.get());
    resumeUrl.clear();
    uploadExpiry.clear();
    // Here we close the InputStream if it was passed in
    TextBuffer tmpVal = new TextBuffer();
    // A caller's upload stream is closed only when the CloseStreamAfterTransfer setting is "true";
    // a file opened here is closed whenever a local file path is set.
    tmpVal.set(config("CloseStreamAfterTransfer"));
    if (uploadStream != null && tmpVal.matches("true")) {
      try {
        uploadStream.close();
      } catch (Exception e) {
        throw new ApiException(651, "Error when closing stream: " + ApiException.messageOf(e));
      }
    }
    if (getLocalFileState() > 0) {
      try {
        inStr.close();
      } catch (IOException e) {
        throw new ApiException(645, "Error when closing file: " + ApiException.messageOf(e));
      }
    }
  }

  /**
   * tmp stays empty unless encryption is on, so the upload helpers fall back to the stream, local
   * file or buffer. With encryption, the data is first encrypted into tmp, the upload sends that
   * file, and the finally block deletes it.
   */
  private void uploadFileInternal(String parentId, String parentPath, String itemPath, String ifMatch, boolean isUpdate) {
    currentIndex = CMD_GET_ITEM;
    boolean useTempFile = false;
    TextBuffer tmp = new TextBuffer();
    checkLocalFileExists();
    if ((getLocalSize() > 0 || uploadStream != null)
      && (encryptionSalt.length() > 0 ||
          encryptionKey.length() > 0 ||
          encryptionIv.length() > 0) ) {
        useTempFile = true;
        createTempFile(tmp);
        processDownload(tmp.get(), true, contentBuffer.getBytes(), contentBuffer.size(), uploadStream);
    }
    try {
      // isUpdate remaps the flags: an update never renames when a name already exists and always
      // passes true in place of overwrite.
      if (resuming)
        uploadInChunks(parentId, parentPath, itemPath, ifMatch, isUpdate, isUpdate ? false : renameIfExists, isUpdate ? true : overwrite, tmp.get());
      else
        uploadSimple(parentId, parentPath, itemPath, isUpdate, isUpdate ? false : renameIfExists, isUpdate ? true : overwrite, tmp.get());
    }
    catch (ApiException e) {
      throw e;
    }
    finally {
      if (useTempFile)
        deleteLocalFile(tmp.get());
      itemRequest.setInputPath("");
    }
  }

  /**
   * Size of the upload source: stream.available() for a stream (0 if that throws), otherwise the
   * buffer length, otherwise the local file's length, or 0 when the file is missing.
   */
  private long getLocalSize() {
    if (uploadStream != null) {
      try {
        return uploadStream.available();
      } catch (IOException e) {
      }
    }
    else {
      if (contentBuffer.size() != 0)
        return contentBuffer.size();
      else if (getLocalFileState() != 0) {
        File f1 = new File(getLocalFilePath());
        if (!f1.exists())
          return 0;
        else
          return f1.length();
      }
    }
    return 0;
}

  /**
   * Fails early with error 644 when a local path is set but no file exists there; an empty path
   * passes.
   */
  private void checkLocalFileExists() {
    String fileNamePath = getLocalFileName();
    if (lengthOf(fileNamePath) > 0 && !new File(fileNamePath).exists())
      throw new ApiException(644, "Cannot open file \"" + fileNamePath + "\" for reading.");
  }

  private long getFileSize(String localFileName) {
    if (lengthOf(localFileName) > 0) {
      File f = new File(localFileName);
      if (!f.exists())
        return 0;
      else
        return f.length();
     }
    return 0;
  }

  private int parseDriveType(String driveType) {
    if (compareText(driveType, "personal") == 0)
      return DT_PERSONAL;
    else if (compareText(driveType, "business") ==0)
      return DT_BUSINESS;
    else if (compareText(driveType, "documentLibrary") ==0)
      return DT_SHAREPOINT;
    else
      return DT_PERSONAL;
}
    
  /**
   * With no drive id: "me/drive" under the Graph API, or "groups/<id>/drive" for a group drive
   * with groupId set, or "drive" for the non-Graph API. A drive id gives "drives/<id>". The
   * returned string comes from the shared pathBuilder.
   */
  private String getDrivePath() {
    if (lengthOf(getDriveId()) == 0)
      if ( useGraph ) {
        if (driveType.matches("GroupDrive") && groupId.length() > 0) {
          pathBuilder.set("groups/");
          pathBuilder.appendEncoded(groupId.get());
          pathBuilder.append("/drive");
          return pathBuilder.get();
        }
        else
          return "me/drive";
      }
      else
        return "drive";
    else {
      pathBuilder.set("drives/");
      pathBuilder.appendEncoded(getDriveId());
      return pathBuilder.get();
    }
  }

  /**
   * Unknown or missing states map to 0, the same code as "normal".
   */
  private int parseQuotaState(String qs) {
    if (compareText(qs, "normal") == 0)
      return 0;
    else if (compareText(qs, "nearing") == 0)
      return 1;
    else if (compareText(qs, "critical") == 0)
      return 2;
    else if (compareText(qs, "exceeded") == 0)
      return 3;
    else
      return 0;
  }

  /**
   * The base URL is switched before the flag, and the method always returns 0.
   */
  private int setUseGraphApi(boolean value) {
    int result = 0;
    setBaseUrl(value ? GRAPH_URL_VALUE : DEF_URL_VALUE);
    useGraph = value;
    return result;
  }

  /**
   * Example: parent path "/drive/root:/Docs" and name "a.txt" give "/drive/root:/Docs/a.txt". If
   * either is missing, the path stays empty.
   */
  private void updateItemPath() {
    itemPath.clear();
    if (lengthOf(getParentPath()) > 0 && lengthOf(getItemName()) > 0) {
      itemPath.set(getParentPath());
      itemPath.append("/");
      itemPath.append(getItemName());
    }
 }

}
