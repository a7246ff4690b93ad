/*
 * Contract for a checksum that is fed byte ranges and read either as digest bytes or as a long.
 */
package LanneTro;

interface Checksum2 {

    public void update(byte[] buf, int offset, int len);

    public byte[] getDigest();

    public long getValue();

}
