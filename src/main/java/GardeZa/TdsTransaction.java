package GardeZa;

/**
 * A transaction begun by a client through a TDS transaction manager request. Each step answers
 * the client with the transaction ENVCHANGE token (8 begin, 9 commit, 10 rollback) followed by
 * DONE. The client names the transaction in the headers of its later requests by the descriptor
 * sent with the begin.
 */
class TdsTransaction
{
    private static long lastDescriptor = 0L;
    private static Object lock = new Object();

    private ClientSession session;
    private long descriptor;

    TdsTransaction(ClientSession session)
    {
        this.session = session;
        synchronized (lock) {
            this.descriptor = ++lastDescriptor;
        }
    }

    public long getDescriptor()
    {
        return descriptor;
    }

    public void begin() throws CodecException
    {
        answer((byte) 8, toBytes(descriptor), new byte[0]);
    }

    public void commit() throws CodecException
    {
        answer((byte) 9, new byte[0], toBytes(descriptor));
    }

    public void rollback() throws CodecException
    {
        answer((byte) 10, new byte[0], toBytes(descriptor));
    }

    private void answer(byte changeType, byte[] newValue, byte[] oldValue) throws CodecException
    {
        ByteBuilder out = new ByteBuilder();
        TdsProtocol.writeEnvChangeBytes(out, changeType, newValue, oldValue);
        TdsProtocol.writeDoneToken(out, session.getTimestamp(), (short) 0, (short) 0, 0L);
        RowDataWriter.writeBoolFlag(session, (short) 4, out, true);
    }

    /**
     * The descriptor as 8 bytes, low byte first, as the client sends it back.
     */
    private static byte[] toBytes(long value)
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }
}
