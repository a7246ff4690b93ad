/*
 * Adds no behavior of its own; each constructor passes its arguments unchanged to the matching
 * TarEntry2 constructor.
 */
package GardeZa;

import java.io.InputStream;

public class TextSource extends TarEntry2 {
   public TextSource() {
   }

   public TextSource(String url) {
      super(url);
   }

   public TextSource(String url, String schema) {
      super(url, schema);
   }

   public TextSource(String url, InputStream inputstream) {
      super(url, inputstream);
   }
}
