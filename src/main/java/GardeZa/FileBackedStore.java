/*
 * Opens an existing file read-write and sends all output through a StreamWriterAdapter journal
 * over that file, so store writes and OutputSink calls go to the same stream. The constructor
 * requires the file to exist and runs the inherited initialize, then writes offset and count into
 * the journal. If that fails with ErrorUtil, the handle is closed before the exception is
 * rethrown. Before each record is written, a nonzero truncateLength is applied to the file and
 * recorded in the journal.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBackedStore extends AbstractStore implements OutputSink {
   RandomAccessFile file = null;
   StreamWriterAdapter journal;

   public FileBackedStore(String s, ByteCodec compressor, String key, ResultVisitor handler) throws IOException {
      super(handler);
      this.path = s;
      this.key = key;
      File file = new File(s);
      if(!file.exists()) {
         // A missing path is rejected here rather than being created by the read-write open below.
         throw new IOException("File " + s + " does not exist or has been deleted.");
      } else {
         this.fileHandle = new FileHandle(s, "rw");

         try {
            this.file = this.fileHandle.getFile();
            this.journal = new StreamWriterAdapter(this.file, compressor, key);
            this.initialize();
            this.journal.writeLong(this.offset);
            this.journal.writeInt(this.count);
         } catch (ErrorUtil e) {
            // Closing the handle keeps a failed constructor from leaving the file open; any close
            // error is swallowed so that the original ErrorUtil is the one rethrown.
            try {
               this.fileHandle.close();
            } catch (Exception ignored) {
               ;
            }

            throw e;
         }
      }
   }

   @Override
   public void writeBoolean(boolean v) throws IOException {
      this.journal.writeBoolean(v);
   }

   @Override
   public void setAutoFlush(boolean auto) {
      this.journal.setAutoFlush(auto);
   }

   @Override
   public void close() throws IOException {
      super.close();
      this.journal.close();
   }

   @Override
   public void writeRecord(DataRecord rec) throws IOException {
      // A pending truncation is applied to the file before the next record is written
      if(this.truncateLength != 0L) {
         // The handle and the underlying RandomAccessFile are both cut to the same length. The new
         // length is journaled and flushed before the reset, and zero means no truncation is
         // pending.
         this.fileHandle.truncate(this.truncateLength);
         this.file.setLength(this.truncateLength);
         this.journal.writeLong(this.truncateLength);
         this.journal.flushStream();
         this.truncateLength = 0L;
      }

      this.journal.writeRecord(rec);
   }

   public void syncJournal() throws IOException {
      this.journal.completeStream();
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      this.journal.write(b, off, len);
   }

   @Override
   public void write(int c) throws IOException {
      this.journal.write(c);
   }

   @Override
   public void writeInt(int value) {
      this.journal.writeInt(value);
   }

   @Override
   public void flushBuffer() throws IOException, ErrorUtil {
      this.journal.flushBuffer();
   }

   @Override
   public void finish() throws IOException {
      this.journal.finish();
   }

   @Override
   public void writeString(String value) {
      this.journal.writeString(value);
   }

   @Override
   public void writeLong(long value) {
      this.journal.writeLong(value);
   }
}
