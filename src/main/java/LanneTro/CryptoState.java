package LanneTro;

/**
 * One direction (read or write) of a TLS connection state: the cipher suite with its keys, the
 * compression method and the record sequence counter.
 */
class CryptoState
{

    /**
     * The cipher suite.
     */
    public CipherSuite cipher;

    /**
     * Compression method.
     */
    private int compression;

    /**
     * Record sequence counter returned by nextCounter, restarted by reset.
     */
    private long counter = 0;

    /**
     * Whether reset was called, i.e. the keys of this direction are in use.
     */
    private boolean finished = false;

    public void setCipherSuite(int suiteId) throws Exception
    {
        this.cipher = CipherSuite.forId(suiteId);
    }

    public void setCipher(CipherSuite cipher) throws Exception
    {
        // The suite is stored as a copy, so later changes to the caller's object are not seen
        // here.
        this.cipher = cipher.copy();
    }

    public int getCompression()
    {
        return compression;
    }

    public void setCompression(int compression)
    {
        this.compression = compression;
    }

    public void reset()
    {
        finished = true;
        // The next nextCounter call returns 0.
        counter = 0;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public long nextCounter()
    {
        // Post-increment: the first call returns 0, then 1, and so on.
        return counter++;
    }

    public byte[] getOutput()
    {
        return cipher.getIv();
    }
}
