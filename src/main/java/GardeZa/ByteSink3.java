/*
 * Receives byte ranges: each write passes count bytes of data starting at offset.
 */
package GardeZa;

public interface ByteSink3
{
    // Methods
    void write(byte[] data, int offset, int count);
}
