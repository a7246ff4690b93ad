/*
 * Plain record of six header fields, read and written directly by callers.
 */
package GardeZa;

public class RecordHeader
{
  public short  majorVersion;
  public short  minorVersion;
  public int    fileSize;
  public int    offset;
  public short  count;
  public byte   type;
}
