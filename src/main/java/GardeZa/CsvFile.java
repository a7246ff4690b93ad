/*
 * Adds nothing to TarEntry2: each constructor passes its arguments straight to the matching
 * superclass constructor.
 */
package GardeZa;

import java.io.InputStream;

public class CsvFile extends TarEntry2
{
   public CsvFile() { }
   public CsvFile(String filename) { super(filename); }
   public CsvFile(String filename, String text) { super(filename, text); }
   public CsvFile(String filename, InputStream input)
   {
      super(filename, input);
   }
}
