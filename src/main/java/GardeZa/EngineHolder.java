package GardeZa;

class EngineHolder
{

    /**
     * The crypto engine.
     */
    public CipherSuites engine;

    /**
     * Length of the key.
     */
    private int keyLength;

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
        this.engine = CipherSuites.getSuiteById(engine);
    }

    public void setEngine(CipherSuites engine) throws Exception
    {
        // The engine is stored as a copy, so later changes to the caller's object are not seen
        // here.
        this.engine = engine.copy();
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public void setKeyLength(int keyLength)
    {
        this.keyLength = keyLength;
    }
    
    public void finish()
    {
        finished = true;
        // finish also restarts the counter, so the next nextCounter call returns 0.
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

    public void update(byte[] key) throws ConfigException
    {
        engine.setKey(key);
    }
    
    public void updateWithNonce(byte[] key, byte[] nonce) throws ConfigException
    {
        engine.initKeys(key, nonce);
    }

    public void absorb(byte[] input)
    {
        engine.setMacSecret(input);
    }

    public byte[] getOutput()
    {
        return engine.getMacSecret();
    }
}
