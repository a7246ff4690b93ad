package GardeZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An open file of a file-backed store, read and written at any position.
 */
public class FileHandle {
   private RandomAccessFile file;

   public FileHandle(String path, String mode) throws IOException {
      this.file = new RandomAccessFile(path, mode);
   }

   public RandomAccessFile getFile() {
      return this.file;
   }

   /**
    * Cuts the file to the given size; the position is left where it was unless it lay beyond it.
    */
   public void truncate(long size) throws IOException {
      this.file.getChannel().truncate(size);
   }

   public void close() throws IOException {
      this.file.close();
   }
}
