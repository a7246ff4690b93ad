package GardeZa;

public class HmacSha512 extends HmacBase2 {

    public HmacSha512() throws CsvException {
        // A null key is passed on to the base class.
        this((byte[]) null);
    }

    public HmacSha512(final byte[] key) throws CsvException {
        super("SHA512", key);
    }
}
