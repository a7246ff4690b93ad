package GardeZa;

public class BoundedBuffer extends CipherStream4 {

    public BoundedBuffer(Object k1, Object k2) {
        // The cipher type is 5, with a 128-bit key.
        super(k1, k2, 5);
        setKeySize(128);
    }

}
