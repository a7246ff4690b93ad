package LanneTro;

/**
 * A handle for working with a store.
 */
class StoreHandle
{
    /**
     * Store the handle is related to.
     */
    private ConnectionBase store = null;

    /**
     * Flags given at creation.
     */
    private int flags;
    /**
     * Creates a handle for the store.
     * @param store The store the handle is related to.
     * @param flags The flags of the handle.
     */
    StoreHandle(ConnectionBase store, int flags)
    {
        this.store = store;
        this.flags = flags;
    }

    /**
     * Returns the asymmetric key size of the store.
     * @return The key size.
     */
    public int getStatus()
    {
        try
        {
            // Named getStatus but returns the key size; errors come out as ConfigException.
            return CryptoUtils.getAsymKeySize(store);
        }
        catch (ProcessingException ex)
        {throw new ConfigException(ex);}
    }

    /**
     * Releases the store.
     */
    public void release()
    { ((DsaSigner5)store).clear(); }

    /**
     * Loads the parameters into the store.
     * @param param The key parameters.
     */
    public void putEntry(DsaKeyData2 param)
            throws ProcessingException
    {

        ((DsaSigner5)store).setParameters(param);
    }

    /**
     * Gets already loaded key pair of the signer or generate a new key pair.
     * @param randomFail Passed to the store.
     * @return The current loaded key pair or newly generated key pair.
     */
    public DsaKeyData2 getEntry(boolean randomFail)
            throws ProcessingException
    { return getEntry(randomFail, true); }

    /**
     * Gets already loaded key pair of the signer or generate a new key pair.
     * @param randomFail Passed to the store.
     * @param persistent Passed to the store.
     * @return The current loaded key pair or newly generated key pair.
     */
    public DsaKeyData2 getEntry(boolean randomFail, boolean persistent)
            throws ProcessingException
    { return ((DsaSigner5)store).getParametersOrGenerate(randomFail, persistent); }

    /**
     * Verify the signature of the data.
     * @param message The data to verify.
     * @param hash The hash used in the signature.
     * @param mic The signature to verify.
     * @return Valid or invalid.
     */
    public boolean verifySignature(byte[] message, String hash,
                                    byte[] mic)
            throws ProcessingException
    {
        return ((DsaSigner5)store).verifyWithHash(message,
                                                            hash, mic);
    }

}
