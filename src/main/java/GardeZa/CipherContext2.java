/*
 * Wraps one CipherSuite with a mode value, a counter and a finished flag; key, IV and implicit-IV
 * calls pass straight to the suite, so setAlgorithm or setCipher must run first.
 */
package GardeZa;

class CipherContext2
{
    private int mode;
    private boolean finished = false;

    private long counter = 0;

    public CipherSuite cipher;

    public void setAlgorithm(int id)
        throws Exception
    {
        this.cipher = CipherSuite.forId(id);
    }

    /**
     * Keeps suite.copy() rather than the given object.
     */
    public void setCipher(CipherSuite suite)
        throws Exception
    {
        this.cipher = suite.copy();
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void reset()
    {
        finished = true;
        counter = 0;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Returns the current value, then increments: a fresh context yields 0, 1, 2.
     */
    public long nextCounter()
    {
        return counter++;
    }

    public void update(byte[] in)
        throws CryptoException3
    {
        cipher.setEncryptKey(in);
    }

    public void initialize(byte[] key, byte[] iv)
        throws CryptoException3
    {
        cipher.setKeys(key, iv);
    }

    public void process(byte[] in)
    {
        cipher.setImplicitIv(in);
    }

    public byte[] getOutput()
    {
        return cipher.getImplicitIv();
    }
}
