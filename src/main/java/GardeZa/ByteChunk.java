/*
 * Pairs a byte array with an integer offset that starts at zero.
 */
package GardeZa;

class ByteChunk
{
	byte []data;
	int offset=0;
}
