package LanneTro;

public class ObjectPair extends CipherStream2
{

    public ObjectPair(Object listener, Object lock)
    {
        // Algorithm 0 of CipherStream2: AES.
        super(listener, lock, 0);
    }

    public void setMode(int mode) { setCipherMode(mode); }

    /** The auth tag follows the cipher text (AES GCM). */
    public void setAead(boolean includeAuthTag) { setIncludeAuthTag(includeAuthTag); }

    public void setAuthenticated(boolean includeAuthTag) { setIncludeAuthTag(includeAuthTag); }

    public void setTagLength(int bits) { setAuthTagLength(bits); }

    /** The key bytes themselves, not a password to derive them from. */
    public void setPassword(byte[] key) { setKey(key); }

    public byte[] transform(byte[] input, boolean isFinal) { return encrypt(input, isFinal); }
}
