/*
 * Wraps one file or one directory listing behind the bits in flags: bit 4 (set by the constructor)
 * marks a listing, bits 1 and 2 record read and write access granted by openFile, and bit 128
 * marks the source as ended. open is the entry point and builds its File from the directory field,
 * not from path, so setDirectory must run first. It then either reads the directory's names into
 * fileNames or opens a RandomAccessFile. After a listing, nextMatch walks fileNames with the
 * nextIndex cursor; after a file open, readAt and writeAt address the file by absolute offset
 * until close drops the handle.
 */
package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSource
{
  /**
   * Bits 1 readable, 2 writable, 4 listing and 128 ended; this class only ever sets bits and never
   * clears them.
   */
  public int               flags;
  public RandomAccessFile  randomAccessFile;
  public String            path;
  public String            directory;
  public String            name;
  public String[]     fileNames;
  /**
   * Cursor into fileNames for nextMatch; listDirectory resets it to 0.
   */
  public int               nextIndex;
  /**
   * Set by openFile when bit 4 of its bitmap is present and never reset, so every later write goes
   * to the end of the file.
   */
  private boolean            appendMode = false;
  private ArchiveEntry2 callback;
  /**
   * Recorded by open and handed to StreamSink.process for each listed name.
   */
  private int                depth;

  //-->FileSource

  public FileSource(
                  String        file,
                  boolean              directory)
  {
    if ( directory )
      flags |= 4;
    path = file;
  }

  //-->getName

  public String getName()
  {
    return name;
  }

  //-->setName

  public void setName( String s )
  {
    name = s;
  }

  //-->getPath

  public String getPath()
  {
    return path;
  }

  //-->getDirectory

  public String getDirectory()
  {
    return directory;
  }

  //-->setDirectory

  public void setDirectory( String c )
  {
    directory = c;
  }

  //-->setFileNames

  public void setFileNames( String[] names )
  {
    fileNames = names;
  }

  //-->setCallback

  public void setCallback( ArchiveEntry2 callback )
  {
    this.callback = callback;
  }

  //-->getCallback

  public ArchiveEntry2 getCallback()
  {
    return callback;
  }

  //-->isEnded

  public boolean isEnded()
  {
    return ( flags & 128 ) != 0;
  }

  //-->markEnded

  public void markEnded()
  {
    flags |= 128;
  }

  //-->isListing

  public boolean isListing()
  {
    return ( flags & 4 ) != 0;
  }

  //-->isReadable

  public boolean isReadable()
  {
    return ( flags & 1 ) != 0;
  }

  //-->isWritable

  public boolean isWritable()
  {
    return ( flags & 2 ) != 0;
  }

  //-->isClosed

  public boolean isClosed()
  {
    return randomAccessFile == null;
  }

  //-->open

  public int open( int                  clientBitmap,
                 int                  hostBitmap,
                 ArchiveEntry2 callback,
                 int                  depth )
    throws IOException
  {
    this.depth = depth;
    // An ended source opens nothing and reports 0 without touching the file system.
    if ( isEnded() )
      return 0;
    File file = new File( getDirectory() );
    if ( isListing() )
      return listDirectory( file );
    else
    if ( depth > 4 )
      return openUnsupported(
               file,
               clientBitmap,
               hostBitmap,
               callback );
    else
      return openFile(
               file,
               hostBitmap,
               callback );
  }

  //-->readAt

  public int readAt( byte[] buffer,
                       long      skip )
    throws IOException
  {
    if ( randomAccessFile == null )
      return 0;
    // Offsets at or past the end give 0 rather than the -1 that RandomAccessFile.read returns at
    // end of file; otherwise fewer bytes than the buffer holds may be read.
    if ( skip >= randomAccessFile.length())
      return 0;
    randomAccessFile.seek( skip );
    return randomAccessFile.read( buffer );
  }

  //-->writeAt

  public void writeAt( byte[] buffer,
                     long      skip )
    throws IOException
  {
    if ( randomAccessFile == null )
      return;
    // An offset past the end first grows the file to that length, for example from 10 to 20 for
    // skip 20; this happens even in append mode, where the write then starts at 20.
    if ( skip > randomAccessFile.length())
      randomAccessFile.setLength( skip );
    if ( appendMode )
      skip = randomAccessFile.length();
    randomAccessFile.seek( skip );
    randomAccessFile.write( buffer );
  }

  //-->nextMatch

  public boolean nextMatch( String[] nameHolder,
                            ArchiveEntry2 checkCallback,
                            boolean               includeEmpty )
  {
    if ( (   !isListing()) ||
         ( fileNames == null ))
      return false;
    while( nextIndex < fileNames.length )
    {
      // The cursor advances before any check, so each name is offered at most once per listing.
      nameHolder[ 0 ] = fileNames[ nextIndex++ ];
      // Once the source is ended, the next name is returned without being checked.
      if ( isEnded() )
        return true;
      File file = new File(
                         directory,
                         nameHolder[ 0 ] );
      // StreamSink.process decides whether this name counts as a match; names it rejects are
      // skipped and the loop goes on.
      if ( StreamSink.process(
                       file,
                       checkCallback,
                       depth,
                       includeEmpty ))
        return true;
    }
    return false;
  }

  //-->close

  public void close()
  {
    if ( randomAccessFile != null )
    {
      try
      {
        randomAccessFile.close();
      }
      catch( IOException e ) { }
      // The handle is cleared even when close failed, so isClosed becomes true and a second close
      // does nothing.
      randomAccessFile = null;
    }
  }

  //-->openFile

  private int openFile(
                     File                 file,
                     int                  bitmap,
                     ArchiveEntry2 callback)
    throws IOException
  {
    String mode = "r";
    if ( ( bitmap & 1 ) != 0 )
      flags |= 1;
    if ( ( bitmap & 2 ) != 0 )
    {
      mode += "w";
      flags |= 2;
    }
    // Without bit 8, a missing file makes the method return 2; with it, a missing file is created
    // only in "rw" mode, since "r" throws FileNotFoundException.
    if ( ( bitmap & 8 ) == 0 )
      if ( !file.exists())
        return 2;
    // Bit 16 deletes an existing file first, so an "rw" open starts from an empty file.
    if ( ( bitmap & 16 ) != 0 )
      if ( file.exists())
        file.delete();
    if ( ( bitmap & 4 ) != 0 )
      appendMode = true;
    randomAccessFile = new RandomAccessFile(
                                 file,
                                 mode );
    return 0;
  }

  //-->openUnsupported
  private int openUnsupported(
                            File                 file,
                            int                  clientBitmap,
                            int                  hostBitmap,
                            ArchiveEntry2 callback)
    throws IOException
  {
    throw new SshException(
                -1,
                "Not supported yet" );
  }

  //-->listDirectory

  private int listDirectory( File directory )
    throws IOException
  {
    // Returns 19 without touching fileNames when the path is not a directory.
    if ( !directory.isDirectory())
      return 19;
    nextIndex  = 0;
    fileNames = directory.list();
    // Each entry is cut down to its last path element, and nextMatch later joins it back onto
    // directory.
    for( int i = 0; i < fileNames.length; i++ )
      fileNames[ i ] = baseName( fileNames[ i ]);
    return 0;
  }

  //-->baseName

  private String baseName( String path )
  {
    File file = new File(
                     path );
    return file.getName();
  }

} // class FileSource
