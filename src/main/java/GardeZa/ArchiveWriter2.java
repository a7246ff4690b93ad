/*
 * Declares a set of write callbacks for named entries, counts, codes, ranges with flags, records,
 * text, byte payloads and offset-addressed blocks; each implementation decides how every call is
 * written.
 */
package GardeZa;

public interface ArchiveWriter2 {
   void writeEntryStart(String name, int index, String value, String detail);

   void writeCount(int count);

   void writeNamed(int code, String name);

   void writeRange(int start, int end, boolean[] flags);

   void writeRecord(String name, String type, String value, int index, String detail, long size);

   void writeBytes(byte[] data, String name, String type, String value, boolean[] flags);

   void writeText(String text);

   void writeCode(int code);

   void writeBlock(int index, long offset, int length, byte[] data);
}
