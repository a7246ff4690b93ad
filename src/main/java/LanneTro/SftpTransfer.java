/*
 * Drives an SFTP session over an SSH channel. Public methods store an operation's parameters in
 * fields and call performAction with a numeric code. performAction claims the instance under the
 * shared lock, connects first when needed, runs the work and rethrows any stored error once the
 * instance is idle again. Requests are built by newPacket2, then numbered and sent by
 * handleKexMessage, while onChannelData reassembles replies into a FIFO that receiveResponse pops
 * and checks by id, type and status. Transfers run either one request at a time or as per-file
 * step machines with several requests in flight, and queued work is taken as remote/local path
 * pairs.
 */
package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One instance carries a single sftp channel plus all per-operation state, so operations are
 * serialized. performAction rejects a new action with error 143 while currentAction is non-zero,
 * and most state is read and written under the inherited lock.
 */
public class SftpTransfer extends SshClientSession {
    /**
     * Zero-length sentinel meaning no handle is open. closeFile compares by content, so it skips
     * the CLOSE request for any empty handle.
     */
    private static final byte[] EMPTY_HANDLE = new byte[0];

    /**
     * Status text indexed by SSH_FXP_STATUS code 0 to 8. receiveResponse uses it only when the
     * negotiated version is 2 or lower; on later versions it reads the message string from the
     * reply.
     */
    private static final String[] errorMessages =
            new String[] { "OK", "end of file reached", "no such file", "permission denied", "general failure",
                    "bad message", "no connection", "connection lost", "unsupported" };

    // 0 if negotiated version not yet determined
    public int negotiatedVersion = 0;

    // supported protocol version
    private int protocolVersion = 3; // draft 03

    /**
     * Only 0 or 1, enforced by setTransferMode. A value of 1 turns on end-of-line conversion of
     * file data and adds a text flag to OPEN requests when the negotiated version is 4 or higher.
     */
    private int transferMode = 0;

    /**
     * True while handleKexMessage is writing a packet. Other senders spin on doEvents until it
     * clears, so packets never interleave on the channel.
     */
    private boolean sendingPacket = false;

    /**
     * Raised around each wait for a reply in sendAndReceive and receiveResponse and cleared
     * afterwards; waiters on the lock are notified each time it drops.
     */
    private boolean waitingForResponse = false;

    /**
     * Set once by wakeUp. checkInterrupted turns it into error 301, and the async transfer loops
     * use it to steer each open file into its closing steps instead of throwing.
     */
    private boolean aborted = false;

    /**
     * Status code of the last SSH_FXP_STATUS reply read by receiveResponse. sendAndReceive zeroes
     * it first, so after a call that accepts one non-OK status (end of file, missing path),
     * callers test it to tell which reply they got.
     */
    private int lastStatus = 0;

    /**
     * Request id of the last reply popped. It must equal the awaited id or receiveResponse throws
     * 1105.
     */
    private int lastResponseId = 0;

    /**
     * Action code now running, 0 when idle. performAction restores the previous value when it
     * finishes, and openRemoteFile and the upload loops branch on it to choose open flags.
     */
    private int currentAction = 0;

    /**
     * Channel opened by action 1. Every send goes through it, and receiveResponse waits on its
     * remote window before returning.
     */
    private SshChannel channel = null;

    /**
     * When true, connecting and changing directory ask the server (REALPATH) for the canonical
     * form of remotePath.
     */
    private boolean resolveRealPath = true;

    /**
     * Base directory for every relative remote name. After canonicalizePath it always ends with
     * PathConstants.SEPARATOR.
     */
    private String remotePath = "";

    /**
     * Remote file for single transfers and attribute calls, and also the wildcard mask when
     * listing a directory; an empty value lists every entry.
     */
    private String remoteFile = "";

    /**
     * Argument of the next path action: the path for delete, mkdir, rmdir and change directory, or
     * the new name for rename. performAction clears it after every action except connecting.
     */
    private String targetName = "";

    /**
     * Local path used for single transfers when no caller stream is set.
     */
    private String localFile = "";

    /**
     * Passed to the wildcard matcher when a listing is filtered by remoteFile.
     */
    private boolean ignoreFileMaskCasing = true;

    /**
     * Caller-supplied stream that replaces localFile for a single download; resetState2 closes it
     * and drops it.
     */
    private OutputStream localOutput = null;

    /**
     * Caller-supplied stream that replaces localFile for a single upload; resetState2 closes it
     * and drops it.
     */
    private InputStream localInput = null;

    /**
     * Offset where the next single transfer starts. Each transfer loop sets it back to 0 once the
     * transfer is under way, so it applies to one transfer only.
     */
    private long startByte = 0L;

    /**
     * When positive, caps how many bytes a download writes. The chunk that crosses the cap is
     * truncated and ends the file.
     */
    private long transferredDataLimit = 0L;

    /**
     * Bytes asked for per READ and read per WRITE, clamped by setMaxFileData to the range
     * 4096–131072.
     */
    private int maxFileData = 0;

    // packet reading vars
    private byte[] packetHeader = null;

    /**
     * Header bytes gathered so far, 0 to 4. A length prefix split across channel data events is
     * completed on the next event.
     */
    private int headerCount = 0;

    /**
     * Body length from the header just parsed. It excludes the 4 header bytes and includes the
     * type byte.
     */
    private int packetLength2 = 0;

    /**
     * Holds the body being assembled. It starts at max(maxFileData + 256, 32768) bytes and is
     * grown by ensurePacketCapacity, never past the current packet length.
     */
    private byte[] packetBuffer = null;

    /**
     * Body bytes copied so far for the current packet; the packet is complete when this equals
     * packetLength2.
     */
    private int bufferCount = 0;

    /**
     * Complete received packets in arrival order. receiveResponse always takes the first, so
     * replies are consumed in the order the server sends them.
     */
    private Vector responsePackets = new Vector();

    /**
     * onChannelData moves it to 1 once four header bytes are in and back to 0 after a whole body
     * has been queued.
     */
    private int readState2 = 0; // 0 = expecting header; 1 = expecting body

    /**
     * Id of the last request sent. handleKexMessage pre-increments it for every packet but INIT,
     * so the first request carries 1, and callers read it right after sending to learn which id to
     * await.
     */
    private int requestId = 0;

    /**
     * Handle of the directory being listed, or EMPTY_HANDLE when none is open;
     * closeRemoteDirectory resets it.
     */
    private byte[] remoteDirHandle = EMPTY_HANDLE;

    /**
     * Cached attributes of remoteFile. Changing remoteFile clears it, getFileAttributes refills it
     * with action 13, and action 12 sends it to the server.
     */
    private ArchiveEntry2 fileAttributes = null;

    /**
     * When non-empty, overrides every other pattern in formatTime.
     */
    private String fileTimeFormat = "";

    /**
     * Entries from the last listing. It is cleared at the start of each listing and by a directory
     * change, and sendKeepAlive returns this same vector.
     */
    private Vector directoryListing = new Vector();

    /**
     * Passed to local file opening for downloads, and selects the alternative OPEN flags for
     * uploads.
     */
    private boolean asciiConversion = false;

    /**
     * When true, combinePath joins with "/" itself and keeps backslashes in names; when false,
     * backslashes become PathConstants.SEPARATOR.
     */
    private boolean allowBackslashInName = false;

    /**
     * Chooses the pipelined step-machine transfers over the one-request-at-a-time ones.
     */
    private boolean asyncTransfer = true;

    /**
     * After a download, copies the remote modification time to the local file. After an upload,
     * sends a set-times request.
     */
    private boolean preserveFileTime = false;

    /**
     * Per-file cap handed to each async transfer's state.
     */
    private int maxOutstandingPackets = 8;

    /**
     * Optional event sink, taken from the owner passed to the constructor or setListeners when
     * that owner implements AuditLogger.
     */
    private AuditLogger listener = null;

    /**
     * End-of-line bytes used on the server. A server negotiated above version 3 may replace them
     * with its "newline" extension during connect.
     */
    private byte[] serverEol = LineEndings.CRLF_BYTES;

    /**
     * End-of-line bytes used locally. Text-mode transfers convert between this and serverEol when
     * both are non-empty and differ.
     */
    private byte[] localEol = LineEndings.LINE_SEPARATOR_BYTES;

    /**
     * When true, an upload that hits end of input keeps the remote file open and retries until no
     * data has arrived for realTimeUploadAgeLimit seconds.
     */
    private boolean realTimeUpload = false;

    /**
     * When false, checkInterrupted does nothing, so loops are neither paused nor stopped by it.
     */
    private boolean checkInterrupt = true;

    /**
     * Seconds a real-time upload waits for new input before closing. Each acknowledged write
     * pushes the deadline out again.
     */
    private int realTimeUploadAgeLimit = 1;

    /**
     * Flat list of pending transfers stored as pairs, remote path first and then local path.
     * Consumers take indexes 0 and 1 and remove both.
     */
    private Vector queuedTransfers = new Vector();

    /**
     * Most files a queued transfer keeps open at once.
     */
    private int simultaneousTransferLimit = 5;

    /**
     * When 2 or 3, it is appended as a control byte to REALPATH requests; other values send no
     * byte.
     */
    private int realPathControl = 1;

    /**
     * Names left out of listings. Each entry's exact name is compared against the lowercased
     * ignore entry.
     */
    private String[] ignoreEntries = new String[0];

    /**
     * Joins a directory and a name for remote use. With allowBackslashInName off, it uses
     * PathUtil4 and then turns every backslash into PathConstants.SEPARATOR. With it on, nulls
     * become empty, an absolute second part wins, and "/" is inserted only when missing. So
     * ("/home/u", "a.txt") gives "/home/u/a.txt", ("/home/u/", "/etc/x") gives "/etc/x", and ("",
     * "a") gives "a".
     */
    private String combinePath(String path1, String path2) {
        if (!allowBackslashInName) {
            return PathUtil4.combinePath(path1, path2).replaceAll("\\\\", PathConstants.SEPARATOR);
        }

        if (path1 == null) {
            path1 = "";
        }
        if (path2 == null) {
            path2 = "";
        }

        if (path2.startsWith("/")) {
            return path2;
        }

        if (path1.length() > 0 && !path1.endsWith("/")) {
            path1 = path1 + "/";
        }
        return path1 + path2;
    }

    /**
     * The owner doubles as the listener when it implements AuditLogger. resetState2 then sets
     * every default, including the 4-byte header buffer and a 32768-byte chunk size.
     */
    public SftpTransfer(Object owner, Object syncObject) {
        super(owner, syncObject);
        if (owner instanceof AuditLogger) {
            listener = (AuditLogger) owner;
        }
        resetState2();
    }

    /**
     * Returns every field to its default so the instance can start a fresh session. It also closes
     * any caller-supplied local streams, ignoring close errors, and drops them, so a caller must
     * set them again after a reset.
     */
    private void resetState2() {
        negotiatedVersion = 0;

        // supported protocol version
        protocolVersion = 3; // draft 03

        transferMode = 0;

        sendingPacket = false;

        waitingForResponse = false;

        aborted = false;

        lastStatus = 0;

        lastResponseId = 0;

        currentAction = 0;

        channel = null;

        resolveRealPath = true;

        remotePath = "";

        remoteFile = "";

        targetName = "";

        localFile = "";

        ignoreFileMaskCasing = true;

        startByte = 0L;

        transferredDataLimit = 0L;

        maxFileData = 0;

        // packet reading vars
        packetHeader = null;

        headerCount = 0;

        packetLength2 = 0;

        packetBuffer = null;

        bufferCount = 0;

        // A fresh vector drops any replies left from an earlier session, so they are not taken as
        // answers in the next one.
        responsePackets = new Vector();

        readState2 = 0; // 0 = expecting header; 1 = expecting body

        requestId = 0;

        remoteDirHandle = EMPTY_HANDLE;

        fileAttributes = null;

        fileTimeFormat = "";

        // A new vector rather than clear(), so a listing already returned by sendKeepAlive keeps
        // its entries.
        directoryListing = new Vector();

        asciiConversion = false;

        allowBackslashInName = false;

        asyncTransfer = true;

        preserveFileTime = false;

        maxOutstandingPackets = 8;

        serverEol = LineEndings.CRLF_BYTES;

        localEol = LineEndings.LINE_SEPARATOR_BYTES;

        realTimeUpload = false;

        checkInterrupt = true;

        realTimeUploadAgeLimit = 1;

        queuedTransfers = new Vector();

        simultaneousTransferLimit = 5;

        realPathControl = 1;

        ignoreEntries = new String[0];

        if (localOutput != null) {
            try {
                localOutput.close();
            } catch (IOException e) {
            }
            localOutput = null;
        }
        if (localInput != null) {
            try {
                localInput.close();
            } catch (IOException e) {
            }
            localInput = null;
        }

        // Allocated here because the field starts out null and onChannelData writes into it
        // directly.
        packetHeader = new byte[4];

        // Also reallocates packetBuffer: 32768 gives a buffer of max(33024, 32768) = 33024 bytes.
        setMaxFileData(32768);
        // Remote names are encoded and decoded with this charset unless it is changed later.
        setCharset("UTF8");
    }

    /**
     * Same listener rule as the constructor; an owner that is not an AuditLogger leaves the
     * current listener in place.
     */
    @Override
    public void setListeners(Object owner) {
        if (owner instanceof AuditLogger) {
            listener = (AuditLogger) owner;
        }
        super.setListeners(owner);
    }

    /**
     * Public entry that runs any action code directly, taking the same path as the named methods.
     */
    public void selectImplementation(int action) {
        performAction(action);
    }

    /**
     * Stores the argument for the next path action in targetName; nothing is sent until
     * performAction runs.
     */
    public void trimVersionPrefix(String target) {
        this.targetName = target;
    }

    /**
     * Returns the listing vector itself, not a copy, so its contents change with the next listing
     * or directory change.
     */
    public Vector sendKeepAlive() {
        return directoryListing;
    }

    /**
     * True when no action is running.
     */
    public boolean drainPackets() {
        return (currentAction == 0);
    }

    public void setIgnoreFileMaskCasing(boolean ignoreFileMaskCasing) {
        this.ignoreFileMaskCasing = ignoreFileMaskCasing;
    }

    /**
     * Returns ignoreFileMaskCasing.
     */
    public boolean usesGcmEncrypt() {
        return ignoreFileMaskCasing;
    }

    /**
     * Clamps the chunk size and resizes the receive buffer to hold a full DATA reply plus
     * headroom. A value of 1000 gives 4096 with a 32768-byte buffer; 200000 gives 131072 with a
     * 131328-byte buffer. Replacing packetBuffer while a packet is half received would lose the
     * bytes already copied, so call it between operations.
     */
    public void setMaxFileData(int maxFileDataSize) {
        maxFileData = Math.max(4096, Math.min(maxFileDataSize, 131072));
        packetBuffer = new byte[Math.max(maxFileData + 256, 32768)];
    }

    /**
     * Returns the clamped maxFileData.
     */
    public int usesGcmDecrypt() {
        return maxFileData;
    }

    /**
     * End-of-line bytes as a string via ByteUtil; needsEolConversion compares this form and the
     * LocalEOL option reports it.
     */
    private String getLocalEol() {
        return ByteUtil.bytesToString(localEol);
    }

    private void setLocalEol(String value) {
        localEol = ByteUtil.stringToBytes(value);
    }

    private String getServerEol() {
        return ByteUtil.bytesToString(serverEol);
    }

    /**
     * The value set here is replaced at the next connect if the server sends a newline extension.
     */
    private void setServerEol(String value) {
        serverEol = ByteUtil.stringToBytes(value);
    }

    /**
     * Only 0 and 1 are accepted. Any other value throws 202 and leaves the mode unchanged.
     */
    public void setTransferMode(int transferMode) {
        if (transferMode == 0 || transferMode == 1) {
            this.transferMode = transferMode;
        } else {
            throw new SshException(202, "TransferMode must be either tmBinary or tmASCII.");
        }
    }

    public int getTransferMode() {
        return this.transferMode;
    }

    public void setAsciiConversion(boolean asciiConversion) {
        this.asciiConversion = asciiConversion;
    }

    public boolean isAsciiConversion() {
        return this.asciiConversion;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public String getLocalFile() {
        return this.localFile;
    }

    /**
     * Sets remoteFile and drops the cached attributes, so the next getFileAttributes fetches them
     * for the new name.
     */
    public void logDebugMessage(String remoteFile) {
        this.remoteFile = remoteFile;
        fileAttributes = null;
    }

    public String getRemoteFile() {
        return this.remoteFile;
    }

    public long getStartByte() {
        return this.startByte;
    }

    /**
     * Sets startByte; the StartByte option's set path calls it.
     */
    public void formatTime(long startByte) {
        this.startByte = startByte;
    }

    public long getTransferredDataLimit() {
        return this.transferredDataLimit;
    }

    public void setTransferredDataLimit(long transferredDataLimit) {
        this.transferredDataLimit = transferredDataLimit;
    }

    /**
     * Runs action 11, which needs no connection. When disconnected, the joined path is stored
     * unresolved and is canonicalized when the session connects with resolveRealPath on.
     */
    public void changeDirectory(String remotePath) {
        synchronized (lock) {
            trimVersionPrefix(remotePath);
            performAction(11);
        }
    }

    /**
     * Taken under the lock, so it waits for a directory change that holds the lock to finish.
     */
    public String getRemotePath() {
        synchronized (lock) {
            return this.remotePath;
        }
    }

    public void setResolveRealPath(boolean resolveRealPath) {
        this.resolveRealPath = resolveRealPath;
    }

    public boolean isResolveRealPath() {
        return this.resolveRealPath;
    }

    /**
     * Resets the base state first, then this class's defaults.
     */
    @Override
    public void reset() {
        super.reset();
        resetState2();
    }

    /**
     * Action 5 uses different open flags from a plain upload and, once the remote file's size is
     * known, writes from that size onward.
     */
    public void resumeUpload() {
        performAction(5);
    }

    /**
     * A relative name resolves against remotePath.
     */
    public void deleteFile(String remoteFile) {
        trimVersionPrefix(remoteFile);
        performAction(6);
    }

    public void downloadFile() {
        performAction(3);
    }

    /**
     * Action 0 skips the busy check and goes straight to wakeUp.
     */
    @Override
    public void interrupt() throws SshException {
        performAction(0);
    }

    public void listDirectory() {
        performAction(8);
    }

    /**
     * The base class calls this to connect; action 1 opens the sftp channel and negotiates the
     * version.
     */
    @Override
    protected void initializeSession() {
        performAction(1);
    }

    /**
     * Creates each missing directory along the given path, one segment at a time.
     */
    public void makeDirectory(String remotePath) {
        trimVersionPrefix(remotePath);
        performAction(9);
    }

    public void removeDirectory(String remotePath) {
        trimVersionPrefix(remotePath);
        performAction(10);
    }

    /**
     * Renames remoteFile to the given name; both names resolve against remotePath.
     */
    public void renameFile(String newFileName) {
        trimVersionPrefix(newFileName);
        performAction(7);
    }

    public void setLocalOutput(OutputStream localOutput) {
        this.localOutput = localOutput;
    }

    public void uploadFile() {
        performAction(4);
    }

    public void setLocalInput(InputStream localInput) {
        this.localInput = localInput;
    }

    /**
     * Action 12 throws 1100 unless setFileAttributes has supplied a value.
     */
    public void applyFileProperties() {
        this.selectImplementation(12);
    }

    /**
     * Stored remote path first, although the parameters come local path first; every consumer
     * relies on that order.
     */
    public void queueTransfer(String localPath, String remotePath) {
        synchronized (lock) {
            queuedTransfers.add(remotePath);
            queuedTransfers.add(localPath);
        }
    }

    /**
     * Clears only the pending pairs; files already open keep transferring.
     */
    public void clearQueue() {
        synchronized (lock) {
            queuedTransfers.clear();
        }
    }

    /**
     * Get/set dispatch for named options: a get returns the value as a string, and a set stores it
     * and returns "". Names this class does not handle fall through to the base class, as do set
     * requests on the read-only name NegotiatedProtocolVersion. ReadLink and SendSFTPPacket run a
     * request when set and return its result.
     */
    @Override
    protected String handleConfig(ConfigOption config) {
        if (config.isNamed("FileTimeFormat")) {
            if (config.isGet()) {
                return this.fileTimeFormat;
            } else {
                this.fileTimeFormat = config.getValue();
            }
        } else if (config.isNamed("TransferMode")) {
            if (config.isGet()) {
                return "" + getTransferMode();
            } else {
                setTransferMode(config.getInt());
            }
        } else if (config.isNamed("DisableRealPath")) {
            // Inverted: the option reads true when REALPATH resolution is off.
            if (config.isGet()) {
                return "" + !isResolveRealPath();
            } else {
                setResolveRealPath(!config.getBoolean());
            }
        } else if (config.isNamed("MaxFileData")) {
            if (config.isGet()) {
                return "" + usesGcmDecrypt();
            } else {
                setMaxFileData(config.getInt());
            }
        } else if (config.isNamed("ProtocolVersion")) {
            // Only the value offered in the next INIT; the version actually used is the smaller of
            // this and the server's.
            if (config.isGet()) {
                return "" + protocolVersion;
            } else {
                protocolVersion = config.getInt();
            }
        } else if (config.isNamed("IgnoreFileMaskCasing")) {
            if (config.isGet()) {
                return "" + usesGcmEncrypt();
            } else {
                setIgnoreFileMaskCasing(config.getBoolean());
            }
        } else if (config.isNamed("StartByte")) {
            if (config.isGet()) {
                return "" + getStartByte();
            } else {
                formatTime(config.getLong());
            }
        } else if (config.isNamed("TransferredDataLimit")) {
            if (config.isGet()) {
                return "" + getTransferredDataLimit();
            } else {
                setTransferredDataLimit(config.getLong());
            }
        } else if (config.isNamed("ResetRemotePath")) {
            // Sets remotePath directly, with no REALPATH round trip.
            if (config.isGet()) {
                return this.remotePath;
            } else {
                setRemotePath(config.getValue());
            }
        } else if (config.isNamed("LocalEOL")) {
            if (config.isGet()) {
                return "" + getLocalEol();
            } else {
                setLocalEol(config.getValue());
            }
        } else if (config.isNamed("ServerEOL")) {
            if (config.isGet()) {
                return "" + getServerEol();
            } else {
                setServerEol(config.getValue());
            }
        } else if (config.isNamed("RealTimeUpload")) {
            if (config.isGet()) {
                return "" + realTimeUpload;
            } else {
                realTimeUpload = config.getBoolean();
            }
        } else if (config.isNamed("CheckInterrupt")) {
            if (config.isGet()) {
                return "" + checkInterrupt;
            } else {
                checkInterrupt = config.getBoolean();
            }
        } else if (config.isNamed("RealTimeUploadAgeLimit")) {
            if (config.isGet()) {
                return "" + realTimeUploadAgeLimit;
            } else {
                realTimeUploadAgeLimit = config.getInt();
            }
        } else if (config.isNamed("IgnoreEntries")) {
            if (config.isGet()) {
                return ByteUtil.join(ignoreEntries, ",");
            } else {
                // Stored split on commas and reported joined with commas.
                ignoreEntries = ByteUtil.split(config.getValue(), ",", true, false);
            }
        } else if (config.isNamed("SimultaneousTransferLimit")) {
            if (config.isGet()) {
                return "" + simultaneousTransferLimit;
            } else {
                simultaneousTransferLimit = config.getInt();
            }
        } else if (config.isNamed("NegotiatedProtocolVersion") && config.isGet()) {
            // Read-only: a set with this name reaches the base handler.
            return "" + negotiatedVersion;
        } else if (config.isNamed("RealPathControlFlag")) {
            if (config.isGet()) {
                return "" + realPathControl;
            } else {
                realPathControl = config.getInt();
            }
        } else if (config.isNamed("AllowBackslashInName")) {
            if (config.isGet()) {
                return "" + allowBackslashInName;
            } else {
                allowBackslashInName = config.getBoolean();
            }
        } else if (config.isNamed("ReadLink") && !config.isGet()) {
            return readLink(config.getValue());
        } else if (config.isNamed("SendSFTPPacket") && !config.isGet()) {
            return sendRawPacket(config.getValue());
        } else if (config.isNamed("AsyncTransfer")) {
            if (config.isGet()) {
                return "" + asyncTransfer;
            } else {
                asyncTransfer = config.getBoolean();
            }
        } else if (config.isNamed("PreserveFileTime")) {
            if (config.isGet()) {
                return "" + preserveFileTime;
            } else {
                preserveFileTime = config.getBoolean();
            }
        } else if (config.isNamed("MaxOutstandingPackets")) {
            if (config.isGet()) {
                return "" + maxOutstandingPackets;
            } else {
                maxOutstandingPackets = config.getInt();
            }
        } else {
            return super.handleConfig(config);
        }
        return "";
    }

    /**
     * Formats one packet for the debug log. Outgoing buffers still start with the 4-byte length,
     * so their type byte is at offset 4; received packets start at the type byte, at offset 0. The
     * request id follows the type for all types except INIT and VERSION, and Size counts the bytes
     * from the type on.
     */
    public static String describePacket(ByteBuffer2 data, boolean outgoing, boolean showAscii) {
        StringBuffer output = new StringBuffer();
        StringBuffer toAscii = new StringBuffer();
        output.append("[SFTP] ");
        output.append(outgoing ? "Outgoing" : "Incoming");
        output.append(" packet type ");
        int offset = outgoing ? 4 : 0;
        String packetType = "------";
        output.append("(" + data.byteAt(offset) + "): ");
        // Maps the type byte to its SSH_FXP name; unknown types show as dashes.
        switch (data.byteAt(offset)) {
        case 1:
            packetType = "SSH_FXP_INIT";
            break;
        case 2:
            packetType = "SSH_FXP_VERSION";
            break;
        case 3:
            packetType = "SSH_FXP_OPEN";
            break;
        case 4:
            packetType = "SSH_FXP_CLOSE";
            break;
        case 5:
            packetType = "SSH_FXP_READ";
            break;
        case 6:
            packetType = "SSH_FXP_WRITE";
            break;
        case 7:
            packetType = "SSH_FXP_LSTAT";
            break;
        case 8:
            packetType = "SSH_FXP_FSTAT";
            break;
        case 9:
            packetType = "SSH_FXP_SETSTAT";
            break;
        case 10:
            packetType = "SSH_FXP_FSETSTAT1";
            break;
        case 11:
            packetType = "SSH_FXP_OPENDIR";
            break;
        case 12:
            packetType = "SSH_FXP_READDIR";
            break;
        case 13:
            packetType = "SSH_FXP_REMOVE";
            break;
        case 14:
            packetType = "SSH_FXP_MKDIR";
            break;
        case 15:
            packetType = "SSH_FXP_RMDIR";
            break;
        case 16:
            packetType = "SSH_FXP_REALPATH";
            break;
        case 17:
            packetType = "SSH_FXP_STAT";
            break;
        case 18:
            packetType = "SSH_FXP_RENAME";
            break;
        case 19:
            packetType = "SSH_FXP_READLINK";
            break;
        case 20:
            packetType = "SSH_FXP_SYMLINK";
            break;
        case 101:
            packetType = "SSH_FXP_STATUS";
            break;
        case 102:
            packetType = "SSH_FXP_HANDLE";
            break;
        case 103:
            packetType = "SSH_FXP_DATA";
            break;
        case 104:
            packetType = "SSH_FXP_NAME";
            break;
        case 105:
            packetType = "SSH_FXP_ATTRS";
            break;
        default:
            break;
        }
        output.append(packetType);
        ByteBuffer2 reader = new ByteBuffer2(data.getData());
        reader.seek(offset);
        if (data.byteAt(offset) != 1 && data.byteAt(offset) != 2) {
            output.append(", RequestId: " + data.readIntAt(offset + 1));
        }
        output.append(", Size: " + (data.length() - offset));

        long extra = 0;
        // For READ and WRITE, the reader skips the type, id, handle string and 64-bit offset. The
        // next 32-bit value is the requested length for READ and the data blob's length prefix for
        // WRITE, masked so it stays unsigned.
        switch (data.byteAt(offset)) {
        case 5:
            reader.skipByte();
            reader.readInt();
            reader.readString();
            reader.readLong();
            extra = reader.readInt() & 0xFFFFFFFFL;
            output.append(" (Len=" + extra + ")");
            break;
        case 6:
            reader.skipByte();
            reader.readInt();
            reader.readString();
            reader.readLong();
            extra = reader.readInt() & 0xFFFFFFFFL;
            output.append(" (Len=" + extra + ")");
            break;
        // STAT shows its path, and DATA shows the length prefix of its data string.
        case 17:
            reader.skipByte();
            reader.readInt();
            output.append(" (Path=" + reader.readString("UTF8") + ")");
            break;
        case 103:
            reader.skipByte();
            reader.readInt();
            output.append(" (Len=" + reader.readInt() + ")");
            break;
        default:
            break;
        }

        // Hex dump padded to whole 16-byte rows: 20 bytes get 12 padding bytes, giving two rows,
        // the second holding 4 bytes and then blanks. Each row shows its offset in hex, the bytes
        // in hex and then printable ASCII, with other bytes shown as '.'.
        if (showAscii) {
            byte[] outbuf = data.getBytes();
            int outbuflen = data.length() - offset;
            int padding = 16 - outbuflen % 16;
            outbuflen += padding;

            char ia = 0;
            output.append(outbuf[offset]);
            output.append(".");
            for (int i = 0; i < outbuflen; /* incremented inside iteration */) {
                output.append("\r\n");
                output.append(ByteUtil.toHex(i, 4, true));
                output.append("  ");
                toAscii.setLength(0);
                for (int j = 0; j < 16; j++, i++) {
                    if (i < outbuflen - padding) {
                        output.append(ByteUtil.toHex(outbuf[offset + i], 1, true));
                        if (outbuf[offset + i] < 32 || outbuf[offset + i] > 126) {
                            ia = '.';
                        } else {
                            ia = (char) outbuf[offset + i];
                        }
                    } else {
                        output.append("  ");
                        ia = 32;
                    }
                    output.append(' ');
                    toAscii.append(ia);
                }
                output.append("  ").append(toAscii.toString());
            }
        }
        return output.toString();
    }

    /**
     * Skips building the text entirely when debugging is off, and never includes the hex dump.
     */
    private void logPacket(ByteBuffer2 data, boolean outgoing) {
        if (!isDebugEnabled()) {
            return;
        }

        logMessage(describePacket(data, outgoing, false));
    }

    private void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    /**
     * True for download, upload and listing, the actions whose loops check aborted and close their
     * own handles.
     */
    private boolean isTransferring() {
        synchronized (lock) {
            return currentAction == 3 || currentAction == 4 || currentAction == 8;
        }
    }

    /**
     * Stops the current operation. Without a connection it does nothing, and a second call after
     * aborted is set also does nothing. It sets aborted and wakes waiters on the lock. When no
     * transfer or listing is running, it also wakes the base session and marks the connection
     * closed; a running transfer instead sees aborted and winds its files down.
     */
    @Override
    void wakeUp() {
        // if not yet connected, don't throw an error
        if (!isConnected()) {
            return;
        }

        // Computed before the lock block; isTransferring takes the lock itself.
        boolean canClose = !this.isTransferring();
        synchronized (lock) {
            if (aborted) {
                return;
            }
            aborted = true;
            SyncHelper.notifyWaiters(lock);
        }
        if (canClose) {
            super.wakeUp();

            changeConnection(false, false);
        }
    }

    /**
     * With backslashes allowed and a backslash FILE_SEPARATOR, "/" is used for the absolute-path
     * test, so a name starting with a backslash counts as relative.
     */
    private String getPathSeparator() {
        if (allowBackslashInName && FILE_SEPARATOR.equals("\\")) {
            return "/";
        } else {
            return FILE_SEPARATOR;
        }
    }

    /**
     * Runs one operation. Under the lock it rejects a second action with 143, connects first
     * (through a nested action 1) for every action but 1, 2 and 11, records the code and clears
     * aborted. An SshException is stored with setPendingError. The finally block then clears
     * targetName (except after connecting), restores the previous action code and calls
     * throwPendingErrors, so the caller sees the failure only once the instance is idle again.
     */
    private void performAction(int action) {
        // Read before the lock; it is normally 0, because a non-zero value is rejected below.
        int oldAction = currentAction;
        synchronized (lock) {
            if (action == 0) {
                // cancel goes straight to the interrupt handling
                wakeUp();
                return;
            }

            if (currentAction != 0) {
                throw new SshException(143, "Busy performing current action.");
            }
            switch (action) {
            case 1:
            case 2:
            case 11:
                // these actions don't need a connected session
                break;
            default:
                if (!isConnected()) {
                    // The nested call passes the busy check because currentAction is still 0. Its
                    // own finally resets currentAction to 0 and runs throwPendingErrors before
                    // this action is recorded.
                    selectImplementation(1);
                }
                break;
            }
            currentAction = action;
            aborted = false;
        }

        resetTimer();

        try {
            switch (action) {
            case 1: {
                super.initializeSession();
                resetTimer();

                // open an sftp session
                this.channel = openChannelOfType("session");
                try {
                    // If the server refuses the sftp subsystem, the same channel is asked for a
                    // shell and the INIT exchange continues over it.
                    startService(channel, "subsystem", "sftp");
                } catch (SshException ex) {
                    logMessage("Request for sftp subsystem failed; attempting fallback.");
                    startService(channel, "shell", (String) null);
                }

                // INIT carries no request id, only the version. Awaiting type 2 with id 0 works
                // because receiveResponse skips the id check for VERSION replies.
                ByteBuffer2 request = newPacket2((byte) 1);
                request.writeInt(protocolVersion);

                ByteBuffer2 response = sendAndReceive(request, (byte) 2, 0, "FXP initialization");
                int serverVersion = response.readInt();
                // The smaller version wins: a client offering 3 and a server at 6 settle on 3.
                this.negotiatedVersion = Math.min(this.protocolVersion, serverVersion);

                // Extension pairs are read only when the negotiated version is above 3. The loop
                // reads name/value strings until the packet ends or "newline" is found.
                if (this.negotiatedVersion > 3) {
                    // look for the newline extension
                    while (response.position() < response.length()) {
                        String extType = response.readString();
                        String extValue = response.readString();

                        if (extType.equals("newline")) {
                            serverEol = ByteUtil.stringToBytes(extValue);
                            break;
                        }
                    }
                }

                logMessage("Negotiated SFTP protocol draft version: " + this.negotiatedVersion);

                // set the initial remote path
                if (resolveRealPath) {
                    try {
                        // The server's answer for the stored path becomes the starting directory,
                        // with a trailing separator added.
                        this.remotePath = this.canonicalizePath(this.remotePath);
                    } catch (SshException ex) {
                        String message =
                                "Could not resolve initial remote path \"" + this.remotePath + "\": " + ex.getMessage();
                        // Keeps the server's error code but adds the path to the message.
                        throw new SshException(ex.getCode(), message);
                    }
                }
                break;
            }

            case 3:
                if (asyncTransfer) {
                    downloadAsync();
                } else {
                    downloadSync();
                }
                break;

            case 4:
            case 5:
                if (asyncTransfer) {
                    uploadAsync();
                } else {
                    uploadSync();
                }
                break;

            case 6: {
                String targetPath;
                // Absolute names go as given; other names are resolved against remotePath.
                if (targetName.startsWith(this.getPathSeparator())) {
                    targetPath = targetName;
                } else {
                    targetPath = combinePath(this.remotePath, targetName);
                }
                ByteBuffer2 request = newPacket2((byte) 13);
                request.writeString(targetPath, this.getCharset());
                sendAndReceive(request, (byte) 101, 0, "File delete");
                break;
            }

            case 7: {
                String renameTargetName = targetName;
                if (!targetName.startsWith(this.getPathSeparator())) {
                    renameTargetName = combinePath(this.remotePath, renameTargetName);
                }
                // Refused locally with 1104 when the negotiated version is 1.
                if (negotiatedVersion == 1) {
                    String message = "Server does not support renaming (version " + this.negotiatedVersion + ").";
                    throw new SshException(1104, message);
                }
                // The old name is remoteFile joined to remotePath; the new name comes from
                // targetName.
                String oldPath = combinePath(this.remotePath, this.remoteFile);
                ByteBuffer2 request = newPacket2((byte) 18);
                request.writeString(oldPath, this.getCharset());
                request.writeString(renameTargetName, this.getCharset());
                sendAndReceive(request, (byte) 101, 0, "File rename");
                break;
            }

            case 8:
                readRemoteDirectory();
                break;

            case 9: {
                String newPath;
                // An absolute target is built up from the root, a relative one from remotePath.
                // Each prefix is checked with STAT and only missing ones get MKDIR, so target
                // "a/b" tests remotePath joined with "a", then that joined with "b".
                if (this.targetName.startsWith(PathConstants.SEPARATOR)) {
                    newPath = "/";
                } else {
                    newPath = this.remotePath;
                }

                // create each missing directory along the path
                String[] dirs = ByteUtil.split(this.targetName, PathConstants.SEPARATOR);
                for (int i = 0; i < dirs.length; i++) {
                    newPath = combinePath(newPath, dirs[i]);

                    if (!fileExists(newPath)) {
                        ByteBuffer2 request = newPacket2((byte) 14);
                        request.writeString(newPath, this.getCharset());
                        // Zero attribute flags, so no attributes are set for the new directory;
                        // the extra byte is appended only for version 4 and above.
                        request.writeInt(0);

                        if (this.negotiatedVersion >= 4) {
                            request.writeByte(2);
                        }
                        sendAndReceive(request, (byte) 101, 0, "Make directory");
                    }
                }
                break;
            }

            case 10: {
                String dirPath;
                if (this.targetName.startsWith(PathConstants.SEPARATOR)) {
                    dirPath = this.targetName;
                } else {
                    dirPath = combinePath(this.remotePath, this.targetName);
                }

                ByteBuffer2 request = newPacket2((byte) 15);
                request.writeString(dirPath, this.getCharset());
                sendAndReceive(request, (byte) 101, 0, "Remove directory");
                break;
            }

            case 11: {
                String newPath2 = targetName;

                // An empty target means ".", so the call re-resolves the current directory.
                if (newPath2 == null || newPath2.length() == 0) {
                    newPath2 = ".";
                }

                if (this.remotePath != null && this.remotePath.length() > 0) {
                    newPath2 = combinePath(this.remotePath, newPath2);
                }

                // Offline, the joined path is stored as is: with remotePath "" and target "docs"
                // it becomes "docs", which is resolved when the session connects.
                if (this.isConnected() && resolveRealPath) {
                    newPath2 = this.canonicalizePath(newPath2);
                }
                this.remotePath = newPath2;

                // The old listing belongs to the old directory.
                directoryListing.clear();
                break;
            }

            case 12: {
                if (fileAttributes == null) {
                    throw new SshException(1100,
                            "FileAttributes must be set to a valid value before attempting to update remote file properties.");
                }

                TransferRequest tempRF = null;
                try {
                    // From version 4, the attributes go by handle (FSETSTAT) on a file opened for
                    // this purpose; earlier versions use SETSTAT with the path.
                    if (this.negotiatedVersion >= 4) {
                        tempRF = openRemoteFile(remoteFile, startByte);
                    }

                    ByteBuffer2 request;
                    if (tempRF != null) {
                        request = newPacket2((byte) 10);
                        request.writeBlob(tempRF.getHandle());
                    } else {
                        String remoteFullPath = combinePath(remotePath, remoteFile);

                        request = newPacket2((byte) 9);
                        request.writeString(remoteFullPath, this.getCharset());
                    }

                    fileAttributes.writeHeader(request, negotiatedVersion);
                    sendAndReceive(request, (byte) 101, 0, "Set file properties");
                } finally {
                    // The temporary handle is closed even when setting the attributes fails, as
                    // long as the session is still up.
                    if (this.negotiatedVersion >= 4 && this.isConnected() && tempRF != null) {
                        closeHandle(tempRF.getHandle());
                    }
                }
                // Re-reads the attributes so the cache shows what the server now holds.
                fileAttributes = this.getFileProperties(remoteFile);
                break;
            }

            case 13:
                // Action 13 fills the cache for getFileAttributes.
                fileAttributes = this.getFileProperties(remoteFile);
                break;

            default:
                break;
            }
        } catch (SshException ex) {
            // Stored rather than thrown, so the finally block can restore state first;
            // throwPendingErrors there raises it.
            setPendingError(ex);
        } finally {
            startWorker();

            synchronized (lock) {
                // Connecting keeps targetName. A path action that triggered a nested connect
                // therefore still finds its argument when the nested call's finally runs.
                if (currentAction != 1) {
                    targetName = "";
                }

                currentAction = oldAction;
                throwPendingErrors();
            }
        }
    }

    /**
     * Fetches attributes with STAT, resolving relative names against remotePath. Only status 0 is
     * accepted, so a missing file raises 1103 here.
     */
    private ArchiveEntry2 getFileProperties(String remotePath) {
        if (!remotePath.startsWith(getPathSeparator())) {
            remotePath = combinePath(this.remotePath, remotePath);
        }

        ByteBuffer2 request = newPacket2((byte) 17);
        request.writeString(remotePath, this.getCharset());

        // From version 4, STAT carries a flags word, and 0xFFFF is sent.
        if (this.negotiatedVersion >= 4) {
            request.writeInt(0xFFFF);
        }

        ByteBuffer2 response = sendAndReceive(request, (byte) 105, 0, "Get file properties");
        return new ArchiveEntry2(response, negotiatedVersion);
    }

    /* The type of a received SFTP packet: its first byte, which reading starts after. */
    private static int peekMessageType(ByteBuffer2 packet) {
        return packet.byteAt(0);
    }

    /**
     * Lays out [length:4][type:1][id:4] with zero placeholders, leaving out the id for INIT (type
     * 1). handleKexMessage fills both just before sending, which is why outgoing buffers have
     * their type at offset 4.
     */
    private ByteBuffer2 newPacket2(byte type) {
        ByteBuffer2 result = new ByteBuffer2();
        result.writeInt(0);
        result.writeByte(type);
        if (type != 1) {
            result.writeInt(0);
        }
        return result;
    }

    /**
     * Sends one request and waits for the reply bearing the id just assigned. Replies are taken
     * strictly in order, so it suits only moments when no earlier request is still unanswered; the
     * pipelined transfer loops call handleKexMessage and receiveResponse separately instead.
     */
    private ByteBuffer2 sendAndReceive(ByteBuffer2 request, byte awaitType, int acceptedStatus,
            String actionDescription) {
        try {
            synchronized (lock) {
                waitingForResponse = true;
                lastStatus = 0;
            }

            handleKexMessage(request);
            return receiveResponse(awaitType, acceptedStatus, requestId, actionDescription);
        } finally {
            synchronized (lock) {
                waitingForResponse = false;
                SyncHelper.notifyWaiters(lock);
            }
        }
    }

    /**
     * Sends caller-supplied bytes, after decodeBytes, behind a length placeholder. The bytes must
     * begin with a type and, unless the type is INIT, a 4-byte slot that handleKexMessage
     * overwrites with the next id. Status -1 accepts any reply type or status, and the whole reply
     * is returned formatted by processSocks5Address.
     */
    private String sendRawPacket(String packet) {
        byte[] data = decodeBytes(packet);

        ByteBuffer2 request = new ByteBuffer2();
        request.writeInt(0);
        request.writeRaw(data);

        ByteBuffer2 response = sendAndReceive(request, (byte) 0, -1, "");
        return processSocks5Address(response.getData());
    }

    @Override
    protected boolean isKexComplete() {
        // Also false during a key renegotiation, so handleKexMessage holds sends until it ends.
        return (super.isKexComplete() && !renegotiating);
    }

    /**
     * Waits, pumping doEvents under the lock, until no other packet is being sent and key exchange
     * is complete, then claims sendingPacket. It writes the length as the total minus the 4-byte
     * prefix (a 9-byte header-only packet gets 5) and, for non-INIT packets, the next request id
     * at offset 5. The flag is released and waiters are notified even if sending fails.
     */
    private void handleKexMessage(ByteBuffer2 request) {
        synchronized (lock) {
            while (sendingPacket) {
                doEvents();
            }
            if (!sendingPacket) {
                // Key re-negotiation may be taking place. Wait until
                // finished before starting SFTP data transfer.
                while (!this.isKexComplete()) {
                    doEvents();
                }
            }
            sendingPacket = true;
        }

        try {
            request.putUint32(0, (long) (request.length() - 4));

            if (request.byteAt(4) != 1) {
                request.putUint32(5, (long) ++requestId);
            }

            channel.sendData(request.getBytes(), 0, request.length());
        } finally {
            // Logged after the length and id are filled in, so the log shows the values actually
            // sent.
            logPacket(request, true);
            synchronized (lock) {
                sendingPacket = false;
                SyncHelper.notifyWaiters(lock);
            }
        }
    }

    /**
     * Blocks, pumping doEvents, until a packet is queued, and fails with 1001 once the session
     * disconnects. It takes the oldest packet and checks its id against awaitResponseId; VERSION
     * carries no id. With acceptedStatus -1 it returns any reply. Otherwise a STATUS of 0 or
     * acceptedStatus is returned for the caller to inspect, another status throws 1103, and any
     * other type must equal awaitType or 1105 is thrown.
     */
    protected ByteBuffer2 receiveResponse(int awaitType, int acceptedStatus,
            int awaitResponseId, String actionDescription) {
        synchronized (lock) {
            waitingForResponse = true;

            try {
                while (responsePackets.size() == 0) {
                    doEvents();

                    if (!isConnected()) {
                        throw new SshException(1001,
                                "Encountered error while waiting for packet: server disconnected.");
                    }
                }
            } finally {
                waitingForResponse = false;
                SyncHelper.notifyWaiters(lock);
            }
        }

        ByteBuffer2 packet = (ByteBuffer2) responsePackets.elementAt(0);
        responsePackets.removeElementAt(0);

        int packetType = peekMessageType(packet);
        if (packetType != 2) {
            // The packet's position is already past the type byte, so the first int read is the
            // request id.
            lastResponseId = packet.readInt();

            if (lastResponseId != awaitResponseId) {
                String message = actionDescription + " failed: received invalid response from server (expected response id " + awaitResponseId + "; received " + lastResponseId + ").";
                throw new SshException(1105, message);
            }
        }

        if (acceptedStatus != -1) {
            if (packetType == 101) {
                // a status of OK or the accepted status is fine; anything
                // else is an error
                lastStatus = packet.readInt();
                // For example, Read remote directory accepts 1, so status 1 returns the packet and
                // ends the listing. Status 2 on a version-3 session throws "Read remote directory
                // failed [2]: " followed by the server's text; on version 2 the text is "no such
                // file".
                if (lastStatus != 0 && lastStatus != acceptedStatus) {
                    String statusData;
                    if (negotiatedVersion > 2) {
                        statusData = packet.readString(getCharset());
                    } else {
                        statusData = errorMessages[lastStatus];
                    }
                    String message = actionDescription + " failed [" + lastStatus + "]";
                    if (statusData != null && statusData.length() > 0) {
                        message += ": " + statusData;
                    }
                    // Adds a closing period only when one is missing, so "Read link." does not end
                    // with two.
                    if (!message.endsWith(".")) {
                        message += ".";
                    }
                    throw new SshException(1103, message);
                }
            } else if (packetType != awaitType) {
                String message = actionDescription + " failed: received invalid response from server (expected response type " + awaitType + "; received " + packetType + ").";
                throw new SshException(1105, message);
            }
        }

        // Does not hand back the reply until the channel's remote window is positive.
        while (channel.getRemoteWindow() <= 0L) {
            doEvents();
        }

        logPacket(packet, false);
        return packet;
    }

    /**
     * Nothing is sent when disconnected or when the handle is empty.
     */
    private void closeFile(byte[] handle) {
        if (!isConnected()) {
            return;
        }

        if (!ByteUtils.bytesEqual(handle, EMPTY_HANDLE)) {
            ByteBuffer2 request = newPacket2((byte) 4);
            request.writeBlob(handle);
            sendAndReceive(request, (byte) 101, 0, "Close file handle");
        }
    }

    private void openRemoteDirectory(String path) {
        // open the remote directory for reading
        ByteBuffer2 request = newPacket2((byte) 11);
        request.writeString(path, this.getCharset());
        // The HANDLE reply carries the handle as a string, and readBytes returns its bytes.
        remoteDirHandle = sendAndReceive(request, (byte) 102, 0, "Open remote directory").readBytes();
    }

    private void closeRemoteDirectory() {
        // close the remote directory
        closeFile(remoteDirHandle);
        // Reset after a successful close, so a later close of the same handle is skipped.
        remoteDirHandle = EMPTY_HANDLE;
    }

    /**
     * Lists remotePath into directoryListing. It opens the directory, raises the file-start event,
     * then sends READDIR until a STATUS arrives (end of file is accepted), checking for an
     * interrupt each round. The handle is closed in finally even when interrupted. An empty
     * remotePath throws 1106 without sending anything.
     */
    private void readRemoteDirectory() {
        directoryListing.clear();

        if (remotePath != null && remotePath.length() != 0) {
            // open the remote directory and read its contents
            openRemoteDirectory(remotePath);

            boolean transferFinished = false;
            try {
                // raise the FileStart event before reading the remote dir
                notifyFileEvent(1, "", remotePath);

                do {
                    checkInterrupted();

                    ByteBuffer2 request = newPacket2((byte) 12);
                    request.writeBlob(remoteDirHandle);

                    ByteBuffer2 response = sendAndReceive(request, (byte) 104, 1, "Read remote directory");
                    if (peekMessageType(response) == 104) {
                        String shortFileName, longFileName;
                        // Each NAME reply holds count entries. At version 3 or lower each entry
                        // has a short and a long name; later versions send only the short name,
                        // which then stands for both.
                        int count = response.readInt();
                        ArchiveEntry2 entry;
                        for (int i = 0; i < count; i++) {
                            shortFileName = response.readString(this.getCharset());
                            longFileName = shortFileName;

                            if (negotiatedVersion <= 3) {
                                longFileName = response.readString(this.getCharset());
                            }

                            entry = new ArchiveEntry2(response, negotiatedVersion);
                            // Times use the given pattern unless fileTimeFormat is set.
                            DirectoryEntry dirEntry = new DirectoryEntry(shortFileName, longFileName,
                                    entry.sparse, entry.size, formatTime(entry.modTime, "MM/dd/yyyy HH:mm:ss"));

                            // add the file if it matches the mask
                            if (remoteFile == null || remoteFile.length() == 0
                                    || WildcardMatcher4.matchesIgnoreCase(shortFileName, remoteFile,
                                            ignoreFileMaskCasing)) {
                                // An entry passes when no mask is set or its short name matches
                                // remoteFile; addDirectoryEntry may still drop it through
                                // ignoreEntries.
                                addDirectoryEntry(dirEntry);
                            }
                        }
                    } else if (peekMessageType(response) == 101) {
                        // any status response ends the listing
                        transferFinished = true;
                    }
                } while (!transferFinished);
            } finally {
                closeRemoteDirectory();
            }

            // a directory listing is finished
            notifyProgress(1, "", remotePath);
            return;
        }
        throw new SshException(1106, "You must set RemotePath before attempting to list the directory.");
    }

    /**
     * Opens a remote file for the running action and returns a TransferRequest holding the handle.
     * Downloads always STAT the file first, so a missing file fails here; resumes do so only when
     * the file exists. The OPEN body is the path, then for version 5+ an access word, then a flags
     * word chosen by action and version, then empty attributes.
     */
    private TransferRequest openRemoteFile(String remoteFileName, long startByte) {
        if (remoteFileName.length() == 0) {
            throw new SshException(1107,
                    "You must set RemoteFile before attempting a download or upload.");
        }

        String remoteFileFullName = remoteFileName;
        if (!remoteFileFullName.startsWith(getPathSeparator())) {
            remoteFileFullName = combinePath(this.remotePath, remoteFileName);
        }

        ArchiveEntry2 origAttr = null;
        // && binds tighter than ||, so the test reads: action 3, or action 5 with an existing
        // file.
        if (currentAction == 3 || currentAction == 5 && this.fileExists(remoteFileName)) {
            origAttr = getFileProperties(remoteFileName);
        }

        // open the remote file and get a handle to it
        ByteBuffer2 request = newPacket2((byte) 3);
        request.writeString(remoteFileFullName, this.getCharset());

        int extraArgs = 0;
        switch (currentAction) {
        // Download sends flags 1 up to version 4; from version 5 it sends access 129 and flags 2.
        case 3:
            if (this.negotiatedVersion >= 5) {
                request.writeInt(129);
            }

            if (this.negotiatedVersion <= 4) {
                extraArgs = 1;
            } else {
                extraArgs = 2;
            }
            break;

        // Plain upload, version 4 or lower: base flags 2, plus 8 and then 0x20, or 0x10 with
        // asciiConversion, when starting at offset 0. So a fresh upload without asciiConversion
        // sends 42, and one at startByte 100 sends 2. From version 5 it sends access 258, or 262
        // with a start offset, and flags 1 or 0 by asciiConversion.
        case 4:
            if (this.negotiatedVersion >= 5) {
                int access = 258;
                if (startByte > 0L) {
                    access |= 4;
                }
                request.writeInt(access);
            }

            if (this.negotiatedVersion <= 4) {
                extraArgs = 2;

                if (startByte == 0L) {
                    int flags = extraArgs | 8;
                    if (asciiConversion) {
                        extraArgs = flags | 0x10;
                    } else {
                        extraArgs = flags | 0x20;
                    }
                }
            } else {
                extraArgs = asciiConversion ? 1 : 0;
            }
            break;

        // Resume sends flags 14 up to version 4, and access 262 with flags 11 from version 5.
        case 5:
            if (this.negotiatedVersion >= 5) {
                request.writeInt(262);
            }

            if (this.negotiatedVersion <= 4) {
                extraArgs = 14;
            } else {
                extraArgs = 11;
            }
            break;

        // An attribute update opens with flags 1 up to version 4; from version 5 it sends access
        // 258 and flags 2.
        case 12:
            if (this.negotiatedVersion >= 5) {
                request.writeInt(258);
            }

            if (this.negotiatedVersion <= 4) {
                extraArgs = 1;
            } else {
                extraArgs = 2;
            }
            break;

        default:
            break;
        }

        // Text mode adds 0x40 on version 4 and 0x20 from version 5; versions 1 to 3 get nothing
        // extra.
        if (transferMode == 1 && this.negotiatedVersion >= 4) {
            if (this.negotiatedVersion == 4) {
                extraArgs |= 0x40;
            } else {
                extraArgs |= 0x20;
            }
        }
        request.writeInt(extraArgs);

        // empty initial attributes
        ArchiveEntry2 tempFA = new ArchiveEntry2();
        tempFA.setVersion(1);
        tempFA.setFlags(0);
        tempFA.writeHeader(request, this.negotiatedVersion);

        ByteBuffer2 response = sendAndReceive(request, (byte) 102, 0, "Open remote file");

        TransferRequest result = new TransferRequest(remoteFileName, response.readBytes());

        // A resume continues at the remote size; every other action starts at startByte.
        if (currentAction == 5 && origAttr != null) {
            result.setPosition(origAttr.size);
        } else {
            result.setPosition(startByte);
        }

        result.limit = transferredDataLimit;
        // Size and times come from the STAT done before opening. Without that STAT the request has
        // no known total.
        if (origAttr != null) {
            result.setTotal(origAttr.size);
            result.setModTime(origAttr.modTime);
            result.setDataSize(origAttr.dataSize);
            result.setAccessTime(origAttr.accessTime);
        }
        return result;
    }

    private void closeHandle(byte[] handle) throws SshException {
        closeFile(handle);
    }

    /**
     * Fills results from queuedTransfers while at least one whole pair remains and fewer than
     * simultaneousTransferLimit files are open: [r1, l1, r2, l2, r3] yields two requests and
     * leaves r3. Each pair is opened synchronously. A per-file failure is reported through
     * notifyFileError and the loop moves on, while a lost connection throws 32000.
     */
    private void processQueue(Vector results) throws SshException {
        synchronized (lock) {
            while (queuedTransfers.size() >= 2 && results.size() < simultaneousTransferLimit) {
                if (!this.isConnected()) {
                    throw new SshException(32000, "Connection closed unexpectedly.");
                }

                String remoteName = (String) queuedTransfers.get(0);
                String localPath = (String) queuedTransfers.get(1);
                queuedTransfers.removeElementAt(0);
                queuedTransfers.removeElementAt(0);

                try {
                    TransferRequest request;
                    // Any action other than 3 is treated as an upload: the local file is opened
                    // first and closed again if the remote open fails.
                    if (currentAction == 3) {
                        request = openRemoteFile(remoteName, 0L);
                        request.openLocal(localPath, asciiConversion);
                        notifyFileEvent(1, request.getLocalPath(), request.getRemoteName());
                    } else {
                        // get an input stream for the local file
                        long[] totalResult = { 0L };
                        InputStream inputStream = null;
                        try {
                            inputStream = TransferRequest.openStream(localPath, totalResult, 0L);
                            request = openRemoteFile(remoteName, 0L);
                            request.attachInput(localPath, inputStream, true);
                            request.setTotal(totalResult[0]);
                            notifyFileEvent(0, request.getLocalPath(), request.getRemoteName());
                        } catch (SshException ex) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            throw ex;
                        }
                    }

                    if (request != null) {
                        results.add(request);
                    }
                } catch (SshException ex) {
                    notifyFileError(ex.getCode(), ex.getMessage(), localPath, remoteName);
                }
            }
        }
    }

    /**
     * Sends READLINK and returns the first name in the reply. Versions below 3 are refused with
     * 1103, and status 5, accepted by the call, is reported as 1106.
     */
    private String readLink(String linkPath) {
        // requires SFTP version 3 or greater
        if (this.negotiatedVersion < 3) {
            throw new SshException(1103, "Not supported for SFTP version " + this.negotiatedVersion);
        }

        ByteBuffer2 request = newPacket2((byte) 19);
        request.writeString(linkPath, this.getCharset());
        ByteBuffer2 response = sendAndReceive(request, (byte) 104, 5, "Read link.");

        // check for the status message, which means the link is invalid
        if (lastStatus == 5) {
            String message =
                    "Cannot resolve symbol link \"" + linkPath + "\": link target does not exist.";
            throw new SshException(1106, message);
        }

        response.readInt(); // name count

        return response.readString(this.getCharset());
    }

    /**
     * Downloads remoteFile, or everything queued, by driving a step machine per file. Step 0 sends
     * STAT, 2 reads the attributes, 3 sends OPEN, 4 stores the handle and totals, 5 keeps READs in
     * flight and writes DATA, 6 sends CLOSE, 7 waits for it, and 10 is done; 1 marks a request
     * already finished. Each pass sends at most one request per file, pumps events, then handles
     * one reply for the file whose outstanding request is oldest.
     */
    private void downloadAsync() {
        Vector activeRFs = new Vector();

        // True only when nothing is queued; errors are then thrown instead of reported per file.
        boolean singleTransfer = false;
        synchronized (lock) {
            if (queuedTransfers.size() <= 0) {
                singleTransfer = true;

                TransferRequest request = new TransferRequest(remoteFile, null);
                request.limit = transferredDataLimit;
                request.setPosition(this.startByte);
                request.setLocalPath(localFile);
                request.setRemoteName(remoteFile);
                request.state.setMaxPackets(maxOutstandingPackets);
                request.state.setStep(0);
                try {
                    if (localOutput != null) {
                        // A caller stream is closed after the transfer only when
                        // isCloseStreamAfterTransfer says so.
                        request.attachOutput(localOutput, isCloseStreamAfterTransfer());
                    } else {
                        request.openLocal(localFile, asciiConversion);
                    }
                } catch (SshException ex) {
                    // If the local side cannot be opened, the request is closed and the original
                    // error is rethrown; close failures are ignored.
                    try {
                        request.close();
                    } catch (SshException closeEx) {
                    }
                    throw ex;
                }
                activeRFs.add(request);

                notifyFileEvent(1, request.getLocalPath(), request.getRemoteName());

                // startByte applies to this one download only.
                this.startByte = 0L;
            }
        }

        // A connection lost while the local side was being prepared fails the whole download with
        // 32000.
        if (!this.isConnected()) {
            throw new SshException(32000, "Connection closed unexpectedly.");
        }

        synchronized (lock) {
            try {
                while (queuedTransfers.size() > 0 || activeRFs.size() > 0) {
                    if (queuedTransfers.size() > 0) {
                        // After an interrupt with nothing active, the loop stops and leaves the
                        // remaining pairs queued.
                        if (aborted && activeRFs.size() == 0) {
                            break;
                        }

                        while (!aborted && queuedTransfers.size() >= 2
                                && activeRFs.size() < simultaneousTransferLimit) {
                            if (!this.isConnected()) {
                                throw new SshException(32000, "Connection closed unexpectedly.");
                            }

                            String remoteName = (String) queuedTransfers.get(0);
                            String localPath = (String) queuedTransfers.get(1);
                            queuedTransfers.removeElementAt(0);
                            queuedTransfers.removeElementAt(0);

                            try {
                                TransferRequest request = new TransferRequest(remoteName, null);
                                request.setLocalPath(localPath);
                                request.setRemoteName(remoteName);
                                request.state.setMaxPackets(maxOutstandingPackets);
                                request.state.setStep(0);

                                request.openLocal(localPath, asciiConversion);
                                notifyFileEvent(1, request.getLocalPath(), request.getRemoteName());

                                if (request != null) {
                                    activeRFs.add(request);
                                }
                            } catch (SshException ex) {
                                notifyFileError(ex.getCode(), ex.getMessage(), localPath, remoteName);
                            }
                        }
                    }
                    // now, do a round robin for the active downloads and close
                    // out finished ones
                    for (int r = 0; r < activeRFs.size(); r++) {
                        if (!this.isConnected()) {
                            throw new SshException(32000, "Connection closed unexpectedly.");
                        }
                        TransferRequest request = (TransferRequest) activeRFs.get(r);

                        if (request.isFinished()) {
                            request.state.setStep(1);
                        } else {
                            // On interrupt, files in steps 4 or 5 move to closing, and files at
                            // step 3 or earlier move straight to done, unless their state reports
                            // waiting.
                            if (aborted && !request.state.isWaiting()) {
                                if (3 < request.state.getStep() && request.state.getStep() < 6) {
                                    request.state.setStep(6);
                                } else if (request.state.getStep() <= 3) {
                                    request.state.setStep(10);
                                }
                            }

                            if (request.state.getStep() == 0 && !request.state.isWaiting()) {
                                if (request.getRemoteName().length() == 0) {
                                    throw new SshException(1107,
                                            "You must set RemoteFile before attempting a download or upload.");
                                }

                                String finalFileName = request.getRemoteName();
                                if (!finalFileName.startsWith(this.getPathSeparator())) {
                                    finalFileName = combinePath(this.remotePath, request.getRemoteName());
                                }

                                ByteBuffer2 packet = newPacket2((byte) 17);
                                packet.writeString(finalFileName, this.getCharset());

                                if (this.negotiatedVersion >= 4) {
                                    packet.writeInt(0xFFFF);
                                }

                                handleKexMessage(packet);
                                // The id just assigned is saved, so the reply can be matched to
                                // this file.
                                request.state.setRequestId(this.requestId);
                                request.state.setStep(2);
                            } else if (request.state.getStep() == 3 && !request.state.isWaiting()) {
                                String finalFileName = request.getRemoteName();
                                if (!finalFileName.startsWith(this.getPathSeparator())) {
                                    finalFileName = combinePath(this.remotePath, request.getRemoteName());
                                }

                                ByteBuffer2 packet = newPacket2((byte) 3);
                                packet.writeString(finalFileName, this.getCharset());

                                if (this.negotiatedVersion >= 5) {
                                    packet.writeInt(129);
                                }

                                int extraArgs;
                                if (this.negotiatedVersion <= 4) {
                                    extraArgs = 1;
                                } else {
                                    extraArgs = 2;
                                }
                                if (this.transferMode == 1 && this.negotiatedVersion >= 4) {
                                    if (this.negotiatedVersion == 4) {
                                        extraArgs |= 0x40;
                                    } else {
                                        extraArgs |= 0x20;
                                    }
                                }
                                packet.writeInt(extraArgs);

                                // empty initial attributes
                                ArchiveEntry2 tempFA = new ArchiveEntry2();
                                tempFA.setVersion(1);
                                tempFA.setFlags(0);
                                tempFA.writeHeader(packet, this.negotiatedVersion);

                                handleKexMessage(packet);
                                request.state.setRequestId(this.requestId);
                                request.state.setStep(4);
                            } else if (request.state.getStep() == 5 && !request.state.isWaiting()) {
                                // in this step, send reads until all the
                                // pipelines are full.
                                long startPos = request.getPosition() + request.state.getPending() * maxFileData;

                                // The next offset skips past chunks already requested: position 0
                                // with 2 pending and 32768-byte chunks gives 65536. READs go out
                                // while that offset is within the known total, or once when the
                                // total is 0 and nothing is pending. With a total of 100000,
                                // offsets up to 98304 are sent.
                                if (request.getTotal() == 0L && request.state.getPending() == 0
                                        || startPos <= request.getTotal()) {
                                    ByteBuffer2 packet = newPacket2((byte) 5);
                                    packet.writeBlob(request.getHandle());
                                    packet.writeLong(startPos);
                                    packet.writeInt(maxFileData);

                                    handleKexMessage(packet);
                                    request.state.setRequestId(this.requestId);
                                }
                            } else if (request.state.getStep() == 6 && !request.state.isWaiting()) {
                                ByteBuffer2 packet = newPacket2((byte) 4);
                                packet.writeBlob(request.getHandle());
                                handleKexMessage(packet);
                                request.state.setRequestId(this.requestId);

                                request.state.setStep(7);
                            }

                            // now just sit back and wait for a response
                            doEvents();

                            SshException lastError = null;
                            try {
                                if (responsePackets.size() > 0) {
                                    // answer the oldest outstanding request first
                                    int nextRequestId = this.requestId;
                                    // Picks, among active files, the one with pending requests and
                                    // the lowest saved request id. Replies arrive in send order,
                                    // so that file owns the packet at the head of the queue. The
                                    // round-robin variable request is reassigned, so the finish
                                    // handling below applies to that file.
                                    for (int ii = 0; ii < activeRFs.size(); ii++) {
                                        TransferRequest rf = (TransferRequest) activeRFs.get(ii);
                                        if (rf.state.getPending() > 0 && rf.state.getRequestId() < nextRequestId) {
                                            request = rf;
                                            nextRequestId = rf.state.getRequestId();
                                        }
                                    }

                                    // Step 2 saves the STAT result for use once the OPEN reply
                                    // arrives.
                                    if (request.state.getStep() == 2) {
                                        ByteBuffer2 packet =
                                                receiveResponse(105, 0, nextRequestId, "Get file properties");
                                        request.state.fileInfo = new ArchiveEntry2(packet, this.negotiatedVersion);
                                        request.state.setAwaitedId(nextRequestId);
                                        request.state.setStep(3);
                                    } else if (request.state.getStep() == 4) {
                                        // The totals and times copied here drive the percent
                                        // figure and, with preserveFileTime, the local
                                        // modification time.
                                        request.setHandle(receiveResponse(102, 0, nextRequestId, "Open remote file").readBytes());

                                        if (request.state.fileInfo != null) {
                                            request.setTotal(request.state.fileInfo.size);
                                            request.setModTime(request.state.fileInfo.modTime);
                                            request.setDataSize(request.state.fileInfo.dataSize);
                                            request.setAccessTime(request.state.fileInfo.accessTime);
                                        }
                                        request.state.setAwaitedId(nextRequestId);
                                        request.state.setStep(5);
                                    } else if (request.state.getStep() == 5) {
                                        // Status 1 (end of file) is accepted, so the reply is
                                        // either DATA or the end-of-file status.
                                        ByteBuffer2 packet = receiveResponse(103, 1, nextRequestId, "Remote remote file");
                                        request.state.setAwaitedId(nextRequestId);

                                        if (peekMessageType(packet) == 103) {
                                            boolean lastChunk = false;
                                            byte[] buf = packet.readBytes();
                                            // With a limit of 1000 and 900 bytes already sent, a
                                            // 32768-byte chunk is cut to 100 bytes and marked
                                            // last.
                                            if (request.limit > 0L && buf.length + request.getSent() > request.limit) {
                                                buf = ByteUtil.truncate(buf, 0, (int) (request.limit - request.getSent()));
                                                lastChunk = true;
                                            }

                                            request.setPosition(request.getPosition() + buf.length);
                                            request.setChunkSize(buf.length);

                                            OutputStream bos = request.getOutputStream();
                                            if (bos != null) {
                                                // Text mode rewrites serverEol as localEol while the
                                                // chunk is written.
                                                if (this.transferMode == 1 && needsEolConversion()) {
                                                    writeWithEolConversion(bos, buf, serverEol, localEol);
                                                } else {
                                                    bos.write(buf);
                                                }
                                            }
                                            int percent;
                                            // Percent of the known total: position 65536 of 100000
                                            // gives 65; it is -1 when the size is unknown.
                                            if (request.getTotal() != 0L) {
                                                percent =
                                                        (int) (((double) request.getPosition()) / request.getTotal() * 100.0);
                                            } else {
                                                percent = -1;
                                            }

                                            // The listener may set the flag to stop the file; a
                                            // truncated last chunk starts with the flag already
                                            // set.
                                            boolean[] cancel = new boolean[] { lastChunk };
                                            notifyTransferData(1, request.getLocalPath(), request.getRemoteName(),
                                                    request.getPosition(), percent, buf, cancel);
                                            if (cancel[0]) {
                                                request.state.setStep(6);
                                            }
                                        } else if (peekMessageType(packet) == 101 && lastStatus == 1) {
                                            // at the end of the file, close it
                                            request.state.setStep(6);
                                        }
                                    } else if (request.state.getStep() == 7) {
                                        ByteBuffer2 packet =
                                                receiveResponse(103, 1, nextRequestId, "Close file handle");
                                        request.state.setAwaitedId(nextRequestId);

                                        // The CLOSE reply is a status; the file is done once
                                        // nothing else is pending for it.
                                        if (peekMessageType(packet) == 101 && request.state.getPending() == 0) {
                                            request.state.setStep(10);
                                        }
                                    }
                                }
                            } catch (SshException ex) {
                                lastError = ex;
                            } catch (IOException ex) {
                                String message = "Cannot write LocalFile: " + SshException.describe(ex);
                                lastError = new SshException(304, message);
                            }

                            boolean allowFinish = false;
                            if (request.state.getStep() == 10 || lastError != null) {
                                request.close();

                                // A server-reported failure (1103) deletes the partly written
                                // local file.
                                if (lastError != null && lastError.getCode() == 1103) {
                                    new File(request.getLocalPath()).delete();
                                }
                                allowFinish = true;
                            }

                            // A single download propagates the error; queued downloads report it
                            // and continue with the other files.
                            if (lastError != null) {
                                if (singleTransfer) {
                                    throw lastError;
                                } else {
                                    notifyFileError(lastError.getCode(), lastError.getMessage(),
                                            request.getLocalPath(), request.getRemoteName());
                                }
                            } else if (allowFinish) {
                                notifyProgress(1, request.getLocalPath(), request.getRemoteName());

                                if (preserveFileTime) {
                                    setLastModified(request.getLocalPath(), request.getModTime(),
                                            request.getAccessTime(), request.getChangeTime());
                                }
                            }
                        }
                    }

                    // remove any finished RFs
                    for (int j = 0; j < activeRFs.size(); ) {
                        TransferRequest rfj = (TransferRequest) activeRFs.get(j);
                        // Files at step 1 or 10 are dropped here; the rest stay for the next pass.
                        if (rfj.isFinished() || rfj.state.getStep() == 10 || rfj.state.getStep() == 1) {
                            activeRFs.removeElementAt(j);
                        } else {
                            j++;
                        }
                    }
                }
            } finally {
                // The interrupt check runs before the cleanup below, which closes the local
                // outputs of unfinished files.
                checkInterrupted();
                for (int j = 0; j < activeRFs.size(); j++) {
                    TransferRequest rfj = (TransferRequest) activeRFs.get(j);
                    if (!rfj.isFinished()) {
                        rfj.close();
                    }
                }
            }
        }
    }

    /**
     * Downloads with one READ in flight per file. openRemoteFile does STAT and OPEN up front; each
     * pass then sends a READ at the file's position and waits for its DATA or end-of-file status
     * before moving to the next file. Queued pairs are refilled through processQueue after each
     * pass.
     */
    private void downloadSync() {
        Vector activeRFs = new Vector();

        // True while only the single file is active; errors are then thrown rather than reported
        // per file.
        boolean checkRetryFlag = false;
        boolean singleFile = false;
        synchronized (lock) {
            if (queuedTransfers.size() > 0) {
                // process the download queue
                this.processQueue(activeRFs);
            } else {
                singleFile = true;
                checkRetryFlag = true;

                TransferRequest rf0 = openRemoteFile(remoteFile, this.startByte);
                rf0.limit = transferredDataLimit;
                try {
                    if (localOutput != null) {
                        rf0.attachOutput(localOutput, isCloseStreamAfterTransfer());
                    } else {
                        rf0.openLocal(localFile, asciiConversion);
                    }
                } catch (SshException ex) {
                    // On a local open failure, both the local side and the remote handle are
                    // closed before the error is rethrown.
                    try {
                        rf0.close();
                        closeHandle(rf0.getHandle());
                    } catch (SshException closeEx) {
                    }
                    throw ex;
                }
                activeRFs.add(rf0);

                notifyFileEvent(1, rf0.getLocalPath(), rf0.getRemoteName());

                this.startByte = 0L;
            }
        }

        if (!this.isConnected()) {
            throw new SshException(32000, "Connection closed unexpectedly.");
        }

        synchronized (lock) {
            try {
                do {
                    boolean finishedProcessing = false;
                    for (int i = 0; i < activeRFs.size(); i++) {
                        if (!this.isConnected()) {
                            throw new SshException(32000, "Connection closed unexpectedly.");
                        }
                        // Interrupts, and errors stored by other paths, are raised between files.
                        checkInterrupted();
                        throwPendingErrors();

                        TransferRequest request = (TransferRequest) activeRFs.get(i);
                        if (request.isFinished()) {
                            finishedProcessing = true;
                            continue;
                        }

                        SshException lastError = null;
                        boolean isFinished = false;
                        try {
                            // read the next chunk
                            ByteBuffer2 packet = newPacket2((byte) 5);
                            packet.writeBlob(request.getHandle());
                            packet.writeLong(request.getPosition());
                            packet.writeInt(maxFileData);

                            ByteBuffer2 response = sendAndReceive(packet, (byte) 103, 1, "Remote remote file");

                            if (peekMessageType(response) == 103) {
                                // process the message
                                boolean lastChunk = false;
                                byte[] buf = response.readBytes();

                                if (request.limit > 0L && buf.length + request.getSent() > request.limit) {
                                    buf = ByteUtil.truncate(buf, 0, (int) (request.limit - request.getSent()));
                                    lastChunk = true;
                                }

                                // write it to the end of the file
                                request.setPosition(request.getPosition() + buf.length);
                                request.setChunkSize(buf.length);

                                OutputStream bos = request.getOutputStream();
                                if (bos != null) {
                                    if (transferMode == 1 && needsEolConversion()) {
                                        writeWithEolConversion(bos, buf, serverEol, localEol);
                                    } else {
                                        bos.write(buf);
                                    }
                                }

                                // raise the transfer data event
                                int percent;
                                if (request.getTotal() != 0L) {
                                    percent =
                                            (int) (((double) request.getPosition()) / request.getTotal() * 100.0);
                                } else {
                                    percent = -1;
                                }

                                boolean[] cancel = new boolean[] { lastChunk };
                                notifyTransferData(1, request.getLocalPath(), request.getRemoteName(),
                                        request.getPosition(), percent, buf, cancel);
                                isFinished = cancel[0];
                            } else if (peekMessageType(response) == 101) {
                                // Status 1 (end of file) finishes the file; status 0 leaves it
                                // open for another READ.
                                isFinished = (lastStatus == 1);
                            }
                        } catch (SshException ex) {
                            lastError = ex;
                        } catch (IOException ex) {
                            String message = "Cannot write LocalFile: " + SshException.describe(ex);
                            lastError = new SshException(304, message);
                        }

                        if (isFinished || lastError != null) {
                            finishedProcessing = true;
                            request.close();

                            // close the remote file handle
                            if (lastError == null || lastError.getCode() != 201) {
                                try {
                                    closeHandle(request.getHandle());
                                } catch (SshException ex) {
                                    if (lastError == null) {
                                        lastError = ex;
                                    } else {
                                        notifyFileError(ex.getCode(), "Failed to close remote file: " + ex.getMessage(),
                                                request.getLocalPath(), request.getRemoteName());
                                    }
                                }
                            }
                        }

                        if (lastError != null) {
                            if (checkRetryFlag) {
                                throw lastError;
                            } else {
                                notifyFileError(lastError.getCode(), lastError.getMessage(), request.getLocalPath(),
                                        request.getRemoteName());
                            }
                        } else if (isFinished) {
                            notifyProgress(1, request.getLocalPath(), request.getRemoteName());

                            if (preserveFileTime) {
                                setLastModified(request.getLocalPath(), request.getModTime(), request.getAccessTime(),
                                        request.getChangeTime());
                            }
                        }
                    }

                    // remove finished transfer requests
                    for (int i = 0; finishedProcessing && i < activeRFs.size(); ) {
                        TransferRequest request = (TransferRequest) activeRFs.get(i);
                        if (request.isFinished()) {
                            activeRFs.removeElementAt(i);
                        } else {
                            i++;
                        }
                    }

                    if (!singleFile) {
                        // download the next set of queued files (if there are
                        // any)
                        doEvents(1);
                        // Gives the event loop a turn, then opens more queued files up to the
                        // limit.
                        this.processQueue(activeRFs);
                    }

                    // continue until there are no more active transfers or
                    // there is an error on the active transfer
                    checkRetryFlag = (checkRetryFlag && activeRFs.size() <= 1);
                } while (activeRFs.size() > 0);
            } finally {
                // Close all open requests
                for (int i = 0; i < activeRFs.size(); i++) {
                    TransferRequest request = (TransferRequest) activeRFs.get(i);
                    if (!request.isFinished()) {
                        request.close();
                    }
                }
            }
        }
    }

    /**
     * Uploads localFile, a caller stream, or the queue, using the same step numbers as
     * downloadAsync plus 8 (send set-times) and 9 (await it). Plain uploads start at step 3 and
     * open directly; resumes start at step 0, so the remote size is known before opening. Step 5
     * reads one local chunk per pass and sends it as a WRITE, and each acknowledged WRITE is
     * reported to the listener.
     */
    private void uploadAsync() {
        Vector activeRFs = new Vector();

        boolean singleTransfer = false;
        boolean singleFile = false;
        synchronized (lock) {
            resetTimer();
            if (queuedTransfers.size() <= 0) {
                singleTransfer = true;
                singleFile = true;

                long[] totalResult = { 0L };
                InputStream inputStream = null;
                try {
                    // With a caller stream no local file is opened; startByte still sets where
                    // writing begins remotely.
                    if (this.localInput == null) {
                        inputStream = TransferRequest.openStream(localFile, totalResult, this.startByte);
                    }
                } catch (SshException ex) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    throw ex;
                }

                TransferRequest request = new TransferRequest(remoteFile, null);
                request.limit = transferredDataLimit;
                request.setPosition(this.startByte);
                request.setLocalPath(localFile);
                request.setRemoteName(remoteFile);
                request.state.setMaxPackets(maxOutstandingPackets);

                if (currentAction == 4) {
                    request.state.setStep(3);
                } else if (currentAction == 5) {
                    request.state.setStep(0);
                }

                try {
                    if (localInput != null) {
                        // A caller stream gives no local size, so for a plain upload the total
                        // stays 0 and the percent is -1.
                        request.attachInput("", localInput, isCloseStreamAfterTransfer());
                    } else {
                        request.attachInput(localFile, inputStream, true);
                        request.setTotal(totalResult[0]);
                    }
                } catch (SshException ex) {
                    try {
                        request.close();
                        closeHandle(request.getHandle());
                    } catch (SshException closeEx) {
                    }
                    throw ex;
                }
                activeRFs.add(request);

                notifyFileEvent(0, request.getLocalPath(), request.getRemoteName());
            }
        }

        if (!this.isConnected()) {
            throw new SshException(32000, "Connection closed unexpectedly.");
        }

        // Reused for every read; text-mode conversion can make a WRITE larger than maxFileData.
        byte[] buf = new byte[maxFileData];
        // Copy of the most recent chunk sent, handed to the listener when a WRITE is acknowledged.
        byte[] writeBuf = null;
        SshException lastError = null;
        synchronized (lock) {
            try {
                while (queuedTransfers.size() > 0 || activeRFs.size() > 0) {
                    if (queuedTransfers.size() > 0) {
                        if (aborted && activeRFs.size() == 0) {
                            break;
                        }

                        while (!aborted && queuedTransfers.size() >= 2
                                && activeRFs.size() < simultaneousTransferLimit) {
                            if (!this.isConnected()) {
                                throw new SshException(32000, "Connection closed unexpectedly.");
                            }

                            String remoteName = (String) queuedTransfers.get(0);
                            String localPath = (String) queuedTransfers.get(1);
                            queuedTransfers.removeElementAt(0);
                            queuedTransfers.removeElementAt(0);

                            try {
                                TransferRequest request = new TransferRequest(remoteName, null);
                                request.setLocalPath(localPath);
                                request.setRemoteName(remoteName);
                                request.state.setMaxPackets(maxOutstandingPackets);

                                if (currentAction == 4) {
                                    request.state.setStep(3);
                                } else if (currentAction == 5) {
                                    request.state.setStep(0);
                                }

                                // get an input stream for the local file
                                long[] totalResult = { 0L };
                                InputStream inputStream = null;
                                try {
                                    inputStream = TransferRequest.openStream(localPath, totalResult, 0L);
                                    request.attachInput(localPath, inputStream, true);
                                    request.setTotal(totalResult[0]);

                                    notifyFileEvent(0, request.getLocalPath(), request.getRemoteName());
                                } catch (SshException ex) {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    throw ex;
                                }

                                if (request != null) {
                                    activeRFs.add(request);
                                }
                            } catch (SshException ex) {
                                notifyFileError(ex.getCode(), ex.getMessage(), localPath, remoteName);
                            }
                        }
                    }
                    // now, do a round robin for the active uploads and close
                    // out finished ones
                    for (int r = 0; r < activeRFs.size(); r++) {
                        lastError = null;
                        if (!this.isConnected()) {
                            throw new SshException(32000, "Connection closed unexpectedly.");
                        }
                        TransferRequest request = (TransferRequest) activeRFs.get(r);

                        if (request.isFinished()) {
                            request.state.setStep(1);
                        } else {
                            // Same interrupt rule as in downloadAsync.
                            if (aborted && !request.state.isWaiting()) {
                                if (3 < request.state.getStep() && request.state.getStep() < 6) {
                                    request.state.setStep(6);
                                } else if (request.state.getStep() <= 3) {
                                    request.state.setStep(10);
                                }
                            }

                            if (request.state.getStep() == 0 && !request.state.isWaiting()) {
                                if (request.getRemoteName().length() == 0) {
                                    throw new SshException(1107,
                                            "You must set RemoteFile before attempting a download or upload.");
                                }

                                String finalFileName = request.getRemoteName();

                                if (!finalFileName.startsWith(this.getPathSeparator())) {
                                    finalFileName = combinePath(this.remotePath, request.getRemoteName());
                                }

                                ByteBuffer2 packet = newPacket2((byte) 17);
                                packet.writeString(finalFileName, this.getCharset());

                                if (this.negotiatedVersion >= 4) {
                                    packet.writeInt(0xFFFF);
                                }

                                handleKexMessage(packet);
                                request.state.setRequestId(this.requestId);
                                request.state.setStep(2);
                            } else if (request.state.getStep() == 3 && !request.state.isWaiting()) {
                                if (request.getRemoteName().length() == 0) {
                                    throw new SshException(1107,
                                            "You must set RemoteFile before attempting a download or upload.");
                                }

                                String finalFileName = request.getRemoteName();
                                if (!finalFileName.startsWith(this.getPathSeparator())) {
                                    finalFileName = combinePath(this.remotePath, request.getRemoteName());
                                }

                                ByteBuffer2 packet = newPacket2((byte) 3);
                                packet.writeString(finalFileName, this.getCharset());

                                int extraArgs = 0;
                                // Open flags follow openRemoteFile's upload and resume rules,
                                // using this.startByte for the offset test.
                                if (currentAction == 4) {
                                    if (this.negotiatedVersion >= 5) {
                                        int access = 258;
                                        if (this.startByte > 0L) {
                                            access |= 4;
                                        }
                                        packet.writeInt(access);
                                    }

                                    if (this.negotiatedVersion <= 4) {
                                        extraArgs = 2;

                                        if (this.startByte == 0L) {
                                            int flags = extraArgs | 8;
                                            if (asciiConversion) {
                                                extraArgs = flags | 0x10;
                                            } else {
                                                extraArgs = flags | 0x20;
                                            }
                                        }
                                    } else if (asciiConversion) {
                                        extraArgs = 1;
                                    } else {
                                        extraArgs = 0;
                                    }
                                } else if (currentAction == 5) {
                                    if (this.negotiatedVersion >= 5) {
                                        packet.writeInt(262);
                                    }

                                    if (this.negotiatedVersion <= 4) {
                                        extraArgs = 14;
                                    } else {
                                        extraArgs = 11;
                                    }
                                }

                                if (this.transferMode == 1 && this.negotiatedVersion >= 4) {
                                    if (this.negotiatedVersion == 4) {
                                        extraArgs |= 0x40;
                                    } else {
                                        extraArgs |= 0x20;
                                    }
                                }
                                packet.writeInt(extraArgs);

                                // empty initial attributes
                                ArchiveEntry2 tempFA = new ArchiveEntry2();
                                tempFA.setVersion(1);
                                tempFA.setFlags(0);
                                tempFA.writeHeader(packet, this.negotiatedVersion);

                                handleKexMessage(packet);
                                request.state.setRequestId(this.requestId);
                                request.state.setStep(4);
                            } else if (request.state.getStep() == 5 && !request.state.isWaiting()) {
                                // In real-time mode, the first visit sets the deadline
                                // realTimeUploadAgeLimit seconds ahead.
                                if (realTimeUpload && request.getDeadline() == null) {
                                    request.setDeadline(new DateHelper2().addSeconds(realTimeUploadAgeLimit));
                                }

                                try {
                                    int n = request.getInputStream().read(buf, 0, buf.length);
                                    if (n <= 0) {
                                        if (realTimeUpload
                                                && request.getDeadline().compareTo(DateHelper2.now()) > 0) {
                                            // no input yet, but the file is not
                                            // old enough to close: keep waiting
                                            // for live input
                                            continue;
                                        }
                                        // Without real-time mode, end of input closes the file
                                        // once every WRITE has been answered; until then the file
                                        // stays at step 5.
                                        if (request.state.getPending() == 0) {
                                            request.state.setStep(6);
                                        }
                                    } else {
                                        ByteBuffer2 packet = newPacket2((byte) 6);
                                        packet.writeBlob(request.getHandle());
                                        packet.writeLong(request.getPosition());

                                        // Converted chunk: with local "\n" and server "\r\n", 10
                                        // bytes holding 2 newlines become 12, and the total grows
                                        // by 2 so the percent stays right.
                                        if (this.transferMode == 1 && needsEolConversion()) {
                                            int originalBytesRead = n;
                                            writeBuf = convertEol(buf, localEol, serverEol, n);
                                            n = writeBuf.length;
                                            packet.writeBlob(writeBuf, 0, n);

                                            if (!realTimeUpload) {
                                                // adjust request total for
                                                // progress
                                                request.setTotal(request.getTotal() + (n - originalBytesRead));
                                            }
                                        } else {
                                            packet.writeBlob(buf, 0, n);
                                            writeBuf = new byte[n];
                                            System.arraycopy(buf, 0, writeBuf, 0, n);
                                        }

                                        handleKexMessage(packet);
                                        request.state.setRequestId(this.requestId);
                                        // Position and processed count advance by the bytes
                                        // actually sent, after conversion.
                                        request.setPosition(request.getPosition() + n);
                                        request.addProcessed(n);
                                    }
                                } catch (SshException ex) {
                                    lastError = ex;
                                } catch (IOException ex) {
                                    String message = "Cannot read LocalFile: " + SshException.describe(ex);
                                    lastError = new SshException(305, message);
                                }
                            } else if (request.state.getStep() == 6 && !request.state.isWaiting()) {
                                ByteBuffer2 packet = newPacket2((byte) 4);
                                packet.writeBlob(request.getHandle());
                                handleKexMessage(packet);
                                request.state.setRequestId(this.requestId);

                                request.state.setStep(7);
                            } else if (request.state.getStep() == 8 && !request.state.isWaiting()) {
                                // Set-times goes out after the close reply, built from the local
                                // file's modification time.
                                handleKexMessage(buildSetTimesPacket(request));
                                request.state.setRequestId(this.requestId);
                                request.state.setStep(9);
                            }

                            // now just sit back and wait for a response
                            doEvents();

                            try {
                                if (responsePackets.size() > 0) {
                                    // answer the oldest outstanding request first
                                    int nextRequestId = this.requestId;
                                    for (int ii = 0; ii < activeRFs.size(); ii++) {
                                        TransferRequest rf = (TransferRequest) activeRFs.get(ii);
                                        if (rf.state.getPending() > 0 && rf.state.getRequestId() < nextRequestId) {
                                            request = rf;
                                            nextRequestId = rf.state.getRequestId();
                                        }
                                    }

                                    // The attributes fetched at step 2, if any, feed the resume
                                    // offset and the total at step 4.
                                    if (request.state.getStep() == 2) {
                                        try {
                                            ByteBuffer2 packet =
                                                    receiveResponse(105, 0, nextRequestId, "Get file properties");
                                            request.state.fileInfo = new ArchiveEntry2(packet, this.negotiatedVersion);
                                        } catch (SshException ex) {
                                            // ignored: the remote file may not exist yet
                                        }
                                        request.state.setAwaitedId(nextRequestId);
                                        request.state.setStep(3);
                                    } else if (request.state.getStep() == 4) {
                                        ByteBuffer2 packet;
                                        // A single upload fails outright when the open is refused.
                                        // A queued file is instead closed, marked done and
                                        // reported.
                                        if (singleFile) {
                                            packet = receiveResponse(102, 0, nextRequestId, "Open remote file");
                                        } else {
                                            try {
                                                packet = receiveResponse(102, 0, nextRequestId, "Open remote file");
                                            } catch (SshException ex) {
                                                // for queued uploads, report the failure and go on
                                                if (request.getInputStream() != null) {
                                                    try {
                                                        request.getInputStream().close();
                                                    } catch (IOException e) {
                                                    }
                                                }
                                                request.state.setAwaitedId(nextRequestId);
                                                request.state.setStep(10);
                                                notifyFileError(ex.getCode(), ex.getMessage(), request.getLocalPath(),
                                                        request.getRemoteName());
                                                continue;
                                            }
                                        }

                                        if (lastError == null) {
                                            request.setHandle(packet.readBytes());

                                            // A resume writes from the remote file's current size.
                                            if (currentAction == 5 && request.state.fileInfo != null) {
                                                request.setPosition(request.state.fileInfo.size);
                                            }

                                            if (request.state.fileInfo != null) {
                                                // When attributes were fetched, the total is
                                                // replaced by the remote size.
                                                request.setTotal(request.state.fileInfo.size);
                                            }

                                            request.state.setStep(5);
                                        }
                                        // startByte applies to the first open only.
                                        this.startByte = 0L;
                                        request.state.setAwaitedId(nextRequestId);
                                    } else if (request.state.getStep() == 5) {
                                        receiveResponse(101, 0, nextRequestId, "Write remote file");
                                        request.state.setAwaitedId(nextRequestId);

                                        int percent;
                                        // Percent is written bytes over the total; real-time
                                        // uploads report -1.
                                        if (request.getTotal() != 0L && !realTimeUpload) {
                                            percent =
                                                    (int) (((double) request.getWritten()) / request.getTotal() * 100.0);
                                        } else {
                                            percent = -1;
                                        }

                                        boolean[] cancel = new boolean[] { false };
                                        notifyTransferData(0, request.getLocalPath(), request.getRemoteName(),
                                                request.getWritten(), percent, writeBuf, cancel);
                                        if (cancel[0]) {
                                            request.state.setStep(6);
                                        }

                                        if (realTimeUpload) {
                                            // update the age limit
                                            request.setDeadline(new DateHelper2().addSeconds(realTimeUploadAgeLimit));
                                        }
                                    } else if (request.state.getStep() == 7) {
                                        ByteBuffer2 packet =
                                                receiveResponse(103, 1, nextRequestId, "Close file handle");
                                        request.state.setAwaitedId(nextRequestId);

                                        // After CLOSE, preserveFileTime adds steps 8 and 9 unless
                                        // the transfer was interrupted.
                                        if (peekMessageType(packet) == 101
                                                && request.state.getPending() == 0) {
                                            if (preserveFileTime && !aborted) {
                                                // set last write and access
                                                // times
                                                request.state.setStep(8);
                                            } else {
                                                request.state.setStep(10);
                                            }
                                        }
                                    } else if (request.state.getStep() == 9) {
                                        // Step 9 accepts status 0 as the set-times reply.
                                        ByteBuffer2 packet =
                                                receiveResponse(17, 0, nextRequestId, "Set file properties");
                                        request.state.setAwaitedId(nextRequestId);

                                        if (peekMessageType(packet) == 101
                                                && request.state.getPending() == 0) {
                                            request.state.setStep(10);
                                        }
                                    }
                                }
                            } catch (SshException ex) {
                                lastError = ex;
                            }

                            boolean allowFinish = false;
                            if (request.state.getStep() == 10 || lastError != null) {
                                request.close();
                                allowFinish = true;
                            }

                            if (lastError != null) {
                                if (singleTransfer) {
                                    throw lastError;
                                } else {
                                    notifyFileError(lastError.getCode(), lastError.getMessage(),
                                            request.getLocalPath(), request.getRemoteName());
                                }
                            } else if (allowFinish) {
                                notifyProgress(1, request.getLocalPath(), request.getRemoteName());
                            }
                        }
                    }

                    // remove any finished RFs
                    for (int i = 0; i < activeRFs.size(); ) {
                        TransferRequest request = (TransferRequest) activeRFs.get(i);
                        if (request.isFinished() || request.state.getStep() == 10 || request.state.getStep() == 1) {
                            activeRFs.removeElementAt(i);
                        } else {
                            i++;
                        }
                    }
                }
            } finally {
                checkInterrupted();
                for (int j = 0; j < activeRFs.size(); j++) {
                    TransferRequest request = (TransferRequest) activeRFs.get(j);
                    if (!request.isFinished()) {
                        request.close();
                    }
                }
            }
        }
    }

    /**
     * Uploads with one WRITE at a time per queued file. A single file instead keeps writes in
     * flight: pendingRequests holds the ids sent but not yet answered, and each pass drains any
     * replies already queued. When the file ends, the remaining acknowledgements are collected
     * before the handle is closed.
     */
    private void uploadSync() {
        Vector activeRFs = new Vector();

        boolean singleTransfer = false;

        // ids of writes sent but not yet acknowledged
        Vector pendingRequests = null;
        synchronized (lock) {
            resetTimer();
            if (queuedTransfers.size() > 0) {
                this.processQueue(activeRFs);
            } else {
                pendingRequests = new Vector();
                singleTransfer = true;

                long[] totalResult = { 0L };
                InputStream inputStream = null;
                try {
                    if (this.localInput == null) {
                        inputStream = TransferRequest.openStream(localFile, totalResult, this.startByte);
                    }
                } catch (SshException ex) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    throw ex;
                }

                TransferRequest request;
                try {
                    // Opening before attaching the input means a refused open still closes the
                    // local stream, and the caller's stream too when isCloseStreamAfterTransfer is
                    // set.
                    request = openRemoteFile(remoteFile, this.startByte);
                } catch (SshException ex) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (this.localInput != null && isCloseStreamAfterTransfer()) {
                        try {
                            this.localInput.close();
                        } catch (IOException e) {
                        }
                    }
                    throw ex;
                }

                try {
                    if (localInput != null) {
                        request.attachInput("", localInput, isCloseStreamAfterTransfer());
                    } else {
                        request.attachInput(localFile, inputStream, true);
                        request.setTotal(totalResult[0]);
                    }
                } catch (SshException ex) {
                    try {
                        request.close();
                        closeHandle(request.getHandle());
                    } catch (SshException closeEx) {
                    }
                    throw ex;
                }

                activeRFs.add(request);

                notifyFileEvent(0, request.getLocalPath(), request.getRemoteName());

                this.startByte = 0L;
            }
        }

        if (!this.isConnected()) {
            throw new SshException(32000, "Connection closed unexpectedly.");
        }

        synchronized (lock) {
            try {
                byte[] buf = new byte[maxFileData];
                do {
                    boolean checkExit = false;
                    for (int i = 0; i < activeRFs.size(); i++) {
                        if (!this.isConnected()) {
                            throw new SshException(32000, "Connection closed unexpectedly.");
                        }
                        checkInterrupted();
                        throwPendingErrors();

                        TransferRequest request = (TransferRequest) activeRFs.get(i);
                        if (request.isFinished()) {
                            checkExit = true;
                            continue;
                        }

                        if (realTimeUpload && request.getDeadline() == null) {
                            // set initial file age limit
                            request.setDeadline(new DateHelper2().addSeconds(realTimeUploadAgeLimit));
                        }

                        SshException lastError = null;
                        boolean finished = false;
                        try {
                            // read the next chunk
                            int n = request.getInputStream().read(buf, 0, buf.length);

                            // End of input finishes the file unless real-time mode keeps it open.
                            if (n <= 0) {
                                if (realTimeUpload
                                        && request.getDeadline().compareTo(DateHelper2.now()) > 0) {
                                    // no input yet, but the file is not old
                                    // enough to close: keep waiting for live
                                    // input
                                    continue;
                                }
                                finished = true; // EOF occurred
                            }

                            if (!finished) {
                                ByteBuffer2 packet = newPacket2((byte) 6);
                                packet.writeBlob(request.getHandle());
                                packet.writeLong(request.getPosition());

                                byte[] converted;
                                if (this.transferMode == 1 && needsEolConversion()) {
                                    int originalBytesRead = n;
                                    converted = convertEol(buf, localEol, serverEol, n);
                                    n = converted.length;
                                    packet.writeBlob(converted, 0, n);

                                    if (!realTimeUpload) {
                                        // adjust request total for progress
                                        request.setTotal(request.getTotal() + (n - originalBytesRead));
                                    }
                                } else {
                                    packet.writeBlob(buf, 0, n);
                                    converted = new byte[n];
                                    System.arraycopy(buf, 0, converted, 0, n);
                                }

                                // Zeroed before sending, so a stale status is not mistaken for
                                // this write's status.
                                lastStatus = 0;
                                if (pendingRequests != null) {
                                    handleKexMessage(packet);

                                    pendingRequests.addElement(new Integer(this.requestId));

                                    // Consumes only replies already received, oldest id first, so
                                    // the sender never blocks here. The first error is kept, and
                                    // each id is removed even when its reply fails.
                                    while (responsePackets.size() > 0) {
                                        try {
                                            receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(),
                                                    "Write remote file");
                                        } catch (SshException error) {
                                            if (lastError == null) {
                                                lastError = error;
                                            }
                                        } finally {
                                            pendingRequests.removeElementAt(0);
                                        }
                                    }
                                } else {
                                    // Queued files wait for each WRITE's status before reading
                                    // more.
                                    sendAndReceive(packet, (byte) 101, 0, "Write remote file");
                                }

                                request.setPosition(request.getPosition() + n);
                                request.addProcessed(n);

                                int percent;
                                if (request.getTotal() != 0L && !realTimeUpload) {
                                    percent =
                                            (int) (((double) request.getWritten()) / request.getTotal() * 100.0);
                                } else {
                                    percent = -1;
                                }

                                boolean[] cancel = new boolean[] { false };
                                notifyTransferData(0, request.getLocalPath(), request.getRemoteName(),
                                        request.getWritten(), percent, converted, cancel);
                                finished = cancel[0];

                                if (realTimeUpload) {
                                    // update the age limit
                                    request.setDeadline(new DateHelper2().addSeconds(realTimeUploadAgeLimit));
                                }
                            }
                        } catch (SshException ex) {
                            lastError = ex;
                        } catch (IOException ex) {
                            String message = "Cannot read LocalFile: " + SshException.describe(ex);
                            lastError = new SshException(305, message);
                        }

                        if (finished || lastError != null) {
                            checkExit = true;
                            request.close();

                            // collect outstanding write acknowledgements, then
                            // close the remote file handle
                            try {
                                // Every outstanding write must be answered before the close;
                                // otherwise the close's receiveResponse would meet a write reply
                                // first and fail the id check.
                                while (pendingRequests != null && pendingRequests.size() > 0) {
                                    try {
                                        receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(),
                                                "Write remote file");
                                    } catch (SshException error) {
                                        if (lastError == null) {
                                            lastError = error;
                                        }
                                    } finally {
                                        pendingRequests.removeElementAt(0);
                                    }
                                }
                                // Set to null after the single file ends, which also lets the
                                // queue branch below run.
                                pendingRequests = null;
                                closeHandle(request.getHandle());
                            } catch (SshException ex) {
                                lastError = ex;
                            }
                        }

                        if (lastError != null) {
                            if (singleTransfer) {
                                throw lastError;
                            } else {
                                notifyFileError(lastError.getCode(), lastError.getMessage(), request.getLocalPath(),
                                        request.getRemoteName());
                            }
                        } else if (finished) {
                            // A set-times failure is reported through onError but does not fail
                            // the upload.
                            if (preserveFileTime) {
                                try {
                                    sendAndReceive(buildSetTimesPacket(request), (byte) 101, 0, "Set file properties");
                                } catch (Exception ex) {
                                    onError(1100,
                                            "Failed to set remote file times. (" + SshException.describe(ex) + ")");
                                }
                            }

                            notifyProgress(1, request.getLocalPath(), request.getRemoteName());
                        }
                    }

                    // remove finished transfer requests
                    for (int i = 0; checkExit && i < activeRFs.size(); ) {
                        TransferRequest request = (TransferRequest) activeRFs.get(i);
                        if (request.isFinished()) {
                            activeRFs.removeElementAt(i);
                        } else {
                            i++;
                        }
                    }

                    // Queue refilling runs only when a single file is not being pipelined.
                    if (pendingRequests == null) {
                        // upload the next set of queued files
                        doEvents(1);
                        this.processQueue(activeRFs);
                    }

                    // continue until there are no more active transfers or
                    // there is an error on the active transfer
                    singleTransfer = (singleTransfer && activeRFs.size() <= 1);
                } while (activeRFs.size() > 0);
            } finally {
                // Close all open requests
                for (int j = 0; j < activeRFs.size(); j++) {
                    TransferRequest request = (TransferRequest) activeRFs.get(j);
                    if (!request.isFinished()) {
                        request.close();
                    }
                }
            }
        }
    }

    /**
     * Builds the request that copies the local modification time to the remote file: FSETSTAT by
     * handle from version 4, SETSTAT by path before that. The attribute object gets flags 56 and
     * the local lastModified value through setDataSize. A failure while building is reported with
     * onError, and the packet is returned as far as it was built, or null.
     */
    private ByteBuffer2 buildSetTimesPacket(TransferRequest request) {
        ByteBuffer2 packet = null;

        try {
            if (this.negotiatedVersion >= 4) {
                packet = newPacket2((byte) 10);
                packet.writeBlob(request.getHandle());
            } else {
                // set the attributes
                String remoteName = combinePath(this.remotePath, request.getRemoteName());
                packet = newPacket2((byte) 9);
                packet.writeString(remoteName, this.getCharset());
            }

            ArchiveEntry2 attr = new ArchiveEntry2();
            File sourceFile = new File(request.getLocalPath());
            attr.setFlags(56);
            attr.setDataSize(sourceFile.lastModified());
            attr.writeHeader(packet, this.negotiatedVersion);
        } catch (Exception ex) {
            onError(1100,
                    "Failed to set remote file times. (" + SshException.describe(ex) + ")");
        }

        return packet;
    }

    /**
     * Waits on the lock for a moment through SyncHelper.waitOn, then throws 301 if wakeUp has set
     * aborted. With checkInterrupt off it neither waits nor throws.
     */
    private void checkInterrupted() {
        if (checkInterrupt) {
            synchronized (lock) {
                SyncHelper.waitOn(lock, 1);
                if (aborted) {
                    throw new SshException(301, "Interrupted.");
                }
            }
        }
    }

    /**
     * Asks the server for the canonical form of a path with REALPATH, adding the realPathControl
     * byte when it is 2 or 3. Status 2 is accepted and turned into 1106. Otherwise the first name
     * is returned with a trailing separator, so "/home/u" becomes "/home/u/".
     */
    private String canonicalizePath(String remotePath) {
        ByteBuffer2 packet = newPacket2((byte) 16);
        packet.writeString(remotePath, this.getCharset());
        if (realPathControl == 2 || realPathControl == 3) {
            packet.writeByte((byte) realPathControl);
        }

        ByteBuffer2 respPacket = sendAndReceive(packet, (byte) 104, 2, "Canonicalize path");

        // check for the status message, which means the path is invalid
        if (lastStatus == 2) {
            String message = "Cannot resolve path \"" + remotePath + "\": path does not exist.";
            throw new SshException(1106, message);
        }

        respPacket.readInt(); // name count

        String newRemotePath = respPacket.readString(this.getCharset());
        if (!newRemotePath.endsWith(PathConstants.SEPARATOR)) {
            newRemotePath += PathConstants.SEPARATOR;
        }

        return newRemotePath;
    }

    public boolean remoteFileExists() {
        return fileExists(remoteFile);
    }

    /**
     * Probes a remote name with STAT. It returns false when offline or when the status is 2, and
     * true for ATTRS or an OK status; any other status throws 1103 from receiveResponse.
     */
    public boolean fileExists(String fileName) {
        if (!this.isConnected()) {
            return false;
        }

        // if not absolute, construct absolute by adding remote path
        if (!fileName.startsWith(getPathSeparator())) {
            fileName = combinePath(this.remotePath, fileName);
        }
        ByteBuffer2 packet = newPacket2((byte) 17);
        packet.writeString(fileName, this.getCharset());

        if (this.negotiatedVersion >= 4) {
            // supply no attributes
            packet.writeInt(0);
        }

        ByteBuffer2 respPacket = sendAndReceive(packet, (byte) 105, 2, "Get file properties");
        if (peekMessageType(respPacket) == 101) {
            return (lastStatus != 2);
        }
        return peekMessageType(respPacket) == 105;
    }

    /**
     * Fetches lazily through action 13, which connects first if needed; the cache lasts until
     * remoteFile changes.
     */
    public ArchiveEntry2 getFileAttributes() {
        if (this.fileAttributes == null) {
            selectImplementation(13);
        }

        return fileAttributes;
    }

    public void setFileAttributes(ArchiveEntry2 value) {
        this.fileAttributes = value;
    }

    /**
     * Formats a millisecond offset from the Unix epoch. fileTimeFormat wins, then the given
     * pattern, then a listing style: "MMM dd  yyyy" for a year before the current one, otherwise
     * "MMM dd HH:mm".
     */
    private String formatTime(long timeStamp, String timeFormat) {
        DateHelper2 nowTime = new DateHelper2();
        DateHelper2 fileTime = new DateHelper2("1970-01-01 00:00:00Z").addMillis(timeStamp);

        // determine the correct format to use for displaying the date/time
        if (this.fileTimeFormat.length() > 0) {
            return fileTime.format(this.fileTimeFormat);
        }
        if (timeFormat != null && timeFormat.length() > 0) {
            return fileTime.format(timeFormat);
        }
        if (fileTime.getYear() < nowTime.getYear()) {
            return fileTime.format("MMM dd  yyyy");
        }
        return fileTime.format("MMM dd HH:mm");
    }

    /**
     * Writes buf to bos, replacing each serverEol sequence with localEol: with CRLF on the server
     * and LF locally, "a\r\nb" is written as "a\nb". Only sequences wholly inside buf are matched,
     * and other bytes are written one at a time.
     */
    private static void writeWithEolConversion(OutputStream bos, byte[] buf, byte[] serverEol,
            byte[] localEol) throws IOException {
        boolean sequenceFound = false;
        for (int i = 0; i < buf.length; ) {
            sequenceFound = true; // make sure the first element matches
            if (i + serverEol.length <= buf.length) {
                for (int j = 0; j < serverEol.length; j++) {
                    sequenceFound = (buf[i + j] == serverEol[j]);
                    if (!sequenceFound) {
                        break;
                    }
                }
            } else {
                sequenceFound = false;
            }

            if (sequenceFound) {
                // write the local end-of-line character(s)
                bos.write(localEol);
                i += serverEol.length;
            } else {
                bos.write(buf, i, 1);
                i++;
            }
        }
    }

    /**
     * Reverse of writeWithEolConversion, for uploads. It copies the first numBytes of buf,
     * replacing each localEol with serverEol, and sizes the result as numBytes plus the growth. So
     * "a\nb", with LF locally and CRLF on the server, gives the 4 bytes "a\r\nb".
     */
    private static byte[] convertEol(byte[] buf, byte[] localEol, byte[] serverEol, int numBytes)
            throws IOException {
        boolean sequenceFound = false;
        ByteBuilder sb = new ByteBuilder();

        int extraChars = 0;
        for (int i = 0; i < numBytes; ) {
            sequenceFound = true;
            if (i + localEol.length <= buf.length) {
                for (int j = 0; j < localEol.length; j++) {
                    sequenceFound = (buf[i + j] == localEol[j]);
                    if (!sequenceFound) {
                        break;
                    }
                }
            } else {
                sequenceFound = false;
            }

            if (sequenceFound) {
                // write the server end-of-line character(s)
                for (int j = 0; j < serverEol.length; j++) {
                    sb.appendByte(serverEol[j]);
                }

                extraChars += (serverEol.length - localEol.length);
                i += localEol.length;
            } else {
                sb.appendByte(buf[i]);
                i++;
            }
        }

        byte[] result = new byte[numBytes + extraChars];
        System.arraycopy(sb.toArray(), 0, result, 0, result.length);

        return result;
    }

    /**
     * Conversion is needed only when both sequences are set and differ, so equal settings pass
     * data through untouched.
     */
    private boolean needsEolConversion() {
        String localEOL = getLocalEol();
        String serverEOL = getServerEol();

        return localEOL != null && localEOL.length() > 0 && serverEOL != null && serverEOL.length() > 0
                && !localEOL.equals(serverEOL);
    }

    /**
     * Applies only a positive modification time to the local file; failures are reported as 1100
     * through onError.
     */
    private void setLastModified(String localPath, long lastWriteTime, long lastAccessTime, long creationTime) {
        File file = new File(localPath);

        if (lastWriteTime > 0L) {
            try {
                file.setLastModified(lastWriteTime);
            } catch (Exception ex) {
                onError(1100, "Failed to set last modified time. (file: " + localPath + ")");
            }
        }
    }

    /**
     * Forwards to the listener's logInfo.
     */
    @Override
    public void fireConnected(int level, String message) {
        if (listener != null) {
            listener.logInfo(level, message);
        }
    }

    /**
     * Reassembles SFTP packets from channel data that can split or join them anywhere. The first
     * int of data is the number of bytes available. The loop alternates between collecting the
     * 4-byte length and collecting that many body bytes, keeping partial progress in fields
     * between calls. A negative length throws 1105. Each full body is queued with its position
     * past the type byte, and waiters on the lock are woken.
     */
    @Override
    protected void onChannelData(SshChannel channel, PacketBuffer3 data) {
        int bytesAvailable = data.readInt();
        int bytesToRead = 0;
        while (bytesAvailable > 0) {
            switch (readState2) {
            case 0: // expecting header
                // A header split as 2 + 2 bytes across two calls is completed on the second call.
                bytesToRead = Math.min(bytesAvailable, 4 - headerCount);
                data.readInto(packetHeader, headerCount, bytesToRead);
                headerCount += bytesToRead;
                bytesAvailable -= bytesToRead;
                if (headerCount < 4) {
                    break;
                }

                // parse the header
                packetLength2 = ByteUtil.readInt32(packetHeader, 0);
                if (packetLength2 < 0) {
                    throw new SshException(1105,
                            "Received invalid packet length from server: " + packetLength2 + ".");
                }
                bufferCount = 0;
                readState2 = 1;
                break;
            default: // expecting body
                bytesToRead = Math.min(bytesAvailable, packetLength2 - bufferCount);
                // resize if needed, as the packet data arrives
                ensurePacketCapacity(bufferCount + bytesToRead);
                data.readInto(packetBuffer, bufferCount, bytesToRead);
                bufferCount += bytesToRead;
                bytesAvailable -= bytesToRead;

                // A body of length 9 arriving as 5 and then 4 bytes is queued after the second
                // part.
                if (bufferCount == packetLength2) {
                    // all bytes were read.  parse the packet.
                    ByteBuffer2 packet = new ByteBuffer2(packetBuffer, 0, packetLength2);
                    // Readers start after the type byte, while peekMessageType reads it by
                    // absolute index.
                    packet.skipByte();

                    // put the packet on the list
                    responsePackets.addElement(packet);

                    // reset values and start over
                    headerCount = 0;
                    readState2 = 0;

                    // in case the client is waiting
                    SyncHelper.notifyWaiters(lock);
                }
                break;
            }
        }
    }

    /**
     * Grows the body buffer by doubling, to at least the required size but never past the packet's
     * length. A 33024-byte buffer with length 100000 and 40000 bytes needed becomes 66048 bytes.
     * The bytes already received are copied over.
     */
    private void ensurePacketCapacity(int required) {
        if (required > packetBuffer.length) {
            int newSize = Math.min(packetLength2, Math.max(required, packetBuffer.length * 2));
            byte[] grown = new byte[newSize];
            System.arraycopy(packetBuffer, 0, grown, 0, bufferCount);
            packetBuffer = grown;
        }
    }

    /**
     * Forwards severity, category and details to the listener's logWarning.
     */
    @Override
    public void fireConnectionStatus(String severity, int category, String details, String origin) {
        if (listener != null) {
            listener.logWarning(severity, category, details);
        }
    }

    /**
     * A closed channel marks the session disconnected, which makes the waiting loops fail with
     * 1001 or 32000.
     */
    @Override
    protected void onChannelClosed(SshChannel channel) {
        super.onChannelClosed(channel);
        changeConnection(false, false);
    }

    /**
     * Drops entries whose name equals a lowercased ignore entry, so "tmp" in ignoreEntries hides
     * "tmp" but not "TMP". Kept entries are appended and passed to the listener.
     */
    public void addDirectoryEntry(DirectoryEntry entry) {
        for (int i = 0; i < ignoreEntries.length; i++) {
            if (entry.name.equals(ignoreEntries[i].toLowerCase())) {
                return;
            }
        }

        directoryListing.addElement(entry);

        if (listener != null) {
            listener.logConnection(entry.longName, entry.name, entry.sparse, entry.size, entry.modified);
        }
    }

    /**
     * Listener first, then the base handling.
     */
    @Override
    public void fireDisconnected(int level, String message) {
        if (listener != null) {
            listener.logDebug(level, message);
        }
        super.fireDisconnected(level, message);
    }

    /**
     * Reports a finished file or listing to the listener's logTrace.
     */
    public void notifyProgress(int level, String message, String origin) {
        if (listener != null) {
            listener.logTrace(level, message, origin);
        }
    }

    /**
     * Routed as a file error with empty paths.
     */
    @Override
    public void onError(int level, String message) {
        notifyFileError(level, message, "", "");
    }

    /**
     * Per-file errors go to logQuery together with the local and remote paths.
     */
    public void notifyFileError(int level, String message, String body, String sig) {
        if (listener != null) {
            listener.logQuery(level, message, body, sig);
        }
    }

    /**
     * File-start events: this class passes level 1 for downloads and listings and 0 for uploads.
     */
    public void notifyFileEvent(int level, String message, String body) {
        if (listener != null) {
            listener.logException(level, message, body);
        }
    }

    /**
     * The listener can set cancel[0] to stop the file; callers read it back after the call.
     */
    public void notifyTransferData(int level, String message, String source, long id, int stage, byte[] data,
            boolean[] cancel) {
        if (listener != null) {
            listener.logBinary(level, message, source, id, stage, data, cancel);
        }
    }
}
