/*
 * Shared base for archive compressors and extractors: it holds settings and state flags, prepares
 * output files and their parent folders, and copies entry data from an input stream to disk while
 * reporting progress. A run starts with prepareForOperation, which validates the archive target.
 * Each entry then goes through extractStream. Both use prepareOutputFile, where the listener may
 * allow an overwrite or rename the target. Problems go through confirmOrThrow, so the listener's
 * continue flag decides whether an error stops the run. Events go to the single ResultVisitor
 * field and are dropped when it is null. Subclasses supply closeOperation and may override
 * supportsPositionalStream.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   Base class for an archive compressor or extractor. Subclasses implement closeOperation().
   @see ComponentBase
*/
abstract class AbstractArchiveStream extends ComponentBase {

  // States
  protected static final int STATE_IDLE    = 0x0;
  protected static final int STATE_READING = 0x1;
  protected static final int STATE_WRITING = 0x2;
  protected static final int STATE_BUSY    = 0x3;

  // Class variables
  protected long position = 0;
  protected int state = STATE_IDLE;
  protected String encoding = "";

  // Class configuration
  protected boolean aborted = false;
  protected boolean deleteOnAbort = true;
  protected boolean closeStreamAfterCompress = true;
  protected boolean closeStreamAfterExtract = true;
  protected boolean writeToFile = true;
  protected boolean preserveModifiedTime = true;
  protected OutputStream outputStream = null;
  protected InputStream inputStream = null;
  protected boolean streamAvailableCheck = false;
  protected String fileHashAlgorithm = "";

  /**
   * Static, so one chunk size is shared by every instance; extractStream allocates a read buffer
   * of this size for each entry.
   */
  protected static int bufferSize = 4096;
  ResultVisitor progressListener = null;
  protected static final char UNIX_SEPARATOR = '/';
  protected static char fileSeparator = File.separatorChar;
  /**
   * Computed once when the class loads, from the platform separator.
   */
  protected static boolean separatorIsUnix = UNIX_SEPARATOR == fileSeparator;

  /**
   * Starting value of the overwrite flag handed to the listener when an output file already
   * exists; with no listener it alone decides.
   */
  protected boolean confirmOverwrite = true;
  protected boolean continueOnError = false;
  protected boolean overwriteReadOnly = false;

  protected int compressionLevel = 4;
  protected boolean streamingMode = false;
  protected long bytesProcessed = 0;
  protected long totalBytes = 0;
  protected String archiveName = "";

  /**
   * STATE_BUSY has both the reading and writing bits set, but only the writing and busy states
   * count here, so a component in STATE_READING still accepts the setters that check isBusy.
   */
  protected boolean isBusy() {
    return (state == STATE_WRITING || state == STATE_BUSY);
  }

  /** Constructor */
  public AbstractArchiveStream(Object config) {
    super(config);
    setRetryCount(0);
  }

  protected int fileAttributes(File f, boolean isDir) {
    return(fileAttributes(f, isDir, true));
  }

  protected int fileAttributes(File f) {
    return(fileAttributes(f, false, false));
  }

  /**
   * Builds a bit set: bit 4 for a directory, bit 1 for hidden, and bit 0 when the file isn't
   * writable. A hidden read-only file gives 3 and a writable directory gives 16. When retrieved is
   * true the caller's isDir is used and isDirectory is not queried, which is what the two-argument
   * overload does.
   */
  protected int fileAttributes(File f, boolean isDir, boolean retrieved) {
    int flags = 0;
    if (!retrieved) {
      isDir = f.isDirectory();
    }
    if (isDir) {
      flags |= (1 << 4);
    }
    if (f.isHidden()) {
      flags |= (1 << 1);
    }
    if (!f.canWrite()) {
      flags |= (1 << 0);
    }
    return flags;
  }

  /**
   * Only bit 0 is applied back; the directory and hidden bits are ignored.
   */
  protected void applyAttributes(File f, int attrs) throws IOException {
    if ((attrs & (1 << 0)) != 0) {
      f.setReadOnly();
    }
  }

  public boolean isWriteToFile() {
    return writeToFile;
  }

  public void setWriteToFile(boolean v) {
    writeToFile = v;
  }

  public String getHashAlgorithm() {
    return fileHashAlgorithm;
  }

  public void setHashAlgorithm(String v) {
    fileHashAlgorithm = v;
  }

  private void clearState() {
    // do nothing
  }

  /** Throwing an error */
  protected void throwError(int code, String message) throws ErrorUtil {
    clearState();
    throw new ErrorUtil(code, message);
  }

  protected void throwUnspecifiedError() throws ErrorUtil {
    clearState();
    throw new ErrorUtil(0, "Unspecified error.");
  }

  /**
   * An ErrorUtil passes through unchanged so its code survives, and any other exception is
   * wrapped; this method never returns normally.
   */
  protected void rethrowAsArchiveException(Exception e) throws ErrorUtil {
    clearState();
    if (e instanceof ErrorUtil) {
      throw (ErrorUtil)e;
    }
    throw new ErrorUtil(e);    
  }

  protected void confirmOrThrow(String message, int code, int operation, String param) throws ErrorUtil {
    confirmOrThrowFlagged(message, code, operation, param, false);
  }

  /**
   * The one-element array is an in/out flag. It starts as continueOnError or alwaysContinue, the
   * listener may change it, and the error is thrown only if it ends false. With no listener the
   * preset value decides.
   */
  protected void confirmOrThrowFlagged(String message, int code, int operation, String param, boolean alwaysContinue) throws ErrorUtil {
    boolean[] continueFlag = {false};
    continueFlag[0] = continueOnError || alwaysContinue;
    fireMessage(message, code, operation, param, continueFlag);
    if (!continueFlag[0]) {
      throw new ErrorUtil(code, message);
    }
  }

  /** Initialization functions */
  protected void setInputBytes(byte[] bytes) throws ErrorUtil {
    if (isBusy()) throwError(125, "Component is busy.");

    // Ends any operation in progress through resetStreams before swapping in the new input.
    resetStreams();

    inputStream = new ByteArrayInputStream(bytes);
    // No archive file is associated with in-memory input.
    archiveName = "";
  }

  protected void resetStreams() {
    // Failures from closeOperation are swallowed so the state always returns to idle.
    if (state != STATE_IDLE) {
      try {
        closeOperation();
      }
      catch (IOException e) {
      }
    }
    state = STATE_IDLE;
  }

  protected abstract void closeOperation() throws IOException;
  //Closes out the compression

  @Override
  public void close(boolean changed) {
    // closeOperation runs only when changed is true and the component isn't disposed; its
    // exceptions are ignored so the base close always runs.
    if (changed && !disposed) {
      try {
        closeOperation();
      }
      catch (Exception e){}
    }
    super.close(changed);
  }

  // Properties
  public int getCompressionLevel() {
    return compressionLevel;
  }

  public void setCompressionLevel(int value) throws ErrorUtil {
    // Out-of-range values are clamped rather than rejected: -3 becomes 0 and 9 becomes 6.
    compressionLevel = value;
    if (compressionLevel < 0) {
      compressionLevel = 0;
    }
    if (compressionLevel > 6) {
      compressionLevel = 6;
    }
  }

  public boolean isContinueOnError() {
    return continueOnError;
  }

  public void setContinueOnError(boolean value) {
    continueOnError = value;
  }

  public void setStreamingMode(boolean value) throws ErrorUtil {
    if (isBusy()) throwError(125, "Component is busy.");
    streamingMode = value;
  }
    
  public boolean isStreamingMode() {
    return streamingMode;
  }

  public void setEncoding(String value) {
    encoding = value;
  }

  public void setArchiveName(String value) throws ErrorUtil {
    if (isBusy()) throwError(125, "Component is busy.");
    archiveName = value;
  }

  public String getArchiveName() {
    return archiveName;
  }

  /** Aborts the currently active operation. */
  public void abort() throws ErrorUtil {
    // Only sets a flag. extractStream checks it per chunk, and prepareForOperation clears it at
    // the start of the next run.
    aborted = true;
  }

  /**
   * path is an in/out one-element array whose slot the listener may rename, and the caller reads
   * it back. Returns whether the target should be written. With append true the file's content is
   * left as it is.
   */
  boolean prepareOutputFile(String[] path, int operation, boolean append) throws IOException, ErrorUtil {
    int i = 0;
    boolean proceed;

    String origPath = path[0];
    File outputFile = new File(path[0]);                 

    if (!outputFile.exists()) {
      proceed = true;
    }
    else {
      // A rename always counts as permission to proceed, even if the new name also exists;
      // otherwise the flag decides. With confirmOverwrite false and no listener, an existing file
      // is left untouched and false is returned.
      boolean[] proceedFlag = {confirmOverwrite};
      fireNameConfirm(path, proceedFlag);
      proceed = !origPath.equals(path[0]) || proceedFlag[0];
    }

    // Rebuilt because path[0] may now hold a different name.
    outputFile = new File(path[0]);                 

    if (outputFile.exists() && proceed && !outputFile.canWrite()) {
      // A read-only target is deleted when overwriteReadOnly is set. Otherwise the listener may
      // let the run continue, but this file is skipped.
      if (overwriteReadOnly) {
        outputFile.delete();
      }
      else {
        proceed = false;
        confirmOrThrow("File " + path[0] + " exists and is readonly.", 112, operation, path[0]);
      }
    }

    // Create an empty file
    if(proceed && !append) {
      // Opening and closing the stream truncates an existing file or creates an empty one, so
      // later writes start from zero length.
      try {
        FileOutputStream fos = new FileOutputStream(path[0]);
        fos.close();
      }
      catch (IOException e) {
        // We can get an IOException if, for example, we don't have
        // write access to a specified directory.
        confirmOrThrow("Unable to write file: " + ErrorUtil.describe(e), 112, operation, path[0]);
        // Reached only when confirmOrThrow let the run continue.
        return false;
      }
    }

    return proceed;
  }

  /**
   * Returns false when the listener declined to overwrite the archive file; in that case no empty
   * archive file was created.
   */
  protected boolean prepareForOperation() throws IOException, ErrorUtil {
    boolean fileOpProceed = true;

    if (isBusy()) throwError(125, "Component is busy.");

    // Initialization.
    bytesProcessed = 0;
    aborted = false;

    // Validate the archive and output stream.
    if (archiveName.equals("")) {
      // With no archive name, output must go to a supplied stream or to progress events in
      // streaming mode.
      if (outputStream == null && !streamingMode) {
        throwError(119, "No output would be produced. Specify an archive or enable streaming.");
      }
    }
    else {
      try {
        String[] path = new String[1];
        path[0] = archiveName;
        // Parent folders are created before prepareOutputFile so its empty-file creation can
        // succeed, and again afterwards because the listener may have moved the archive to another
        // folder.
        ensureParentDirectories(archiveName);
        fileOpProceed = prepareOutputFile(path, 0, false);
        archiveName = path[0];
        if (fileOpProceed) {
          ensureParentDirectories(archiveName);
        }
      }
      catch (IOException e) {
        rethrowAsArchiveException(e);
      }
    }

    return fileOpProceed;
  }

  protected void ensureParentDirectories(String path) throws ErrorUtil {
    String path1 = getDirectoryPart(path);
    // A bare file name has no directory part, so nothing is created.
    if (path1 == null || path1.length() == 0) {
      return;
    }
    File folder = new File(path1);
    if (!folder.exists()) {
      boolean success = makeDirectories(path1);
      if (!success) {
        throwError(113, "Failed to create necessary directories.");
      }
    }
  }

  private boolean makeDirectories(String path) {
    // Try and create the directory.
    File folder = new File(path);
    boolean success = folder.mkdirs();
    return success;
  }

  /**
   * Copies one entry from is to path and returns false when the target was declined. An empty path
   * in streaming mode, or writeToFile off, still reads the whole stream for progress events but
   * writes no file.
   */
  boolean extractStream(String path, String origPath, InputStream is, long lastModified, int operation, boolean isDirectory) throws IOException, ErrorUtil {
    OutputStream os = null;
    boolean result = false;

    if (path.equals("") && !streamingMode) {
      return false;
    }

    if (path.equals("") || !writeToFile) {
      result = true;
    }
    else {
      // Make sure we are not trying to overwrite the archive.
      if(!archiveName.equals("")) {
        // Canonical paths are compared so that relative or differently spelled names for the
        // archive are also refused.
        if(new File(path).getCanonicalPath().equals(new File(archiveName).getCanonicalPath())) {
          throw new IOException("Archive may not be overwritten when decompressing.");
        }
      }

      String[] pathArray = new String[1];
      pathArray[0] = path;
      result = prepareOutputFile(pathArray, operation, isDirectory);
      path = pathArray[0];
      if (result) {
        os = new FileOutputStream(path, isDirectory);
      }
    }

    if (result) {
      try {
        byte[] data = new byte[bufferSize];
        int numRead = 0;
        int totalRead = 0;
        int avail = 0;
        // Snapshot of the available bytes, compared after the loop with the total read to detect a
        // short entry.
        if (streamAvailableCheck) avail = is.available();

        // In case the extraction uses an encoding, we need to check whether or not
        // the stream supports positional ordering. If it does not we will progress 
        // according to the stream itself
        while ((numRead = is.read(data, 0, data.length)) > 0) {
          // After an abort the loop keeps reading to the end of the stream but discards the data.
          if (!aborted) {
            // Bytes are counted unless the stream is Timestamped and the subclass doesn't support
            // positional streams; then the value comes from the stream's getTimeMillis.
            if (!(is instanceof Timestamped) || supportsPositionalStream()) {
              bytesProcessed += (long)numRead;
            } else {
              bytesProcessed = ((Timestamped)is).getTimeMillis();
            }
              
            if (streamingMode) {
              reportProgress(data, numRead, origPath, bytesProcessed);
            }
            else {
              // A zero count makes reportProgress skip the buffer checks, so this null is never
              // dereferenced.
              reportProgress(null, 0, origPath, bytesProcessed);
            }
            totalRead += numRead;

            if (os != null) os.write(data, 0, numRead);
            sleep(0);
          }
        }

        // With no known total, a single 100 percent event closes out progress for the entry.
        if (totalBytes == 0) fireProgress(emptyBytes, origPath, 0, 100);

        // Checked only when streamAvailableCheck is on and the run wasn't aborted; the listener
        // may choose to continue past the short read.
        if (streamAvailableCheck && (totalRead != avail) && !aborted) {
          boolean[] continueFlag = {false};
          String message = "Unexpected EOF in archive.";
          fireMessage(message, 156, operation, path, continueFlag);
          if (!continueFlag[0]) {
            throwError(156, message);
          }
        }
      }
      catch (Exception e) {
        // Flush the stream to get any exceptions on close
        try {
          // os is closed before rethrowing. rethrowAsArchiveException always throws, so nothing
          // below runs.
          if (os != null) os.close();
        }
        catch (Exception e2) {}

        rethrowAsArchiveException(e);
      }

      try {
        // Closing a ZipInputStream also closes the stream it wraps, so zip streams and gzip header
        // streams are left open.
        if (!(is instanceof java.util.zip.ZipInputStream || is instanceof GzipHeaderInputStream)) is.close();
      }
      catch (ErrorUtil e) {
        // Flush the stream to get any exceptions on close
        try {
          if (os != null) os.close();
        }
        catch (Exception e2) {}

        // Code 127 is the checksum mismatch. After an abort it is ignored, and otherwise the
        // listener decides; any other code is rethrown.
        if (e.getCode() == 127) {
          if (!aborted) {
            confirmOrThrow("The CRC checksum is incorrect.", 127, operation, path);
          }
        }
        else throw e;
      }

      if(!path.equals("") && writeToFile) {
        // os is non-null here, because a true result with a real path always opened it.
        os.close();

        // A partial file from an aborted copy is removed when deleteOnAbort is set; otherwise the
        // entry's time is applied if configured.
        if (aborted && deleteOnAbort) {
          try {
            new File(path).delete();
          }
          catch (Exception e) {}
        }
        else if (preserveModifiedTime) {
          try {
            boolean success = new File(path).setLastModified(lastModified);
            if (!success) {
              confirmOrThrow("Unable to set file date.", 128, operation, path);
            }
          }
          catch (Exception e) {
            confirmOrThrow("Unable to set file date.", 128, operation, path);
          }
        }
      }
    }

    return result;
  }

  /**
   * Names are matched with nameIs. A get returns the current value as text, while a set stores the
   * new value and returns an empty string. Unknown names go to the base class.
   */
  @Override
  protected String getOrSetProperty(ConfigEntry args) throws ErrorUtil {

    if (args.nameIs("encoding")) {
      if (args.isGet()) return encoding;
      setEncoding(args.getValue());
      return "";
    }
    else if (args.nameIs("overwritereadonlyfiles")) {
      if (args.isGet()) return "" + overwriteReadOnly ;
      overwriteReadOnly = args.getBoolean();
      return "";
    }
    else if (args.nameIs("DeleteOnAbort")) {
      if (args.isGet()) return "" + deleteOnAbort;
      deleteOnAbort = args.getBoolean();
      return "";
    }
    else if (args.nameIs("CloseStreamAfterCompress")) {
      if (args.isGet()) return "" + closeStreamAfterCompress;
      closeStreamAfterCompress = args.getBoolean();
      return "";
    }
    else if (args.nameIs("CloseStreamAfterExtract")) {
      if (args.isGet()) return "" + closeStreamAfterExtract;
      closeStreamAfterExtract = args.getBoolean();
      return "";
    }
    else if (args.nameIs("WriteToFile")) {
      if (args.isGet()) return "" + writeToFile;
      writeToFile = args.getBoolean();
      return "";
    }
    else if (args.nameIs("PreserveModifiedTime")) {
      if (args.isGet()) return "" + preserveModifiedTime;
      preserveModifiedTime = args.getBoolean();
      return "";
    }
    else if (args.nameIs("fileHashAlgorithm")) {
      if (args.isGet()) return "" + fileHashAlgorithm;
      fileHashAlgorithm = args.getText();
      return "";
    }
    else {
      return super.getOrSetProperty(args);
    }
  }

  // EVENT FIRING
  // Calculates the percentage done and fires the progress event.
  public void reportProgress(byte[] buffer, int count, String param, long bytesProcessed) {
    int percentDone = 0;
    if (totalBytes != 0) {
      // Multiplying before dividing keeps precision in long arithmetic: 512 of 2048 bytes gives
      // 25. A zero total reports 0.
      percentDone = (int)(100 * bytesProcessed/totalBytes);
    }

    // A zero count or a full buffer is passed as it is. A partial chunk is copied to an
    // exact-length array, so 100 bytes read into a 4096-byte buffer yield a 100-byte array.
    if ((count == 0) || (count >= buffer.length)) {
      fireProgress(buffer, param, bytesProcessed, percentDone);
    } else {
      byte[] outStream = new byte[count];
      System.arraycopy(buffer, 0, outStream, 0, count);
      fireProgress(outStream, param, bytesProcessed, percentDone);
    }
  }

  protected void fireProgress(byte[] buffer, String entryName, long bytesProcessed, int percentDone) {
    if (progressListener != null) progressListener.writeBlock(buffer, entryName, bytesProcessed, percentDone);
  }

  /**
   * The arrays in these methods are out-parameters the listener may change; with no listener every
   * event is dropped and the arrays keep their values.
   */
  public void fireNameConfirm(String[] path, boolean[] proceed) {
    if (progressListener != null) progressListener.writeFlags(path, proceed);
  }

  public void fireMessage(String message, int code, int level, String param, boolean[] abort) {
    if (progressListener != null) progressListener.writeRecord(message, code, level, param, abort);
  }

  public void fireConfirm(int action, boolean[] proceed) {
    if (progressListener != null) progressListener.writeIndexed(action, proceed);
  }

  public void fireStatus(int status) {
    if (progressListener != null) progressListener.writeCount(status);
  }

  /**
     Converts the separators in the given path to the system separator.
     In Windows this will convert all / characters to \.
     @param path The path to be converted
     @return The converted path
  */
  protected String toNativeSeparators(String path) {
    return path.replace(UNIX_SEPARATOR, fileSeparator);
  }

  /**
     Strips everything up to the last ':' and converts the system separators
     in the given path to /.
     @param path The path to be converted
     @return The converted path
  */
  protected String normalizePath(String path) {
    // On Windows, C:\dir\a.txt becomes \dir\a.txt and then /dir/a.txt.
    int sep = path.lastIndexOf(':');
    if (sep != -1) path = path.substring(sep + 1);

    return path.replace(fileSeparator, UNIX_SEPARATOR);
  }

  protected String getDirectoryPart(String path) {
    // Examples: /a gives /, a.txt gives an empty string, C:\a.txt gives C:\ so the drive root
    // keeps its separator, and a/b/c.txt gives a/b.
    int sep =  lastSeparatorIndex(path);
    if (sep == 0) return path.substring(0, 1);
    if (sep == -1) return "";
    if (sep > 1 && path.charAt(sep - 1) == ':') return path.substring(0, sep + 1);
    else return path.substring(0, sep);
  }

  protected String getFileName(String path) {
    int sep =  lastSeparatorIndex(path);
    // A name with no separator is returned whole; a trailing separator yields an empty name.
    if (sep == -1) return path;
    return path.substring(sep + 1);
  }

  /**
     Returns the index of the last \ or / in the path, or -1 if there is none.
  */
  protected int lastSeparatorIndex(String path) {
    // Both separators are recognized on every platform, so paths written in either style split
    // correctly.
    int sep1 = path.lastIndexOf('\\');
    int sep2 = path.lastIndexOf('/');

    /* Take the larger index */
    if (sep1 > sep2) {
      sep2 = sep1;
    }

    return sep2;
  }

  /**
   * Default false; an override returning true makes extractStream count bytes even for Timestamped
   * streams.
   */
  protected boolean supportsPositionalStream() {
    return false;
  }
}
