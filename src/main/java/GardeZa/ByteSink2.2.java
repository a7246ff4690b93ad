/*
 * Receives len bytes of block, starting at offset off.
 */
package GardeZa;

public interface ByteSink2

{

    public void write(byte[] block,int off,int len);

}
