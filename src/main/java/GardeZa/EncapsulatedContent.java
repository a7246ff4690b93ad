/*
 * Declares content that reports its length and reads into a caller's buffer at an offset.
 */
package GardeZa;

interface EncapsulatedContent
{
	int getLength()
    throws CodedException2;
  
  int readInto(byte[] buffer, int offset)
    throws CodedException2;
}
