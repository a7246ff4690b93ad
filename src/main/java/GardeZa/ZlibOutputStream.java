/*
 * Writes a two-byte header before the superclass output and an Adler32Checksum of the bytes given
 * to write after it.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends EncodingOutputStream {

   private static byte[] HEADER = new byte[] {
      0x78, ( byte ) 0x9C
   };

   private Adler32Checksum checksum = new Adler32Checksum();

   public ZlibOutputStream( OutputStream sink ) {
      super( sink );
   }

   @Override
   public void write( byte[] data, int offset, int length )
      throws IOException {
      super.write( data, offset, length );
      // The checksum takes the caller's bytes after the superclass has handled them.
      checksum.update( data, offset, length );
   }

   @Override
   protected void onStart() throws IOException {
      sink.write( HEADER, 0, 2 );
   }

   @Override
   protected void onClose() throws IOException {
      byte[] data = checksum.toBytes();
      // The checksum bytes go directly to sink as the stream closes.
      sink.write( data, 0, data.length );
   }
}
