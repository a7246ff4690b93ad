package LanneTro;

import java.io.ByteArrayOutputStream;

/**
 * One channel of an SSH connection: its local and remote ids, the data windows of both ends,
 * the largest packet each end takes, the idle timeout and the data recorded for it. Messages
 * for the remote end go out through the transport that owns the channel.
 */
public class SshChannel {
    private SshTransport transport = null;
    private String channelType = "";
    private String id = "";

    private int localChannelId = 0;
    private int localWindow = 0;
    private int maxPacketSize = 0;

    private int remoteChannelId = 0;
    private long remoteWindow = 0;
    private int remoteMaxPacketSize = 0;

    private boolean autoAdjustWindow = true;
    private int idleTimeout = 0;
    private long idleDeadline = 0;

    private int recordLength = 0;
    private ByteArrayOutputStream recordData = new ByteArrayOutputStream();

    private boolean eofSent = false;
    private boolean closed = false;

    public SshChannel(SshTransport transport, String channelType, String id) {
        this.transport = transport;
        this.channelType = channelType;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLocalParameters(int channelId, int windowSize, int packetSize) {
        localChannelId = channelId;
        localWindow = windowSize;
        maxPacketSize = packetSize;
    }

    public void setRemoteParameters(int channelId, long windowSize, int packetSize) {
        remoteChannelId = channelId;
        remoteWindow = windowSize;
        remoteMaxPacketSize = packetSize;
    }

    public int getLocalChannelId() {
        return localChannelId;
    }

    public int getNumber() {
        return getLocalChannelId();
    }

    public int getRemoteChannelId() {
        return remoteChannelId;
    }

    public int getRemoteId() {
        return getRemoteChannelId();
    }

    public int getLocalWindow() {
        return localWindow;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /* Data received from the remote end uses up the local window. */
    public void consumeLocalWindow(int size) {
        localWindow -= size;
    }

    /* A window adjustment sent to the remote end widens the local window. */
    public void growLocalWindow(int size) {
        localWindow += size;
    }

    /* The bytes the remote end still takes before it adjusts its window. */
    public long getRemoteWindow() {
        return remoteWindow;
    }

    /* A window adjustment from the remote end widens the remote window. */
    public void growRemoteWindow(int size) {
        remoteWindow += size;
    }

    public boolean isAutoAdjustWindow() {
        return autoAdjustWindow;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int timeout) {
        idleTimeout = timeout;
    }

    public long getIdleDeadline() {
        return idleDeadline;
    }

    public void setIdleDeadline(long deadline) {
        idleDeadline = deadline;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(int length) {
        recordLength = length;
    }

    public void appendRecordData(byte[] data) {
        recordData.write(data, 0, data.length);
    }

    public void sendPacket(PacketBuffer3 packet) {
        transport.sendPacket(packet);
    }

    /*
     * SSH_MSG_CHANNEL_DATA, in pieces no larger than the remote end's largest packet or its window;
     * a used-up window is waited out until the remote end adjusts it (the transport handles the
     * adjustment as it arrives).
     */
    public void sendData(byte[] data, int offset, int length) {
        while (length > 0) {
            while (remoteWindow <= 0) {
                transport.doEvents();
            }
            int n = (int) Math.min(Math.min(length, remoteWindow), remoteMaxPacketSize > 0 ? remoteMaxPacketSize : 32768);
            PacketBuffer3 packet = SshTransport.createPacket((byte) 94);
            packet.writeInt(remoteChannelId);
            packet.writeLengthPrefixedRange(data, offset, n);
            sendPacket(packet);
            remoteWindow -= n;
            offset += n;
            length -= n;
        }
    }

    /* SSH_MSG_CHANNEL_EOF: no more data will be sent on this channel. */
    public void sendEof() {
        if (eofSent || closed) {
            return;
        }
        PacketBuffer3 packet = SshTransport.createPacket((byte) 96);
        packet.writeInt(remoteChannelId);
        sendPacket(packet);
        eofSent = true;
    }

    /* SSH_MSG_CHANNEL_CLOSE, sent once. */
    public void close() {
        if (closed) {
            return;
        }
        PacketBuffer3 packet = SshTransport.createPacket((byte) 97);
        packet.writeInt(remoteChannelId);
        sendPacket(packet);
        closed = true;
    }
}
