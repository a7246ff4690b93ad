package LanneTro;

/**
 * AES: the Rijndael spec of AesCipherSpec256 with the AES block of 128 bits as its default block
 * size; key sizes, IV size, mode and padding are those of AesCipherSpec256.
 */
public class AesAlgorithm2 extends AesCipherSpec256 {
    public AesAlgorithm2() {
        this.blockSize = 128;
    }
}
