/*
 * Declares a contract for feeding byte ranges and reading an accumulated value.
 */
package LanneTro;

interface Checksum
{
    public void update(byte[] buf, int off, int len);
    public long getValue ();
}
