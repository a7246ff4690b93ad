package LanneTro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One file of an SFTP transfer: the remote name and handle, the local file or stream, the
 * position and size, the remote file times, and the state of its pipelined requests.
 */
class TransferRequest {

    /**
     * The step of a pipelined transfer and its outstanding request ids, oldest first.
     */
    static class State {
        ArchiveEntry2 fileInfo = null;

        private int step = 0;
        private int maxPackets = 1;
        private Vector outstanding = new Vector();

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }

        public void setMaxPackets(int maxPackets) {
            this.maxPackets = Math.max(1, maxPackets);
        }

        // A request was sent: its reply is now awaited.
        public void setRequestId(int requestId) {
            outstanding.add(Integer.valueOf(requestId));
        }

        // The reply to the request was received.
        public void setAwaitedId(int requestId) {
            outstanding.remove(Integer.valueOf(requestId));
        }

        // The oldest request still awaiting its reply.
        public int getRequestId() {
            return outstanding.isEmpty() ? -1 : ((Integer) outstanding.get(0)).intValue();
        }

        public int getPending() {
            return outstanding.size();
        }

        // No further request may be sent until a reply arrives.
        public boolean isWaiting() {
            return outstanding.size() >= maxPackets;
        }
    }

    final State state = new State();

    long limit = 0L;

    private String remoteName;
    private String localPath = "";
    private byte[] handle;
    private InputStream input = null;
    private OutputStream output = null;
    private boolean closeStreams = true;
    private boolean finished = false;
    private long position = 0L;
    private long total = 0L;
    private long transferred = 0L;
    private long modTime = 0L;
    private long accessTime = 0L;
    private long changeTime = 0L;
    private DateHelper2 deadline = null;

    public TransferRequest(String remoteName, byte[] handle) {
        this.remoteName = remoteName;
        this.handle = handle;
    }

    /**
     * Opens the local file to read from the given byte on; total[0] is set to the file's size.
     */
    public static InputStream openStream(String path, long[] total, long start) {
        File file = new File(path);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            total[0] = file.length();
            if (start > 0L && in.skip(start) < start) {
                throw new IOException("the file is shorter than the start position");
            }
            return in;
        } catch (IOException ex) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            throw new SshException(305, "Cannot read LocalFile: " + SshException.describe(ex));
        }
    }

    /**
     * Opens the local file to write the download to; a download that starts past the first byte
     * appends to the file. Text is written as the transfer hands it on (it converts line ends).
     */
    public void openLocal(String path, boolean text) {
        try {
            attachOutput(new BufferedOutputStream(new FileOutputStream(path, position > 0L)), true);
            this.localPath = path;
        } catch (IOException ex) {
            throw new SshException(304, "Cannot write LocalFile: " + SshException.describe(ex));
        }
    }

    public void attachOutput(OutputStream out, boolean closeOnFinish) {
        this.output = out;
        this.closeStreams = closeOnFinish;
    }

    public void attachInput(String path, InputStream in, boolean closeOnFinish) {
        this.localPath = path;
        this.input = in;
        this.closeStreams = closeOnFinish;
    }

    /**
     * Ends the local side: the output is flushed, and the streams are closed when they are ours.
     */
    public void close() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            if (output != null) {
                output.flush();
                if (closeStreams) {
                    output.close();
                }
            }
            if (input != null && closeStreams) {
                input.close();
            }
        } catch (IOException ex) {
            throw new SshException(304, "Cannot write LocalFile: " + SshException.describe(ex));
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public byte[] getHandle() {
        return handle;
    }

    public void setHandle(byte[] handle) {
        this.handle = handle;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    // The bytes moved by this request: received chunks and written blocks.
    public void addProcessed(int count) {
        transferred += count;
    }

    public void setChunkSize(int size) {
        addProcessed(size);
    }

    public long getSent() {
        return transferred;
    }

    public long getWritten() {
        return transferred;
    }

    public long getModTime() {
        return modTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public long getChangeTime() {
        return changeTime;
    }

    // The file attributes' third time stamp (dataSize) is the change time.
    public void setDataSize(long changeTime) {
        this.changeTime = changeTime;
    }

    public DateHelper2 getDeadline() {
        return deadline;
    }

    public void setDeadline(DateHelper2 deadline) {
        this.deadline = deadline;
    }
}
