package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Temporary and partly written files, by static call: hands on to one TempFileStore.
 */
public class TempFileFactory {

  private static final TempFileStore store = new TempFileStore();

  /** A temporary file name in the directory that does not exist yet. */
  public static File createTempFile(String path) throws ApiException {
    return store.createTempFile(path);
  }

  public static File create(String path) throws ApiException { return createTempFile(path); }

  /** Opens the file keeping its first offset bytes, positioned at offset. */
  public static RandomAccessFile open(String name, long offset) throws IOException {
    return store.openFileAt(name, offset);
  }
}
