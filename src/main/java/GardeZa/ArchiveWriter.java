/*
 * Base class for components that write data streams to files on disk or pass them to a listener,
 * sharing option flags, a busy state and path helpers with subclasses. A run starts with prepare,
 * which checks the archive path or the output stream and clears the counters. writeStreamToFile
 * then copies each input through a fixed-size buffer, reports progress, and finally closes,
 * deletes or re-dates the target. Overwrite and error decisions go to listener callbacks that get
 * one-element arrays they may change. handleError may let work go on, while fail and
 * handleException always throw CryptoException4; subclasses supply finishOutput, which reset and
 * close invoke.
 */
package GardeZa;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ArchiveWriter extends ComponentBase
{
	
  protected long bytePosition = 0;	
	/**
	 * 0 means idle; isBusy treats 2 and 3 as busy, and reset sets it back to 0.
	 */
	protected int state = 0;
	protected String encoding = "";
	protected boolean aborted = false;
	protected boolean deleteOnAbort = true;
	protected boolean closeStreamAfterCompress = true;
	protected boolean closeStreamAfterExtract = true;
	protected boolean writeToFile = true;
	protected boolean preserveModifiedTime = true;

	
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	
	protected boolean checkEof = false;
	
	protected String fileHashAlgorithm = "";
	
	/**
	 * Static, so a change applies to every instance; it sizes the read buffer in
	 * writeStreamToFile.
	 */
	static protected int bufferSize = 4096;
	
	/**
	 * While null, each notify method does nothing and the flag arrays keep the values the caller
	 * put in.
	 */
	MimeEventListener listener = null;
	
	static protected char separatorChar  = File.separatorChar;
	static protected boolean unixSeparator = '/' == separatorChar;
	protected boolean overwrite = true;
	protected boolean continueOnError = false;
	protected boolean overwriteReadonlyFiles = false;
	protected int compressionLevel = 4;
	protected boolean streaming = false;
  /**
   * Reset only by prepare, so successive writeStreamToFile calls in one run keep adding to it.
   */
  protected long processedBytes = 0;
  /**
   * When zero, progress reports 0 percent and writeStreamToFile adds a 100 percent report after
   * each copy.
   */
  protected long totalBytes = 0;
	
	/**
	 * Empty means no archive file; prepare then requires an output stream or streaming.
	 */
	protected String archivePath = "";

	/**
	 * The busy states make setInput, setStreaming, setArchivePath and prepare fail with error 125.
	 */
	protected boolean isBusy() 
	{
		return (state == 2) || (state == 3);
	}

	public ArchiveWriter(Object owner)
	{
		super(owner);
		setRetryCount(0);
	}
	
	/**
	 * Passes folderOnly as true, so the caller's isFolder is used and the file system is not asked
	 * whether entry is a directory.
	 */
	protected int getFileAttributes(File entry, boolean isFolder)
	{
		return getFileAttributes(entry, isFolder, true);
	}
	

	
	/**
	 * Sets 0x10 for a folder, 0x2 for a hidden file and 0x1 when the file cannot be written, so a
	 * hidden read-only file gives 0x3. With folderOnly false, isFolder is replaced by
	 * entry.isDirectory().
	 */
	protected int getFileAttributes(File entry, boolean isFolder, boolean folderOnly)
	{
		int result = 0;
		if (!folderOnly)
		{
			isFolder = entry.isDirectory(); 	
		}
		
		if (isFolder)
		{
			result |= 0x10;
		}
		if (entry.isHidden())
		{
			result |= 0x2;
		}
		if (!entry.canWrite())
		{
			result |= 0x1;
		}
		return result;
	}

	/**
	 * Always throws, so statements after a call to it never run.
	 */
	protected void fail(int errorCode, String message) throws CryptoException4
	{
		resetState();
		throw new CryptoException4(errorCode, message);
	}
	

	
	/**
	 * A CryptoException4 is rethrown as is so its error code survives; any other exception is
	 * wrapped. Always throws.
	 */
	protected void handleException(Exception e) throws CryptoException4
	{
		resetState();
		if (e instanceof CryptoException4)
		{
			throw (CryptoException4)e;
		}
		throw new CryptoException4(e);
	}

	
	protected void handleError(String message, int errorCode, int logicalIndex, String itemName) throws CryptoException4
	{
		handleError(message, errorCode, logicalIndex, itemName, false);
	}
	
  /**
   * The ignore flag starts as continueOnError or ignoreError, and the listener may flip it either
   * way. The method throws only if the flag is false after notifyError; otherwise it returns and
   * the caller carries on.
   */
  protected void handleError(String message, int errorCode, int logicalIndex, String itemName, boolean ignoreError) throws CryptoException4
  {
    boolean[] ignore = new boolean[1];
    ignore[0] = continueOnError || ignoreError;
    notifyError(message, errorCode, logicalIndex, itemName, ignore);
    if (!ignore[0])
    {
      throw new CryptoException4(errorCode, message);
    }
  }
	
	
	private void resetState()
	{
	}
	
	/**
	 * Resetting first finishes any output left from an earlier run. Clearing archivePath makes the
	 * next prepare take the no-archive branch.
	 */
	protected void setInput(byte[] input) throws CryptoException4
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		reset();
		inputStream = new ByteArrayInputStream(input);
		archivePath = "";
	}
	
	/**
	 * finishOutput runs only when the state is not idle. Its IOException is swallowed so the state
	 * is still set back to 0.
	 */
	protected void reset()
	{
		if (this.state != 0)
		{
			try
			{
				finishOutput();
			} catch (IOException e)
			{
			}
		}
		this.state = 0;
	}
	protected abstract void finishOutput() throws IOException;

	@Override
	public void close(boolean suppressErrors)
	{
		// Pending output is finished here only when suppressErrors is set and the object is not
		// yet disposed, and any exception is dropped; base close runs in every case.
		if (suppressErrors && !disposed)
		{
			try
			{
				finishOutput();
			}
			catch (Exception ignored)
			{
			}
		}
		super.close(suppressErrors);
	}
	
	public int getCompressionLevel()
	{
		return compressionLevel;
	}

	public void setCompressionLevel(int value) throws CryptoException4
	{
		// Clamp to the range 0..6.
		compressionLevel = value;
		// Out-of-range values are clamped, not rejected: -1 is stored as 0 and 9 as 6.
		if (compressionLevel < 0)
		{
			compressionLevel = 0;
		}

		if (compressionLevel > 6) 
		{
			compressionLevel = 6;
		}
	}

	public void setContinueOnError(boolean value)
	{
		continueOnError = value;
	}
	
	public void setStreaming(boolean value) throws CryptoException4
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		streaming = value;
	}
	
	public boolean isStreaming()
	{
		return streaming;
	}
	
	
	public void setEncoding(String value)
	{
		encoding = value;
	}
	
	public void setArchivePath(String value) throws CryptoException4
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		archivePath = value;
	}
	
	public String getArchivePath()
	{
		return archivePath;
	}
	
	
	/**
	 * outputFile is an in/out parameter, because the listener may replace the name in
	 * confirmOverwrite. Returns true when the possibly renamed file may be written, and unless
	 * resetFile is set it also creates the file or truncates it to zero length.
	 */
	boolean prepareOutputFile(String[] outputFile, int logicalIndex, boolean resetFile) throws IOException, CryptoException4
	{
		boolean result = false;
		boolean ovr = false;
		String outputFileCopy = outputFile[0];
		if (!new File(outputFile[0]).exists())
		{
			result = true; // We can write it without asking for permission.
		}
		else
		{
			boolean[] ovrLocal = new boolean[1];
			ovrLocal[0] = overwrite; 
			confirmOverwrite(outputFile, ovrLocal);
			ovr = ovrLocal[0]; 
			// A renamed target counts as permission even when overwrite was refused: with
			// overwrite false and the listener changing a.txt to a(1).txt, the result is true.
			result = (!outputFileCopy.equals(outputFile[0])) || ovr;
		}

		File cf = new File(outputFile[0]);
		// Checked on the final name, so a renamed target that exists and is read-only is handled
		// here as well.
		if (cf.exists() && result) 
		{
			if (!cf.canWrite())
			{
				// readonly file
				if (overwriteReadonlyFiles)
				{
					cf.delete(); // Just in case compress can't overwrite readonly files.
				}
				else
				{
					result = false;
					// If handleError returns because the error is ignored, result stays false and
					// the file is skipped.
					handleError("File " + outputFile[0] + " exists and is readonly.", 112, logicalIndex, outputFile[0]);
				}
			}
		}

		// First create the file if necessary so setAttributes won't fail later.
		if (result && (!resetFile))
		{
			try
			{
				// Create it, if it doesn't exist.
				FileOutputStream zipOutputStream = new FileOutputStream(outputFile[0]);
				zipOutputStream.close();
			}
			catch (IOException ie)
			{
				// Reached only when the error is ignored; the file is then skipped.
				handleError("Unable to write file: " + CryptoException4.messageOf(ie), 112, logicalIndex, outputFile[0]);
				return false;
			}   
		}
		return result;
	}

	/**
	 * Returns true when output may proceed and false when the archive file must not be written.
	 */
	protected boolean prepare() throws IOException, CryptoException4
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		processedBytes = 0;
		aborted = false;
		if (archivePath.equals(""))
		{
			// Without an archive path the output goes to the output stream or is streamed.
			if ((outputStream == null) && (!streaming))
			{
				fail(119, "No output would be produced. Specify an archive or enable streaming.");
			}
			return true;
		}

		try
		{
			String[] archivePathWrap = new String[1];
			archivePathWrap[0] = archivePath; 
			// Parent folders are created before the overwrite check and again after it, since the
			// listener may have moved the archive to another folder.
			createParentDirs(archivePath);
			boolean result = prepareOutputFile(archivePathWrap, 0, false);
			archivePath = archivePathWrap[0]; 
			if (result)
			{
				createParentDirs(archivePath);
			}
			return result;
		}
		catch (IOException ie)
		{
			// handleException always throws, so the false below is never returned.
			handleException(ie);
			return false;
		}
	}

	/**
	 * For out/a/b.zip, the folder out/a is created along with any missing ancestors. A bare file
	 * name has an empty parent and needs nothing.
	 */
	protected void createParentDirs(String fileName) throws CryptoException4
	{
		String currentParentPath = getParentPath(fileName);
		if ((currentParentPath == null) || (currentParentPath.length() == 0))
		{
			return;
		}

		File currentParent = new File(currentParentPath);
		if (!currentParent.exists())
		{
			if (!makeDirectories(currentParentPath)) // can't throw an exception
			{
				fail(113, "Failed to create necessary directories.");
			}
		}
	}

	private boolean makeDirectories(String dir)
	{
		return new File(dir).mkdirs();
	}
	
	/**
	 * Copies zis into outputFile when a name is given and writeToFile is on, and reports each
	 * chunk. Returns false when there is no file name and streaming is off, or when the target may
	 * not be written. Otherwise it returns true, also when only the listener received the data.
	 */
	boolean writeStreamToFile(String outputFile, String logicalFileName, InputStream zis,	long modTime, int logicalIndex, boolean resetFile) throws IOException, CryptoException4
	{
		// Don't write folders to file
		if ((outputFile.equals("")) && (!streaming))
		{
			return false;
		}

		OutputStream fos = null;
		if (!outputFile.equals("") &&  writeToFile)
		{
			// Canonical paths are compared so that relative or differently spelled names for the
			// archive itself are caught too.
			if (!archivePath.equals("") && (new File(outputFile).getCanonicalPath().equals(new File(archivePath).getCanonicalPath())))
			{
				// huge risk of data corruption
				throw new IOException("Archive may not be overwritten when decompressing.");
			}

			String[] outputFileWrap = new String[1];
			outputFileWrap[0] = outputFile; 
			if (!prepareOutputFile(outputFileWrap, logicalIndex, resetFile))
			{
				return false;
			}
			outputFile = outputFileWrap[0]; 
			// resetFile is the append flag: true appends to the existing file, false starts it
			// empty.
			fos = new BufferedOutputStream(new FileOutputStream(outputFile, resetFile));
		}

		try
		{
			byte[] decompressBuffer = new byte[bufferSize];
			int numBytesDecompressedTotal = 0;
			int totalBytesExpected = 0;
			// The expected length is available() taken before any read, so the check only fits
			// streams whose available() gives the whole remaining length.
			if (checkEof)
			{
				totalBytesExpected = zis.available();  
			}
			int readCount = 0; 
			while ((readCount = zis.read(decompressBuffer, 0, decompressBuffer.length)) > 0)
			{
				// After an abort the rest of the stream is still read, but nothing is counted,
				// reported or written.
				if (!aborted)
				{
					// For a Timestamped stream, unless the subclass reports byte counts, progress
					// is the stream's getTimeMillis() value instead of a running sum.
					if (zis instanceof Timestamped && !supportsByteCount())
					{
						processedBytes = ((Timestamped)zis).getTimeMillis();
					}
					else
					{
						processedBytes += readCount;
					}
					// Only in streaming mode does the listener get the data itself; otherwise it
					// sees the counters with a null buffer.
					if (streaming)
					{
						notifyProgress(decompressBuffer, readCount, logicalFileName, processedBytes);
					}
					else
					{
						notifyProgress(null, 0, logicalFileName, processedBytes);
					}
					
					
					numBytesDecompressedTotal += readCount;
					if (fos != null) 
					{
						fos.write(decompressBuffer, 0, readCount);
					}
					sleep(0);
				}
			} 
			if ((totalBytes == 0)) 
			{
				// append last 100%, regardless of throughput
				notifyProgress(emptyBytes, logicalFileName, 0, 100);
			}
			if (checkEof && !aborted)
			{
				// The listener may ignore the mismatch; otherwise error 156 ends the copy.
				if (numBytesDecompressedTotal != totalBytesExpected)
				{
					boolean[] ignore = { false };
					String message = "Unexpected EOF in archive.";
					notifyError(message, 156, logicalIndex,  outputFile, ignore);
					if (!ignore[0])
					{
						fail(156, message);
					}
				}
			}
		}
		catch (Exception zipex)
		{
			// The file is closed before handleException, which always throws, so the handle is not
			// left open.
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			} catch (Exception ignored) {}
			handleException(zipex);
		}

		try
		{
			// Gzip and zip entry streams are left open; closing a java.util.zip.ZipInputStream
			// would also close the stream it reads from.
			if (!(zis instanceof GzipHeaderInputStream) && !(zis instanceof java.util.zip.ZipInputStream))
			{
				zis.close();
			}
		}
		catch (CryptoException4 sdrex)
		{
		  try
      {
        if (fos != null)
        {
          fos.close();
        }
      } catch (Exception ignored) {}

			// Anything other than a checksum error is rethrown.
			if (sdrex.getErrorCode() != 127)
			{
				throw sdrex;
			}
			else if  (!aborted)
			{
				handleError("The CRC checksum is incorrect.", 127, logicalIndex, outputFile);
			}
		}
		
		if (!outputFile.equals("") &&  writeToFile)
		{
			fos.close();
			// A partial file from an aborted copy is deleted when deleteOnAbort is on, which is
			// the default.
			if (aborted && deleteOnAbort) 
			{
				try
				{
					File tempFile = new File(outputFile);
					tempFile.delete();
				}
				catch (Exception ignored)
				{
				}
			}
			else

				if (preserveModifiedTime) 
				{
					try 
					{
						File tempFile = new File(outputFile);
						if (!tempFile.setLastModified(modTime))
						{
							handleError("Unable to set file date.", 128, logicalIndex, outputFile);
						}
					} 
					catch (Exception e)
					{
						handleError("Unable to set file date.", 128, logicalIndex, outputFile);
					}
				}
		}
		return true;
	}

	/**
	 * For a flag query, each known key returns its current value as text. Otherwise it stores the
	 * new value and returns an empty string. Unknown keys go to the base class.
	 */
	@Override
	protected String handleConfigProperty(KeyValueOption cv) throws CryptoException4
	{
		if (cv.matches("encoding"))
		{
			if (cv.isFlag())
			{
				return encoding;
			}
			else
			{
				setEncoding(cv.getValue());
				return "";
			}
		}
		else

			if (cv.matches("overwritereadonlyfiles"))
			{
				if (cv.isFlag())
				{
					return "" + overwriteReadonlyFiles;
				}
				else
				{
					overwriteReadonlyFiles = cv.getBoolean();
					return "";
				}
			}
			else

				if (cv.matches("DeleteOnAbort"))
				{
					if (cv.isFlag())
					{
						return "" + deleteOnAbort;
					}
					else
					{
						deleteOnAbort = cv.getBoolean();
						return "";
					}
				}

				else
					if (cv.matches("CloseStreamAfterCompress"))
					{
						if (cv.isFlag())
						{
							return "" + closeStreamAfterCompress;
						}
						else
						{
							closeStreamAfterCompress = cv.getBoolean();
							return "";
						}
					}
					else
						if (cv.matches("CloseStreamAfterExtract"))
						{
							if (cv.isFlag())
							{
								return "" + closeStreamAfterExtract;
							}
							else
							{
								closeStreamAfterExtract = cv.getBoolean();
								return "";
							}
						}
						else
						if (cv.matches("WriteToFile"))
						{
							if (cv.isFlag())
							{
								return "" + writeToFile;
							}
							else
							{
								writeToFile = cv.getBoolean();
								return "";
							}
						}
						else
						if (cv.matches("PreserveModifiedTime"))
						{
							if (cv.isFlag())
							{
								return "" + preserveModifiedTime;
							}
							else
							{
								preserveModifiedTime = cv.getBoolean();
								return "";
							}
						}
						else
              if (cv.matches("fileHashAlgorithm"))
              {
                if (cv.isFlag())
                {
                  return "" + fileHashAlgorithm;
                }
                else
                {
                  // Unlike the other keys, the raw value is stored here.
                  fileHashAlgorithm = cv.getRawValue();
                  return "";
                }
              }
              else
		    return super.handleConfigProperty(cv);
	}
	
  /**
   * The percentage is 100 * processed / total in long arithmetic, so 2048 of 8192 bytes gives 25;
   * it stays 0 when totalBytes is 0.
   */
  public void notifyProgress(byte[] buffer, int readCount, String logicalFileName, long processedBytes)
  {
    long percentCompleted = 0;
    if (totalBytes != 0)
    {
    	percentCompleted = 100L * processedBytes / totalBytes;
    }
  	// readCount 0 is tested first, so the null buffer from the non-streaming path is never
  	// dereferenced. A partial chunk is copied into an array of exactly readCount bytes so the
  	// listener sees no stale data.
  	if ((readCount == 0) || (readCount >= buffer.length))
  	{
  		notifyProgress(buffer, logicalFileName, processedBytes, (int)percentCompleted);
  	}
  	else
  	{
  		byte[] ncb = new byte[readCount]; 
  		System.arraycopy(buffer, 0, ncb, 0, readCount);
  		notifyProgress(ncb, logicalFileName, processedBytes, (int)percentCompleted);
  	}
  }

	
	protected void notifyProgress(byte[] buffer, String logicalFileName, long processedBytes, int completed)
	{
		if (listener != null)
		{
			listener.onPartData(buffer, logicalFileName, processedBytes, completed);
		}
	}
	
	/**
	 * The listener's onHeaders may change fileWrap[0] to rename the target and result[0] to allow
	 * or refuse overwriting.
	 */
	public void confirmOverwrite(String[] fileWrap,  boolean[] result)
	{
		if (listener != null)
		{
			listener.onHeaders(fileWrap, result);
		}
	}
	  
	  /**
	   * result[0] is the ignore flag; the listener sets it to let the operation continue past the
	   * error.
	   */
	  public void notifyError(String message, int code, int index, String fileName,  boolean[] result)
	  {
	    if (listener != null)
	    {
	    	listener.onError(message, code, index,  fileName, result);
	    }
	  }

	  public void notifyPrompt(int reason,  boolean[] result)
	  {
	    if (listener != null)
	    {
	      listener.onProgress(reason, result);
	    }
	  }

	
	public void notifyStep(int newStep)
	{
		if (listener != null)
		{
			listener.onStatus(newStep);
		}
	}
	
	protected String toNativePath(String sourcePath)
	{
		// Convert slash/backslash
		return sourcePath.replace('/', separatorChar);
	}
	
	/**
	 * Everything up to the last colon is dropped, then separators become slashes; on Windows,
	 * C:\dir\a.txt becomes /dir/a.txt.
	 */
	protected String toArchivePath(String sourcePath)
	{
		// Remove drive
		int tmp = sourcePath.lastIndexOf(':');
		if (tmp != -1)
		{
			sourcePath = sourcePath.substring(tmp+1);
		}
		
		// Convert slash/backslash
		return sourcePath.replace(separatorChar, '/');
	}
	
	/**
	 * Examples: /a.txt gives /, a.txt gives an empty string, and dir/a.txt gives dir; both slash
	 * and backslash count as separators.
	 */
	protected String getParentPath(String path)
	{
		int index = lastSeparatorIndex(path); 
		if (index == 0)
		{
			// If absolute form, return just the root character.
			return path.substring(0, 1);
		} 
		else
			if (index == -1) 
			{
				return "";
			} 
			else
			{
				if ((index > 1) && (path.charAt(index - 1) == ':'))
				{
					// Return the ROOT on Windows: e.g. "D:\" instead of "D:"
					return path.substring(0, index + 1);
				}
				return path.substring(0, index);
			}
	}

	/**
	 * dir\a.txt and dir/a.txt both give a.txt, and a path ending in a separator gives an empty
	 * string.
	 */
	protected String getFileName(String path)
	{
		int index = lastSeparatorIndex(path);
		if (index == -1)
		{
			return path;
		} else {
			return path.substring(index + 1);
		}
	}
	
	/**
	 * Returns the later of the last backslash and the last slash, or -1 when neither occurs.
	 */
	protected int lastSeparatorIndex(String filename)
	{
		int lastBack = filename.lastIndexOf('\\');
		int lastForward = filename.lastIndexOf('/');
		if (lastBack > lastForward)
		{
			lastForward = lastBack;
	
		}
		return lastForward;
	}

  /**
   * Subclasses that return true make writeStreamToFile sum read counts even for Timestamped
   * streams.
   */
  protected boolean supportsByteCount()
  {
    return false;
  }

}
