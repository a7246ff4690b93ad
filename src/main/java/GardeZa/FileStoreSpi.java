package GardeZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens the files a file engine works on; each platform can provide its own.
 */
public interface FileStoreSpi {
    /**
     * Opens the file for reading and writing, cut or grown to the given size.
     */
    RandomAccessFile openRandomAccessFile(String path, long capacity) throws IOException;
}
