package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * One instance holds a whole session. Request inputs are fields set through setters or
 * getOrSetProperty and read by whichever operation runs next. Results such as ETag, Last-Modified,
 * lease ID, snapshot time and listings are left in fields for the caller to read afterwards. Every
 * operation writes the shared encodedChars, pendingData, errorCode and header state of the base
 * class, so overlapping calls on one instance would mix their request state.
 */
public class BlobStorageClient extends SharedKeyRequest{

    /**
     * Continuation token for paged listings. listContainers and listBlobs send it as the marker
     * pair when it is non-empty, then overwrite it with the reply's NextMarker. Calling the same
     * listing again without reset therefore asks for the following page.
     */
    private TextBuffer marker;
    /**
     * Sent as the prefix pair by both listings when non-empty. notifyConnected, and getRootPath
     * through it, hand this value back.
     */
    private TextBuffer prefix;
    /**
     * Sent as the delimiter pair by listBlobs when non-empty. listBlobs refuses to run when this
     * is set together with includeSnapshots.
     */
    private TextBuffer delimiter;
    /**
     * A non-empty value in any one of key, IV or password turns on encryption for putBlob and
     * downloadBlob. The key and IV are decoded and used directly only when both are set; otherwise
     * the key material is derived from the password.
     */
    private TextBuffer encryptionKey;
    private TextBuffer encryptionIv;
    private TextBuffer encryptionPassword;
    /**
     * Snapshot time. Property reads, block listing, deletes and downloads send it as the snapshot
     * pair, and copyBlob puts it in the copy source. createSnapshot overwrites it with the new
     * snapshot's time, so later calls target that snapshot until it is cleared.
     */
    private TextBuffer snapshot;
    private TextBuffer containerName;
    /**
     * Sent as x-ms-lease-id by most reads and writes. leaseBlob and downloadBlob replace it with
     * the x-ms-lease-id response header when one is present, so an acquired lease rides along on
     * later calls without further setup.
     */
    private TextBuffer leaseId;
    /**
     * The single-request upload sends this as Content-Encoding; commitBlockList sends it as
     * x-ms-blob-content-encoding instead.
     */
    private TextBuffer blobContentEncoding;
    /**
     * Sent as Content-Type on a single-request upload and as x-ms-blob-content-type on a block
     * commit. reset sets it to application/octet-stream, so a plain upload carries a content type
     * unless the BlobContentType property changes it.
     */
    private TextBuffer blobContentType;
    /**
     * Sent only by copyBlob, as x-ms-source-lease-id.
     */
    private TextBuffer sourceLeaseId;
    /**
     * If-Match condition added when non-empty. Blob reads, writes, leases, copies, deletes, block
     * listing and snapshots use it; container operations do not.
     */
    private TextBuffer ifMatch;
    /**
     * Sent only by copyBlob, as x-ms-source-if-match.
     */
    private TextBuffer sourceIfMatch;
    /**
     * Byte range for downloadBlob, sent after the "bytes=" prefix. For example "1024-" becomes the
     * header value "bytes=1024-". Any value that does not start with "0" is treated as a resume
     * and appends to the local file.
     */
    private TextBuffer range;
    /**
     * Directory handed to TempFileFactory when downloadBlob needs a scratch file for an encrypted
     * download.
     */
    private TextBuffer tempPath;
    /**
     * Base time from which getSharedAccessSignature computes both the st and se values of a link.
     */
    private TextBuffer linkStartTime;
    /**
     * This and the four response-header fields below are used only by getSharedAccessSignature.
     * Each is signed, even when empty, and each non-empty one is added as its rsc* query pair.
     */
    private TextBuffer responseContentType;
    private TextBuffer responseContentLanguage;
    private TextBuffer responseCacheControl;
    private TextBuffer responseContentDisposition;
    private TextBuffer responseContentEncoding;
    /**
     * Permission letters for shared access links. The constructor sets "r". The value is signed
     * and sent as sp, and reset does not clear it.
     */
    private TextBuffer permissions;
    /**
     * Scratch file for encrypted downloads to a local file. The ciphertext lands here first and is
     * then decrypted into localFile. After that the file is deleted and this field is cleared,
     * even when the caller set it through the DownloadTempFile property.
     */
    private TextBuffer downloadTempFile;
    /**
     * Spare text buffer; it is created in the constructor and no method here reads or writes it.
     */
    private TextBuffer spareText;

    /**
     * Parallel lists filled by listBlobs from BlobPrefix entries, only while storePrefixList is
     * on. The same index in each refers to the same prefix, and prefixOtherData always receives an
     * empty string.
     */
    private StringRecordList prefixList;
    private StringRecordList prefixOtherData;
    /**
     * In-memory payload. putBlob sends it when there is no upload stream and no local file, and
     * putBlock always sends it. downloadBlob fills it with the reply when there is no target
     * stream.
     */
    private DynamicByteBuffer data;
    /**
     * Local file path for uploads and downloads. Setting it to a non-empty value drops the upload
     * stream, and setting either stream clears it, so the most recent choice wins.
     */
    private TextBuffer2 localFile;

    /**
     * Results of the last listContainers, as MultiTextRecord entries; each listing clears it
     * first.
     */
    private Vector containers;
    /**
     * Results of the last listBlobs, as FieldBundle entries. The BlobContentMD5 property reads
     * from it by index.
     */
    private Vector blobs;
    /**
     * Block list shared by listBlocks, addBlockEntry, block uploads and commitBlockList. Whatever
     * it holds when commitBlockList runs becomes the committed list.
     */
    private Vector blocks;

    /**
     * 0 means container-level public access, 1 blob-level and 2 none. Values other than 0 and 1
     * send no x-ms-blob-public-access header. getContainerAcl writes the value read from the
     * service back into this field.
     */
    private int publicAccess;
    /**
     * Page size for listings; the pair is sent only when it is greater than zero.
     */
    private int maxResults;
    /**
     * Selects the cipher for uploads and downloads and, with password derivation, the key and IV
     * sizes. Only 0 to 9 are handled; createEncryptor and createDecryptor throw 2801 for any other
     * value.
     */
    private int encryptionAlgorithm;
    private boolean includeMetadata;
    private boolean includeSnapshots;
    private boolean includeUncommittedBlobs;
    /**
     * Makes setBlobMetadata write blob properties (comp=properties) instead of metadata.
     */
    private boolean setBlobProperties;
    /**
     * When false, addMd5Header adds comp=metadata to its request; when true it asks without that
     * pair.
     */
    private boolean includeProperties;
    /**
     * When true, block IDs are Base64-encoded on the wire and stored decoded; when false they are
     * sent and stored as given. reset sets it back to true.
     */
    private boolean encodeBlockId;
    /**
     * Allows downloadBlob to replace an existing local file. reset leaves it unchanged and it
     * starts false.
     */
    private boolean overwrite;
    /**
     * Wildcard mask applied by fireBlobList to the last path segment of each blob name. It only
     * suppresses the event; the blob is still added to blobs.
     */
    private TextBuffer fileFilter = new TextBuffer();
    /**
     * Adds Content-MD5 headers to uploads and a whole-blob MD5 to block commits. The constructor
     * sets it true and reset does not change it.
     */
    private boolean includeContentMd5;
    /**
     * When true, listBlobs clears and refills prefixList and prefixOtherData. When false those
     * lists keep whatever the last storing listing left.
     */
    private boolean storePrefixList;
    /**
     * True while putBlob is sending blocks. fireTransferProgress uses it with totalBlocks to
     * rescale upload progress to the whole blob.
     */
    private boolean multiBlockUpload;
    /**
     * Set by flushBlocks only while the final commit request runs, so progress from that request
     * is reported as 100 percent.
     */
    private boolean finishingUpload;

    /**
     * Java leaves this false until the constructor body sets it. reset returns at once while it is
     * false, so a call made before the buffers below exist does nothing instead of dereferencing
     * null fields.
     */
    private boolean initialized;

    /**
     * Caller-supplied upload source; putBlob prefers it over the in-memory data and the local
     * file.
     */
    private InputStream uploadStream;
    /**
     * Caller-supplied download target; downloadBlob prefers it over the local file and memory.
     */
    private OutputStream downloadStream;

    /**
     * Byte offset for a resumed block upload, set through the StartByte property. flushBlocks
     * advances it after each block is accepted and sets it back to 0 once the list is committed.
     */
    private long startByte;
    /**
     * Progress bookkeeping for block uploads: the expected block count, blocks sent so far, and
     * the bytes left to send when the upload started.
     */
    private int totalBlocks;
    private int uploadedBlocks;
    private long totalUploadSize;
    /**
     * Download size limit from the TransferredDataLimit property. It is handed to the base class
     * only for the duration of downloadBlob's request and cleared afterwards.
     */
    private long transferredDataLimit;

    /**
     * Event receiver; it stays null unless the owner object passed to the constructor implements
     * EventSink4, and every fire method checks it.
     */
    private EventSink4 listener_api;

    // Set by the transfer session for a listing pass whose entries its listener does not queue.
    public boolean exclusive;

    /**
     * The first argument doubles as the event receiver when it implements EventSink4; both
     * arguments are passed on to the base constructor.
     */
    public BlobStorageClient(Object whoEver, Object licinfo)
    {
        super(whoEver, licinfo);

        // Set before the buffers are created so that the reset call at the end of this constructor
        // does its work, which needs every buffer below to exist.
        initialized = true;
        
        marker = new TextBuffer();
        prefix = new TextBuffer();
        delimiter = new TextBuffer();
        encryptionKey = new TextBuffer();
        encryptionIv = new TextBuffer();
        encryptionPassword = new TextBuffer();
        snapshot = new TextBuffer();
        containerName = new TextBuffer();
        leaseId = new TextBuffer();
        blobContentEncoding = new TextBuffer();
        blobContentType = new TextBuffer();
        sourceLeaseId = new TextBuffer();
        ifMatch = new TextBuffer();
        sourceIfMatch = new TextBuffer();
        range = new TextBuffer();
        tempPath = new TextBuffer();
        linkStartTime = new TextBuffer();
        responseContentType = new TextBuffer();
        responseContentLanguage = new TextBuffer();
        responseCacheControl = new TextBuffer();
        responseContentDisposition = new TextBuffer();
        responseContentEncoding = new TextBuffer();
        permissions = new TextBuffer();
        downloadTempFile = new TextBuffer();
        spareText = new TextBuffer();
        
        prefixList = new StringRecordList();
        prefixOtherData = new StringRecordList();
        data = new DynamicByteBuffer();
        localFile = new TextBuffer2();

        containers = new Vector();
        blobs = new Vector();
        blocks = new Vector();

        listener_api = null;

        if (whoEver instanceof EventSink4)
        {
            listener_api = (EventSink4) whoEver;
        }

        // Defaults to "no public access", so createContainer sends no access header unless
        // setPublicAccess changes it.
        publicAccess = 2;

        // Default endpoint suffix that buildCopySource joins to the account value when no url is
        // set.
        host2.setValue("blob.core.windows.net");
        
        permissions.setValue("r");
        
        includeContentMd5 = true;

        storePrefixList = false;

        transferredDataLimit = 0;

        // Any ApiException from reset is dropped here, so a failure during construction does not
        // stop the object from being built.
        try
        {
            reset();
        }
        catch (ApiException x) { }
    }

    /**
     * Hands back publicAccess as stored: 0, 1, 2, or whatever value getContainerAcl last read.
     */
    public int finishConnect()
    {
        return publicAccess;
    }
    
    /**
     * Hands back the listing prefix; getRootPath delegates here.
     */
    public String notifyConnected()
    {
        return prefix.getValue();
    }
    
    public String getContainerName()
    {
        return containerName.getValue();
    }
    
    public String getDelimiter()
    {
        return delimiter.getValue();
    }
    
    public String getIfMatch()
    {
        return ifMatch.getValue();
    }
    
    @Override
    public String getRange()
    {
        return range.getValue();
    }

    public boolean isStorePrefixList()
    {
        return storePrefixList;
    }

    @Override
    public String getOutputPath()
    {
        return localFile.getValue();
    }

    /**
     * Bytes of the in-memory payload: the upload source when no file or stream is set, or the body
     * of the last download that had no target.
     */
    public byte[] getData()
    {
        return data.getBytes();
    }

    /**
     * Stores the value without checking it; only 0 and 1 produce an access header later.
     */
    public int setPublicAccess(int x)
    {
        publicAccess = x;

        return 0;
    }

    public int setPrefix(String x)
    {
        prefix.setValue(x);

        return 0;
    }

    public int setContainerName(String x)
    {
        containerName.setValue(x);

        return 0;
    }

    public int setDelimiter(String x)
    {
        delimiter.setValue(x);

        return 0;
    }

    public int setIfMatch(String x)
    {
        ifMatch.setValue(x);

        return 0;
    }

    @Override
    public void setRange(String x)
    {
        range.setValue(x);
    }

    public int setStorePrefixList(boolean x)
    {
        storePrefixList = x;

        return 0;
    }

    /**
     * A non-empty path makes the file the upload source by dropping any upload stream. An empty
     * path leaves the stream in place.
     */
    @Override
    public void setOutputPath(String x)
    {
        localFile.setValue(x);

        if (localFile.length() > 0)
        {
            uploadStream = null;
        }
    }

    /**
     * A non-null stream clears the local file path, so putBlob reads this stream instead of a
     * file.
     */
    @Override
    public void setUploadStream(InputStream x)
    {
        uploadStream = x;

        if (uploadStream != null)
        {
            localFile.clear();
        }
    }

    /**
     * A non-null stream clears the local file path, so downloadBlob writes into this stream
     * instead of a file.
     */
    @Override
    public void setDownloadStream(OutputStream x)
    {
        downloadStream = x;

        if (downloadStream != null)
        {
            localFile.clear();
        }
    }

    /**
     * Replaces the in-memory payload that putBlob and putBlock send and hands back the result of
     * data.setBytes.
     */
    public int handleSocks5Bound(byte[] x)
    {
        return data.setBytes(x);
    }

    /**
     * Returns the per-request settings to their defaults and then lets the base class reset its
     * own state. Overwrite, includeContentMd5, storePrefixList, fileFilter, permissions,
     * downloadTempFile and this class's transferredDataLimit field keep their values across it.
     */
    @Override
    public void reset() throws ApiException
    {        
        if (!initialized)
        {
            return;
        }
        
        marker.clear();
        prefix.clear();
        delimiter.clear();
        encryptionKey.clear();
        encryptionIv.clear();
        encryptionPassword.clear();
        data.clear();
        snapshot.clear();
        containerName.clear();
        leaseId.clear();
        ifMatch.clear();
        sourceIfMatch.clear();
        sourceLeaseId.clear();
        tempPath.clear();
        linkStartTime.clear();
        responseContentType.clear();
        responseContentLanguage.clear();
        responseCacheControl.clear();
        responseContentDisposition.clear();
        responseContentEncoding.clear();
        localFile.clear();
        blobContentEncoding.clear();
        range.clear();
        // The content type is not emptied but set to a default, so uploads after a reset still
        // send one.
        blobContentType.setValue("application/octet-stream");
        containers.clear();
        blobs.clear();
        blocks.clear();

        setRetryCount(4);
        // This reaches the base class's setter, since this class defines none of its own.
        setTransferredDataLimit(0L);
        // The transfer limit is cleared with setTransferredDataLimit(0L) above, and the retry and suspend defaults
        // are restored here.
        suspendCount = 64000;

        resetInput();

        publicAccess = 2;
        maxResults = 0;
        includeMetadata = false;
        includeSnapshots = false;
        includeUncommittedBlobs = false;
        setBlobProperties = false;
        includeProperties = false;
        multiBlockUpload = false;
        finishingUpload = false;
        encodeBlockId = true;
        startByte = 0;
        totalBlocks = 0;
        totalUploadSize = 0;
        uploadedBlocks = 0;
        publicAccess = 2;
        encryptionAlgorithm = 0;
        uploadStream = null;

        // The base reset comes last, after every field of this class is back at its default.
        super.reset();
    }

    /**
     * Empties both the in-memory payload and the local file path. Upload and download streams are
     * left untouched.
     */
    public void resetInput() throws ApiException
    {
        data.clear();
        localFile.clear();
    }

    /**
     * Lists the containers of the account, one page per call. It sends marker, prefix, maxresults
     * and include=metadata as set, stores NextMarker for the next page, and turns each Container
     * element into a MultiTextRecord. For each container it fires a container event, then one
     * metadata event per Metadata child when includeMetadata is on.
     */
    public int listContainers()
    {
        int result = 0;

        // The vector holds only the page fetched by this call.
        containers.clear();

        // The status codes the base request code accepts for this call; each operation sets its
        // own before sending.
        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("GET");

        resetRequestState();

        // A bare "/" addresses the account itself rather than a container.
        encodedChars.setValue("/");
        addHeaderPair("comp", "list");
        
        if (prefix.length() > 0)
        {
            addHeaderPair("prefix", prefix.getValue());
        }
        
        if (marker.length() > 0)
        {
            addHeaderPair("marker", marker.getValue());
        }
        
        // Example: maxResults 500 adds the pair maxresults=500; zero or a negative value adds
        // nothing.
        if (maxResults > 0)
        {
            TextBuffer maxText = new TextBuffer();
            
            maxText.appendNumber(maxResults);
            addHeaderPair("maxresults", maxText.getValue());
        }
        
        if (includeMetadata)
        {
            addHeaderPair("include", "metadata");
        }
        
        setDateHeader();

        sendSocks4aConnect();

        sendSocks5Connect();

        buildRequestUrl(pendingData);

        // This error pattern repeats in every operation. If readErrorDetails finds text, the
        // exception is replaced by code 601 carrying that text. If it finds nothing, the original
        // ApiException is rethrown unchanged.
        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        XmlDocument2 parser = new XmlDocument2(null, this);

        parser.setBuildTree(true);
        // The body is decoded as UTF-8 and parsed into a tree so that XPath-style paths can
        // address individual elements.
        parser.parse(ByteUtils.toUtf8String(getTransferredData()));

        TextHelper helper = new TextHelper();
        
        // Stored even when the reply has no next page, which replaces the marker that produced
        // this page.
        setMarker(helper.readValue(parser, "/EnumerationResults/NextMarker"));

        parser.setXPath("/EnumerationResults/Containers/");

        int count = parser.getChildCount();

        for (int index = 0; index < count; index ++)
        {
            // The [%i] form is filled in with the zero-based loop index by
            // TextHelper.readIndexedValue.
            String name = helper.readIndexedValue(parser, "/EnumerationResults/Containers/[%i]/Name", index);
            String url = helper.readIndexedValue(parser, "/EnumerationResults/Containers/[%i]/Url", index);
            String lastModifiedText = helper.readIndexedValue(parser, "/EnumerationResults/Containers/[%i]/Properties/Last-Modified", index);
            String etagText = helper.readIndexedValue(parser, "/EnumerationResults/Containers/[%i]/Properties/Etag", index);
            
            TextBuffer metadataPath = new TextBuffer();
            
            // This path uses a one-based Container[n] index instead, so loop index 0 becomes
            // Container[1].
            metadataPath.setValue("/EnumerationResults/Containers/Container[");
            metadataPath.appendNumber(index+1);
            metadataPath.append("]/Metadata");
            
            MultiTextRecord container = new MultiTextRecord();
            
            TextBuffer formattedDate = new TextBuffer();
            
            container.setEtag(etagText);
            // The raw Last-Modified text is passed through appendEncodedPath before it is stored
            // on the record.
            appendEncodedPath(formattedDate, lastModifiedText);
            container.setLastModified(formattedDate.getValue());
            container.setName(name);
            container.setUrl(url);

            // The container event fires before its metadata events, so a listener sees the owner
            // before its name/value pairs.
            fireContainerList(container.getUrl(), container.getEtag(), container.getLastModified(), container.getName());
            if (includeMetadata)
            {
                // Any failure while reading metadata is dropped. The container is still added, and
                // its metadata events may be partial.
                try
                {
                    parser.setXPath(metadataPath.getValue());
                    
                    for (int item = 0; item < parser.getChildCount(); item++)
                    {
                        XmlElement node = parser.getElement(item);
                        
                        String key = node.getName();
                        String value = node.getText();

                        fireMetadataList(container.getUrl(), key, value);
                    }
                }
                catch (Exception ignored) { }
            }

            containers.add(container);
        }

        return result;
    }

    /**
     * Creates the named container with a zero-length PUT, sending the access level and any
     * metadata headers, and stores the returned ETag and Last-Modified. A reply other than 201
     * surfaces as an exception from putUrl.
     */
    public int createContainer()
    {
        int result = 0;

        errorCode.setValue("201");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("PUT");

        resetRequestState();

        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        
        addHeaderPair("restype", "container");
        
        setDateHeader();

        sendSocks4aConnect();
        
        // The request has no body, so the length is stated explicitly as zero.
        setHeaderValue("Content-Length", "0");
        
        // With publicAccess at 2, or any other value, neither branch runs and the container is
        // created without public access.
        if (publicAccess == 0)
        {
            setHeaderValue("x-ms-blob-public-access", "container");
        }
        else if (publicAccess == 1)
        {
            setHeaderValue("x-ms-blob-public-access", "blob");
        }
        
        addMetaHeaders();

        sendSocks5Connect();

        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        // Each call scans the response headers and stores the first match into etag or
        // lastModified.
        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Reads container properties. metaList is cleared first so that it holds only this reply's
     * x-ms-meta- headers, and each one is also fired as a metadata event owned by the container
     * name.
     */
    public int getContainerProperties()
    {
        int result = 0;

        metaList.clear();

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("GET");

        resetRequestState();

        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());

        addHeaderPair("restype", "container");
        
        setDateHeader();
        sendSocks4aConnect();
        sendSocks5Connect();

        buildRequestUrl(pendingData);
        
        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");
        // "x-ms-meta-" is matched as a prefix, so every metadata header in the reply is collected,
        // not just the first.
        readResponseHeader("x-ms-meta-", containerName.getValue());

        return result;
    }

    /**
     * Replaces container metadata with whatever addMetaHeaders supplies. The reply's ETag and
     * Last-Modified are not read.
     */
    public int setContainerMetadata()
    {
        int result = 0;

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("PUT");

        resetRequestState();

        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        
        addHeaderPair("restype", "container");
        addHeaderPair("comp", "metadata");
        
        addMetaHeaders();
        
        setDateHeader();
        sendSocks4aConnect();
        
        setHeaderValue("Content-Length", "0");
        
        sendSocks5Connect();
        
        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        return result;
    }

    /**
     * Despite its name, this reads blob metadata or properties with a HEAD request;
     * getBlobProperties delegates here. Snapshot, If-Match and lease ID are added when set. The
     * reply fills etag, lastModified and metaList, and raises one metadata event per x-ms-meta-
     * header, owned by the blob name.
     */
    public int addMd5Header(String blobName)
    {
        int result = 0;

        metaList.clear();

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        // The verb set here is HEAD even though getUrl sends the request below.
        setRequestUriOverride("HEAD");

        resetRequestState();

        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);
     
        // With includeProperties off, only metadata is requested through comp=metadata; with it
        // on, the plain resource is asked for.
        if (!includeProperties)
        {
            addHeaderPair("comp", "metadata");
        }
        
        if (snapshot.length() > 0)
        {
            addHeaderPair("snapshot", snapshot.getValue());
        }

        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        setDateHeader();

        sendSocks4aConnect();
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
 
        sendSocks5Connect();

        buildRequestUrl(pendingData);

        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            readErrorDetails(error);
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");
        // The blob name, not the container, is passed as the owner of every metadata event.
        readResponseHeader("x-ms-meta-", blobName);

        return result;
    }

    /**
     * Writes either the blob's metadata (the default) or its properties
     * when SetBlobProperties is set. Only the metadata form sends the metadata headers.
     */
    public int setBlobMetadata(String blobName)
    {
        int result = 0;

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("PUT");

        resetRequestState();

        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);

        if (!setBlobProperties)
        {
            addHeaderPair("comp", "metadata");
            addMetaHeaders();
        }
        else
        {
            addHeaderPair("comp", "properties");
        }
        
        setDateHeader();
        sendSocks4aConnect();
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        // Both the metadata and the properties form go out with an empty body.
        setHeaderValue("Content-Length", "0");
        
        sendSocks5Connect();
        
        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Reads the container's public access level. The level ends up in publicAccess: 0 for
     * "container", 1 for "blob", 2 otherwise.
     */
    public int getContainerAcl()
    {
        int result = 0;

        errorCode.setValue("200");
        
        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("GET");

        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());

        addHeaderPair("restype", "container");
        addHeaderPair("comp", "acl");

        setDateHeader();
        sendSocks4aConnect();
        sendSocks5Connect();
        
        buildRequestUrl(pendingData);

        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        // Set to "none" before the header is read, because readResponseHeader only writes 0 or 1.
        // A reply without the header, or with another value, therefore leaves 2.
        publicAccess = 2;

        readResponseHeader("x-ms-blob-public-access", "");
        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Writes only the public access level. The request has no body, so stored access policies are
     * not sent.
     */
    public int setContainerAcl()
    {
        int result = 0;

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("PUT");
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());

        addHeaderPair("restype", "container");
        addHeaderPair("comp", "acl");

        setDateHeader();
        sendSocks4aConnect();
        
        // Value 2, or any value outside 0 and 1, sends no access header.
        switch (publicAccess)
        {
            case 0:
                setHeaderValue("x-ms-blob-public-access", "container");
                break;
            case 1:
                setHeaderValue("x-ms-blob-public-access", "blob");
                break;
        }

        setHeaderValue("Content-Length", "0");
        sendSocks5Connect();
        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Deletes the named container; the service's 202 Accepted is the only status expected.
     */
    public int deleteContainer()
    {
        int result = 0;

        errorCode.setValue("202");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("DELETE");
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());

        addHeaderPair("restype", "container");
        setDateHeader();
        sendSocks4aConnect();
        sendSocks5Connect();
        buildRequestUrl(pendingData);

        try
        {
            deleteUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        return result;
    }

    /**
     * Lists one page of blobs in the container. Blob elements become FieldBundle records and fire
     * blob events plus metadata events. BlobPrefix elements fire prefix events and, with
     * storePrefixList on, are kept in the prefix lists. NextMarker is stored for the next call.
     */
    public int listBlobs()
    {
        int result = 0;

        // The vector holds only this page's Blob entries.
        blobs.clear();

        errorCode.setValue("200");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("GET");
        
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());

        addHeaderPair("restype", "container");
        addHeaderPair("comp", "list");

        if (!prefix.isEqual(""))
        {
            addHeaderPair("prefix", prefix.getValue());
        }
        
        if (!delimiter.isEqual(""))
        {
            addHeaderPair("delimiter", delimiter.getValue());
        }
        
        if (!marker.isEqual(""))
        {
            addHeaderPair("marker", marker.getValue());
        }
        
        if (maxResults > 0)
        {
            TextBuffer maxText = new TextBuffer();
            
            maxText.appendNumber(maxResults);
            addHeaderPair("maxresults", maxText.getValue());
        }
        
        // Each enabled include option adds its own include pair. For example, metadata and
        // snapshots together add two separate include pairs.
        if (includeMetadata)
        {
            addHeaderPair("include", "metadata");
        }
        
        if (includeSnapshots)
        {
            if (!delimiter.isEqual(""))
            {
                // This check runs before any request is sent, so the combination fails locally
                // with code 601.
                throw new ApiException(601, "If you call List Blobs with a delimiter, you cannot also include snapshots in the enumeration.");
            }
            addHeaderPair("include", "snapshots");
        }

        if (includeUncommittedBlobs)
        {
            addHeaderPair("include", "uncommittedblobs");
        }

        setDateHeader();
        sendSocks4aConnect();
        sendSocks5Connect();

        buildRequestUrl(pendingData);

        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();
        
        XmlDocument2 parser = new XmlDocument2(null, this);

        parser.setBuildTree(true);

        TextBuffer responseText = new TextBuffer();

        responseText.setBytes(getTransferredData());

        parser.parse(responseText.getValue());

        TextHelper helper = new TextHelper();

        setMarker(helper.readValue(parser, "/EnumerationResults/NextMarker"));

        // Only a storing listing clears these lists. With storePrefixList off they keep the
        // results of an earlier storing call.
        if (storePrefixList)
        {
            prefixList.clear();
            prefixOtherData.clear();
        }

        parser.setXPath("/EnumerationResults/Blobs/");

        int count = parser.getChildCount();

        for (int index = 0; index < count; index ++)
        {
            // readIndexedValue leaves the parser on the element it read, so the cursor is moved
            // back to Blobs before getElement(index) looks at this entry.
            parser.setXPath("/EnumerationResults/Blobs/");
            
            String blobEntryName = "";

            // Each child is either a Blob element or a BlobPrefix element.
            if (compareText(parser.getElement(index).getName(), "BlobPrefix") != 0)
            {
                // A child that is not named BlobPrefix is read as a Blob entry.
                String name = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Name", index);
                String url = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Url", index);
                
                String snapshotTime = "";
                // Called only to move the parser onto this Blob element so getChildCount and
                // getElement see its children. The returned text is not used.
                helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]", index);
                int childCount = parser.getChildCount();
                // Snapshot is optional, so it is looked up by name first. When it is missing,
                // snapshotTime stays empty and no read of an absent path is attempted.
                for (int child = 0; child < childCount; child ++)
                {
                    if (compareText(parser.getElement(child).getName(), "Snapshot") == 0)
                    {
                        snapshotTime = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Snapshot", index);
                        break;
                    }
                }
                
                String lastModifiedText = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Last-Modified", index);
                String etagText = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Etag", index);

                String lengthText = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Content-Length", index);
                long size = 0;
                // An empty Content-Length gives size 0; any other text goes through
                // ByteUtils.parseLong.
                if (compareText(lengthText, "") != 0)
                {
                    size = ByteUtils.parseLong(lengthText);
                }
                String contentType = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Content-Type", index);
                String contentEncoding = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Content-Encoding", index);
                String contentLanguage = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Content-Language", index);
                String cacheControl = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Cache-Control", index);
                String blobType = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/BlobType", index);
                String contentMd5 = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/Content-MD5", index);

                String leaseStatus = "";
                // Same positioning trick, this time on Properties, so the optional LeaseStatus
                // child is read only when present.
                helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties", index);
                int propertyCount = parser.getChildCount();
                for (int child = 0; child < propertyCount; child ++)
                {
                    if (compareText(parser.getElement(child).getName(), "LeaseStatus") == 0)
                    {
                        leaseStatus = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Properties/LeaseStatus", index);
                        break;
                    }
                }

                FieldBundle blob = new FieldBundle();
                
                TextBuffer formattedDate = new TextBuffer();
                
                blob.setName(name);
                blob.setBlobType(blobType);
                blob.setEtag(etagText);
                blob.setUrl(url);
                blob.setLeaseStatus(leaseStatus);
                blob.setSnapshot(snapshotTime);
                blob.setSize(size);
                blob.setContentType(contentType);
                blob.setContentEncoding(contentEncoding);
                blob.setContentLanguage(contentLanguage);
                blob.setContentMd5(contentMd5);
                blob.setCacheControl(cacheControl);
                
                appendEncodedPath(formattedDate, lastModifiedText);
                
                blob.setLastModified(formattedDate.getValue());

                // fireBlobList may drop the event because of fileFilter, but the blob is still
                // added to blobs on the next line.
                fireBlobList
                (
                    blob.getName(),
                    blob.getBlobType(),
                    blob.getEtag(),
                    blob.getUrl(),
                    blob.getLeaseStatus(),
                    blob.getSnapshot(),
                    blob.getSize(),
                    blob.getContentType(),
                    blob.getContentEncoding(),
                    blob.getContentLanguage(),
                    blob.getCacheControl(),
                    blob.getLastModified()
                );

                blobs.add(blob);

                // The cursor is moved back onto the Blob element to look for an optional Metadata
                // child.
                helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]", index);
                int elementCount = parser.getChildCount();
                for (int child = 0; child < elementCount; child ++)
                {
                    if (compareText(parser.getElement(child).getName(), "Metadata") == 0)
                    {
                        helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Metadata", index);
                        
                        int metadataCount = parser.getChildCount();
                        
                        for (int item = 0; item < metadataCount; item++)
                        {
                            XmlElement node = parser.getElement(item);
                            
                            String key = node.getName();
                            String value = node.getText();

                            // Blob metadata events use the blob name as owner, where container
                            // listings use the container URL.
                            fireMetadataList(blob.getName(), key, value);
                        }
                    }
                }
            }
            else
            {
                // A BlobPrefix entry carries only a name; its other-data slot is always an empty
                // string.
                String name = helper.readIndexedValue(parser, "/EnumerationResults/Blobs/[%i]/Name", index);
                
                firePrefixList(name, "");
                
                if (storePrefixList)
                {
                    prefixList.add(name);
                    prefixOtherData.add("");
                }
            }
        }

        return result;
    }

    /**
     * Uploads a block blob. The source is the upload stream if set, otherwise the in-memory data
     * when no local file is set, otherwise the local file. It reads up to 64 MB into memory and
     * sends that as one PUT. If more follows, it switches to 4 MB blocks through flushBlocks,
     * which commits the block list at the end. StartByte lets a block upload skip bytes that were
     * sent before.
     */
    public int putBlob(String blobName)
    {
        int result = 0;

        errorCode.setValue("201");

        InputStream source = null;
        boolean ownsStream = false;

        multiBlockUpload = false;
        uploadedBlocks = 0;
        totalBlocks = 0;
        totalUploadSize = 0;
        // Stays -1 for a caller's stream whose length is unknown. initProgress then leaves
        // totalBlocks at 0, which turns off whole-blob progress rescaling.
        long sourceLength = -1;

        resetRequestState();
        setRetryCount(4);
        resetRequestState();
        checkContainerName();

        if (uploadStream != null)
        {
            source = uploadStream;
        }
        else if (localFile.length() == 0)
        {
            // The byte count is read before the bytes are wrapped, so it covers the whole payload.
            sourceLength = data.length();

            byte[] bytes = data.getBytes();
            source = new ByteArrayInputStream(bytes);

            ownsStream = true;
        }
        else
        {
            File file = new File(localFile.getValue());

            // A missing file fails with 604 before any request is built.
            if (!file.exists())
            {
                throw new ApiException(604, "Cannot open file \"" + getOutputPath() + "\" for reading.");
            }

            try
            {
                sourceLength = file.length();
                source = new FileInputStream(getOutputPath());

                ownsStream = true;
            }
            catch (Exception ex)
            {
                throw new ApiException(604, "Cannot open file \"" + localFile.getValue() + "\" for reading.");
            }
        }

        // Once wrapped, the bytes read and sent below are the cipher output, not the plaintext
        // source.
        if ((encryptionPassword.length() > 0) ||
            (encryptionKey.length() > 0) ||
            (encryptionIv.length() > 0)
        )
        {
            CipherInstance encryptor = createEncryptor();
            source = new DecryptingInputStream(source, encryptor);
        }

        ByteArrayBuilder buffer = new ByteArrayBuilder();

        // Reads are 64 KB at a time; the last read's size stays in bytesRead after the loop.
        byte[] chunk = new byte[65536];

        int bytesRead = 0;

        try
        {
            // Content up to 64 MB goes in a single request; anything larger is sent as blocks.
            while ((bytesRead = source.read(chunk)) > 0)
            {
                // The check is buffer + bytesRead > 64 MB, written so it cannot overflow. Trace:
                // with 67,043,328 bytes buffered, a 65,536-byte read is appended, giving exactly
                // 67,108,864. The next 65,536-byte read makes 67,108,864 > 67,043,328, so the
                // upload switches to blocks and that chunk stays outside the buffer.
                if (buffer.length() > (67108864L - bytesRead))
                {
                    multiBlockUpload = true;
                    break;
                }
                else
                {
                    buffer.append(chunk, 0, bytesRead);
                }
            }

            if (!multiBlockUpload)
            {
                setRequestUriOverride("PUT");

                encodedChars.setValue("/");
                encodedChars.append(containerName.getValue());
                encodedChars.append("/");
                encodedChars.append(blobName);
                setDateHeader();
                sendSocks4aConnect();
                if (ifMatch.length() > 0)
                {
                    setHeaderValue("If-Match", ifMatch.getValue());
                }
                // The body must be set before addContentMd5Header runs, because that method hashes
                // getPostData().
                setPostData(buffer.toArray());
                setHeaderValue("x-ms-blob-type", "BlockBlob");
                // Example: a 5,000-byte file gives "Content-Length: 5000" and one PUT with
                // x-ms-blob-type BlockBlob.
                setHeaderValue("Content-Length", "" + buffer.length());
                
                if (includeContentMd5)
                {
                    addContentMd5Header("Content-MD5");
                }
                
                if (blobContentType.length() > 0)
                {
                    setHeaderValue("Content-Type", blobContentType.getValue());
                }
                
                if (blobContentEncoding.length() > 0)
                {
                    setHeaderValue("Content-Encoding", blobContentEncoding.getValue());
                }
                
                addMetaHeaders();
                
                if (leaseId.length() > 0)
                {
                    setHeaderValue("x-ms-lease-id", leaseId.getValue());
                }
                
                buildRequestUrl(pendingData);

                try
                {
                    putUrl(pendingData.getValue());
                }
                catch (ApiException ex)
                {
                    TextBuffer error = new TextBuffer();
                    
                    readErrorDetails(error);
                    
                    if (error.isEqual(""))
                    {
                        throw ex;
                    }
                    else
                    {
                        throw new ApiException(601, error.getValue());
                    }
                }
            }
            else
            {
                // A fresh upload starts with an empty block list. A resumed one keeps the blocks
                // already sent so the final commit includes them.
                if (startByte == 0)
                {
                    blocks.clear();
                }

                if (multiBlockUpload)
                {
                    // For a file or in-memory source this sizes progress to the remaining bytes.
                    // For example, 10,485,760 bytes with StartByte 0 gives 3 expected blocks.
                    initProgress(sourceLength - startByte);
                }

                long skipBytes = startByte;

                if (skipBytes > 0)
                {
                    // Skips the resume offset: first from what is already read, the chunk that
                    // triggered the switch included, then from the source. For example, with 64 MB
                    // buffered, a 64 KB chunk and StartByte at 70 MB, 64 MB + 64 KB is removed and
                    // then 6 MB - 64 KB is skipped.
                    buffer.append(chunk, 0, bytesRead);
                    // The triggering chunk is now in the buffer, so zeroing bytesRead stops the
                    // first loop pass from appending it a second time.
                    bytesRead = 0;
                    // The removal is capped at the buffer size, which is at most 64 MB plus one
                    // chunk, so the cast to int cannot overflow.
                    int removed = skipBytes > buffer.length() ? buffer.length() : (int)skipBytes;
                    buffer.remove(0, removed);
                    skipBytes -= removed;
                }

                if (skipBytes > 0)
                {
                    // Whatever is left of the resume offset beyond the buffered bytes is skipped
                    // on the source stream itself.
                    source.skip(skipBytes);
                }

                HashAlgorithm md5 = null;
                TextBuffer md5Text = new TextBuffer();

                // One MD5 runs across every block so the commit can carry a hash of the whole
                // blob. It exists only when includeContentMd5 is on.
                if (includeContentMd5)
                {
                    md5 = CryptoUtils3.createMac("md5");
                    md5.init();
                }

                while (true)
                {
                    // The first pass appends the chunk that triggered the switch to blocks, unless
                    // a resume has buffered it already. Later passes append each new read.
                    buffer.append(chunk, 0, bytesRead);
                    // Only full 4 MB blocks are sent here; a shorter remainder waits in the buffer
                    // for the next read.
                    uploadBlocks(buffer, blobName, md5, md5Text);

                    // A read of zero or fewer bytes ends the data, and the remainder is sent and
                    // the list committed.
                    if ((bytesRead = source.read(chunk)) > 0)
                    {
                        continue;
                    }
                    else
                    {
                        // This sends the leftover partial block, commits the list and resets
                        // StartByte to 0.
                        uploadLastBlocks(buffer, blobName, md5, md5Text);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Every failure inside the transfer, ApiExceptions included, is rethrown as code 601
            // carrying the original message.
            throw new ApiException(601, ex.getMessage());
        }

        sendSocks5Begin();

        // Streams opened here are always closed. A caller's stream is closed only when closeStreamAfterTransfer
        // is set.
        if (closeStreamAfterTransfer || ownsStream)
        {
            // A failure to close is dropped, so the upload still reports success.
            try
            {
                source.close();
            }
            catch (Exception ignored) { }
        }
        
        return result;
    }

    /**
     * Commits the current blocks vector as it stands, without a whole-blob MD5.
     */
    public int putBlockList(String blobName)
    {
        return commitBlockList(blobName, false, null);
    }

    /**
     * Commits a blob from the blocks vector. It writes an XML BlockList whose element names come
     * from each block's type: 0 Committed, 1 Uncommitted, anything else Latest. The whole-blob MD5
     * is sent only when includeContentMd5 and sendMd5 are both true and md5Text is non-empty. ETag
     * and Last-Modified are read from the reply.
     */
    public int commitBlockList(String blobName, boolean sendMd5, TextBuffer md5Text)
    {
        int result = 0;

        errorCode.setValue("201");

        resetRequestState();
        
        setRetryCount(4);

        setRequestUriOverride("PUT");

        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);

        addHeaderPair("comp", "blocklist");

        setDateHeader();
        sendSocks4aConnect();

        TextBuffer body = new TextBuffer();

        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        body.append("<BlockList>");

        for (int index = 0; index < blocks.size(); index ++)
        {
            BlobBlock block = (BlobBlock)blocks.get(index);

            // Latest is the fallback, so types other than 0 and 1 commit as Latest.
            String tag = "Latest";
            switch (block.getType())
            {
                case 0:  tag = "Committed";   break;
                case 1:  tag = "Uncommitted"; break;
                case 2:  tag = "Latest";      break;
            }

            body.append("<");
            body.append(tag);
            body.append(">");
            
            // Example: with encoding on, a block stored as "abc" is written as its Base64 form
            // <Latest>YWJj</Latest>; with encoding off, "abc" goes in as is.
            if (encodeBlockId)
                body.append(block.getEncodedId());
            else
                body.append(block.getId());
            
            body.append("</");
            body.append(tag);
            body.append(">");
        }

        body.append("</BlockList>");

        addMetaHeaders();
        // The body is set after addMetaHeaders and before the Content-Length header, which is
        // computed from the same text.
        setPostData(body.getBytes());

        TextBuffer lengthText = new TextBuffer();

        // body.length() counts characters of the XML text; the document built here is plain ASCII.
        lengthText.appendNumber(body.length());

        setHeaderValue("Content-Length", lengthText.getValue());

        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        if (blobContentType.length() > 0)
        {
            setHeaderValue("x-ms-blob-content-type", blobContentType.getValue());
        }
        
        if (blobContentEncoding.length() > 0)
        {
            setHeaderValue("x-ms-blob-content-encoding", blobContentEncoding.getValue());
        }
        
        if (includeContentMd5 && sendMd5)
        {
            if (md5Text.length() > 0)
            {
                setHeaderValue("x-ms-blob-content-md5", md5Text.getValue());
            }
        }

        sendSocks5Connect();

        buildRequestUrl(pendingData);
        
        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Fetches the block list of a blob into 'blocks'. listType 1 gives
     * uncommitted blocks, 2 gives all of them, and anything else gives committed blocks only.
     */
    public int listBlocks(String blobName, int listType)
    {
        int result = 0;

        blocks.clear();

        errorCode.setValue("200");

        resetRequestState();
        
        setRetryCount(4);

        setRequestUriOverride("GET");

        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);

        addHeaderPair("comp", "blocklist");
        
        if (snapshot.length() > 0)
        {
            addHeaderPair("snapshot", snapshot.getValue());
        }
        
        switch (listType)
        {
            case 1: addHeaderPair("blocklisttype", "uncommitted"); break;
            case 2: addHeaderPair("blocklisttype", "all");         break;
            default: addHeaderPair("blocklisttype", "committed");  break;
        }
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        setDateHeader();

        sendSocks4aConnect();

        buildRequestUrl(pendingData);

        try
        {
            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        XmlDocument2 parser = new XmlDocument2(null, this);
        
        parser.setBuildTree(true);
        parser.parse(ByteUtils.toUtf8String(getTransferredData()));

        TextHelper helper = new TextHelper();

        parser.setXPath("/BlockList");

        // Each child of BlockList is a group element. Its name is compared without regard to case,
        // and any name other than CommittedBlocks is read as the uncommitted group.
        for (int group = 0; group < parser.getChildCount(); group++)
        {
            XmlElement node = (XmlElement)parser.getChildren().elementAt(group);
            
            boolean committed = compareTextNoCase(node.getName(), "CommittedBlocks") == 0;
            String groupName = (committed) ? "CommittedBlocks" : "UncommittedBlocks";

            TextBuffer groupPath = new TextBuffer();
            
            groupPath.setValue("/BlockList/");
            groupPath.append(groupName);
            parser.setXPath(groupPath.getValue());

            int count = parser.getChildCount();

            for (int index = 0; index < count; index++)
            {
                TextBuffer path = new TextBuffer();
                
                path.setValue(groupPath.getValue());
                path.append("/[%i]/Name");

                String name = helper.readIndexedValue(parser, path.getValue(), index);

                path.setValue(groupPath.getValue());
                path.append("/[%i]/Size");

                // Block sizes are parsed as long and then narrowed to int to match BlobBlock.
                int size = (int)ByteUtils.parseLong(helper.readIndexedValue(parser, path.getValue(), index));

                BlobBlock block = new BlobBlock();

                TextBuffer blockId = new TextBuffer();
                blockId.append(name);
                // With EncodeBlockID on, the Base64 name from the service is decoded, so blocks
                // holds IDs in the same raw form that addBlockEntry and commitBlockList expect.
                if (encodeBlockId) blockId.decodeBase64();
                block.setId(blockId.getValue());

                // Types 0 and 1 match the Committed and Uncommitted tags used by commitBlockList,
                // so a listing can be committed back without changes.
                block.setType((committed) ? 0 : 1);
                block.setSize(size);

                blocks.add(block);

                fireBlockList(block.getId(), block.getType(), block.getSize());
            }

            // The parser is moved back to BlockList so getChildCount in the loop condition counts
            // groups again.
            parser.setXPath("/BlockList");
        }
        
        return result;
    }

    /**
     * Uploads the in-memory data as one block with the given ID. The block is not added to blocks,
     * so addBlockEntry must be called for it before putBlockList commits.
     */
    public int putBlock(String blobName, String blockId)
    {
        TextBuffer idText = new TextBuffer();

        idText.setValue(blockId);

        if (encodeBlockId)
        {
            int unused = 0;
            int length = idText.length();

            // The buffer is emptied before encoding so the Base64 text replaces the raw ID instead
            // of following it.
            idText.clear();

            idText.encodeToBase64(blockId, length);
        }

        return sendBlock(blobName, idText.getValue(), data);
    }

    /**
     * Acquires, renews, releases or breaks a lease depending on action 0 to 3; any other action
     * sends acquire without a duration header. The status code expected for the chosen action is
     * accepted.
     */
    public int leaseBlob(String blobName, int action)
    {
        int result = 0;

        errorCode.setValue("200, 201, 202");

        resetRequestState();

        setRetryCount(4);

        setRequestUriOverride("PUT");
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);

        addHeaderPair("comp", "lease");
        setDateHeader();
        sendSocks4aConnect();
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }

        switch (action)
        {
            case 0:
                setHeaderValue("x-ms-lease-action", "acquire");
                // A duration of -1 is sent with acquire; the default branch below omits it.
                setHeaderValue("x-ms-lease-duration", "-1");
                break;
            case 1:
                setHeaderValue("x-ms-lease-action", "renew");
                break;
            case 2:
                setHeaderValue("x-ms-lease-action", "release");
                break;
            case 3:
                setHeaderValue("x-ms-lease-action", "break");
                break;
            default:
                setHeaderValue("x-ms-lease-action", "acquire");
                break;
        }
        setHeaderValue("Content-Length", "0");
        sendSocks5Connect();
        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        // When the reply has no x-ms-lease-id header, leaseId keeps its previous value.
        readResponseHeader("x-ms-lease-id", "");

        return result;
    }

    /**
     * Starts a server-side copy from a blob in the current container, optionally a snapshot of it,
     * to targetContainer/targetBlob. Only the source container name goes through
     * checkContainerName. The target names go straight into the path.
     */
    public int copyBlob(String sourceBlob, String targetContainer, String targetBlob)
    {
        int result = 0;

        // Both 201 and 202 are accepted because a copy may finish at once or be left pending.
        errorCode.setValue("201,202");

        resetRequestState();
        setRetryCount(4);

        setRequestUriOverride("PUT");

        encodedChars.setValue("/");
        encodedChars.append(targetContainer);
        encodedChars.append("/");
        encodedChars.append(targetBlob);

        resetRequestState();
        checkContainerName();

        TextBuffer copySource = new TextBuffer();

        // The source URL is built from the current container, the source blob name and the
        // snapshot field, so a set snapshot copies from that snapshot.
        buildCopySource(containerName.getValue(), sourceBlob, snapshot.getValue(), copySource);

        setHeaderValue("x-ms-copy-source", copySource.getValue());

        addMetaHeaders();

        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        if (sourceLeaseId.length() > 0)
        {
            setHeaderValue("x-ms-source-lease-id", sourceLeaseId.getValue());
        }
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        if (sourceIfMatch.length() > 0)
        {
            setHeaderValue("x-ms-source-if-match", sourceIfMatch.getValue());
        }
        
        setDateHeader();
        sendSocks4aConnect();
        setHeaderValue("Content-Length", "0");
        sendSocks5Connect();
        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");

        return result;
    }

    /**
     * Deletes a blob. With a snapshot set, only that snapshot is deleted and snapshotMode is
     * ignored. Otherwise mode 0 adds x-ms-delete-snapshots: include, mode 1 adds only, and any
     * other mode adds nothing.
     */
    public int deleteBlob(String blobName, int snapshotMode)
    {
        int result = 0;
        
        errorCode.setValue("202");
        
        resetRequestState();
        setRetryCount(4);
        setRequestUriOverride("DELETE");
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);
        
        if (snapshot.length() > 0)
        {
            addHeaderPair("snapshot", snapshot.getValue());
        }
        else
        {
            switch (snapshotMode)
            {
                case 0:
                    setHeaderValue("x-ms-delete-snapshots", "include");
                    break;
                    
                case 1:
                    setHeaderValue("x-ms-delete-snapshots", "only");
                    break;
            }
        }
        
        setDateHeader();
        sendSocks4aConnect();
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }

        sendSocks5Connect();
        buildRequestUrl(pendingData);

        try
        {
            deleteUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        return result;
    }

    /**
     * Downloads a blob. The target is the download stream if set, else the local file, else
     * memory. The file is opened for append when resuming, and overwrite is checked otherwise.
     * With encryption the data is decrypted as it streams into the target, or, when writing to a
     * file, saved to a temp file and decrypted into localFile afterwards. The transfer limit
     * applies only to this request, and any x-ms-lease-id header from the reply is stored at the
     * end.
     */
    public int downloadBlob(String blobName)
    {
        int result = 0;
        boolean ownsStream = false;
        ModeEngine decryptor = null;
        blocks.clear();

        metaList.clear();

        // 206 is accepted alongside 200 because a ranged request returns Partial Content.
        errorCode.setValue("200, 206");
        resetRequestState();
        setRetryCount(4);
        setRequestUriOverride("GET");
        resetRequestState();
        checkContainerName();
        
        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);
        
        if (snapshot.length() > 0)
        {
            addHeaderPair("snapshot", snapshot.getValue());
        }
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }

        boolean resume = false;

        if (range.length() > 0)
        {
            TextBuffer rangeHeader = new TextBuffer();
            rangeHeader.setValue("bytes=");
            rangeHeader.append(range.getValue());
            setHeaderValue("x-ms-range", rangeHeader.getValue());

            // Example: range "0-1023" is a fresh partial read that overwrites, while "1048576-" is
            // a resume that appends to the existing file.
            if (!range.startsWith("0"))
            {
                resume = true;
            }
        }

        setDateHeader();
        sendSocks4aConnect();
        buildRequestUrl(pendingData);
        OutputStream target = null;

        if (downloadStream != null)
        {
            target = downloadStream;
        }
        else if (localFile.length() > 0)
        {
            File file = new File(getOutputPath());

            // A resume is allowed to write into an existing file even with overwrite off.
            if (file.exists() && !overwrite && !resume)
            {
                throw new ApiException(605, "LocalFile exists and Overwrite is set to False.");
            }

            // Without encryption the file is created if needed and opened directly, in append mode
            // when resuming.
            if ((encryptionPassword.length() <= 0) &&
                (encryptionKey.length() <= 0) &&
                (encryptionIv.length() <= 0)
            )
            {
                if (!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                    }
                    catch (Exception ex)
                    {
                        throw new ApiException(601, "The local file cannot be created.");
                    }
                }

                try
                {
                    target = new FileOutputStream(getOutputPath(), resume);
                    ownsStream = true;
                }
                catch (Exception ex)
                {
                    throw new ApiException(604, "Cannot open the localfile to write.");
                }
            }
            else if (downloadTempFile.length() == 0)
            {
                if (resume)
                {
                    throw new ApiException(601, "DownloadTempFile must be specified when resuming download of an encrypted file.");
                }

                createTempFile(downloadTempFile);
            }
        }

        TextBuffer key = new TextBuffer();
        TextBuffer iv = new TextBuffer();

        if ((encryptionPassword.length() > 0) || 
            (encryptionKey.length() > 0) ||
            (encryptionIv.length() > 0)
        )
        {
            // The key and IV are kept here for the temp-file decryption step. createDecryptor
            // derives its own copy.
            deriveKeyAndIv(key, iv);
            
            try
            {
                decryptor = createDecryptor();
            }
            catch (Exception ex)
            {
                throw new ApiException(2801, "Error decrypting object.");
            }                
        }

        // The target stream is wrapped so the incoming bytes pass through the decrypting
        // ModeEngine before they reach it.
        if ((decryptor != null) && (target != null))
        {
            super.setDownloadStream(new EncryptingOutputStream(target, decryptor));
        }
        else if (target != null)
        {
            super.setDownloadStream(target);
        }

        try
        {
            // The temp file becomes the base class's output path, in append mode, so the
            // ciphertext lands there.
            if (downloadTempFile.length() > 0)
            {
                super.setOutputPath(downloadTempFile.getValue());
                super.setAppend(true);
            }

            // The limit is applied just before the request and cleared in the finally block, so it
            // never affects other operations.
            applyTransferLimit();

            getUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }
        finally
        {
            // Append mode and the temp output path are cleared whether or not the request failed,
            // so later requests do not write into the temp file.
            super.setAppend(false);
            super.setOutputPath("");

            clearTransferLimit();
        }

        // After a temp-file download, the ciphertext is decrypted into localFile with the same
        // algorithm, key, IV and overwrite setting.
        if ((downloadTempFile.length() > 0) && 
            (key != null) && 
            (iv != null)
        )
        {
            KeySizeSetting fileDecrypter = new KeySizeSetting(null, lock);

            fileDecrypter.setAlgorithm(getEncryptionAlgorithm());
            fileDecrypter.setKey(key.getBytes());
            fileDecrypter.setIv(iv.getBytes());
            fileDecrypter.setInputFile(downloadTempFile.getValue());
            fileDecrypter.setOverwrite(overwrite);
            fileDecrypter.setOutputFile(localFile.getValue());

            fileDecrypter.decrypt();

            deleteFile(downloadTempFile.getValue()); // Delete the temp file used when local file is encrypted.

            // Cleared so the next encrypted download creates a fresh temp file.
            downloadTempFile.clear();
        }
        sendSocks5Begin();

        // With no target stream the reply body ends up in data, where getData can read it.
        if (target == null)
        {
            data.setBytes(super.getTransferredData());
        }

        if (!closeStreamAfterTransfer)
        {
            try
            {
                target.flush();
            }
            catch (Exception ignored) { }
        }

        // Only a file stream opened here is closed here, and only when the base class has not been
        // told to close streams after transfer.
        if (!closeStreamAfterTransfer && ownsStream)
        {
            try
            {
                target.close();
            }
            catch (Exception ignored) { }
        }
        
        readResponseHeader("x-ms-lease-id", "");

        return result;
    }

    /**
     * Takes a snapshot of a blob, sending any metadata headers and the lease ID. It stores the new
     * snapshot's time from x-ms-snapshot in the snapshot field, so later reads, deletes and copies
     * use that snapshot until it is changed.
     */
    public int createSnapshot(String blobName)
    {
        int result = 0;
        
        errorCode.setValue("201");
        
        resetRequestState();
        setRetryCount(4);
        setRequestUriOverride("PUT");
        resetRequestState();
        checkContainerName();
        
        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);
        
        addHeaderPair("comp", "snapshot");
        setDateHeader();
        sendSocks4aConnect();
        addMetaHeaders();
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }
        
        setHeaderValue("Content-Length", "0");
        
        sendSocks5Connect();
        
        buildRequestUrl(pendingData);

        // This header is added after buildRequestUrl. It goes out with the request but after
        // Authorization was computed.
        if (ifMatch.length() > 0)
        {
            setHeaderValue("If-Match", ifMatch.getValue());
        }
        
        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }

        sendSocks5Begin();

        readResponseHeader("ETag", "");
        readResponseHeader("Last-Modified", "");
        readResponseHeader("x-ms-snapshot", "");

        return result;
    }

    /**
     * Appends a block to the list used by commitBlockList without checking its type or ID. Types
     * follow the commit mapping: 0 Committed, 1 Uncommitted, anything else Latest. The ID is
     * stored raw and encoded at commit time when encodeBlockId is on.
     */
    public int addBlockEntry(int type, String blockId)
    {        
        BlobBlock block = new BlobBlock();

        block.setType(type);
        block.setId(blockId);

        blocks.add(block);

        return 0;
    }

    /**
     * Builds a shared access signature URL for the container, or for one blob when blobName is
     * non-empty, without sending a request. It signs the permissions, the start and expiry times,
     * the canonical resource, a fixed version and the five response-header overrides. It then
     * emits the matching query pairs plus sig through buildRequestUrl and returns that URL.
     */
    public String getSharedAccessSignature(String blobName, long expiry)
    {
        boolean forContainer = (getLength(blobName) == 0);

        TextBuffer canonicalResource = new TextBuffer();

        canonicalResource.setValue("/");
        // The resource is "/" + the value of sendConnectRequest() + "/" + container, followed by
        // "/" + blob for a blob link.
        canonicalResource.append(sendConnectRequest());
        canonicalResource.append("/");
        canonicalResource.append(containerName.getValue());

        if (!forContainer)
        {
            canonicalResource.append("/");
            canonicalResource.append(blobName);
        }

        TextBuffer startText = new TextBuffer();
        TextBuffer expiryText = new TextBuffer();
        // Start and expiry are both offsets from linkStartTime: 0 for the start, and the expiry
        // argument for the end.
        appendOffsetDate(startText, 0L, linkStartTime.getValue());
        appendOffsetDate(expiryText, expiry, linkStartTime.getValue());

        String signedIdentifier = "";
        String version = "2013-08-15";

        // The fields are joined with "\n" in this fixed order. The service rebuilds the same
        // string to check sig, so changing the order or dropping an empty field breaks the
        // signature.
        TextBuffer stringToSign = new TextBuffer();
        TextBuffer signature = new TextBuffer();

        stringToSign.append(permissions.getValue());
        stringToSign.append("\n");
        stringToSign.append(startText.getValue());
        stringToSign.append("\n");
        stringToSign.append(expiryText.getValue());
        stringToSign.append("\n");
        stringToSign.append(canonicalResource.getValue());
        stringToSign.append("\n");
        // signedIdentifier is always empty here, so an empty line is signed and no si pair is
        // added below.
        stringToSign.append(signedIdentifier);
        stringToSign.append("\n");
        stringToSign.append(version);
        stringToSign.append("\n");
        stringToSign.append(responseCacheControl.getValue());
        stringToSign.append("\n");
        stringToSign.append(responseContentDisposition.getValue());
        stringToSign.append("\n");
        stringToSign.append(responseContentEncoding.getValue());
        stringToSign.append("\n");
        stringToSign.append(responseContentLanguage.getValue());
        stringToSign.append("\n");
        stringToSign.append(responseContentType.getValue());

        computeSignature(stringToSign, signature);

        // resetRequestState runs only after the signature is computed, before the SAS pairs are
        // added for the URL.
        resetRequestState();
        resetRequestState();
        checkContainerName();

        addHeaderPair("sv", version);
        addHeaderPair("st", startText.getValue());
        addHeaderPair("se", expiryText.getValue());
        // sr is "c" for a container link and "b" for a blob link, matching the canonical resource
        // signed above.
        addHeaderPair("sr", forContainer ? "c" : "b");
        addHeaderPair("sp", permissions.getValue());
        
        if (getLength(signedIdentifier) > 0)
        {
            addHeaderPair("si", signedIdentifier);
        }

        if (responseCacheControl.length() > 0)
        {
            addHeaderPair("rscc", responseCacheControl.getValue());
        }
        
        if (responseContentDisposition.length() > 0)
        {
            addHeaderPair("rscd", responseContentDisposition.getValue());
        }
        
        if (responseContentEncoding.length() > 0)
        {
            addHeaderPair("rsce", responseContentEncoding.getValue());
        }
        
        if (responseContentLanguage.length() > 0)
        {
            addHeaderPair("rscl", responseContentLanguage.getValue());
        }
        
        if (responseContentType.length() > 0)
        {
            addHeaderPair("rsct", responseContentType.getValue());
        }
        
        addHeaderPair("sig", signature.getValue());

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        
        if (!forContainer)
        {
            encodedChars.append("/");
            encodedChars.append(blobName);
        }

        buildRequestUrl(pendingData);

        // The returned string is the whole link; pendingData also keeps it until the next request
        // overwrites it.
        return pendingData.getValue();
    }

    @Override
    public void setInputStream(InputStream x) throws ApiException
    {
        setUploadStream(x);
    }

    @Override
    public void setOutputStream(OutputStream x) throws ApiException
    {
        setDownloadStream(x);
    }

    public String getSnapshot()
    {
        return snapshot.getValue();
    }

    public Vector getBlobs()
    {
        return blobs;
    }

    public Vector getBlockList()
    {
        return blocks;
    }

    public Vector getContainers()
    {
        return containers;
    }

    public Vector getPrefixList()
    {
        return metaList;
    }

    // Names the transfer session calls this client by.
    public int setAccount(String x) { return configureProxy(x); }
    public int setContainer(String x) { return setContainerName(x); }
    public void setLocalFile(String x) { setOutputPath(x); }
    /**
     * The password lands in encryptionPassword, which is used whenever the key and IV are not both
     * set.
     */
    public void setEncryptionPassword(String x) { setPassword2(x); }
    public int getBlob(String blobName) { return downloadBlob(blobName); }
    /**
     * Property reads go through addMd5Header, which sends the HEAD request.
     */
    public int getBlobProperties(String blobName) { return addMd5Header(blobName); }
    public void resetLimit() { clearTransferLimit(); }
    public String getRootPath() { return notifyConnected(); }
    public void deleteLocalFile(String path) { deleteFile(path); }

    public String getPassword2()
    {
        return encryptionPassword.getValue();
    }

    public int getEncryptionAlgorithm()
    {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(int x)
    {
        encryptionAlgorithm = x;
    }

    public String getLeaseId()
    {
        return leaseId.getValue();
    }

    public String getMarker()
    {
        return marker.getValue();
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public void setSnapshot(String x)
    {
        snapshot.setValue(x);
    }

    public void setPassword2(String x)
    {
        encryptionPassword.setValue(x);
    }

    public void setLeaseId(String x)
    {
        leaseId.setValue(x);
    }

    public void setOverwrite(boolean x)
    {
        overwrite = x;
    }

    // Wildcard mask ('*', '?') the listed blob names (after the last '/') must match; empty lists every blob.
    public void setFileFilter(String x)
    {
        fileFilter.setValue(x);
    }

    public void setMarker(String x)
    {
        marker.setValue(x);
    }

    public void setEncryptionIv(String x)
    {
        encryptionIv.setValue(x);
    }

    public void setEncryptionKey(String x)
    {
        encryptionKey.setValue(x);
    }

    /**
     * Copies another buffer into the local file path. Unlike setOutputPath it does not drop the
     * upload stream, which putBlob checks first.
     */
    public int assignLocalFile(TextBuffer2 file)
    {
        return localFile.copyFrom(file);
    }

    /**
     * Null or empty paths are ignored, and failures to delete are not reported.
     */
    private void deleteFile(String path)
    {
        if ((path != null) && (path.length() != 0))
        {
            try
            {
                new File(path).delete();
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * Scans the reply's headers, counted by sendSocks5Auth, for names starting with headerName.
     * ETag, Last-Modified, x-ms-snapshot and x-ms-lease-id store the first match and stop. Public
     * access stops at "container" or "blob". For "x-ms-meta-" every matching header is collected
     * into metaList and fired as metadata owned by ownerName.
     */
    private void readResponseHeader(String headerName, String ownerName)
    {
        int headerCount = sendSocks5Auth();
        TextBuffer name = new TextBuffer();

        for (int index = 0; index < headerCount; index++)
        {
            String field = getMetaName(index);
            String value = getMetaValue(index);

            name.setValue(field);

            if (name.startsWith(headerName))
            {
                if (compareTextNoCase("ETag", headerName) == 0)
                {
                    etag.setValue(value);
                    return;
                }
                else if (compareTextNoCase("Last-Modified", headerName) == 0)
                {
                    TextBuffer formattedDate = new TextBuffer();
                    appendEncodedPath(formattedDate, value);
                    // The raw date is passed through appendEncodedPath, the same way the listings
                    // treat Last-Modified.
                    lastModified.setValue(formattedDate.getValue());
                    return;
                }
                else if (compareTextNoCase("x-ms-snapshot", headerName) == 0)
                {
                    snapshot.setValue(value);
                    return;
                }
                else if (compareTextNoCase("x-ms-lease-id", headerName) == 0)
                {
                    leaseId.setValue(value);
                    return;
                }
                else if (compareTextNoCase("x-ms-blob-public-access", headerName) == 0)
                {
                    // A public access value other than "container" or "blob" leaves publicAccess
                    // as it was and the scan goes on.
                    if (compareTextNoCase("container", value) == 0)
                    {
                        publicAccess = 0;
                        return;
                    }
                    else if (compareTextNoCase("blob", value) == 0)
                    {
                        publicAccess = 1;
                        return;
                    }
                }
                else if (name.startsWith("x-ms-meta-"))
                {
                    NamePair pair = new NamePair();
                    // Ten characters is the length of "x-ms-meta-", so "x-ms-meta-color" is stored
                    // and fired as "color".
                    name.removeStart(10);
                    pair.setName(name.getValue());
                    pair.setValue(value);
                    metaList.add(pair);

                    fireMetadataList(ownerName, name.getValue(), value);
                }
            }
        }
    }

    /**
     * Fills key and iv for the current settings. When both an encryption key and an IV are set,
     * each is decoded with decodeKey. Otherwise the password is run through EvpKeyDerivation with
     * 10 as the count, sized by algorithm: for example, algorithm 0 gives a 32-byte key and a
     * 16-byte IV, and 6 gives a 128-byte key and no IV. A failure to derive becomes 2801.
     */
    private void deriveKeyAndIv(TextBuffer key, TextBuffer iv)
    {
        EvpKeyDerivation deriver = new EvpKeyDerivation();
        byte[] keyBytes = null;
        byte[] ivBytes = null;

        // If only one of key and IV is set, the code falls through to the password path.
        if ((encryptionKey.length() > 0) && (encryptionIv.length() > 0))
        {
            decodeKey(encryptionKey.getBytes(), key);
            decodeKey(encryptionIv.getBytes(), iv);
        }
        else
        {
            deriver.setPassword(encryptionPassword.getValue());

            // These sizes must stay in step with the cipher classes chosen for the same number in
            // createEncryptor and createDecryptor.
            if (encryptionAlgorithm == 0)
            {
                keyBytes = new byte[32];
                ivBytes = new byte[16];
            }
            else if (encryptionAlgorithm == 1)
            {
                keyBytes = new byte[56];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 2)
            {
                keyBytes = new byte[16];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 3)
            {
                keyBytes = new byte[8];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 4)
            {
                keyBytes = new byte[16];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 5)
            {
                keyBytes = new byte[16];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 6)
            {
                keyBytes = new byte[128];
                ivBytes = new byte[0];
            }
            else if (encryptionAlgorithm == 7)
            {
                keyBytes = new byte[16];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 8)
            {
                keyBytes = new byte[24];
                ivBytes = new byte[8];
            }
            else if (encryptionAlgorithm == 9)
            {
                keyBytes = new byte[32];
                ivBytes = new byte[16];
            }

            try
            {
                deriver.deriveKey(10, keyBytes, ivBytes, false);

                key.setBytes(keyBytes);
                iv.setBytes(ivBytes);
            }
            catch (Exception ex)
            {
                throw new ApiException(2801, "Error setting Key and IV.");
            }
        }
    }

    /**
     * Sets the base class's limit to zero, the same value reset uses.
     */
    private void clearTransferLimit()
    {
        super.setTransferredDataLimit(0L);
    }

    private void applyTransferLimit()
    {
        super.setTransferredDataLimit(transferredDataLimit);
    }

    /**
     * Feeds one block into the running whole-blob MD5. Without finish, the bytes go through
     * digest.process into a scratch array that is then dropped. With finish, the empty final input
     * is added, the digest is finished and its Base64 form is written to output. Any failure
     * becomes 2801.
     */
    private void updateDigest(HashAlgorithm digest, byte[] input, boolean finish, TextBuffer output)
    {
        byte[] processed = new byte[input.length];

        int offset = 0;

        try
        {
            if (!finish)
            {
                digest.process(input, 0, input.length, processed, offset);
            }
            else
            {
                digest.update(input, 0, input.length);

                byte[] hash = digest.finish();
                output.setBase64(hash, hash.length);
            }
        }
        catch (Exception ex)
        {
            throw new ApiException(2801, "Error when using MD5 hashing input stream.");
        }
    }

    /**
     * Builds the download-side engine for algorithms 0 to 9 from freshly derived key material and
     * throws 2801 for any other number. Changing a case here without the matching case in
     * createEncryptor would stop uploads and downloads from agreeing.
     */
    private ModeEngine createDecryptor()
    {
        TextBuffer key = new TextBuffer();
        TextBuffer iv = new TextBuffer();

        deriveKeyAndIv(key, iv);

        if (encryptionAlgorithm == 0)
        {
            return new AesCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 1)
        {
            return new TableCipherStream(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 2)
        {
            return new CipherBlockStream2(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 3)
        {
            return new IntKeyBlockStream(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 4)
        {
            return new Rc2Stream(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 5)
        {
            return new IntKeyBlockCipher(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 6)
        {
            return new CipherBlockEngine(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 7)
        {
            return new KeyedCipherStream4(key.getBytes(), iv.getBytes(), 1, 2, 64);
        }
        else if (encryptionAlgorithm == 8)
        {
            return new BlockModeCipherC(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 9)
        {
            return new BlockCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else
        {
            throw new ApiException(2801, "Error creating decryption engine.");
        }
    }

    /**
     * Builds the upload-side cipher that putBlob wraps around its source, using the same algorithm
     * numbers and derived key material as createDecryptor.
     */
    private CipherInstance createEncryptor()
    {
        TextBuffer key = new TextBuffer();
        TextBuffer iv = new TextBuffer();

        deriveKeyAndIv(key, iv);

        if (encryptionAlgorithm == 0)
        {
            return new RoundCipher(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 1)
        {
            return new TableBlockCipher(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 2)
        {
            return new CipherBlockStream3(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 3)
        {
            return new IntKeyCipherStream(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 4)
        {
            return new Rc2Stream(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 5)
        {
            return new IntKeyBlockCipher(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 6)
        {
            return new CipherBlockEngine(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 7)
        {
            return new KeyedCipherStream4(key.getBytes(), iv.getBytes(), 1, 2, 64);
        }
        else if (encryptionAlgorithm == 8)
        {
            return new RoundKeyCipher2(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else if (encryptionAlgorithm == 9)
        {
            return new BlockCipherCore(key.getBytes(), iv.getBytes(), 1, 2);
        }
        else
        {
            throw new ApiException(2801, "Error creating decryption engine.");
        }
    }

    /**
     * Hashes the whole array in one pass and writes the Base64 digest into output; a hashing
     * failure becomes 2801.
     */
    private void computeMd5(byte[] input, TextBuffer output)
    {
        byte[] empty = new byte[0];
        byte[] hash = null;

        try
        {
            hash = CryptoUtils3.transformAll("md5", input);
        }
        catch (Exception ex)
        {
            throw new ApiException(2801, "Error when using MD5 hashing post data.");
        }

        output.setBase64(hash, hash.length);
    }

    /**
     * Hashes whatever post data is currently set, so it must run after setPostData for the request
     * it describes.
     */
    private void addContentMd5Header(String headerName)
    {
        TextBuffer md5Text = new TextBuffer();
        computeMd5(getPostData(), md5Text);
        setHeaderValue(headerName, md5Text.getValue());
    }

    private int uploadBlocks(ByteArrayBuilder buffer, String blobName, HashAlgorithm md5, TextBuffer md5Text)
    {
        return flushBlocks(buffer, blobName, false, md5, md5Text);
    }

    private int uploadLastBlocks(ByteArrayBuilder buffer, String blobName, HashAlgorithm md5, TextBuffer md5Text)
    {
        return flushBlocks(buffer, blobName, true, md5, md5Text);
    }

    /**
     * Sends buffered data as 4 MB blocks, removing each one from the front of the buffer. Each
     * block gets a random ID, is recorded in blocks and in the MD5, and advances startByte.
     * Example: 10,485,760 buffered bytes on a non-final call send two 4,194,304-byte blocks and
     * leave 2,097,152. The final call sends that remainder as a third block and then commits the
     * list.
     */
    private int flushBlocks(ByteArrayBuilder buffer, String blobName, boolean last, HashAlgorithm md5, TextBuffer md5Text)
    {
        int result = 0;

        // Sends full 4 MB blocks; on the last call the remainder is sent and the block list committed.
        int threshold = (last) ? 0 : 4194303;

        // A threshold of 4,194,303 means "at least one full block", while 0 on the last call means
        // "any bytes at all".
        while (buffer.length() > threshold)
        {
            sendSocks5Begin();

            // A block is at most 4,194,304 bytes; on the last call the final one may be shorter.
            byte[] blockBytes = buffer.copyRange(0, (buffer.length() > 4194304) ? 4194304 : buffer.length());

            DynamicByteBuffer blockData = new DynamicByteBuffer();
            blockData.assign(blockBytes);

            if (includeContentMd5)
            {
                updateDigest(md5, blockData.getBytes(), false, md5Text);
            }

            TextBuffer blockId = new TextBuffer();
            // IDs come from a random UUID, so an upload started again after a failure creates new
            // IDs instead of reusing old ones.
            newBlockId(blockId);

            BlobBlock block = new BlobBlock();
            block.setId(blockId.getValue());
            block.setType(1);
            block.setSize(blockData.length());

            // sendBlock throws if the service rejects the block, so the bookkeeping below happens
            // only for accepted blocks. That keeps startByte and blocks consistent for a resume.
            result = sendBlock(blobName, block.getEncodedId(), blockData);

            if (multiBlockUpload)
            {
                uploadedBlocks++;
            }

            // startByte counts accepted bytes, so after a failure the StartByte property tells how
            // far to skip when retrying.
            startByte += blockData.length();
            blocks.add(block);

            if (encodeBlockId)
            {
                fireBlockList(block.getId(), block.getType(), block.getSize());
            }
            else
            {
                fireBlockList(block.getEncodedId(), block.getType(), block.getSize());
            }

            // Without EncodeBlockID the commit uses the stored ID as is, so it keeps the form that was sent.
            if (!encodeBlockId)
            {
                block.setId(block.getEncodedId());
            }

            // Only the bytes just sent are removed, so data after them stays queued for the next
            // block.
            buffer.remove(0, blockData.length());
        }

        if (last)
        {
            // Set before the commit so progress events from the commit request are reported as
            // complete.
            finishingUpload = true;

            if (includeContentMd5)
            {
                // The digest is finished only once, after the last block, and its Base64 value
                // goes into the commit as the blob's MD5.
                updateDigest(md5, new byte[0], true, md5Text);     

                commitBlockList(blobName, true, md5Text);
            }
            else
            {
                putBlockList(blobName);
            }

            // Cleared after a successful commit so the next upload starts from the beginning.
            startByte = 0;
            multiBlockUpload = false;
            finishingUpload = false;
        }

        return result;
    }

    private void newBlockId(TextBuffer blockId)
    {
        blockId.setValue(UUID.randomUUID().toString());
    }

    /**
     * Sends one block: a PUT with comp=block and the block ID, the block bytes as the body, an MD5
     * of those bytes when includeContentMd5 is on, and the lease ID when set. It expects 201 and
     * uses the shared error pattern.
     */
    private int sendBlock(String blobName, String blockId, DynamicByteBuffer blockData)
    {
        int result = 0;

        resetRequestState();

        errorCode.setValue("201");

        setRetryCount(4);
        setRequestUriOverride("PUT");
        resetRequestState();
        checkContainerName();

        encodedChars.setValue("/");
        encodedChars.append(containerName.getValue());
        encodedChars.append("/");
        encodedChars.append(blobName);

        addHeaderPair("comp", "block");
        addHeaderPair("blockid", blockId);

        setDateHeader();

        sendSocks4aConnect();

        // Set before addContentMd5Header, which hashes exactly this post data.
        setPostData(blockData.getBytes());

        if (includeContentMd5)
        {
            addContentMd5Header("x-ms-blob-content-md5");
        }
        
        TextBuffer lengthText = new TextBuffer();

        lengthText.appendNumber(blockData.length());

        setHeaderValue("Content-Length", lengthText.getValue());
        
        if (leaseId.length() > 0)
        {
            setHeaderValue("x-ms-lease-id", leaseId.getValue());
        }

        buildRequestUrl(pendingData);

        try
        {
            putUrl(pendingData.getValue());
        }
        catch (ApiException ex)
        {
            TextBuffer error = new TextBuffer();
            
            readErrorDetails(error);
            
            if (error.isEqual(""))
            {
                throw ex;
            }
            else
            {
                throw new ApiException(601, error.getValue());
            }
        }
        sendSocks5Begin();

        return result;
    }

    /**
     * Decodes key or IV text into bytes with CipherDecoder in format 8. If decoding fails, output
     * is set to emptyBytes before the exception is rethrown, so no partial key is left behind.
     */
    private int decodeKey(byte[] input, TextBuffer output)
    {
        int result = 0;

        CipherDecoder decoder = new CipherDecoder(null, new Object());

        decoder.setEncodeMode(false);
        decoder.setInput(input);
        decoder.setFormat(8);

        try
        {
            decoder.process();
        }
        catch (ApiException ex)
        {
            output.setBytes(emptyBytes);
            throw ex;
        }
        
        output.setBytes(decoder.getOutput());

        return result;
    }

    /**
     * Rejects a container name locally with code 603 before any request is sent. The name must be
     * 3 to 63 characters. "$root" is accepted as is. Every other name is checked for a leading or
     * trailing dash, a character refused by isSafeChar, and two dashes in a row. Example:
     * "my--box" fails at index 3, whose previous character is a dash.
     */
    private int checkContainerName()
    {
        int result = 0;

        if (containerName.length() == 0)
        {
            throw new ApiException(603, "Container name is not set.");
        }

        if (!((containerName.length() >= 3) && (containerName.length() <= 63)))
        {
            throw new ApiException(603, "Container names must be from 3 through 63 characters long");
        }

        // The reserved root name is accepted once it passes the length check, skipping the
        // character rules below.
        if (containerName.equals("$root"))
        {
            return 0;
        }

        char first = containerName.charAt(0);
        char last = containerName.charAt(containerName.length()-1);

        if ((first == '-') || (last == '-'))
        {
            throw new ApiException(603, "Every dash (-) character must be immediately preceded and followed by a letter or number.");
        }

        for (int index = 0; index < containerName.length(); index++)
        {
            if (!isSafeChar(containerName.charAt(index)))
            {
                throw new ApiException(603, "Container names must start with a letter or number, and can contain only letters, numbers, and the dash (-) character, and all letters in a container name must be lowercase.");
            }

            if (containerName.charAt(index) == '-')
            {
                // index-1 cannot be negative here, because a dash at index 0 was already rejected
                // above.
                if (containerName.charAt(index-1) == '-')
                {
                    throw new ApiException(603, "Every dash (-) character must be immediately preceded and followed by a letter or number.");
                }
            }
        }

        return result;
    }

    /**
     * Resets the progress counters and, for a known size, computes the block count by rounding up.
     * For example, 10,485,760 bytes is 2 full blocks plus a remainder, so 3. A size of -1 leaves
     * totalBlocks at 0, which turns off progress rescaling.
     */
    private int initProgress(long uploadSize)
    {
        uploadedBlocks = 0;
        totalBlocks = 0;
        totalUploadSize = 0;
        finishingUpload = false;

        if (uploadSize == -1)
        {
            return 0;
        }

        totalBlocks = (int)(uploadSize / 4194304L + ((uploadSize % 4194304L) == 0 ? 0 : 1));

        totalUploadSize = uploadSize;

        return 0;
    }

    private int buildCopySource(String sourceContainer, String sourceBlob, String sourceSnapshot, TextBuffer output)
    {
        int result = 0;

        output.clear();

        if (url.length() > 0)
        {
            output.append(url.getValue());

            if (output.endsWith("/"))
            {
                output.keepRange(0, output.length()-1);
            }
        }
        else
        {
            if (isSecure())
            {
                output.append("https://");
            }
            else
            {
                output.append("http://");
            }

            output.append(sendConnectRequest());
            output.append(".");
            output.append(host2.getValue());
        }

        output.append("/");
        output.appendEncoded(sourceContainer);
        output.append("/");
        output.appendEncoded(sourceBlob);

        if (getLength(sourceSnapshot) > 0)
        {
            output.append("?snapshot=");
            output.appendEncoded(sourceSnapshot);
        }

        return 0;
    }

    /**
     * Asks TempFileFactory for a file in tempPath, keeps only its absolute path and deletes the
     * file. The download later creates it again by writing to that path.
     */
    public void createTempFile(TextBuffer output)
    {
        File file = TempFileFactory.createTempFile(tempPath.getValue());
        String absolutePath = file.getAbsolutePath();
        file.delete();
        output.setValue(absolutePath);
    }

    /**
     * Each fire method below forwards to the listener only when one was supplied at construction;
     * otherwise the event is dropped.
     */
    private void fireContainerList(String url, String etagText, String lastModifiedText, String name)
    {
        if (listener_api != null)
        {
            listener_api.onContainerList(url, etagText, lastModifiedText, name);
        }
    }

    /**
     * The filter is matched against the text after the last '/'. For example "logs/app/a.txt" is
     * tested as "a.txt" against "*.txt". A name without '/' is tested whole, because lastIndexOf
     * returns -1 and substring(0) keeps everything.
     */
    private void fireBlobList(String name, String blobType, String etagText, String url, String leaseStatus, String snapshotTime, long size, String contentType, String contentEncoding, String contentLanguage, String cacheControl, String lastModifiedText)
    {
        if (fileFilter.length() > 0 && !WildcardMatcher.matches(name.substring(name.lastIndexOf('/') + 1), fileFilter.getValue()))
        {
            return;
        }
        if (listener_api != null)
        {
            listener_api.onBlobList(name, blobType, etagText, url, leaseStatus, snapshotTime, size, contentType, contentEncoding, contentLanguage, cacheControl, lastModifiedText);
        }
    }
    
    private void fireBlockList(String blockId, int type, int size)
    {
        if (listener_api != null)
        {
            listener_api.onBlockList(blockId, type, size);
        }
    }
    
    private void fireMetadataList(String owner, String name, String value)
    {
        if (listener_api != null)
        {
            listener_api.onMetadataList(owner, name, value);
        }
    }
    
    private void firePrefixList(String prefixName, String otherData)
    {
        if (listener_api != null)
        {
            listener_api.onPrefixList(prefixName, otherData);
        }
    }

    @Override
    public void fireConnected(int statusCode, String description)
    {
        if (listener_api != null)
        {
            listener_api.onConnected(statusCode, description);
        }
    }
    
    @Override
    public void fireDisconnected(int statusCode, String description)
    {
        if (listener_api != null)
        {
            listener_api.onDisconnected(statusCode, description);
        }
    }

    @Override
    public void fireEndTransfer(int direction)
    {
        if (listener_api != null)
        {
            listener_api.onEndTransfer(direction);
        }
    }
    
    @Override
    public void fireError(int errorCode, String description)
    {
        if (listener_api != null)
        {
            listener_api.onError(errorCode, description);
        }
    }

    @Override
    public void fireHeader(String field, String value)
    {
        if (listener_api != null)
        {
            listener_api.onHeader(field, value);
        }
    }

    /**
     * The base class is notified first, then the listener.
     */
    @Override
    public void fireStartTransfer(int direction)
    {
        super.fireStartTransfer(direction);
        
        if (listener_api != null)
        {
            listener_api.onStartTransfer(direction);
        }
    }

    /**
     * The base class receives the raw figures. Only the listener sees upload progress rescaled to
     * the whole blob.
     */
    @Override
    public void fireTransferProgress(int direction, long bytesTransferred, int percentDone, byte[] text)
    {
        super.fireTransferProgress(direction, bytesTransferred, percentDone, text);
        
        if (listener_api != null)
        {
            // During a block upload, progress is reported for the whole blob rather than the current block.
            if (multiBlockUpload && (totalBlocks > 0) && (direction == 0))
            {
                if (finishingUpload)
                {
                    // During the commit, the commit request's own bytes are added to the total and
                    // percent is pinned at 100.
                    bytesTransferred = totalUploadSize + bytesTransferred;
                    percentDone = 100;
                }
                else
                {
                    // Example: 2 blocks done, 1,048,576 bytes into the third, and a total of
                    // 10,485,760 give 8,388,608 + 1,048,576 = 9,437,184 bytes, which is 90
                    // percent.
                    bytesTransferred = (4194304L * uploadedBlocks) + bytesTransferred;
                    percentDone = (int)((double)bytesTransferred / totalUploadSize * 100.0);
                }
            }

            listener_api.onTransfer(direction, bytesTransferred, percentDone, text);
        }
    }
    
    @Override
    public void fireStatus(String httpVersion, int statusCode, String description)
    {
        super.fireStatus(httpVersion, statusCode, description);
        
        if (listener_api != null)
        {
            listener_api.onStatus(httpVersion, statusCode, description);
        }
    }

    /**
     * Each log message goes to the base class and then to the listener's onLog.
     */
    @Override
    public void setAlias(String message)
    {
        super.setAlias(message);
        
        if (listener_api != null)
        {
            listener_api.onLog(message);
        }
    }

    /**
     * The accept array is passed to the base class and then to the listener, so the listener has
     * the last chance to change the decision.
     */
    @Override
    public void readBlock(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
    {
        super.readBlock(certificate, subject, issuer, status, accept);
        
        if (listener_api != null)
        {
            listener_api.onSslServerAuthentication(certificate, subject, issuer, status, accept);
        }
    }

    /**
     * Reads or writes one named setting. A query returns the current value as text; a set stores
     * the value and returns an empty string. Names not matched here go to the base class, and so
     * does a set of TransferredDataLimit after it stores its value. Read-only keys such as
     * PrefixCount, Prefix and PrefixOtherData ignore sets.
     */
    @Override
    protected String getOrSetProperty(ConfigEntry entry) throws ApiException
    {
        if (entry.matchesKey("BlobContentEncoding"))
        {
            if (entry.isQuery())
            {
                return blobContentEncoding.getValue();
            }
            else
            {
                // Only the stored value changes; it takes effect on the next upload or commit.
                blobContentEncoding.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("BlobContentType"))
        {
            if (entry.isQuery())
            {
                return blobContentType.getValue();
            }
            else
            {
                blobContentType.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("SourceLeaseID"))
        {
            if (entry.isQuery())
            {
                return sourceLeaseId.getValue();
            }
            else
            {
                sourceLeaseId.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("EncryptionIV"))
        {
            if (entry.isQuery())
            {
                return encryptionIv.getValue();
            }
            else
            {
                encryptionIv.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("EncryptionKey"))
        {
            if (entry.isQuery())
            {
                return encryptionKey.getValue();
            }
            else
            {
                encryptionKey.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("IncludeMetadata"))
        {
            if (entry.isQuery())
            {
                return includeMetadata + "";
            }
            else
            {
                includeMetadata = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("IncludeSnapshots"))
        {
            if (entry.isQuery())
            {
                return includeSnapshots + "";
            }
            else
            {
                includeSnapshots = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("IncludeUncommittedBlobs"))
        {
            if (entry.isQuery())
            {
                return includeUncommittedBlobs + "";
            }
            else
            {
                includeUncommittedBlobs = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("MaxResults"))
        {
            if (entry.isQuery())
            {
                return maxResults + "";
            }
            else
            {
                maxResults = entry.getInt();
                return "";
            }
        }
        else if (entry.matchesKey("StartByte"))
        {
            if (entry.isQuery())
            {
                return startByte + "";
            }
            else
            {
                // Setting StartByte before putBlob resumes a block upload from that offset. With
                // the blocks vector left from the failed attempt, the commit then includes the
                // blocks already sent.
                startByte = entry.getLong();
                return "";
            }
        }
        else if (entry.matchesKey("SetBlobProperties"))
        {
            if (entry.isQuery())
            {
                return setBlobProperties + "";
            }
            else
            {
                setBlobProperties = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("SourceIfMatch"))
        {
            if (entry.isQuery())
            {
                return sourceIfMatch.getValue() + "";
            }
            else
            {
                sourceIfMatch.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("EncodeBlockID"))
        {
            if (entry.isQuery())
            {
                return encodeBlockId + "";
            }
            else
            {
                encodeBlockId = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("IncludeProperties"))
        {
            if (entry.isQuery())
            {
                return includeProperties + "";
            }
            else
            {
                includeProperties = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("IncludeContentMD5"))
        {
            if (entry.isQuery())
            {
                return includeContentMd5 + "";
            }
            else
            {
                includeContentMd5 = entry.getBoolean();
                return "";
            }
        }
        else if (entry.matchesKey("BlobContentMD5"))
        {
            // The index refers to the blobs vector from the last listBlobs, so it must be within
            // that listing's size.
            int index = entry.getIndex();
            if (entry.isQuery())
            {
                return ((FieldBundle)blobs.get(index)).getContentMd5();  
            }
            else
            {
                return "";
            }
        }
        else if (entry.matchesKey("ResponseContentType"))
        {
            if (entry.isQuery())
            {
                return responseContentType.getValue();
            }
            else
            {
                responseContentType.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("ResponseContentLanguage"))
        {
            if (entry.isQuery())
            {
                return responseContentLanguage.getValue();
            }
            else
            {
                responseContentLanguage.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("ResponseCacheControl"))
        {
            if (entry.isQuery())
            {
                return responseCacheControl.getValue();
            }
            else
            {
                responseCacheControl.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("ResponseContentDisposition"))
        {
            if (entry.isQuery())
            {
                return responseContentDisposition.getValue();
            }
            else
            {
                responseContentDisposition.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("ResponseContentEncoding"))
        {
            if (entry.isQuery())
            {
                return responseContentEncoding.getValue();
            }
            else
            {
                responseContentEncoding.setValue(entry.getValue());
                return "";
            }
        }
        else if (entry.matchesKey("StorePrefixList"))
        {
            if (entry.isQuery())
            {
                return isStorePrefixList() + "";
            }
            else
            {
                setStorePrefixList(entry.getBoolean());
                return "";
            }
        }
        else if (entry.matchesKey("PrefixCount"))
        {
            if (entry.isQuery())
            {
                return prefixList.size() + "";
            }
            else
            {
                return "";
            }
        }
        else if (entry.matchesKey("Prefix"))
        {
            int index = entry.getIndex();
            if (entry.isQuery())
            {
                // Out-of-range indexes return an empty string instead of failing.
                if ((index >= 0) && (index < prefixList.size()))
                {
                    return prefixList.get(index);
                }
                else
                {
                    return "";
                }
            }
            else
            {
                return "";
            }
        }
        else if (entry.matchesKey("PrefixOtherData"))
        {
            int index = entry.getIndex();
            if (entry.isQuery())
            {
                if ((index >= 0) && (index < prefixOtherData.size()))
                {
                    return prefixOtherData.get(index);
                }
                else
                {
                    return "";
                }
            }
            else
            {
                return "";
            }
        }
        else if (entry.matchesKey("TempPath"))
        {
            if (entry.isQuery())
            {
                return tempPath.getValue();
            }
            else
            {
                tempPath.setValue(entry.getText());
                return "";
            }
        }
        else if (entry.matchesKey("LinkStartTime"))
        {
            if (entry.isQuery())
            {
                return linkStartTime.getValue();
            }
            else
            {
                linkStartTime.setValue(entry.getText());
                return "";
            }
        }
        else if (entry.matchesKey("Permissions"))
        {
            if (entry.isQuery())
            {
                return permissions.getValue();
            }
            else
            {
                permissions.setValue(entry.getText());
                return "";
            }
        }
        else if (entry.matchesKey("DownloadTempFile"))
        {
            if (entry.isQuery())
            {
                return downloadTempFile.getValue();
            }
            else
            {
                downloadTempFile.setValue(entry.getText());
                return "";
            }
        }
        else if (entry.matchesKey("TransferredDataLimit"))
        {
            if (entry.isQuery())
            {
                return transferredDataLimit + "";
            }
            else
            {
                // There is no return here, so after storing the limit the entry also reaches
                // super.getOrSetProperty.
                transferredDataLimit = entry.getLong();
            }
        }
        return super.getOrSetProperty(entry);
    }
}
