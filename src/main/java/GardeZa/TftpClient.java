/*
 * A TFTP client over NetworkClient's datagram transport. Both public actions go through
 * runTransfer, which claims the busy state under the lock and sends a request. It then loops,
 * sending DATA or ACK packets through sendPacket, which resends on timeout. onPacketReceived is
 * invoked for each incoming datagram: it copies the reply into receiveBuffer, records its opcode,
 * decides whether it is the awaited reply and notifies the lock. Progress and errors go to the
 * owner only when the owner implements NoticeCallback.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TftpClient extends NetworkClient {
    /**
     * Payload bytes per DATA packet. 512 is the TFTP default, and only a different value is sent
     * as a blksize option. setBlockSize keeps it between 8 and 65464, and an option ack from the
     * server can replace it.
     */
    private int blockSize = 512;
    /**
     * 0 when idle, otherwise the running action (1 or 2). isDone and the busy check in runTransfer
     * read it.
     */
    private int state = 0;
    private InputStream localInput = null;
    private OutputStream localOutput = null;
    private boolean closeStreamAfterTransfer = true;
    /**
     * 65468 bytes holds the largest block, 65464, plus the 4-byte header.
     */
    private byte[] receiveBuffer = new byte[65468];
    private byte[] sendBuffer = new byte[65468];
    private int sendLength = 0;
    private int receivedLength = 0;
    /**
     * The sender port of the first reply accepted in a transfer, or 0 until then. Once it is set,
     * packets from any other port are dropped.
     */
    private int transactionId = 0;
    private NoticeCallback listener = null;
    private String localFile = "";
    private String remoteFile = "";
    private int retries = 3;
    private int port = 69;
    private int timeoutSeconds = 5;
    /**
     * Set by onPacketReceived when a reply matches; sendPacket loops until it is true or the
     * retries run out.
     */
    private boolean ackReceived = false;
    /**
     * Opcode of the last accepted packet, numbered as in the TFTP standard: 3 DATA, 4 ACK, 5
     * ERROR, 6 option ack.
     */
    private int opcode = 0;
    private int blockNumber = 0;
    /**
     * The value the block counter wraps to after 65535, limited to 0 or 1.
     */
    private int rollOverNumber = 0;
    private boolean sendRolloverOption = false;
    /**
     * 1 sends the netascii mode name; any other value sends octet.
     */
    private int transferMode = 0;

    public TftpClient(Object owner, Object context) throws ProtocolException {
        super(owner, context);
        // Owners that are not a NoticeCallback receive no events.
        if (owner instanceof NoticeCallback) {
            this.listener = (NoticeCallback) owner;
        }

        this.reset();
    }

    @Override
    public void reset2() {
        this.reset();
    }

    /**
     * Restores every transfer setting to its default and allocates fresh buffers. blockSize and
     * the listener are kept as they were.
     */
    public void reset() {
        this.state = 0;
        this.localInput = null;
        this.localOutput = null;
        this.closeStreamAfterTransfer = true;
        this.receiveBuffer = new byte[65468];
        this.sendBuffer = new byte[65468];
        this.sendLength = 0;
        this.receivedLength = 0;
        this.transactionId = 0;
        this.localFile = "";
        this.remoteFile = "";
        this.retries = 3;
        this.port = 69;
        this.timeoutSeconds = 5;
        this.ackReceived = false;
        this.opcode = 0;
        this.blockNumber = 0;
        this.rollOverNumber = 0;
        this.sendRolloverOption = false;
        this.transferMode = 0;
        // Separate from timeoutSeconds, which is the per-packet wait that sendPacket uses.
        this.setDefaultTimeout(60);
    }

    /**
     * Action 1 asks the server for remoteFile and writes the received data to the local output.
     */
    public void put() throws ProtocolException {
        this.performAction(1);
    }

    /**
     * Action 2 reads the local input and sends it to the server as remoteFile.
     */
    public void get() throws ProtocolException {
        this.performAction(2);
    }

    public void setLocalOutput(OutputStream stream) throws ProtocolException {
        // A non-null stream clears localFile so that the stream is used; setLocalFile clears the
        // streams the other way round.
        this.localOutput = stream;
        if (stream != null) {
            this.localFile = "";
        }

    }

    public void setLocalInput(InputStream stream) throws ProtocolException {
        this.localInput = stream;
        if (stream != null) {
            this.localFile = "";
        }

    }

    @Override
    protected String getOption(ConfigLine line) throws ProtocolException {
        if (line.nameMatches("CloseStreamAfterTransfer")) {
            if (line.isBare()) {
                return this.closeStreamAfterTransfer + "";
            } else {
                this.closeStreamAfterTransfer = line.getBooleanValue();
                return "";
            }
        } else if (line.nameMatches("TransferMode")) {
            if (line.isBare()) {
                return "" + this.getTransferMode();
            } else {
                this.setTransferMode(line.getIntegerValue());
                return "";
            }
        } else if (line.nameMatches("BlockSize")) {
            if (line.isBare()) {
                return this.getBlockSize() + "";
            }

            this.setBlockSize(line.getIntegerValue());
        } else if (line.nameMatches("RollOverNumber")) {
            if (line.isBare()) {
                return this.getRollOverNumber() + "";
            }

            this.setRollOverNumber(line.getIntegerValue());
        } else {
            if (!line.nameMatches("SendRolloverOption")) {
                return super.getOption(line);
            }

            if (line.isBare()) {
                return this.isSendRolloverOption() + "";
            }

            this.setSendRolloverOption(line.getBooleanValue());
        }

        return "";
    }

    public String getLocalFile() {
        return this.localFile;
    }

    public void setLocalFile(String path) {
        // A non-empty path drops any stream set earlier, so the named file is opened during the
        // transfer.
        this.localFile = StringUtil4.normalize(path);
        if (this.localFile.length() != 0) {
            this.localOutput = null;
            this.localInput = null;
        }

    }

    public void setRemoteFile(String name) {
        this.remoteFile = name != null ? name : "";
    }

    public String getRemoteFile() {
        return this.remoteFile;
    }

    public void getFile(String host) throws ProtocolException {
        // Only records the remote host; no transfer starts here.
        this.setRemoteAddress(host);
    }

    public String getRemoteHost() {
        return this.getRemoteAddress();
    }

    public void setRetries(int count) {
        // Negative counts clamp to 0. With 0 retries sendPacket never waits and throws Timeout
        // unless a reply arrived right after the send.
        this.retries = count > 0 ? count : 0;
    }

    public int getRetries() {
        return this.retries;
    }

    public void setTimeout(int seconds) {
        // Seconds to wait for a reply before each resend in sendPacket.
        this.timeoutSeconds = seconds;
    }

    public int getTimeout() {
        return this.timeoutSeconds;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public int getTransferMode() {
        return this.transferMode;
    }

    public void setTransferMode(int mode) {
        this.transferMode = mode;
    }

    public boolean isDone() {
        return this.state == 0;
    }

    public void performAction(int action) throws ProtocolException {
        this.runTransfer(action);
    }

    private void incrementBlockNumber() {
        // Block numbers are 16 bits on the wire, so past 65535 the counter wraps to
        // rollOverNumber. For example, 65535 becomes 65536 and is replaced by 1 when
        // rollOverNumber is 1.
        ++this.blockNumber;
        if (this.blockNumber > '\uffff') {
            this.blockNumber = this.getRollOverNumber();
        }

    }

    private void runTransfer(int action) throws ProtocolException {
        // Action 0 cancels instead of starting a transfer.
        if (action == 0) {
            this.cancelAction();
        } else {
            synchronized (this.lock) {
                // Checking and setting state under one lock lets only one transfer start at a
                // time.
                if (this.state != 0) {
                    throw new ProtocolException(130, "Busy performing current action.");
                }

                this.beginAction();
                this.state = action;
            }

            if (action != 0) {
                this.setLocalPort(0);
                // The request goes to the configured server port; onPacketReceived later moves the
                // remote port to the port the server replies from.
                this.setRemotePort(this.port);
                this.setActive(true);
            }

            OutputStream output = null;
            InputStream input = null;

            try {
                transfer:
                switch (action) {
                    case 1:
                        // A supplied stream takes precedence; otherwise the local file is opened
                        // here and closed again in the finally block.
                        if (this.localOutput == null) {
                            if (this.localFile.length() == 0) {
                                throw new ProtocolException(126, "A valid local file must be provided for put operations.");
                            }

                            try {
                                output = new BufferedOutputStream(new FileOutputStream(this.localFile));
                            } catch (IOException e) {
                                String message = "Cannot open local file: " + ProtocolException.describe(e);
                                throw new ProtocolException(127, message);
                            }
                        } else {
                            output = this.localOutput;
                        }

                        // Clearing transactionId lets the first reply's port become this
                        // transfer's id. Block 1 is the first DATA block expected.
                        this.transactionId = 0;
                        this.blockNumber = 1;
                        // Request opcode 1 asks the server for the file, and sendRequest waits for
                        // the first matching reply.
                        this.sendRequest((byte) 1);
                        // An option ack is answered with ACK 0. Because that reply set
                        // ackReceived, sendAck then advances the block number to 1, the DATA block
                        // to wait for.
                        if (this.opcode == 6) {
                            this.blockNumber = 0;
                            this.sendAck(true);
                        }

                        // Anything but DATA at this point is rejected.
                        if (this.opcode != 3) {
                            throw new ProtocolException(123, "Wrong response from server.");
                        } else {
                            synchronized (this.lock) {
                                this.notifyStart(1);
                                this.notifyData(1, 0, 0, this.emptyBytes);
                            }

                            do {
                                // The 4-byte header (opcode and block number) is skipped.
                                int dataLength = this.receivedLength - 4;
                                byte[] data;
                                if (output != null) {
                                    try {
                                        output.write(this.receiveBuffer, 4, dataLength);
                                        data = this.emptyBytes;
                                    } catch (IOException e) {
                                        String message = "Cannot write to local file: " + ProtocolException.describe(e);
                                        throw new ProtocolException(128, message);
                                    }
                                } else {
                                    data = new byte[dataLength];
                                    System.arraycopy(this.receiveBuffer, 4, data, 0, data.length);
                                }

                                synchronized (this.lock) {
                                    // The byte count assumes every earlier block was full. Block 3
                                    // of 512-byte blocks carrying 100 bytes reports 2*512+100 =
                                    // 1124; the percentage is always reported as 100.
                                    this.notifyData(1, (this.blockNumber - 1) * this.getBlockSize() + dataLength, 100, data);
                                }

                                // A block shorter than the block size ends the transfer, including
                                // an empty one after a file that is an exact multiple of the block
                                // size. Its ACK is sent without waiting because no reply follows,
                                // and the labeled break leaves the switch.
                                if (dataLength < this.getBlockSize()) {
                                    this.sendAck(false);
                                    synchronized (this.lock) {
                                        this.notifyEnd(1);
                                        break transfer;
                                    }
                                }

                                // ACKs the block and waits for the next one; the loop continues
                                // only while the reply is DATA.
                                this.sendAck(true);
                            } while (this.opcode == 3);

                            throw new ProtocolException(123, "Wrong response from server.");
                        }
                    case 2:
                        long available = 0L;
                        if (this.localInput == null) {
                            if (this.localFile.length() == 0) {
                                throw new ProtocolException(126, "A valid local file must be provided for put operations.");
                            }

                            try {
                                input = new BufferedInputStream(new FileInputStream(this.localFile));
                            } catch (IOException e) {
                                String message = "Cannot open local file: " + ProtocolException.describe(e);
                                throw new ProtocolException(127, message);
                            }
                        } else {
                            input = this.localInput;
                        }

                        try {
                            // available() only feeds the percentage. If it fails it leaves 0,
                            // which reports 100 percent for every block.
                            available = (long) input.available();
                        } catch (Exception e) {
                        }

                        this.transactionId = 0;
                        // 0 is the block number the server's ACK to a write request carries, so
                        // that ACK matches.
                        this.blockNumber = 0;
                        this.sendRequest((byte) 2);
                        // Accepts an option ack or an ACK of block 0; any other reply fails the
                        // transfer.
                        if (this.opcode != 6 && (this.opcode != 4 || this.receiveBuffer[2] * 256 + this.receiveBuffer[3] != 0)) {
                            throw new ProtocolException(125, "Invalid server response.");
                        } else {
                            synchronized (this.lock) {
                                this.notifyStart(0);
                                this.notifyData(0, 0, 0, this.emptyBytes);
                            }

                            // The DATA opcode bytes are written once; only the block-number bytes
                            // change for each packet.
                            this.sendBuffer[0] = 0;
                            this.sendBuffer[1] = 3;
                            // Starting count at the block size makes the loop run at least once.
                            // It continues while the last block was full, so 1024 bytes with
                            // 512-byte blocks go out as blocks of 512, 512 and then an empty
                            // block.
                            int count = this.getBlockSize();

                            for (this.blockNumber = 1; count == this.getBlockSize(); this.incrementBlockNumber()) {
                                // The block number goes out big-endian in bytes 2 and 3.
                                this.sendBuffer[2] = (byte) (this.blockNumber / 256);
                                this.sendBuffer[3] = (byte) (this.blockNumber % 256);
                                count = 0;

                                try {
                                    // Reads repeatedly until the block is full or the stream ends,
                                    // since read may return fewer bytes than asked for.
                                    while (count != this.getBlockSize()) {
                                        int read = input.read(this.sendBuffer, 4 + count, this.getBlockSize() - count);
                                        if (read == -1) {
                                            break;
                                        }

                                        count += read;
                                    }
                                } catch (IOException e) {
                                    String message = "Cannot read from local file: " + ProtocolException.describe(e);
                                    throw new ProtocolException(129, message);
                                }

                                this.sendLength = 4 + count;
                                // Waits for a reply with the same block number. An error packet
                                // also ends the wait and then fails the check below because its
                                // opcode is not 4.
                                this.sendPacket(true);
                                if (this.opcode != 4) {
                                    throw new ProtocolException(125, "Invalid server response.");
                                }

                                byte[] chunk = new byte[count];
                                System.arraycopy(this.sendBuffer, 4, chunk, 0, chunk.length);
                                synchronized (this.lock) {
                                    // Block 2 carrying 300 bytes of an 812-byte input gives
                                    // 512+300 = 812 transferred and 100*812/812 = 100 percent.
                                    long transferred = (long) ((this.blockNumber - 1) * this.getBlockSize() + count);
                                    this.notifyData(0, (int) transferred, available == 0L ? 100 : (int) (100L * transferred / available), chunk);
                                    this.waitMillis(1);
                                }
                            }

                            synchronized (this.lock) {
                                this.notifyEnd(0);
                            }
                        }
                }
            } finally {
                ProtocolException closeError = null;
                // Streams opened here are always closed; caller-supplied streams are closed only
                // when closeStreamAfterTransfer is set.
                if ((this.localOutput == null || this.closeStreamAfterTransfer) && output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        String message = "Cannot write to local file: " + ProtocolException.describe(e);
                        closeError = new ProtocolException(128, message);
                    }
                }

                if ((this.localInput == null || this.closeStreamAfterTransfer) && input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }

                // State returns to 0 under the lock whatever happened, so isDone becomes true and
                // a new action can start.
                this.setActive(false);
                synchronized (this.lock) {
                    this.state = 0;
                    this.processEvents();
                }

                if (closeError != null) {
                    // Thrown only after the cleanup. Like any exception thrown from finally, it
                    // replaces one already leaving the try block.
                    throw closeError;
                }
            }

        }
    }

    private void addOption(String name, int value) {
        // Appends the name, a zero byte, the value as decimal text and another zero byte at
        // sendLength. For example, blksize 1024 adds "blksize", 0, "1024", 0.
        byte[] nameBytes = StringUtil4.toBytes(name);
        System.arraycopy(nameBytes, 0, this.sendBuffer, this.sendLength, nameBytes.length);
        this.sendLength += nameBytes.length;
        this.sendBuffer[this.sendLength++] = 0;
        byte[] valueBytes = StringUtil4.toBytes(value + "");
        System.arraycopy(valueBytes, 0, this.sendBuffer, this.sendLength, valueBytes.length);
        this.sendLength += valueBytes.length;
        this.sendBuffer[this.sendLength++] = 0;
    }

    void sendRequest(byte code) throws ProtocolException {
        // Builds opcode, file name, zero, mode name, zero, then any options. The reply it waits
        // for is whatever matches the block number set by the caller.
        this.sendLength = 0;
        this.sendBuffer[this.sendLength++] = 0;
        this.sendBuffer[this.sendLength++] = code;
        byte[] fileBytes = StringUtil4.toBytes(this.remoteFile);
        System.arraycopy(fileBytes, 0, this.sendBuffer, this.sendLength, fileBytes.length);
        this.sendLength += fileBytes.length;
        this.sendBuffer[this.sendLength++] = 0;
        byte[] modeBytes = StringUtil4.toBytes(this.getTransferMode() == 1 ? "netascii" : "octet");
        System.arraycopy(modeBytes, 0, this.sendBuffer, this.sendLength, modeBytes.length);
        this.sendLength += modeBytes.length;
        this.sendBuffer[this.sendLength++] = 0;
        // The blksize option is sent only for a non-default size.
        if (512 != this.getBlockSize()) {
            this.addOption("blksize", this.getBlockSize());
        }

        if (this.isSendRolloverOption()) {
            this.addOption("rollover", this.getRollOverNumber());
        }

        this.sendPacket(true);
        // An ERROR reply becomes an exception carrying its code and message text; the length
        // excludes the message's trailing zero byte.
        if (this.opcode == 5) {
            int errorCode = StringUtil4.readInt(this.receiveBuffer, 2, 2);
            String prefix = "Server error. [" + errorCode + "] ";
            prefix = prefix + StringUtil4.bytesToString(this.receiveBuffer, 4, this.receivedLength - 4 - 1) + ".";
            throw new ProtocolException(124, prefix);
        }
    }

    void sendAck(boolean waitForReply) throws ProtocolException {
        this.sendLength = 0;
        this.sendBuffer[this.sendLength++] = 0;
        this.sendBuffer[this.sendLength++] = 4;
        // The ACK carries the current block number. If the last reply matched, the counter then
        // advances, so the next DATA block (n+1) is the one that matches.
        this.sendBuffer[this.sendLength++] = (byte) (this.blockNumber / 256);
        this.sendBuffer[this.sendLength++] = (byte) (this.blockNumber % 256);
        if (this.ackReceived) {
            this.incrementBlockNumber();
        }

        this.sendPacket(waitForReply);
        // Without waiting, an error reply is not checked here.
        if (!waitForReply) {
            return;
        }

        if (this.opcode == 5) {
            int errorCode = StringUtil4.readInt(this.receiveBuffer, 2, 2);
            String prefix = "Server error. [" + errorCode + "] ";
            prefix = prefix + StringUtil4.bytesToString(this.receiveBuffer, 4, this.receivedLength - 4) + ".";
            throw new ProtocolException(124, prefix);
        }
    }

    void sendPacket(boolean waitForAck) throws ProtocolException {
        // Sends sendBuffer once and, if asked, waits for onPacketReceived to set ackReceived,
        // resending after each timeout. With 3 retries the packet goes out up to 4 times before
        // Timeout is thrown.
        try {
            int retriesLeft = this.retries;
            // Cleared before sending so that the match from the previous packet does not end this
            // wait.
            this.ackReceived = false;
            this.sendDatagram(this.sendBuffer, 0, this.sendLength);

            this.setWaiting(true);
            if (this.ackReceived) {
                this.waitMillis(1);
            }
            if (!waitForAck) {
                return;
            }
            long deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;

            // processEvents runs before each wait, and onPacketReceived notifies the lock once a
            // reply matches.
            while (!this.ackReceived && retriesLeft > 0) {
                this.processEvents();
                synchronized (this.lock) {
                    this.waitMillis(this.timeoutSeconds * 1000 + 1);
                }

                // Resends only after the deadline has passed, so a wake-up without a match does
                // not use up a retry.
                if (System.currentTimeMillis() >= deadline) {
                    this.sendDatagram(this.sendBuffer, 0, this.sendLength);
                    deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;
                    --retriesLeft;
                }
            }

            if (!this.ackReceived) {
                throw new ProtocolException(201, "Timeout.");
            }
        } finally {
            this.setWaiting(false);
        }

    }

    @Override
    public void onPacketReceived(byte[] packet, String host, int txId) {
        // Filter by source host
        if (!host.equals(getRemoteAddress())) {
            return;
        }

        // Validate packet size
        if (packet.length > 4 + this.getBlockSize()) {
            this.notifyError(122, "Packet too large.");
            return;
        }

        // Set or verify transaction ID
        if (this.transactionId != txId) {
            // The first reply fixes the transaction id and moves the remote port to it; replies
            // from other ports are ignored afterwards.
            if (this.transactionId != 0) {
                return;
            } else {
                this.transactionId = txId;
                try {
                    this.setRemotePort(this.transactionId);
                } catch (ProtocolException e) {
                    // Ignore
                }
            }
        }

        // Parse packet
        this.receivedLength = packet.length;
        System.arraycopy(packet, 0, this.receiveBuffer, 0, this.receivedLength);

        this.opcode = StringUtil4.readInt(this.receiveBuffer, 0, 2);

        // A packet counts as the awaited reply if it is an error or an option ack, or if bytes 2-3
        // hold the expected block number, whatever its opcode.
        this.ackReceived = this.opcode == 5
                || this.blockNumber == StringUtil4.readInt(this.receiveBuffer, 2, 2)
                || this.opcode == 6;

        // Handle ACK with blocksize option
        if (512 != this.getBlockSize() && this.opcode == 6) {
            // With a non-default block size an option ack must start with blksize. Up to 5 digits
            // from offset 10, just after the option name and its zero byte, replace the block
            // size; for example, "blksize", 0, "1024", 0 sets 1024.
            if (!StringUtil4.equalsIgnoreCase(StringUtil4.extractString(this.receiveBuffer, 2, 7), "blksize")) {
                this.notifyError(131, "Unknown blocksize ack package.");
                return;
            }

            byte[] digitBuffer = new byte[5];
            int digitCount = 0;

            for (int i = 0; i < digitBuffer.length && this.receiveBuffer[10 + i] != 0; ++i) {
                ++digitCount;
                digitBuffer[i] = this.receiveBuffer[10 + i];
            }

            try {
                int newBlockSize = Integer.parseInt(StringUtil4.extractString(digitBuffer, 0, digitCount));
                this.setBlockSize(newBlockSize);
            } catch (Exception e) {
                // An unparsable value, or one setBlockSize rejects, is reported as error 131 and
                // processing of the packet stops.
                this.notifyError(131, "Unknown blocksize number.");
                return;
            }
        }

        // Notify waiting threads
        if (this.ackReceived) {
            this.setWaiting(false);
            NetUtils.notifyAll(this.lock);
        }
    }

    public void notifyStart(int direction) {
        // Each notify method forwards to the listener only when one was captured in the
        // constructor. In runTransfer, direction 1 is the receive path and 0 is the send path.
        if (this.listener != null) {
            this.listener.onTransferStart(direction);
        }

    }

    public void notifyData(int direction, int bytesTransferred, int percentDone, byte[] data) {
        if (this.listener != null) {
            this.listener.onTransfer(direction, bytesTransferred, percentDone, data);
        }

    }

    public void notifyEnd(int direction) {
        if (this.listener != null) {
            this.listener.onTransferEnd(direction);
        }

    }

    @Override
    public void notifyError(int code, String description) {
        if (this.listener != null) {
            this.listener.onError(code, description);
        }

    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public void setBlockSize(int size) {
        // Accepts 8 to 65464, the largest payload that fits receiveBuffer after the 4-byte header;
        // anything else throws.
        if (size <= 65464 && size >= 8) {
            this.blockSize = size;
        } else {
            throw new ProtocolException("Block size must be between 8 and 65464 .");
        }
    }

    public int getRollOverNumber() {
        return this.rollOverNumber;
    }

    public void setRollOverNumber(int number) {
        // Only 0 and 1 are accepted, because incrementBlockNumber wraps to this value.
        if (number != 0 && number != 1) {
            throw new ProtocolException("RollOverNumber must be 1 or 0 ");
        } else {
            this.rollOverNumber = number;
        }
    }

    public boolean isSendRolloverOption() {
        return this.sendRolloverOption;
    }

    public void setSendRolloverOption(boolean send) {
        this.sendRolloverOption = send;
    }
}
