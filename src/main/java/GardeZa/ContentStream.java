package GardeZa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This class sends and receives content through streams or local files and counts the bytes transferred.
 * <p>
 * Inherits From: ProgressTracker
 */
class ContentStream extends ProgressTracker {
    String path = "";

    String contentType = "";

    // The outputStream to write to.
    OutputStream output = null;

    // Specifies whether the data is being written to a file system.
    boolean writingToFile = false;

    // The InputStream to read from.
    InputStream input = null;

    // Specifies whether the data is being read from a file system.
    boolean readingFromFile = false;

    // The byte count so far
    long bytesTransferred = 0;

    // The file name.
    String fileName = "";

    // The last modified date of the file to send (if available.)
    String lastModified = "";

    int statusCode = 0;

    int size = 0;

    boolean completed = false;

    /**
     * The constructor initializes the object with the specified size.
     * 
     * @param count
     *            The size value to store.
     */
    ContentStream(int count) {
        size = count;
    }

    /**
     * The setOutput method takes as input the output stream or file path to which data should be directed.
     * 
     * @param outputPath
     *            The output directory to write to.
     * @param outStream
     *            The output stream to write to.
     * @param overwrite
     *            The overwrite parameter is "true" if the file should be overwritten, or false if an error occurs if the
     *            file exists.
     * @throws ProtocolException
     *             This is thrown if an error occurs opening the outputStream.
     */
    public void setOutput(String outputPath, OutputStream outStream, boolean overwrite) throws ProtocolException {
        if (outStream != null) {
            writingToFile = false;
            output = outStream;
        } else if ((outputPath != null) && (outputPath.length() > 0) && (fileName != null) && (fileName.length() > 0)) {
            writingToFile = true;
            // The separator is added so that the path and file name join into one file path.
            if (!outputPath.endsWith("/")) {
                outputPath += "/";
            }
            if (!overwrite && new File(outputPath + fileName).exists()) {
                throw new ProtocolException(613, "LocalFile exists and Overwrite is set to False.");
            } else {
                try {
                    output = new BufferedOutputStream(new FileOutputStream((outputPath + fileName)));
                } catch (IOException ex) {
                    throw new ProtocolException(ex);
                }
            }
        }
    }

    /**
     * The setInput method takes as input the input stream or file name from which data should be read.
     * 
     * @param inputPath
     *            The input file name to read from.
     * @param inputSingle
     *            The input stream to read from.
     * @param outputFileName
     *            The file name to use for the input stream.
     */
    public void setInput(String inputPath, InputStream inputSingle, String outputFileName) throws IOException {
        if (inputSingle != null) {
            readingFromFile = false;
            input = inputSingle;
            if ((outputFileName != null) && (outputFileName.length() > 0)) {
                fileName = outputFileName;
            } else {
                // A stream with no given name is assigned a fixed placeholder name.
                fileName = "unnamedfile";
            }
        } else if ((inputPath != null) && (inputPath.length() > 0)) {
            readingFromFile = true;
            input = new BufferedInputStream(new FileInputStream(inputPath));

            File f = new File(inputPath);
            fileName = f.getName();
            // The file's modification time is formatted as an ISO 8601 timestamp that ends in 'Z'.
            lastModified = DateTime2.formatWithPattern(new Date(f.lastModified()),
                    "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
        }
        if (input != null) {
            // The total comes from available(), which for a stream may be less than the full
            // length.
            this.setTotal(input.available());
        }
    }

    /**
     * The writeBytes method writes the supplied byte values to the content stream.
     * 
     * @param data
     *            The data to write.
     */
    public void writeBytes(byte[] data) throws IOException {
        if ((data != null) && (data.length > 0)) {
            // Bytes are counted even when there is no output to write to.
            bytesTransferred += data.length;
            if (output != null) {
                output.write(data);
            }
        }
    }

    /**
     * The readBytes method reads bytes from the content stream into the supplied array.
     * 
     * @param data
     *            The buffer to read into.
     * @return The number of bytes read.
     */
    public int readBytes(byte[] data) throws IOException {
        int r = input.read(data);
        // End of stream (-1) and zero-length reads do not change the count.
        if (r > 0) {
            bytesTransferred += r;
        }
        return (r);
    }

    /**
     * The close method attempts to close the supplied file or stream.
     * 
     * @param closeStreams
     *            true if the stream should always be forced closed or false if the stream is under the control of
     *            another object.
     */
    public void close(boolean closeStreams) throws IOException {
        // Streams supplied by the caller are closed only when forced; files opened here are always
        // closed.
        if ((output != null) && (writingToFile || closeStreams)) {
            output.close();
        }

        if ((input != null) && (readingFromFile || closeStreams)) {
            input.close();
        }
    }

    /**
     * The closeQuietly method attempts to close the supplied file or stream and suppresses all exceptions.
     * 
     * @param forceClose
     *            true if the stream should always be forced closed or false if the stream is under the control of
     *            another object.
     */
    public void closeQuietly(boolean forceClose) {
        try {
            close(forceClose);
        } catch (IOException e) {
            // Ignore the exception
        }
    }

    /**
     * Returns the progress computed from the number of bytes that have been sent/received.
     * 
     * @return the progress of the transfer.
     */
    public int getProgress() {
        // This returns a percentage of the total, not a byte count.
        return percentOf(bytesTransferred);
    }
}
