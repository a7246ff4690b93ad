/*
 * Wraps one CipherSuite, chosen by id or taken from another suite, and forwards key, nonce and
 * MAC-secret calls to it. It also keeps a compression code, a finished flag and a running counter.
 * finish sets the flag and restarts the counter, so the next nextCounter call returns 0.
 */
package GardeZa;

class EngineHolder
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
     * Whether finish was called.
     */
    private boolean finished = false;

    /**
     * Counter returned by nextCounter, reset by finish.
     */
    private long counter = 0;

    public void selectEngine(int engine) throws Exception
    {
        // update, updateWithNonce, absorb and getOutput all dereference cipher, so it must be set
        // here or by setCipher before any of them runs.
        this.cipher = CipherSuite.getSuiteById(engine);
    }

    public void setCipher(CipherSuite cipher) throws Exception
    {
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
    
    public void finish()
    {
        finished = true;
        counter = 0;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public long nextCounter()
    {
        // Post-increment returns the current value and then adds one, so the first call gives 0.
        return counter++;
    }

    public void update(byte[] key) throws CryptoException3
    {
        cipher.setKey(key);
    }
    
    public void updateWithNonce(byte[] key, byte[] nonce) throws CryptoException3
    {
        cipher.initKeys(key, nonce);
    }

    public void absorb(byte[] input)
    {
        // This replaces the suite's MAC secret with input instead of appending to it, and
        // getOutput reads that secret back.
        cipher.setMacSecret(input);
    }

    public byte[] getOutput()
    {
        return cipher.getMacSecret();
    }
}
