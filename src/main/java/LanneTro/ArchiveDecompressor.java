/*
 * Decompresses one archive into a file, taking it from an input stream, a file path or a byte
 * array, and reports progress to a registered listener. In the default mode, prepare opens a
 * GzipInputStream, reads the header comment and stored name, and derives the output name. extract
 * then writes the member through extractStream or reads it through copyChunks, and moves the
 * reader to the next member. Mode 1 instead derives the output name from the archive path and
 * hands the raw streams to UnixCompressDecoder. The reader, readerOpen and unzipCount carry state
 * between prepare, extract and setArchivePath.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ArchiveDecompressor extends ArchiveStreamBase implements ArchiveComponent
{
  /**
   * Counts the members extracted from the current reader. It is reset when a new reader is opened
   * and appears in generated output names.
   */
  private int unzipCount;
  /**
   * Set once prepare has read the current member's header, so repeated prepare calls do nothing
   * until extract clears it.
   */
  private boolean readerOpen;
  private GzipInputStream reader;
  protected String outputDir;
  
  private int mode = 0;
  private InputStream inputStream7 = null;
  private byte[] inputBytes = null;
  private byte[] buffer = EMPTY_BYTES;
  
  private boolean suggestCompressed = false;
  private String fileComment = "";
  private String uncompressedName = "";
  private String outputName = "";
  private long totalSize2 = 0 ;

  public ArchiveDecompressor(Object listener, Object options)
  {
    super(options);
    
    this.unzipCount = 0;
    this.readerOpen = false;   
    this.reader = null;    
    this.outputDir = "";
    
    //  register event listener
    if (listener instanceof ReservedInterface) {
      this.listener = (ReservedInterface) listener;
    }
  }
  
  public void writeBytes(byte[] bytes, int offset, int length) {
    // Reports the bytes to the listener, labelled with the archive path and the running processed
    // count.
    notifyBytes(bytes, length, this.archivePath, this.bytesProcessed);
  }
  
  public String getOutputName() { return this.outputName; }
  
  public void mkdirs2(String fileName) throws PgpException
  {
    // Changing the output name is refused with code 125 while state is 2.
    if (this.state == 2) {
      fail(125, "Component is busy.");
    }
    this.outputName = toNativePath(fileName);
  }

  public long getFileSize()
  {
    // While a member's header is loaded, the size comes from the reader. Otherwise the length of
    // an existing output file is used, and -1 means neither is known.
    if (this.readerOpen) {
      return this.reader.getUncompressedSize();
    }
    File file = new File(getOutputName());
    if (file.exists()) {
      return file.length();
    }
    return -1L;
  }
  
  private void openReader()
  {
    // A reader is created only once. setArchivePath and finish clear it, so the next call opens
    // the new source.
    if (this.reader == null)
    {
      try
      {
        // Sources are tried in the order stream, path, bytes, and only a caller's stream honours
        // closeStreamAfterExtract.
        if (this.inputStream != null)
        {
          this.reader = new GzipInputStream(this.inputStream);
          this.reader.setCloseSource(this.closeStreamAfterExtract);
        }
        else if (this.archivePath.length() > 0)
        {
          this.reader = new GzipInputStream(new FileInputStream(this.archivePath));
        }
        else if ((this.inputBytes != null) && (this.inputBytes.length > 0))
        {
          this.reader = new GzipInputStream(new ByteArrayInputStream(this.inputBytes));
        }
      }
      catch (IOException kiss)
      {
        try {
          if (this.reader != null) {
            this.reader.close();
          }
        } catch (IOException ignored) {}
        throw new PgpException(kiss);
      }
      
      this.unzipCount = 0;
      this.readerOpen = false;
    }
  }
  
  public boolean canExtract()
  {
    // Open failures are swallowed here, so the method answers false instead of throwing.
    try {
      openReader();
    } catch (PgpException ignored) {}
    if ((this.reader == null) || (this.reader.closed)) {
      return false;
    }
    return this.reader.hasValidHeader();
  }
  
  @Override
  protected String getConfigProperty(ConfigEntry4 node) throws PgpException
  {
    // Each option is read when the node has no value, returning its text, and is written
    // otherwise, returning an empty string.
    if (node.matchesKey("writetoprogressevent"))
    {
      if (node.isValueless()) {
        return this.isStreaming() + "";
      }
      setStreaming(node.asBoolean());
    }
    else if (node.matchesKey("FileComment"))
    {
      if (node.isValueless()) {
        return this.fileComment;
      }
      this.fileComment = node.getValueText();
    }
    else if (node.matchesKey("FileDecompressedSize") && node.isValueless())
    {
      return this.getFileSize()+"";
    }
    else if (node.matchesKey("SuggestCompressedName"))
    {
      if (node.isValueless()) {
        return "" + this.suggestCompressed;
      }
      this.suggestCompressed = node.asBoolean();
    }
    else {
      return super.getConfigProperty(node);
    }
    return "";
  }
  @Override
  public void setArchivePath(String path) throws PgpException {
    // Dropping the byte array and the old reader makes the next openReader read from the new path.
    // The reader is cleared even if closing it fails.
    super.setArchivePath(path);
    this.inputBytes = null;
    if (this.reader != null) {
      try
      {
        this.reader.close();
      } catch (IOException kiss) {
        throw new PgpException(kiss);
      } finally {
        this.reader = null;
      }
    }
  }

  public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }

  public void extract() throws PgpException
  {
    this.aborted = false;
    if (isBusy()) {
      fail(125, "Component is busy.");
    }
    // One of the three sources must be set, and this check runs before any reader is opened.
    if ((inputStream == null) && (archivePath.equals("")) && (inputBytes == null || inputBytes.length <= 0))
    {
      fail(119, "A valid archive stream or filename must be specified.");
    }
    

    
    if (this.mode == 1) {
      decompressToFile();
    } else
      
      try {
        bytesProcessed = 0L;
        // totalSize is the compressed file length, the basis for progress percentages. With only a
        // stream or bytes the path is empty, so this length is 0.
        totalSize = new File(archivePath).length();
        
        openReader();
        
        prepare();
        
        state = 3;
        // When the listener sets the flag, the member's data is read and discarded instead of
        // written.
        boolean[] zs = { false };
        fireWarning(unzipCount, zs);
        if (zs[0]) {
          copyChunks(reader, 0);
        } else {
          if (!this.outputDir.equals(""))
          {
            new File(this.outputDir).mkdirs();
          }
          

          // The directory and name are joined without a separator, so outputDir must end with one.
          // If extractStream returns false, the data is still drained so the reader ends at the
          // member's end.
          if (!extractStream(this.outputDir.length() > 0 ? this.outputDir + this.outputName : this.outputName, this.uncompressedName, this.reader, this.reader.getModifiedTime(), 0, false))
          {
            copyChunks(reader, 0); }
        }
        // After an abort, the reader is left mid-member and no status is fired. Otherwise the
        // member is closed, the reader moves on, and the status reports the count before its
        // increment.
        if (!this.aborted)
        {
          reader.finishEntry();
          reader.nextMember();
          this.fireStatus(this.unzipCount++);
          fireProgress(0);
        }
        this.state = 1;
        this.readerOpen = false;
      }
      catch (Exception ex) {
        try {
          if (reader != null) reader.close();
        } catch (Exception ignore) {}
        fail(ex);
      } finally {
        state = 0;
      }
  }
  
  /**
   * Reads and discards data until end of stream or abort, reporting progress as it goes. The input
   * must be a GzipInputStream. The offset argument is unused.
   */
  private void copyChunks(InputStream input, int offset)
    throws IOException, PgpException
  {
    byte[] chunk = new byte[bufferSize];
    int bytes = 0;
    while (((bytes = input.read(chunk, 0, chunk.length)) > 0) && 
      (!this.aborted))
    {
      // The loop ends at the end of the data or on an abort. The progress count follows the
      // reader's own byte counter.
      this.bytesProcessed = ((GzipInputStream)input).getBytesRead();
      fireProgress(0);
    }
  }
  
  /**
   * Reports progress on the current member with the first dataLength bytes of buffer (none by
   * default): the bytes processed so far and their percentage of totalSize.
   */
  private void fireProgress(int dataLength)
  {
    notifyBytes(this.buffer, dataLength, this.uncompressedName, this.bytesProcessed);
  }
  
  public void prepare() throws PgpException {
    if (isBusy()) {
      fail(125, "Component is busy.");
    }
    if ((inputStream == null) && (archivePath.equals("")) && (inputBytes == null || inputBytes.length <= 0)) {
      fail(119, "A valid archive filename must be specified.");
    }
    try {
      // Returning early keeps names derived from the current header stable until extract clears
      // readerOpen.
      if (this.readerOpen)
        return;
      String outputPath;
      if (this.mode != 1) {
        openReader();
        if (canExtract()) {
          this.reader.setEncoding(encoding);
          if (ByteUtils.isEmpty(encoding)) {
            this.reader.useDefaultEncoding();
          }
          this.fileComment = this.reader.getComment();
          // Only the last path segment of the stored name is kept, so directory parts in it are
          // dropped.
          this.uncompressedName = entryBaseName(reader.getOriginalName());
          if ((ByteUtils.isEmpty(this.uncompressedName)) && (this.suggestCompressed))
          {
            this.uncompressedName = computeZippedName();
          }
          // For example, archive path logs.gz with no stored name and unzipCount 0 gives logs, and
          // gives logs.2 when unzipCount is 2.
          this.outputName = computeUnzippedName();
          this.totalSize2 = reader.getModifiedTime();
        }
        this.readerOpen = true;
      }
      else {
        // the output name is derived from the archive name, dropping a ".Z" suffix
        String archiveName;
        String entryName = outputPath = "";
        if (archivePath.equals("")) {
          if ((inputBytes == null) || (inputBytes.length <= 0)) {
            return;
          }
          // Bytes without a path get a fixed name. With neither, the method returns without
          // marking the reader open.
          outputPath = "temp.uncompressed";
        }
        else {
          archiveName = toNativePath(archivePath);
          // For example, data.Z becomes data, while data.bin becomes data.bin.uncompressed.
          if (archiveName.endsWith(".Z"))
          {
            outputPath = archiveName.substring(0, archiveName.lastIndexOf(".Z"));
          }
          else {
            outputPath = archiveName + ".uncompressed";
          }
        }
        this.uncompressedName = outputPath;
        this.outputName = outputPath;
        this.readerOpen = true;
      }
    }
    catch (IOException kiss) {
      try {
        if (this.reader != null) this.reader.close();
      } catch (IOException ignored) {}
      this.reader = null;
      throw new PgpException(kiss);
    }
  }
  
  private static String entryBaseName(String name) {
    if (name == null) {
      return null;
    }
    // Either slash counts as a separator: a/b\c.txt yields c.txt, and a name of . or .. yields an
    // empty string.
    int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String base = name.substring(idx + 1);
    if (base.equals(".") || base.equals("..")) {
      return "";
    }
    return base;
  }
  
  private String computeZippedName() {
    String name = this.archivePath + ".zipped";
    // An explicit output name wins, then the path without .gz, then the path plus .zipped.
    if (!this.outputName.equals("")) {
      name = this.outputName;
    }
    else if ((this.archivePath.length() > 4) && 
      (this.archivePath.toLowerCase().endsWith(".gz"))) {
      name = this.archivePath.substring(0, this.archivePath.length() - 3);
    }
    return toNativePath(name);
  }
  
  private String computeUnzippedName() {
    String name = this.archivePath + "." + this.unzipCount + ".unzipped";
    if (!this.uncompressedName.equals("")) {
      name = this.uncompressedName;
    }
    else if ((this.archivePath.length() > 4) && 
      (this.archivePath.toLowerCase().endsWith(".gz"))) {
      name = this.archivePath.substring(0, this.archivePath.length() - 3) + (this.unzipCount > 0 ? "." + this.unzipCount : "");
    }
    return toNativePath(name);
  }
  
  private void decompressToFile() throws PgpException {
    if (isBusy()) {
      fail(125, "Component is busy.");
    }
    if ((this.archivePath.equals("")) && ((this.inputBytes == null) || (this.inputBytes.length <= 0))) {
      fail(119, "A valid archive filename must be specified.");
    }
    if (this.state != 1) {
      prepare();
    }
    InputStream inStream = null;
    OutputStream outStream = null;
    boolean closeStream = true;
    try {
      if (this.inputStream != null) {
        inStream = this.inputStream;
        closeStream = this.closeStreamAfterExtract;
      } else if (!this.archivePath.equals("")) {
        inStream = new FileInputStream(this.archivePath);
      } else {
        inStream = new ByteArrayInputStream(this.inputBytes);
      }
      // Any failure opening either side, including the output file, is reported as code 119 with
      // the archive path.
      outStream = new FileOutputStream(this.outputDir + this.outputName);
    } catch (IOException kiss) {
      throw new PgpException(119, "Archive file " + this.archivePath + " was not found.");
    }
    
    try
    {
      try {
        // available gives only the bytes readable without blocking, and that is used as the size
        // hint; on failure the hint is 0.
        this.totalSize = inStream.available();
      } catch (Exception ex) {
        this.totalSize = 0L;
      }

      UnixCompressDecoder.decompress(inStream, outStream, this.listener, this.totalSize);
    } catch (IOException kiss) {
      throw new PgpException(kiss);
    } finally {
      try {
        // A caller-supplied stream is closed only when closeStreamAfterExtract allows it, while
        // the output file is always closed.
        if ((closeStream) && (inStream != null)) {
          inStream.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      }
      catch (IOException ignored) {}
    }
  }
  
  @Override
  protected void finish()
  {
    // The reader is dropped even when closing it throws, so a later openReader starts afresh.
    if (this.reader != null) {
      try {
        this.reader.close();
      } catch (Exception kiss) {
        throw new PgpException(kiss);
      } finally {
        this.reader = null;
      }
    }
  }
}
