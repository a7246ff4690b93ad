/*
 * Client for the Glacier archive service, built on AwsQueryClient. Each public operation stores
 * its inputs in fields, sets a numeric operation code and calls executeRequest. executeRequest
 * resets that operation's results, builds the path and query, picks the HTTP method, adds headers,
 * builds and hashes the body and signs it, then reads response headers or JSON into result fields
 * and lists. Uploads carry a SHA-256 tree hash over 1 MB chunks, and a multipart upload builds up
 * bytesTotal and per-part hashes across initiateMultipartUpload, uploadPart and
 * finishMultipartUpload, so those calls share state and run in that order. Optional encryption,
 * chosen by encryptionType and either a secret or an encoded key and IV, stages upload and
 * download data through temporary files or a wrapped download stream, and parsed records are also
 * forwarded to the listener when it is a ResultListener2.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class GlacierVaultClient extends AwsQueryClient
{

    // Vars
    private
    int completionFilter;
    /**
     * Job list filter sent as the "statuscode" query value: 1, 2 and 3 give InProgress, Succeeded
     * and Failed, and any other value gives an empty value.
     */
    private
    int statusFilter;
    /**
     * Set by each public method before executeRequest, and read by every request step: path, HTTP
     * method, headers, body and how the reply is read. It must be set before those steps run.
     */
    private
    int operation;
    /**
     * Used only by operation 10: 0 builds an archive-retrieval body, 1 builds an
     * inventory-retrieval body, and any other value sends an empty body.
     */
    private
    int jobType;
    /**
     * Zero-based part number from uploadPart, multiplied by the part size in bytes to get the
     * Content-Range start.
     */
    private
    int partIndex;
    /**
     * Parsed JobInfo records. Cleared per operation in resetOperationState, except that a job list
     * call with a non-empty marker keeps earlier pages.
     */
    private
    Vector jobs = new Vector();
    /**
     * TaggedStringRecord entries from listMultipartUploads. Kept across calls while uploadMarker
     * is non-empty.
     */
    private
    Vector uploads = new Vector();
    /**
     * ParamSet2 records from listParts. When non-empty, finishMultipartUpload rebuilds bytesTotal
     * and the part hashes from them instead of from uploadPart calls.
     */
    private
    Vector parts = new Vector();
    /**
     * EntryRecord entries from listVaults or describeVault. A list call with a marker appends, and
     * describeVault replaces the contents.
     */
    private
    Vector vaults = new Vector();
    /**
     * Holds the SNS topic as its text and the event-type code as its count: 1 is archive retrieval
     * only, 2 is inventory retrieval only, and 0 or any other value is both.
     */
    private
    TextCounter notificationConfig = new TextCounter();
    /**
     * Page sizes sent as the "limit" query value for the vault, job, part and upload lists. reset
     * sets each to 1000, and getOrSetProperty stores new values as given.
     */
    private
    int vaultPageLimit;
    private
    int jobPageLimit;
    private
    int partPageLimit;
    private
    int uploadPageLimit;
    /**
     * Local file path, used as the upload source or the download target. Setting a non-empty path
     * drops sourceStream, and setting either stream clears this path.
     */
    private
    TextBuffer2 localFile = new TextBuffer2();
    /**
     * Inventory output format for retrieval jobs: 0 gives "JSON", 1 gives "CSV", and any other
     * value gives an empty Format value.
     */
    private
    int inventoryFormat;
    /**
     * Part size in whole megabytes, used for the x-amz-part-size header and the Content-Range
     * offsets. listParts overwrites it from the reply.
     */
    private
    int partSizeMb;
    /**
     * Running archive size for a multipart upload. initiateMultipartUpload zeroes it, uploadPart
     * adds each body length, and finishMultipartUpload sends it as x-amz-archive-size.
     */
    private
    long bytesTotal;
    /**
     * When false, downloading job output to a local file that already exists fails with error 609.
     * It is also passed to the decryptor as its overwrite flag.
     */
    private
    boolean overwrite;
    /**
     * Cipher selector from 0 to 9. It picks the derived key and IV sizes in deriveKeyAndIv, the
     * engine in createCipher, and the algorithm passed to the decryptor in runCipher.
     */
    private
    int encryptionType;
    private
    TextBuffer requestId = new TextBuffer();
    /**
     * Raw bytes: the upload body when neither a stream nor a local file is set, and job output
     * when it is octet-stream or is left in memory.
     */
    private
    TextBuffer responseBody = new TextBuffer();
    /**
     * Job output text when the reply is not octet-stream, filled from the response or from the
     * decryptor.
     */
    private
    TextBuffer decryptedBody = new TextBuffer();
    /**
     * Paging markers for the vault, job, part and upload lists. Each is read from the reply's
     * Marker, sent back as the next "marker" query value, and while non-empty it makes the list
     * keep earlier pages.
     */
    private
    TextBuffer vaultMarker = new TextBuffer();
    private
    TextBuffer jobMarker = new TextBuffer();
    private
    TextBuffer partMarker = new TextBuffer();
    private
    TextBuffer uploadMarker = new TextBuffer();
    private
    TextBuffer archiveId = new TextBuffer();
    private
    TextBuffer snsTopic = new TextBuffer();
    private
    TextBuffer vaultName = new TextBuffer();
    private
    TextBuffer archiveDescription = new TextBuffer();
    /**
     * Tree hash read back from the response headers for part uploads and job output.
     */
    private
    TextBuffer treeHash = new TextBuffer();
    private
    TextBuffer uploadId = new TextBuffer();
    private
    TextBuffer jobId = new TextBuffer();
    private
    TextBuffer retrievalRange = new TextBuffer();
    private
    TextBuffer outputRange = new TextBuffer();
    private
    TextBuffer jobDescription = new TextBuffer();
    /**
     * SHA-256 of the request body, computed by prepareBody and passed to signRequest. Archive and
     * part uploads also send it as a header.
     */
    private
    TextBuffer contentHash = new TextBuffer();
    private
    TextBuffer location = new TextBuffer();
    private
    TextBuffer responseHeaders = new TextBuffer();
    /**
     * Encoded key and IV. When both are set they are decoded and used as is, instead of being
     * derived from encryptionSecret. Any one of the three being non-empty turns encryption on.
     */
    private
    TextBuffer encryptionKey = new TextBuffer();
    private
    TextBuffer encryptionIv = new TextBuffer();
    private
    TextBuffer encryptionSecret = new TextBuffer();
    /**
     * Directory in which sortQueryParams reserves temporary file names.
     */
    private
    TextBuffer tempPath = new TextBuffer();
    /**
     * Caller-supplied upload stream. readSourceData reads it but does not close it, because it
     * only closes streams it opened itself.
     */
    private
    InputStream sourceStream;
    /**
     * Raw 32-byte tree hashes, one per part, kept in the order they were added.
     * computeBodyTreeHash combines them into the archive's root hash, so the result follows upload
     * call order.
     */
    private
    StringRecordList partHashes = new StringRecordList();

    /**
     * Set only when the constructor's listener implements ResultListener2. Every notify method and
     * event override checks it for null before forwarding.
     */
    private ResultListener2 eventListener = null;

    public GlacierVaultClient(Object listener, Object config)
    {
        super(listener, config);
        // Only a ResultListener2 gets the record and event callbacks; any other listener is only
        // passed to the base class.
        if (listener instanceof ResultListener2)
            eventListener = (ResultListener2) listener;
        try
        {
            // Defaults are set here, and an ApiException from reset is dropped so construction
            // still completes.
            reset();
        }
        catch (ApiException ae)
        {
        }
    }

    @Override
    public String getLocalFile()
    {
        return localFile.text();
    }

    public String sendConnectRequest()
    {
        // Returns the local file path. runCipher uses it as the file to encrypt or as the
        // decrypted output target.
        return localFile.text();
    }

    @Override
    public void setLocalFile(String value)
    {
        localFile.set(value);
        if (localFile.length() > 0)
            sourceStream = null;
    }

    public boolean isUseSsl()
    {
        return isSecure2();
    }

    /**
     * Returns the marker saved from the last job list reply; the next three getters do the same
     * for the vault, part and upload lists.
     */
    public String getNullChallenge()
    {
        return jobMarker.text();
    }

    public String sendNtlmConnect()
    {
        return vaultMarker.text();
    }

    public String sendHttpConnect()
    {
        return partMarker.text();
    }

    public String sendSocks4Connect()
    {
        return uploadMarker.text();
    }

    /**
     * True while the vault marker is non-empty, that is, the last reply said more pages follow.
     * getOrSetProperty reports this and the next three as the Is...Paged settings.
     */
    public boolean sendSocks4aConnect()
    {
        return vaultMarker.length() > 0;
    }

    public boolean sendSocks5Greeting()
    {
        return jobMarker.length() > 0;
    }

    public boolean sendSocks5Auth()
    {
        return partMarker.length() > 0;
    }

    public boolean sendSocks5Begin()
    {
        return uploadMarker.length() > 0;
    }

    /**
     * Reports the overwrite flag used by the download checks and the decryptor.
     */
    public boolean sendSocks5Connect()
    {
        return overwrite;
    }

    /**
     * Stores the base client's secure flag, which isUseSsl reads back through isSecure2.
     */
    public void prepareAuth(boolean value)
    {
        setSecure(value);
    }

    /**
     * Marker setters: a marker set before a list call makes the request continue from that page
     * and keeps earlier results in the list.
     */
    public void setJobMarker(String value)
    {
        jobMarker.set(value);
    }

    public void configureProxy(String value)
    {
        vaultMarker.set(value);
    }

    public void findProxyServer(String value)
    {
        partMarker.set(value);
    }

    public void findProxyPort(String value)
    {
        uploadMarker.set(value);
    }

    public void setOverwrite(boolean value)
    {
        overwrite = value;
    }

    /**
     * encryptionType accessors; the next pairs get and set the encoded key, the IV, the secret and
     * the temporary directory.
     */
    public int onProxyConnected()
    {
        return encryptionType;
    }

    public void checkJdk(int value)
    {
        encryptionType = value;
    }

    public String finishConnect()
    {
        return encryptionKey.text();
    }

    public void sendRequest(String value)
    {
        encryptionKey.set(value);
    }

    public String notifyConnected()
    {
        return encryptionIv.text();
    }

    public void buildHttp2Headers(String value)
    {
        encryptionIv.set(value);
    }

    public String getEncryptionSecret()
    {
        return encryptionSecret.text();
    }

    public void parseNtlmChallenge(String value)
    {
        encryptionSecret.set(value);
    }

    public String getTempPath()
    {
        return tempPath.text();
    }

    public void maskPassword(String value)
    {
        tempPath.set(value);
    }

    /**
     * Checks a vault name before any request. It must be 1 to 255 characters of ASCII letters,
     * digits, '.', '-' or '_', or ApiException 607 is raised; "my vault" fails at the space.
     */
    private void validateVaultName( String v )
    {
        if ( (v == null) || (lengthOf(v) == 0) ) {
            throw new ApiException( 607, "Vault name can not be empty." );
        }
        else if ( lengthOf(v) > 255 ) {
            throw new ApiException( 607, "Vault name is too long (must be <= 255)." );
        }

        boolean charOk;
        TextBuffer vc = new TextBuffer();
        vc.set( v );
        char ch;
        for ( int cnt = 0; cnt < vc.length(); cnt++) {
            ch = vc.charAt( cnt );
            charOk = (ch == '.') || (ch == '-') || (ch == '_') ||
                         ( ( ch >= '0' ) && ( ch <= '9' ) ) ||
                         ( ( ch >= 'a' ) && ( ch <= 'z' ) ) ||
                         ( ( ch >= 'A' ) && ( ch <= 'Z' ) );
            // The message names the first failing character, and the rest of the name is not
            // checked.
            if ( !charOk ) {
                TextBuffer err = new TextBuffer();
                err.append( "Invalid character '" );
                err.append( ch );
                err.append( "' present in vault name." );
                throw new ApiException( 607, err.text() );
            }
        }
    }

    /**
     * Chooses where job output goes before the request. Without encryption, a local file is handed
     * to the base client unless a download stream is set; with encryption and a download stream,
     * that stream is wrapped by the cipher; otherwise strm receives a temporary path.
     */
    private void prepareUploadBody(TextBuffer strm)
    {
        // The existence check runs before any network request, so a refused download sends
        // nothing.
        if ((!overwrite) && (new File(getLocalFile()).exists()))
            throw new ApiException(609,"LocalFile exists" +
                                          " and Overwrite is set to False.");

        // Encryption is off only when secret, key and IV are all empty.
        if ((encryptionSecret.length() <= 0) && (encryptionKey.length() <= 0) && (encryptionIv.length() <= 0)) {
            if (getOutputStream() == null)
                super.setLocalFile(localFile.text());
        }
        else {
            if (getOutputStream() != null) {
                // Wrap the download stream with the configured cipher
                ModeEngine enc = createCipher();
                OutputStream encStrm = getOutputStream();
                super.setDownloadStream(new EncryptingOutputStream(encStrm,enc));
            }
            else {
                // Download into a temporary file that is processed afterwards
                sortQueryParams(strm);
                // The base client writes the still-encrypted reply to this temporary file;
                // getJobOutput later decrypts it into the real target and deletes it.
                super.setLocalFile(strm.text());
            }
        }
    }

    /**
     * Only checks the "arn:aws:sns" prefix, ignoring case, so "ARN:AWS:SNS:..." passes; failure
     * raises 610.
     */
    private void validateSnsTopic()
    {
        // This local buffer shadows the snsTopic field; the check reads the topic stored in
        // notificationConfig, not that field.
        TextBuffer snsTopic =new TextBuffer();
        snsTopic.set(notificationConfig.getText());
        snsTopic.toLowerCase();

        if (!snsTopic.startsWith("arn:aws:sns"))
            throw new ApiException(610, "A valid SNS Topic must be set before attempting this operation.");
    }

    /**
     * Rebuilds bytesTotal and partHashes from the parts list filled by listParts, so finishing can
     * follow a listParts call. With an empty list it returns at once and keeps the values gathered
     * by uploadPart.
     */
    private void computePartHashes()
    {
        if (parts.size() == 0)
            return;

        bytesTotal = 0;
        partHashes.clear();
        int count = parts.size();
        ParamSet2 part;
        for(int i = 0;  i < count;  i++) {
             part = (ParamSet2)parts.get(i);
             TextBuffer h = new TextBuffer();
             TextBuffer tmp = new TextBuffer();

             // First compute total
             bytesTotal += part.getEndOffset();
             // endOffset holds the range length from parseRangeLength, so parts "0-1048575" and
             // "1048576-1572863" add 1048576 + 524288 = 1572864.
             tmp.set(part.getKeyProvider());

             // Now compute tree hash value
             decodeHex(tmp,h);
             // The hex tree hash is decoded to raw bytes because computeBodyTreeHash hashes
             // concatenated 32-byte binary values.
             partHashes.addTruncated(h.text(),h.length());
        }
    }

    /**
     * Runs after the job-output request even when it throws. If the BytesTransferred setting reads
     * "0" and a local file is set, a zero content length is set and output is flushed; the base
     * client's local file is then cleared so it does not carry into the next request.
     */
    private void finishRequest()
    {
        if ("0".equals(config("BytesTransferred"))) {
            if (localFile.length() > 0) {
                setContentLength(0);
                flushOutput();
            }
        }

        super.setLocalFile("");
    }

    /**
     * Deletes (2, 7, 9, 16) use DELETE. Archive upload, job start and multipart initiate and
     * finish (8, 10, 14, 15) use POST. Vault create, notification set and part upload (1, 5, 19)
     * use PUT. Reads, lists and any unknown code use GET.
     */
    private void selectHttpMethod()
    {
        switch(operation) {
             case 2: setMethod("DELETE"); break;
             case 7: setMethod("DELETE"); break;
             case 9: setMethod("DELETE"); break;
             case 15: setMethod("POST"); break;
             case 10: setMethod("POST"); break;
             case 8: setMethod("POST"); break;
             case 16: setMethod("DELETE"); break;
             case 14: setMethod("POST"); break;
             case 5: setMethod("PUT"); break;
             case 19: setMethod("PUT"); break;
             case 1: setMethod("PUT"); break;
             case 13: setMethod("GET"); break;
             case 4: setMethod("GET"); break;
             case 11: setMethod("GET"); break;
             case 12: setMethod("GET"); break;
             case 6: setMethod("GET"); break;
             case 17: setMethod("GET"); break;
             case 18: setMethod("GET"); break;
             case 3: setMethod("GET"); break;
             default: setMethod("GET"); break;
        }
    }

    /**
     * Copies the whole response text into o. executeRequest uses it to place job output in
     * responseBody or decryptedBody.
     */
    private void fillContentHash(TextBuffer o)
    {
        o.set(getResponseText());
    }

    /**
     * Clears only the results the coming operation will fill. The list operations 4, 13, 17 and 18
     * keep their lists while their marker is non-empty, so successive page calls add up. The
     * request id is cleared for every operation.
     */
    private void resetOperationState()
    {
        switch(operation) {
             case 1: location.clear(); break;
             case 2:   break;
             case 5:   break;
             case 6: notificationConfig.reset(); break;
             case 7: notificationConfig.reset(); break;
             case 3: vaults.clear(); break;
             case 8: location.clear(); archiveId.clear(); break;
             case 9:   break;
             case 10: location.clear(); jobId.clear(); break;
             case 11: jobs.clear(); break;
             case 12:   break;
             case 13: if (jobMarker.length() == 0) jobs.clear(); break;
             // Initiating drops parts from any earlier listParts, so computePartHashes will not
             // reuse them for the new upload.
             case 14: location.clear(); uploadId.clear(); parts.clear(); break;
             case 16:   break;
             case 15: location.clear(); archiveId.clear(); break;
             case 17: if (partMarker.length() == 0) parts.clear(); break;
             case 18: if (uploadMarker.length() == 0) uploads.clear(); break;
             case 19:   break;
             case 4: if (vaultMarker.length() == 0) vaults.clear(); break;
        }

        requestId.clear();
    }

    private String getFormatName()
    {
        if (inventoryFormat == 0)
            return "JSON";
        else if (inventoryFormat == 1)
            return "CSV";
        else
            return "";
    }

    private String getCompletionFilterName()
    {
        if (completionFilter == 1)
            return "true";
        else if (completionFilter == 2)
            return "false";
        else
            return "";
    }

    private String getStatusFilterName()
    {
        if (statusFilter == 1)
            return "InProgress";
        else if (statusFilter == 2)
            return "Succeeded";
        else if (statusFilter == 3)
            return "Failed";
        else
            return "";
    }

    /**
     * Builds the Events array for the notification body: 1 lists archive retrieval, 2 lists
     * inventory retrieval, and every other value lists both.
     */
    private String getEventTypesJson(int value)
    {
        switch(value){
        case 1:
            return "[\"ArchiveRetrievalCompleted\"]";
        case 2:
            return "[\"InventoryRetrievalCompleted\"]";
        default:
            return "[\"ArchiveRetrievalCompleted\", \"InventoryRetrievalCompleted\"]";
        }
    }

    /**
     * Inverse of getEventTypesJson. It lower-cases the text and searches for each event name, so
     * "[ArchiveRetrievalCompleted]" gives 1; both names give 0, and neither name also gives 0,
     * which getEventTypesJson reads back as both.
     */
    private int parseEventTypes(String events)
    {
        TextBuffer tb = new TextBuffer();
        tb.set(events);
        tb.toLowerCase();

        // Can contain:
        // "ArchiveRetrievalCompleted"
        // "InventoryRetrievalCompleted"
        boolean arc = tb.contains("archiveretrievalcompleted");
        boolean irc = tb.contains("inventoryretrievalcompleted");

        if (arc && !irc)
            return 1;
        else if (!arc && irc)
            return 2;
        else if (arc && irc)
            return 0;
        else
           return 0;
    }

    /**
     * Case-insensitive: "InventoryRetrieval" gives 1, and "ArchiveRetrieval" or any other text
     * gives 0.
     */
    private int parseRetrievalType(String value)
    {
        if( compareTextNoCase(value,"ArchiveRetrieval") == 0)
            return 0;
        else if ( compareTextNoCase(value,"InventoryRetrieval") == 0)
            return 1;
        else
            return 0;
    }

    /**
     * Maps InProgress, Succeeded and Failed to 1, 2 and 3, ignoring case, the same codes
     * statusFilter uses; unknown text gives 0.
     */
    private int parseJobStatus(String value)
    {
        if( compareTextNoCase(value,"InProgress") == 0)
            return 1;
        else if ( compareTextNoCase(value,"Succeeded") == 0)
            return 2;
        else if ( compareTextNoCase(value,"Failed") == 0)
            return 3;
        else
            return 0;
    }

    /**
     * Takes the number before the dash: "1048576-2097151" gives 1048576. With no dash, or a dash
     * at position 0, the whole text is converted.
     */
    private long parseRangeStart(String value)
    {
        TextBuffer tb = new TextBuffer();
        tb.set(value);
        int pos = tb.indexOf("-");
        if (pos > 0)
            tb.substring(0,pos);
        return tb.toLong();
    }

    /**
     * Inclusive length of an "a-b" range: "1048576-2097151" gives 2097151 - 1048576 + 1 = 1048576.
     * Without a dash, both halves read the same number, so the result is 1.
     */
    private long parseRangeLength(String value)
    {
        TextBuffer tb = new TextBuffer();
        tb.set(value);
        int pos = tb.indexOf("-");
        if (pos > 0)
            tb.removeFirst(pos+1); // Skip dash
        return tb.toLong()-parseRangeStart(value)+1;
    }

    /**
     * Fills a path template for the operation and sets it. Query parameters are cleared first so
     * an earlier list's limit or marker is not sent again. Vault "photos" and job "J1" with
     * operation 12 give "-/vaults/photos/jobs/J1/output".
     */
    private void buildUrlPath()
    {
        TextBuffer url = new TextBuffer();
        clearQueryParams();

        switch(operation) {
             case 2:
             case 3:
             case 1:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]");
                break;
             case 4:
                url.append("[ACCOUNTID]/vaults");
                // Page size and marker go into the query for each list operation; the marker is
                // the one saved from the previous page or set by the caller.
                addIntParam("limit", vaultPageLimit, 1000);
                addQueryParam("marker", vaultMarker.text(), "");
                break;
             case 5:
             case 6:
             case 7:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/notification-configuration");
                break;
             case 8:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/archives");
                break;
             case 9:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/archives/[ARCHIVEID]");
                break;
             case 10:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/jobs");
                break;
             case 11:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/jobs/[JOBID]");
                break;
             case 12:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/jobs/[JOBID]/output");
                break;
             case 13:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/jobs");
                // The job list also sends the completion and status filters, converted from their
                // numeric fields.
                addQueryParam("completed", getCompletionFilterName(), "");
                addIntParam("limit", jobPageLimit, 1000);
                addQueryParam("marker", jobMarker.text(), "");
                addQueryParam("statuscode", getStatusFilterName(), "");
                break;
             case 14:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/multipart-uploads");
                break;
             case 15:
             case 16:
             case 19:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/multipart-uploads/[MULUPLOADID]");
                break;
             case 17:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/multipart-uploads/[MULUPLOADID]");
                addIntParam("limit", partPageLimit, 1000);
                addQueryParam("marker", partMarker.text(), "");
                break;
             case 18:
                url.append("[ACCOUNTID]/vaults/[VAULTNAME]/multipart-uploads");
                addIntParam("limit", uploadPageLimit, 1000);
                addQueryParam("marker", uploadMarker.text(), "");
                break;
        }
        // The account id is always "-"
        url.replace("[ACCOUNTID]","-");
        // Each id is URI-encoded before it is put in. Replacing a placeholder the template lacks
        // changes nothing, so all four replacements run for every operation.
        url.replace("[VAULTNAME]", uriEncode(vaultName.text()));
        url.replace("[ARCHIVEID]", uriEncode(archiveId.text()));
        url.replace("[JOBID]", uriEncode(jobId.text()));
        url.replace("[MULUPLOADID]", uriEncode(uploadId.text()));

        setPath(url.text());
    }

    /**
     * Clears all headers first, so it must run before prepareBody, which adds the tree hash,
     * Content-Range and content hash headers. Every request carries the API version header.
     */
    private void addRequestHeaders()
    {
        TextBuffer hv = new TextBuffer();
        clearHeaders();
        addHeader("x-amz-glacier-version",getApiVersion());
        if (operation == 8)
            addHeader("x-amz-archive-description",archiveDescription.text());
        else if (operation == 12) {
            // Range is sent only when JobOutputByteRange is set: "0-1023" becomes "bytes=0-1023".
            if (outputRange.length() > 0) {
                hv.set("bytes=");
                hv.append(outputRange.text());
                addHeader("Range",hv.text());
            }
        }
        else if (operation == 14) {
            // Part size header in bytes: a partSizeMb of 4 gives 4 * 1024 * 1024 = 4194304.
            hv.append((partSizeMb*1024)*1024);
            addHeader("x-amz-archive-description",archiveDescription.text());
            addHeader("x-amz-part-size",hv.text());
        }
        else if (operation == 19)
            addHeader("Content-Type","application/octet-stream");
        else if (operation == 15) {
            TextBuffer th = new TextBuffer();
            // Completion sends the total size and the root tree hash over all part hashes, both
            // gathered by uploadPart or rebuilt by computePartHashes.
            hv.putLong(bytesTotal);
            computeBodyTreeHash(th);
            addHeader("x-amz-sha256-tree-hash",th.text());
            addHeader("x-amz-archive-size",hv.text());
        }
    }

    /**
     * Splits the data into 1 MB chunks, hashes each with SHA-256 into raw 32-byte values, and
     * passes the joined hashes to hashTreeLevel for the root. o is scratch for each chunk hash
     * before it gets the final value, and empty input gives an empty result.
     */
    private void computeTreeHash( TextBuffer inp, TextBuffer o, boolean hexEncode )
    {
        final int MB = 1024*1024;
        TextBuffer buff = new TextBuffer();
        TextBuffer b2 = new TextBuffer();
        TextBuffer part = new TextBuffer();
        int n;

        buff.set(inp.text(),inp.length());

        // Hash the data in 1 MB chunks
        while (buff.length() > 0) {
            // The last chunk may be shorter: 2.5 MB of data gives chunks of 1 MB, 1 MB and 0.5 MB.
            n = (buff.length() > MB ? MB : buff.length());
            part.set(buff.text(),n);

            // Lets get our hash values now
            digest(part,"sha-256",0,o);
            b2.append(o.text(),o.length());

            // Clearing, rather than removing, when the chunk is the whole remainder ends the loop.
            if (n == buff.length())
                buff.clear();
            else
                buff.removeFirst(n);
        }

        hashTreeLevel(b2,o,hexEncode);
    }

    /**
     * Hashes adjacent 64-byte pairs of 32-byte hashes into one hash per pair, level by level,
     * until at most 32 bytes remain. Three chunk hashes (96 bytes) become one pair hash plus the
     * carried third (64 bytes), then one 32-byte root.
     */
    private void hashTreeLevel( TextBuffer hashes, TextBuffer h, boolean hexEncode )
    {
        TextBuffer tmp = new TextBuffer();
        TextBuffer now = new TextBuffer();
        TextBuffer part = new TextBuffer();

        // h is cleared first because it also holds each pair digest as scratch.
        h.clear();
        int LEN = 64;
        now.set(hashes.text(),hashes.length());
        // Combine pairs of 32-byte hashes until a single root hash remains
        while (now.length() > 32) {
            tmp.set(now.text(),now.length());
            now.clear();
            while (tmp.length() >= LEN) {
                part.set(tmp.text(),LEN);
                digest( part, "sha-256", 0, h );
                now.append(h.text(),h.length());
                if (LEN == tmp.length())
                    tmp.clear();
                else
                    tmp.removeFirst(LEN);
            }

            // A single unpaired hash left over moves up to the next level unchanged.
            now.append(tmp.text(),tmp.length());
        }

        // Hex output is used for header values; raw output is kept when the result will be
        // combined again, as part hashes are.
        if (hexEncode) {
            h.clear();
            hexEncode( now, h );
        }
        else
            h.set(now.text(),now.length());
    }

    /**
     * Joins the stored raw part hashes in stored order and reduces them to one hex root. A single
     * part's hash comes back unchanged, only hex-encoded.
     */
    private void computeBodyTreeHash(TextBuffer h)
    {
        TextBuffer buff = new TextBuffer();
        int count = partHashes.size();
        int i = 0;

        while(i < count) {
            buff.append(partHashes.get(i),partHashes.getLength(i));
            i++;
        }

        hashTreeLevel( buff, h, true );
    }

    /**
     * Appends all bytes from one source to o in 64 KB reads: the named file first, else
     * sourceStream, else the local file. Any failure, including having no source at all, ends in
     * ApiException 2801, and the method always returns 0.
     */
    private int readSourceData( TextBuffer o, String fileName )
    {
        boolean releaseStream = false;
        InputStream strm = sourceStream;

        try {
            if (lengthOf(fileName) > 0) {
                strm = new FileInputStream(fileName);
                releaseStream = true;
            }
            else if ((strm == null) && (getLocalFile().length() > 0)) {
                strm = new FileInputStream(getLocalFile());
                releaseStream = true;
            }

            // Read our stream

            int SEGMENT = 64*1024;
            byte[] buff = new byte[SEGMENT];
            int n = 0;

            // read returns -1 at end of stream, so the loop ends when the data runs out.
            while ((n = strm.read(buff)) > 0)
                o.append(buff,n);
        }
        catch( Exception ex ) {
            throw new ApiException( 2801, "Error encrypting object." );
        }
        finally {
            if (releaseStream && (strm != null)) {
                try {
                    strm.close();
                }
                catch(Exception ex) {
                    ;
                }
            }
        }
        return 0;
    }

    /**
     * Fills o with the upload body. Without encryption it reads sourceStream, else the local file
     * (error 608 if it does not exist), else the in-memory responseBody. With encryption, the
     * source is encrypted into a fresh temporary file, which is read back and deleted.
     */
    private void loadRequestBody( TextBuffer o )
    {
        TextBuffer enc = new TextBuffer();

        if ((encryptionSecret.length() <= 0) && (encryptionKey.length() <= 0) && (encryptionIv.length() <= 0))
        {
            if (sourceStream != null)
                readSourceData( o, "" );
            else if (localFile.length() > 0) {
                if (!new File(getLocalFile()).exists())
                    throw new ApiException(608, "Cannot open file \"" + getLocalFile() + "\" for reading.");
                readSourceData( o, "" );
            }
            else
                o.set(responseBody.bytes());
        }
        else {
            // Encrypt the source data into a temporary file and read it back

            sortQueryParams(enc);
            // runCipher prefers sourceStream, then responseBody bytes when non-empty, then the
            // local file.
            runCipher(enc.text(), true, responseBody.bytes(), responseBody.length(), false, sourceStream);
            readSourceData(o, enc.text());
            deleteFile( enc.text() );
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value)
    {
        if (value == null)
            return value;
        // Quotes and backslashes get a backslash in front, and characters below 0x20 become a
        // four-hex-digit unicode escape, so a tab becomes backslash, u, 0009. Other characters,
        // non-ASCII included, pass through unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (int cnt = 0; cnt < value.length(); cnt++) {
            char ch = value.charAt(cnt);
            if ((ch == '"') || (ch == '\\'))
                sb.append('\\').append(ch);
            else if (ch < 0x20)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Builds the operation's body and sets it even when empty, then hashes it for signing. Only
     * archive and part uploads also send that hash as x-amz-content-sha256.
     */
    private void prepareBody()
    {
        TextBuffer tmp = new TextBuffer();
        TextBuffer th = new TextBuffer();
        TextBuffer th2 = new TextBuffer();

        switch(operation) {
             case 8:
                // Simply load source file stream content into memory
                loadRequestBody(tmp);
                // An archive upload holds the whole body in memory and sends its hex tree hash.
                computeTreeHash(tmp,th,true);
                addHeader("x-amz-sha256-tree-hash",th.text());
                break;
             case 19:
                // Get file size being uploaded here
                loadRequestBody(tmp);
                long partSize = partSizeMb*1024*1024;
                long size = tmp.length();
                long str = (partIndex*partSize);
                long end = (str+size)-1;

                // Add our parts up
                bytesTotal += tmp.length();
                // The raw tree hash is stored for the final root, and its hex form goes into this
                // part's header.
                computeTreeHash(tmp,th2,false);
                partHashes.addTruncated(th2.text(),th2.length());
                hexEncode(th2, th);
                addHeader("x-amz-sha256-tree-hash",th.text());
                th2.set("bytes ");
                th2.putLong(str);
                th2.append("-");
                th2.putLong(end);
                th2.append("/*");
                addHeader("Content-Range",th2.text());
                break;
             case 5:
                // Notification body: the topic comes from notificationConfig's text and the events
                // from its count.
                tmp.append("{\r\n");
                tmp.append("\"SNSTopic\":\"");
                tmp.append(escapeJson(notificationConfig.getText()));
                tmp.append("\",\r\n\"Events\":");
                tmp.append(getEventTypesJson(notificationConfig.getCount()));
                tmp.append("\r\n}");
                break;
             case 10:
                if (jobType == 0) {
                    tmp.append("{\r\n");
                    tmp.append("\"Type\":\"archive-retrieval\",\r\n");
                    tmp.append("\"ArchiveId\":\"");
                    tmp.append(escapeJson(archiveId.text()));
                    tmp.append("\",\r\n\"Description\":\"");
                    tmp.append(escapeJson(jobDescription.text()));
                    tmp.append("\",\r\n");

                    // The byte range is included only when JobRetrievalByteRange is set.
                    if (retrievalRange.length() > 0) {
                        tmp.append("\"RetrievalByteRange\":\"");
                        tmp.append(escapeJson(retrievalRange.text()));
                        tmp.append("\",\r\n");
                    }

                    tmp.append("\"SNSTopic\":\"");
                    tmp.append(escapeJson(snsTopic.text()));
                    tmp.append("\"\r\n}");
                }
                else if (jobType == 1) {
                    tmp.append("{\r\n");
                    tmp.append("\"Type\":\"inventory-retrieval\",\r\n");
                    tmp.append("\"Description\":\"");
                    tmp.append(escapeJson(jobDescription.text()));
                    tmp.append("\",\r\n\"Format\":\"");
                    tmp.append(getFormatName());
                    tmp.append("\",\r\n\"SNSTopic\":\"");
                    tmp.append(escapeJson(snsTopic.text()));
                    tmp.append("\"\r\n}");
                }
                break;
        }

        // Runs for every operation, so a read sends an empty body whose hash is still signed.
        setRequestBodyBuffer(tmp);
        sha256(tmp,contentHash);

        if ((operation == 8) || (operation == 19))
            addHeader("x-amz-content-sha256",contentHash.text());
    }

    /**
     * Reads one vault object's fields under path into an EntryRecord and appends it. describeVault
     * passes "/json/" with forceClear and no event; parseVaultList passes each array element and
     * fires an event.
     */
    private void addVaultFromJson( String path, boolean forceClear,
                                     boolean notify )
    {
        if (forceClear)
            vaults.clear();

        EntryRecord lp = new EntryRecord();
        TextBuffer cd = new TextBuffer();
        TextBuffer lid = new TextBuffer();
        TextBuffer noa = new TextBuffer();
        TextBuffer siz = new TextBuffer();
        TextBuffer vaa = new TextBuffer();
        TextBuffer vna = new TextBuffer();

        appendHeader(path, "CreationDate", cd );
        appendHeader(path, "LastInventoryDate", lid );
        appendHeader(path, "NumberOfArchives", noa );
        appendHeader(path, "SizeInBytes", siz );
        appendHeader(path, "VaultARN", vaa );
        appendHeader(path, "VaultName", vna );

        lp.setCreationDate(cd.text());
        lp.setLastInventoryDate(lid.text());
        lp.setNumberOfArchives(noa.toInt());
        lp.setSizeInBytes(siz.toLong());
        lp.setVaultArn(vaa.text());
        lp.setVaultName(vna.text());
        vaults.add(lp);

        if (notify)
            notifyVaultDetails(
                lp.getCreationDate(),
                lp.getLastInventoryDate(),
                lp.getVaultArn(),
                lp.getVaultName(),
                lp.getNumberOfArchives(),
                lp.getSizeInBytes()
                );
    }

    /**
     * The reply's Marker is read into vaultMarker, and the array elements are addressed with
     * 1-based indexes such as "/json/VaultList/[1]/".
     */
    private void parseVaultList()
    {
        TextBuffer nodePath = new TextBuffer();

        // Retrieve the marker field first

        appendValue("/json/Marker", vaultMarker);

        // Now build our vault list here...

        int count = getNodeLength("/json/VaultList");
        for(int i = 0;  i < count;  i++) {
            nodePath.set("/json/VaultList/");
            nodePath.append("[");
            nodePath.append(i+1);
            nodePath.append("]/");
            addVaultFromJson(nodePath.text(),false,true);
        }
    }

    /**
     * Reads each element of the array at path, 1-based, using invokeMode as scratch, then sets
     * invokeMode to the collected values joined with commas inside brackets.
     */
    private void parseEventsArray( String path, TextBuffer invokeMode )
    {
        StringRecordList eventsList = new StringRecordList();

        int total = 0;
        int i = 0;
        TextBuffer eventsStr = new TextBuffer();
        TextBuffer pb = new TextBuffer();

        // Loop and get the nodes

        total = getNodeLength(path);
        for(i = 1;  i <= total;  i++) {
             pb.set(path);
             eventsStr.set("[");
             eventsStr.append(i);
             eventsStr.append("]");
             appendWithSeparator(pb, eventsStr, "/");
             appendValue(pb.text(), invokeMode);
             eventsList.add(invokeMode.text());
        }

        // Now lets build our events

        eventsStr.clear();
        appendWithSeparator(eventsList, ",", eventsStr);
        invokeMode.set("[");
        invokeMode.append(eventsStr.text());
        invokeMode.append("]");
    }

    /**
     * Stores the topic text and turns the events array into a code through parseEventTypes.
     */
    private void parseNotificationConfig()
    {
        TextBuffer topic = new TextBuffer();
        TextBuffer eventsStr = new TextBuffer();

        // First retrieve the root items

        appendValue( "/json/SNSTopic", topic );
        parseEventsArray("/json/Events",eventsStr);
        notificationConfig.setText(topic.text());
        notificationConfig.setCount(parseEventTypes(eventsStr.text()));
    }

    /**
     * Reads one job object into a JobInfo. Action and StatusCode become numeric codes, and numeric
     * fields come from converting the text read.
     */
    private void addJobFromJson( String path, boolean forceClear,
                                   boolean notify )
    {
        if (forceClear)
            jobs.clear();

        JobInfo jlp = new JobInfo();
        TextBuffer action = new TextBuffer();
        TextBuffer archiveIdText = new TextBuffer();
        TextBuffer archiveSizeInBytes = new TextBuffer();
        TextBuffer archiveSHA256TreeHash = new TextBuffer();

        TextBuffer completed = new TextBuffer();
        TextBuffer completionDate = new TextBuffer();
        TextBuffer creationDate = new TextBuffer();
        TextBuffer inventorySizeInBytes = new TextBuffer();

        TextBuffer jobDescription = new TextBuffer();
        TextBuffer jobIdText = new TextBuffer();
        TextBuffer retrievalByteRange = new TextBuffer();
        TextBuffer sha256TreeHash = new TextBuffer();
        TextBuffer snsTopic = new TextBuffer();

        TextBuffer statusCode = new TextBuffer();
        TextBuffer statusMessage = new TextBuffer();
        TextBuffer vaultARN = new TextBuffer();

        appendHeader(path, "Action", action);
        appendHeader(path, "ArchiveId", archiveIdText);
        appendHeader(path, "ArchiveSizeInBytes", archiveSizeInBytes);
        appendHeader(path, "ArchiveSHA256TreeHash", archiveSHA256TreeHash);

        appendHeader(path, "Completed", completed);
        appendHeader(path, "CompletionDate", completionDate);
        appendHeader(path, "CreationDate", creationDate);
        appendHeader(path, "InventorySizeInBytes", inventorySizeInBytes);

        appendHeader(path, "JobDescription", jobDescription);
        appendHeader(path, "JobId", jobIdText);
        appendHeader(path, "RetrievalByteRange", retrievalByteRange);
        appendHeader(path, "SHA256TreeHash", sha256TreeHash);
        appendHeader(path, "SNSTopic", snsTopic);

        appendHeader(path, "StatusCode", statusCode);
        appendHeader(path, "StatusMessage", statusMessage);
        appendHeader(path, "VaultARN", vaultARN);

        jlp.setAction(parseRetrievalType(action.text()));
        jlp.setArchiveId(archiveIdText.text());
        jlp.setArchiveSizeInBytes(archiveSizeInBytes.toLong());
        jlp.setArchiveSha256TreeHash(archiveSHA256TreeHash.text());
        // Completed is true only for the text "true", in any case.
        jlp.setCompleted(completed.equalsIgnoreCase("true"));

        jlp.setCompletionDate(completionDate.text());
        jlp.setCreationDate(creationDate.text());
        jlp.setInventorySizeInBytes(inventorySizeInBytes.toLong());
        jlp.setJobDescription(jobDescription.text());
        jlp.setJobId(jobIdText.text());

        jlp.setSha256TreeHash(sha256TreeHash.text());
        jlp.setSnsTopic(snsTopic.text());
        jlp.setStatusCode(parseJobStatus(statusCode.text()));
        jlp.setStatusMessage(statusMessage.text());
        jlp.setVaultArn(vaultARN.text());

        jobs.add(jlp);
        if (notify)
            notifyJobCompleted(
                jlp.getAction(),
                jlp.getArchiveId(),
                jlp.getArchiveSizeInBytes(),
                jlp.getArchiveSha256TreeHash(),
                jlp.isCompleted(),
                jlp.getCompletionDate(),
                jlp.getCreationDate(),
                jlp.getJobId(),
                jlp.getJobDescription(),
                jlp.getSnsTopic(),
                jlp.getSha256TreeHash(),
                jlp.getStatusCode(),
                jlp.getStatusMessage(),
                jlp.getVaultArn(),
                jlp.getInventorySizeInBytes()
                );
    }

    /**
     * Same flow as parseVaultList: the marker is read first, then each "/json/JobList/[n]/"
     * element is added and reported.
     */
    private void parseJobList()
    {
        int i = 0;
        TextBuffer nodePath = new TextBuffer();

        // Retrieve the marker field first
        appendValue( "/json/Marker", jobMarker );

        // Now build our job list here...
        int count = getNodeLength("/json/JobList");
        for(i = 0;  i < count;  i++) {
            nodePath.set("/json/JobList/");
            nodePath.append("[");
            nodePath.append(i+1);
            nodePath.append("]/");
            addJobFromJson(nodePath.text(),false,true);
        }
    }

    /**
     * The reply-level description, date, upload id and vault ARN are copied into every part
     * record, along with that part's range start, length and tree hash; each record also fires a
     * listener event.
     */
    private void parseUploadParts()
    {
        int i = 0;
        TextBuffer ad = new TextBuffer();
        TextBuffer cd = new TextBuffer();
        TextBuffer umi = new TextBuffer();
        TextBuffer ribi = new TextBuffer();
        TextBuffer sha = new TextBuffer();
        TextBuffer pb = new TextBuffer();
        TextBuffer pid = new TextBuffer();
        TextBuffer vid = new TextBuffer();

        // Get main fields

        appendValue("/json/ArchiveDescription", ad);
        appendValue("/json/CreationDate", cd);
        appendValue("/json/MultipartUploadId", umi);
        appendValue("/json/Marker", partMarker);
        appendValue("/json/PartSizeInBytes", pid);
        appendValue("/json/VaultARN", vid);

        // Integer division truncates: 4194304 gives 4, and a part size under 1 MB gives 0.
        partSizeMb = (pid.toInt()/1024)/1024;

        // Now build our part list here...

        ParamSet2 sit;
        int count = getNodeLength("/json/Parts");

        for(i = 0;  i < count;  i++) {
            sit = new ParamSet2();
            pb.set("/json/Parts/");
            pb.append("[");
            pb.append(i+1);
            pb.append("]/");
            appendHeader( pb.text(), "RangeInBytes", ribi );
            appendHeader( pb.text(), "SHA256TreeHash", sha );
            sit.setKeyName(ad.text());
            sit.setKeyType(cd.text());
            sit.setKeyAlgorithm(umi.text());

            // endOffset holds the range length, not the end offset, and computePartHashes sums it.
            sit.setEndOffset(parseRangeLength(ribi.text()));
            sit.setStartOffset(parseRangeStart(ribi.text()));
            sit.setKeyLabel(vid.text());
            sit.setKeyProvider(sha.text());
            parts.add(sit);

            notifyPartUploaded(
                sit.getKeyName(),
                sit.getKeyType(),
                sit.getKeyAlgorithm(),
                sit.getStartOffset(),
                sit.getEndOffset(),
                sit.getKeyProvider(),
                sit.getKeyLabel()
                );
        }
    }

    /**
     * Each upload record reuses TaggedStringRecord fields: name is the description, alias the
     * creation date, group the upload id, tag the vault ARN, and level the part size in MB
     * (8388608 bytes gives 8).
     */
    private void parseMultipartUploadList()
    {
        int i = 0;
        TextBuffer ad = new TextBuffer();
        TextBuffer cd = new TextBuffer();
        TextBuffer umi = new TextBuffer();
        TextBuffer pid = new TextBuffer();
        TextBuffer vid = new TextBuffer();
        TextBuffer pb = new TextBuffer();

        // Retrieve the marker field first

        appendValue("/json/Marker", uploadMarker);

        // Now build our upload list here

        TaggedStringRecord sis;
        int count = getNodeLength("/json/UploadsList");

        for(i = 0; i < count;  i++)
        {
            sis = new TaggedStringRecord();
            pb.set("/json/UploadsList/");
            pb.append("[");
            pb.append(i+1);
            pb.append("]/");
            appendHeader( pb.text(), "ArchiveDescription", ad );
            appendHeader( pb.text(), "CreationDate", cd );
            appendHeader( pb.text(), "MultipartUploadId", umi );
            appendHeader( pb.text(), "PartSizeInBytes", pid );
            appendHeader( pb.text(), "VaultARN", vid );
            sis.setName(ad.text());
            sis.setAlias(cd.text());
            sis.setGroup(umi.text());
            sis.setTag(vid.text());
            sis.setLevel((int)(((pid.toLong()/1024)/1024)));
            uploads.add(sis);

            notifyUploadDetails(
                sis.getName(),
                sis.getAlias(),
                sis.getGroup(),
                sis.getTag(),
                sis.getLevel()
                );
        }
    }

    /**
     * The order matters: results are reset before the new reply, headers are cleared before the
     * body step adds upload headers, and the body hash must exist before signing. After buildUrl,
     * the request id and the operation's headers or JSON are read into result fields.
     */
    private void executeRequest()
    {
        TextBuffer tmp = new TextBuffer();

        resetOperationState();
        buildUrlPath();
        selectHttpMethod();
        addRequestHeaders();
        prepareBody();
        signRequest(contentHash.text());
        buildUrl();

        // Retrieve any request id's

        getHeaderValue("x-amzn-RequestId",requestId);

        // Get the results mode

        switch(operation) {
             // Deletes give back nothing beyond the request id.
             case 2:
             case 7:
             case 9:
             case 16:
                break;
             case 8:
                getHeaderValue("Location",location);
                getHeaderValue("x-amz-archive-id",archiveId);
                break;
             case 15:
                getHeaderValue("Location",location);
                getHeaderValue("x-amz-archive-id",archiveId);
                break;
             case 14:
                getHeaderValue("Location",location);
                getHeaderValue("x-amz-multipart-upload-id",uploadId);
                break;
             case 19:
                getHeaderValue("x-amz-sha256-tree-hash",treeHash);
                break;
             case 1:
                getHeaderValue("Location",location);
                break;
             case 10:
                getHeaderValue("Location",location);
                getHeaderValue("x-amz-job-id",jobId);
                break;
             case 3:
                addVaultFromJson("/json/",true,false);
                break;
             case 5:
                break;
             case 6:
                parseNotificationConfig();
                break;
             case 11:
                addJobFromJson("/json/",true,false);
                break;
             case 12:
                getHeaderValue("Content-Type",tmp);
                // Octet-stream output is copied to responseBody, with its tree hash, only when the
                // IV alone is set. Other output is copied to decryptedBody and responseBody is
                // emptied.
                if (tmp.contains("application/octet-stream")) {
                    if ((encryptionSecret.length() == 0) && (encryptionKey.length() == 0) && (encryptionIv.length() > 0)) {
                        fillContentHash(responseBody);
                        decryptedBody.clear();
                        getHeaderValue("x-amz-sha256-tree-hash",treeHash);
                    }

                }
                else {
                    fillContentHash(decryptedBody);
                    responseBody.clear();
                }
                break;
             case 13:
                parseJobList();
                break;
             case 17:
                parseUploadParts();
                break;
             case 18:
                parseMultipartUploadList();
                break;
             case 4:
                parseVaultList();
                break;
        }
    }

    // PUBLIC METHODS, PROPERTIES, AND EVENTS...

    public
    void createVault(String vault)
    {
        // vaultName is set before validation, so a rejected name still replaces the stored one.
        operation = 1; // Vault.Create
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void deleteVault(String vault)
    {
        operation = 2; // Vault.Delete
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void describeVault(String vault)
    {
        // The reply's single vault object replaces the contents of vaults, and no listener event
        // fires.
        operation = 3; // Vault.Describe
        vaultName.set(vault);
        executeRequest();
    }

    public
    void listVaults()
    {
        // Continues from vaultMarker when it is set; each call adds that page's vaults and moves
        // the marker on.
        operation = 4; // Vault.List
        executeRequest();
    }

    public
    void setVaultNotifications(String vault)
    {
        // notificationConfig must already hold an SNS topic ARN and event code; the topic is
        // checked before any request is built.
        operation = 5; // Vault.Notifications.Set
        vaultName.set(vault);
        validateVaultName(vault);
        validateSnsTopic();
        executeRequest();
    }

    public
    void getVaultNotifications(String vault)
    {
        operation = 6; // Vault.Notifications.Get
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void deleteVaultNotifications(String vault)
    {
        operation = 7; // Vault.Notifications.Delete
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    String maskHeaders(String vault, String description)
    {
        String fn = "";
        // The body comes from the upload stream, the local file or responseBody. The archive id
        // comes from the x-amz-archive-id header.
        operation = 8; // Archive.Upload
        vaultName.set(vault);
        archiveDescription.set(description);
        validateVaultName(vault);
        executeRequest();
        return archiveId.text();
    }

    public
    void processResponseHeader(String vault, String archive)
    {
        // The archive id is URI-encoded into the request path.
        operation = 9; // Archive.Delete
        vaultName.set(vault);
        archiveId.set(archive);
        validateVaultName(vault);
        executeRequest();
    }

    public
    String initiateArchiveRetrieval(String vault, int type, String archive, String notifyTopic)
    {
        String fn = "";
        // Type 0 or 1 selects archive or inventory retrieval. The JobRetrievalByteRange,
        // JobDescription and JobInventoryFormat settings shape the body, and the job id comes from
        // x-amz-job-id.
        operation = 10; // Job.Retrieve
        jobType = type;
        vaultName.set(vault);
        archiveId.set(archive);
        snsTopic.set(notifyTopic);
        validateVaultName(vault);
        executeRequest();
        return jobId.text();
    }

    public
    void logHeader(String vault, String job)
    {
        // The reply's job object replaces the contents of jobs, without a listener event.
        operation = 11; // Job.Describe
        vaultName.set(vault);
        jobId.set(job);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void getJobOutput(String vault, String job)
    {
        // Sets the output target, runs the request, always clears the base local file, then
        // decrypts a staged temporary file when encryption was used.
        operation = 12; // Job.Output
        TextBuffer tmp = new TextBuffer();
        int offset = 0;
        vaultName.set(vault);
        jobId.set(job);
        validateVaultName(vault);

        // Need to handle file download here...

        prepareUploadBody(tmp);
        // Cleared before the request so output from an earlier call cannot remain.
        responseBody.clear();

        try {
            executeRequest();
        }
        finally {
            // finally clears the base local file even when the request fails.
            finishRequest();
        }

        // Decrypts the staged file: octet-stream data goes to responseBody and text to
        // decryptedBody, unless a local file is set, in which case the decryptor writes there; the
        // file is then deleted. Without staging and without a file or stream target, the raw reply
        // text becomes responseBody.
        if (tmp.length() > 0) {
            TextBuffer ct = new TextBuffer();
            boolean convertUtf8 = true;
            offset = 0;
            getHeaderValue("Content-Type", ct);

            if (ct.contains("application/octet-stream")) {
                convertUtf8 = false;
                decryptedBody.clear();
                getHeaderValue("x-amz-sha256-tree-hash",treeHash);
            }
            else {
                convertUtf8 = true;
                responseBody.clear();
            }

            runCipher(tmp.text(), false, null, 0, convertUtf8, null);
            deleteFile(tmp.text());
        }
        else if ((localFile.length() == 0) && (getOutputStream() == null))
            responseBody.set(getResponseText());
    }

    public
    void listJobs(String vault)
    {
        // Filters and page size come from the JobCompletionFilter, JobStatusFilter and
        // MaxListJobResults settings.
        operation = 13; // Job.List
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    String initiateMultipartUpload(String vault, String description)
    {
        String fn = "";
        // Zeroes bytesTotal and the part hashes so the following uploadPart calls start fresh. The
        // part size comes from the PartSize setting, and the returned id from
        // x-amz-multipart-upload-id.
        operation = 14; // MultiPart.Initiate
        bytesTotal = 0;
        partHashes.clear();
        vaultName.set(vault);
        archiveDescription.set(description);
        validateVaultName(vault);
        executeRequest();
        return uploadId.text();
    }

    public
    String finishMultipartUpload(String vault, String upload)
    {
        String fn = "";
        // Finishes the upload and returns the new archive id.
        operation = 15; // MultiPart.Finish
        vaultName.set(vault);
        uploadId.set(upload);
        validateVaultName(vault);
        // Uses listParts results when any were fetched since the upload was initiated; otherwise
        // it uses what uploadPart gathered in this object.
        computePartHashes();
        executeRequest();
        return archiveId.text();
    }

    public
    void abortMultipartUpload(String vault, String upload)
    {
        operation = 16; // MultiPart.Abort
        vaultName.set(vault);
        uploadId.set(upload);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void listParts(String vault, String upload)
    {
        // The parts add up while partMarker is set, and they also feed computePartHashes.
        operation = 17; // MultiPart.Parts
        vaultName.set(vault);
        uploadId.set(upload);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void listMultipartUploads(String vault)
    {
        operation = 18; // MultiPart.List
        vaultName.set(vault);
        validateVaultName(vault);
        executeRequest();
    }

    public
    void uploadPart(String vault, String upload, int index)
    {
        // Encryption is refused for parts with error 611, before any state changes.
        if ((encryptionSecret.length() > 0) || (encryptionKey.length() > 0) || (encryptionIv.length() > 0))
            throw new ApiException(611, "Encryption is not supported for multipart uploads.");

        // The body is read from the upload stream, the local file or responseBody, so the caller
        // sets this part's data before each call. The index is zero-based.
        operation = 19; // Part.Upload
        partIndex = index;
        vaultName.set(vault);
        uploadId.set(upload);
        validateVaultName(vault);
        executeRequest();
    }

    /**
     * Clears all results and settings and restores defaults: page limits 1000, part size 1 MB,
     * overwrite off, cipher type 0, secure flag off, service "glacier" in region "us-east-1", JSON
     * responses with error code and message paths, and no upload stream.
     */
    @Override
    public
    void reset()
    {
        jobs.clear();
        uploads.clear();
        parts.clear();
        vaults.clear();
        notificationConfig.reset();
        localFile.clear();
        requestId.clear();
        responseBody.clear();
        decryptedBody.clear();
        vaultMarker.clear();
        jobMarker.clear();
        partMarker.clear();
        uploadMarker.clear();
        archiveId.clear();
        snsTopic.clear();
        vaultName.clear();
        archiveDescription.clear();
        treeHash.clear();
        uploadId.clear();
        jobId.clear();
        retrievalRange.clear();
        outputRange.clear();
        jobDescription.clear();
        location.clear();
        responseHeaders.clear();
        encryptionKey.clear();
        encryptionIv.clear();
        encryptionSecret.clear();
        tempPath.clear();
        statusFilter = 0;
        completionFilter = 0;
        operation = 0;
        jobType = 0;
        partIndex = 0;
        vaultPageLimit = 1000;
        jobPageLimit = 1000;
        partPageLimit = 1000;
        uploadPageLimit = 1000;
        inventoryFormat = 0;
        partSizeMb = 1;
        bytesTotal = 0;
        overwrite = false;
        encryptionType = 0;
        setSecure(false);
        setService("glacier");
        setRegion("us-east-1");
        setApiVersion("2012-06-01");
        // Known errors:
        setErrorCodePath("/json/code");
        setErrorMessagePath("/json/message");
        setJsonResponses(true);
        sourceStream = null;
    }

    /**
     * Removes a file by path. Null or empty names are ignored and failures are swallowed, so
     * cleanup never raises.
     */
    public
    void deleteFile( String fileName )
    {
        if ((fileName == null) || (fileName.length() == 0))
            return;

        try {
            new File(fileName).delete();
        }
        catch( Exception ex ) {
            ;
        }
    }

    /**
     * Encrypts a source into inputFile, or decrypts inputFile. When encrypting, the source is
     * inputStream, else inputBytes when inputBytesLen is positive, else the local file. When
     * decrypting, output goes to the local file if one is set, else to decryptedBody when
     * convertUtf8 is true, or to responseBody otherwise.
     */
    private
    void runCipher( String inputFile, boolean encrypt, byte[] inputBytes,
                        int inputBytesLen, boolean convertUtf8,
                        InputStream inputStream )
    {
        // Setup our streams here
        KeySizeSetting crp = new KeySizeSetting(null, lock);

        if (encrypt) {
            if (inputStream != null) {
                crp.setBufferSize(bufferSize);
                crp.setInputStream(inputStream);
                crp.setOutputFile(inputFile);
            }
            else if (inputBytesLen > 0) {
                crp.setInputData(inputBytes);
                crp.setOutputFile(inputFile);
            }
            else {
                crp.setInputFile(sendConnectRequest());
                crp.setOutputFile(inputFile);
            }
        }
        else {
            // decrypting streams here...
            crp.setInputFile(inputFile);
            if (lengthOf(sendConnectRequest()) > 0) {
                crp.setOverwrite(sendSocks5Connect());
                crp.setOutputFile(sendConnectRequest());
            }
        }

        // Setup properties here

        crp.setAlgorithm(onProxyConnected());
        // A secret takes precedence; otherwise the encoded IV and key are decoded and passed on
        // directly.
        if (encryptionSecret.length() > 0)
            crp.setPassword(getEncryptionSecret());
        else {
            TextBuffer iv = new TextBuffer();
            TextBuffer k = new TextBuffer();
            decryptResponse(encryptionIv.bytes(),iv);
            decryptResponse(encryptionKey.bytes(),k);
            crp.setIv(iv.bytes());
            crp.setKey(k.bytes());
        }

        if (encrypt)
            crp.encrypt();
        else {
            // Read data here
            crp.decrypt();
            // Store our data here
            if (localFile.length() == 0) {
                if (convertUtf8)
                    decryptedBody.set(crp.getOutput());
                else
                    responseBody.set(crp.getOutput());
            }
        }

        // The decryptor's overwrite flag is turned off again after each run.
        crp.setOverwrite(false);
    }

    /**
     * Decodes a configured key or IV from its encoded text form; on a decode error o is set to an
     * empty value and the error is passed on.
     */
    private
    int decryptResponse(byte[] b, TextBuffer o)
    {
        Object k = new Object();
        CipherDecoder dec = new CipherDecoder(null,k);
        dec.setEncode(false);
        dec.setInput(b);
        dec.setFormat(8);
        try {
            dec.decode();
        }
        catch( ApiException ae ) {
            o.set(emptyValue);
            throw ae;
        }
        o.set(dec.getOutput());
        return 0;
    }

    /**
     * Converts the stored job output or upload body text to bytes through ByteUtils.
     */
    public
    byte[] getResponseBytes()
    {
        return ByteUtils.toBytes(responseBody.text());
    }

    public
    byte[] getEncryptedResponseBytes()
    {
        return ByteUtils.toBytes(decryptedBody.text());
    }

    /**
     * Stores the bytes as responseBody, the upload body used when neither a stream nor a local
     * file is set; returns what set returns.
     */
    public
    int handleSocks5Bound(byte[] data) throws ApiException
    {
        return responseBody.set(ByteUtils.fromBytes(data));
    }

    // Properties and such...

    public
    TextCounter getNotificationConfig()
    {
        // Returns the stored object itself, so changes through it affect the next notification
        // request.
        return notificationConfig;
    }

    public
    void setNotificationConfig(TextCounter newValue)
    {
        notificationConfig = newValue;
    }

    /**
     * Returns the internal Vector, so later list calls change what the caller holds; the next
     * three getters do the same.
     */
    public
    Vector getVaults()
    {
        return vaults;
    }

    public
    Vector getJobs()
    {
        return jobs;
    }

    public
    Vector getParts()
    {
        return parts;
    }

    public
    Vector getUploads()
    {
        return uploads;
    }

    /**
     * A non-null upload stream clears the local file, so readSourceData and loadRequestBody read
     * the stream.
     */
    @Override
    public
    void setUploadStream( InputStream strm)
      			throws ApiException
    {
        sourceStream = strm;
        if (sourceStream != null)
            localFile.clear();
    }

    /**
     * Registers the stream with the base client as well; a non-null stream clears the local file
     * so prepareUploadBody uses the stream.
     */
    @Override
    public
    void setDownloadStream(OutputStream strm)
			throws ApiException
    {
        super.setDownloadStream(strm);
        if (strm != null)
            localFile.clear();
    }

    /**
     * Forwards a parsed job to the listener's onRecord in the same argument order; nothing happens
     * without a listener.
     */
    public
    void notifyJobCompleted( int action, String archiveId, long archiveSizeInBytes,
                               String archiveSha256TreeHash, boolean completed,
                               String completionDate, String creationDate,
                               String jobId, String jobDescription,
                               String snsTopic, String sha256TreeHash,
                               int statusCode, String statusMessage,
                               String vaultARN, long inventorySizeInBytes )
    {
        if (eventListener != null)
            eventListener.onRecord(
                action,
                archiveId,
                archiveSizeInBytes,
                archiveSha256TreeHash,
                completed,
                completionDate,
                creationDate,
                jobId,
                jobDescription,
                snsTopic,
                sha256TreeHash,
                statusCode,
                statusMessage,
                vaultARN,
                inventorySizeInBytes
                );
    }

    /**
     * Forwards a parsed part to onRange; rangeLength is the part's byte length.
     */
    public
    void notifyPartUploaded( String archiveDescription, String creationDate,
                               String multipartUploadId,
                               long rangeStart,
                               long rangeLength, String sha256TreeHash,
                               String vaultArn )
    {
        if (eventListener != null)
            eventListener.onRange(
                archiveDescription,
                creationDate,
                multipartUploadId,
                rangeStart,
                rangeLength,
                sha256TreeHash,
                vaultArn
                );
    }

    /**
     * Forwards a parsed vault to onSegment.
     */
    public
    void notifyVaultDetails( String creationDate, String lastInventoryDate,
                               String vaultArn,
                               String vaultName, int numberOfArchives,
                               long sizeInBytes )
    {
        if (eventListener != null)
            eventListener.onSegment(
                creationDate,
                lastInventoryDate,
                vaultArn,
                vaultName,
                numberOfArchives,
                sizeInBytes
                );
    }

    /**
     * Forwards a parsed upload to onEntry, with the part size in MB.
     */
    public
    void notifyUploadDetails( String archiveDescription, String creationDate,
                                String multipartUploadId,
                                String vaultArn, int partSize )
    {
        if (eventListener != null)
            eventListener.onEntry(
                archiveDescription,
                creationDate,
                multipartUploadId,
                vaultArn,
                partSize
                );
    }

    /**
     * Each event override runs the base behavior first, then forwards to the listener under
     * another method name; status goes to reportError.
     */
    @Override
    public
    void onStatus(int statusCode, String description)
    {
        super.onStatus(statusCode, description);
        if (eventListener != null)
            eventListener.reportError(statusCode,description);
    }

    @Override
    public
    void onProxyStatus(int statusCode, String description)
    {
        super.onProxyStatus(statusCode, description);
        if (eventListener != null)
            eventListener.reportWarning(statusCode,description);
    }

    @Override
    public
    void fireHeader(String name, String value)
    {
        super.fireHeader(name, value);
        if (eventListener != null)
            eventListener.reportInfo(name,value);
    }

    /**
     * As written, onBlockEnd forwards to onBegin, and onBlockStart further down forwards to onEnd.
     */
    @Override
    public
    void onBlockEnd(int totalBytes)
    {
        super.onBlockEnd(totalBytes);
        if (eventListener != null)
            eventListener.onBegin(totalBytes);
    }

    @Override
    public
    void onBlockStart(int maxSize)
    {
        super.onBlockStart(maxSize);
        if (eventListener != null)
            eventListener.onEnd(maxSize);
    }

    /**
     * Progress for each transferred block is passed through unchanged.
     */
    @Override
    public
    void fireTransferProgress(int dataType, long posInStream, int dataLen,
                  byte[] buffer)
    {
        super.fireTransferProgress(dataType,posInStream,dataLen,buffer);
        if (eventListener != null)
            eventListener.onBlock(dataType,posInStream,dataLen,buffer);
    }

    @Override
    public
    void fireStatus(String authType, int revoked, String token)
    {
        super.fireStatus(authType,revoked,token);
        if (eventListener != null)
            eventListener.onNamedValue(authType,revoked,token);
    }

    @Override
    public
    void setAlias(String token)
    {
        super.setAlias(token);
        if (eventListener != null)
            eventListener.onMessage(token);
    }

    @Override
    public
    void readBlock( byte[] publicKey, String issuer, String serialNumber,
                      String commonName, boolean[] verified )
    {
        super.readBlock(publicKey,issuer,serialNumber,commonName,verified);
        if (eventListener != null)
            eventListener.onCredentials(
                publicKey,
                issuer,
                serialNumber,
                commonName,
                verified
                );
    }

    /**
     * Reserves a path: it creates a temporary file under tempPath, keeps its absolute name and
     * deletes the file, so a later writer creates it. Used to stage both encrypted uploads and
     * encrypted downloads.
     */
    public void sortQueryParams( TextBuffer o )
    {
        File f = TempFileFactory.createTempFile(tempPath.text());
        String fn = f.getAbsolutePath();
        f.delete();
        o.set(fn);
    }

    /**
     * Decodes the configured key and IV when both are set; otherwise it derives them from the
     * secret, with sizes set by encryptionType.
     */
    private void deriveKeyAndIv( TextBuffer eKey, TextBuffer eIv )
    {
        EvpKeyDerivation kd = new EvpKeyDerivation();
        byte[] k = null;
        byte[] iv = null;

        // We can use our key and iv as is.

        if ((encryptionKey.length() > 0) && (encryptionIv.length() > 0)) {
            decryptResponse(encryptionKey.bytes(),eKey);
            decryptResponse(encryptionIv.bytes(),eIv);
        }
        else {
            kd.setPassword(encryptionSecret.text());

            // Sizes in bytes, key then IV: types 0 and 9 use 32 and 16; 1 uses 56 and 8; 8 uses 24
            // and 8; 3 uses 8 and 8; 6 uses 128 with no IV; 2, 4, 5 and 7 use 16 and 8. Any other
            // type leaves both arrays null.
            if (encryptionType == 0) {
                k = new byte[32];
                iv = new byte[16];
            }
            else if (encryptionType == 1) {
                k = new byte[56];
                iv = new byte[8];
            }
            else if (encryptionType == 2) {
                k = new byte[16];
                iv = new byte[8];
            }
            else if (encryptionType == 3) {
                k = new byte[8];
                iv = new byte[8];
            }
            else if (encryptionType == 4) {
                k = new byte[16];
                iv = new byte[8];
            }
            else if (encryptionType == 5) {
                k = new byte[16];
                iv = new byte[8];
            }
            else if (encryptionType == 6) {
                k = new byte[128];
                iv = new byte[0];
            }
            else if (encryptionType == 7) {
                k = new byte[16];
                iv = new byte[8];
            }
            else if (encryptionType == 8) {
                k = new byte[24];
                iv = new byte[8];
            }
            else if (encryptionType == 9) {
                k = new byte[32];
                iv = new byte[16];
            }
            // Any exception from derivation becomes ApiException 2801.
            try {
                kd.derive(
                    10,
                    k,
                    iv,
                    false
                    );
                eKey.set(k);
                eIv.set(iv);
            }
            catch ( Exception ex ) {
                throw new ApiException( 2801, "Error when get key and iv." );
            }
        }
    }

    /**
     * Called by prepareUploadBody to wrap a download stream. The engine class follows
     * encryptionType, with the key and IV from deriveKeyAndIv; since those are derived first, a
     * derivation error is raised before a type outside 0 to 9 raises 2801.
     */
    private ModeEngine createCipher()
    {
        TextBuffer eKey = new TextBuffer();
        TextBuffer eIv = new TextBuffer();

        // Create a new decryptor before we proceed
        deriveKeyAndIv(eKey,eIv);

        if (encryptionType == 0)
            return new AesCipherCore(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 1)
            return new TableCipherStream(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 2)
            return new CipherBlockStream2(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 3)
            return new IntKeyBlockStream(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 4)
            return new Rc2Stream(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 5)
            return new IntKeyBlockCipher(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 6)
            return new CipherBlockEngine(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 7)
            return new KeyedCipherStream4(eKey.bytes(), eIv.bytes(), 1, 2,64);
        else if (encryptionType == 8)
            return new BlockModeCipherC(eKey.bytes(), eIv.bytes(), 1, 2);
        else if (encryptionType == 9)
            return new BlockCipherCore(eKey.bytes(), eIv.bytes(), 1, 2);
        throw new ApiException( 2801, "Error when get decryptor." );
    }

    /**
     * Handles this client's settings by name. The RequestId, LocationURI and Is...Paged values
     * answer gets only, and the rest read or store a value. Unmatched names, and sets of
     * EncryptionKey, EncryptionIV and TempPath after storing, continue to the base class.
     */
    @Override
    protected String getOrSetProperty( ConfigEntry config )
        throws ApiException
    {
        int x = 0;
        String s = "";

        if (config.matches("RequestId") && config.isGet())
            return requestId.text();
        if (config.matches("LocationURI") && config.isGet())
            return location.text();
        // Each paged flag reads "True" while its marker is non-empty, that is, while the last
        // reply reported more pages.
        if (config.matches("IsVaultPaged") && config.isGet())
            return ((sendSocks4aConnect()) ? "True" : "False");
        if (config.matches("IsJobPaged") && config.isGet())
            return ((sendSocks5Greeting()) ? "True" : "False");
        if (config.matches("IsPartPaged") && config.isGet())
            return ((sendSocks5Auth()) ? "True" : "False");
        if (config.matches("IsMultipartUploadPaged") && config.isGet())
            return ((sendSocks5Begin()) ? "True" : "False");

        // Page limits are stored as given and sent as the "limit" query value on the next list
        // call.
        if (config.matches("MaxListVaultResults")) {
            if (config.isGet())
                return "" + vaultPageLimit;
            x = config.intValue();
            vaultPageLimit = x;
            return s;
        }
        else if (config.matches("MaxListJobResults")) {
            if (config.isGet())
                return "" + jobPageLimit;
            x = config.intValue();
            jobPageLimit = x;
            return s;
        }
        else if (config.matches("MaxListPartResults")) {
            if (config.isGet())
                return "" + partPageLimit;
            x = config.intValue();
            partPageLimit = x;
            return s;
        }
        else if (config.matches("MaxListMultipartUploadResults")) {
            if (config.isGet())
                return "" + uploadPageLimit;
            x = config.intValue();
            uploadPageLimit = x;
            return s;
        }
        else if (config.matches("JobRetrievalByteRange")) {
            if (config.isGet())
                return retrievalRange.text();
            retrievalRange.set(config.stringValue());
            return s;
        }
        else if (config.matches("JobOutputByteRange")) {
            if (config.isGet())
                return outputRange.text();
            outputRange.set(config.stringValue());
            return s;
        }
        else if (config.matches("JobDescription")) {
            if (config.isGet())
                return jobDescription.text();
            jobDescription.set(config.stringValue());
            return s;
        }
        else if (config.matches("JobInventoryFormat")) {
            if (config.isGet())
                return ""+inventoryFormat;
            x = config.intValue();
            inventoryFormat = x; // 0..1
            return s;
        }
        else if (config.matches("PartSize")) {
            if (config.isGet())
                return "" + partSizeMb;
            x = config.intValue();
            partSizeMb = x; // # of MB
            return s;
        }
        else if (config.matches("JobCompletionFilter")) {
            if (config.isGet())
                return "" + completionFilter;
            x = config.intValue();
            completionFilter = x; // 0==any, 1==completed, 2==not completed
            return s;
        }
        else if (config.matches("JobStatusFilter")) {
            if (config.isGet())
                return "" + statusFilter;
            x = config.intValue();
            statusFilter = x; // 0..3
            return s;
        }
        else if (config.matches("Region")) {
            if (config.isGet())
                return getRegion();
            setRegion(config.stringValue());
            return s;
        }
        else if (config.matches("EncryptionKey")) {
            if (config.isGet())
                return finishConnect();
            sendRequest(config.stringValue());
        }
        else if (config.matches("EncryptionIV")) {
            if (config.isGet())
                return notifyConnected();
            buildHttp2Headers(config.stringValue());
        }
        else if (config.matches("TempPath")) {
            if (config.isGet())
                return getTempPath();
            maskPassword(config.stringValue());
        }

        return super.getOrSetProperty(config);
    }

}
