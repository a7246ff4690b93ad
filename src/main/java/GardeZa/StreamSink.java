/*
 * Accepts byte ranges through update; count returns a long total.
 */
package GardeZa;

interface StreamSink
{

    void update(byte[] b, int offset, int length);

    long count();
}
