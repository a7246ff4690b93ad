package LanneTro;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Keyed hash (HMAC) over RIPEMD160, which the JDK lacks, handing on to Bouncy Castle's HMac, and
 * passes the optional initial data through as the key. The key is taken when hashing starts.
 */
public class RipeMd160Digest extends ByteArrayHolder
{
    private final HMac mac = new HMac(new RIPEMD160Digest());
    private boolean started = false;

    public RipeMd160Digest()
        throws CryptoException2
    {
        // A null argument means no data is fed at construction.
        this(null);
    }

    public RipeMd160Digest(byte data[])
        throws CryptoException2
    {
        hashSize = mac.getMacSize() * 8;
        if (data != null)
            setBytes(data);
    }

    public void setKey(byte[] key) throws CryptoException2 {
        setBytes(key);
        started = false;
    }

    @Override
    public void reset() {
        started = false;
        mac.reset();
    }

    private void start() {
        // An empty key pads to the same all-zero block as a single zero byte.
        mac.init(new KeyParameter(buffer.length == 0 ? new byte[1] : buffer));
        started = true;
    }

    @Override
    protected void updateDigest(byte[] input, int offset, int length) {
        if (!started)
            start();
        mac.update(input, offset, length);
    }

    @Override
    protected byte[] finishDigest() {
        if (!started)
            start();
        started = false;
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
