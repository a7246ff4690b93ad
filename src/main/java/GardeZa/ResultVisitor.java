/*
 * Declares write callbacks for flags, counts, records, indexed entries and named byte blocks; none
 * returns a value.
 */
package GardeZa;

/**
 * Writes data in a predefined format.
 */
public interface ResultVisitor
{
  void writeFlags(String[] CN, boolean[] eq);

  void writeCount(int len);

  void writeRecord(String path, int index, int count, String params,
                   boolean[] options);

  void writeIndexed(int i, boolean[] numeric);

  void writeBlock(byte[] p, String name, long len, int inputStream);

}
