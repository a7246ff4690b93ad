package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD2 (RFC 1319) as a HashAlgorithm, handing on to the JDK's MD2.
 */
public class Md2Digest extends HashAlgorithm {
    private MessageDigest md2;

    public Md2Digest() {
        // Digest size in bits, as Md5Digest4 keeps it.
        position = 128;
        try {
            md2 = MessageDigest.getInstance("MD2");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD2 is not available.", e);
        }
    }

    @Override
    public void reset() {
        md2.reset();
    }

    @Override
    protected void update(byte[] message, int offset, int length) {
        md2.update(message, offset, length);
    }

    @Override
    protected byte[] computeDigest() {
        return md2.digest();
    }
}
