/*
 * Plain holder of key data in public fields; the constructor sets every array field and
 * certificate to null, leaving keyLength at zero until assigned.
 */
package LanneTro;

public class KeyMaterial2 {
    public byte[] salt;
    public byte[] publicKey;
    public byte[] privateKey;
    public int keyLength;
    public EcCurveParams certificate;
    public byte[] iv;
    public byte[] checksum;

    public KeyMaterial2() {
        this.salt = null;
        this.publicKey = null;
        this.privateKey = null;
        this.certificate = null;
        this.iv = null;
        this.checksum = null;
    }
}
