package GardeZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/** File engine for create and open file streams.
 */
public class FileStreamFactory extends IoResourceFactory
    implements FileStoreSpi {

    public FileStreamFactory() {
    }

    @Override
    public RandomAccessFile openRandomAccessFile(String path, long capacity)
        throws IOException {
        // Mode "rw" creates the file if it does not exist.
        RandomAccessFile fileStream = new RandomAccessFile(path, "rw");
        // create as fixed size file
        fileStream.seek(capacity);
        // The length becomes exactly capacity, truncating or extending. The file pointer is left
        // at capacity.
        fileStream.setLength(capacity);
        return fileStream;
    }

}
