/*
 * Pairs a byte array reference with an offset, starting as null and zero.
 */
package LanneTro;

class ByteCursor5
{
   byte [] data = null;
   int offset = 0;
}
