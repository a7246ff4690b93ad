/*
 * Declares abstract writes and reads of long values over byte array ranges.
 */
package LanneTro;

abstract class ByteOrderAccessor
{
   public abstract void putLong(long x, byte[] b, int index, int count);

   public abstract long getLong(byte[] b, int index, int length);
}
