/*
 * Writes a gzip stream. writeHeader sends the header, write passes data to the deflater base while
 * keeping a running CRC and byte count, and writeTrailer appends both. File name and comment are
 * optional header strings, encoded in the given charset, or by StringUtil4's default when the
 * charset is empty. The modification time is held in seconds.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

class GzipOutputStream extends DeflaterBase {
   private static byte[] GZIP_HEADER = new byte[]{31, -117};
   long uncompressedSize;
   long modificationTime = 0L;
   private String fileName = "";
   private String comment = "";
   private String charset = "";
   private CrcCalculator crc32 = new CrcCalculator();

   void setModificationTime(long millis) {
      // Stores seconds, so 1500 ms becomes 1.
      this.modificationTime = millis / 1000L;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getFileName() {
      return this.fileName;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public String getComment() {
      return this.comment;
   }

   GzipOutputStream(OutputStream stream, String charset, ByteSink sink) {
      super(stream);
      this.uncompressedSize = 0L;
      this.charset = charset;
   }

   public GzipOutputStream(OutputStream stream) {
      this(stream, "", (ByteSink)null);
   }

   @Override
   protected void writeHeader() throws IOException {
      this.out.write(GZIP_HEADER, 0, 2);
      this.out.write(8);
      int flags = 0;
      if (this.fileName.length() > 0) {
         flags |= 0x10;
      }

      if (this.comment.length() > 0) {
         flags |= 8;
      }

      this.out.write(flags);
      // A time of 0 counts as unset and is replaced by the current time.
      if (this.modificationTime == 0L) {
         this.setModificationTime((new Date()).getTime());
      }

      this.writeInt((int)(this.modificationTime & ~0L));
      // These two bytes fill the extra-flags and operating-system fields that follow the time.
      this.out.write(0);
      this.out.write(255);
      byte[] bytes;
      if (this.comment.length() > 0) {
         if (StringUtil4.isEmpty(this.charset)) {
            bytes = StringUtil4.getBytes(this.comment);
         } else {
            bytes = StringUtil4.getBytesInCharset(this.comment, this.charset);
         }

         this.out.write(bytes, 0, bytes.length);
         this.out.write(0);
      }

      if (this.fileName.length() > 0) {
         if (StringUtil4.isEmpty(this.charset)) {
            bytes = StringUtil4.getBytes(this.fileName);
         } else {
            bytes = StringUtil4.getBytesInCharset(this.fileName, this.charset);
         }

         this.out.write(bytes, 0, bytes.length);
         this.out.write(0);
      }

   }

   @Override
   public void write(byte[] data, int offset, int count) throws IOException {
      super.write(data, offset, count);
      // The CRC and size cover the uncompressed bytes exactly as the caller passes them in.
      this.crc32.update(data, offset, count);
      this.uncompressedSize += (long)count;
   }

   @Override
   protected void writeTrailer() throws IOException {
      this.writeInt((int)(this.crc32.getValue() & ~0L));
      // The int cast keeps the low 32 bits, so 4,294,967,301 bytes are recorded as 5.
      this.writeInt((int)(this.uncompressedSize & ~0L));
   }
}
