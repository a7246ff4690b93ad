package GardeZa;

public class HmacSha512 extends HmacBase2 {

    public HmacSha512() throws CryptoException3 {
        // A null key is passed on to the base class.
        this((byte[]) null);
    }

    public HmacSha512(final byte[] key) throws CryptoException3 {
        super("SHA512", key);
    }
}
