/*
 * Supplies the shared machinery for archive tasks: option fields with a busy guard, error routing,
 * output-file preparation, and the loop that copies one entry's stream to disk and to a listener.
 * prepareOutput readies the archive path before a run. copyStream later writes each extracted
 * entry, reports progress through notifyData, and consults the listener through notifyOverwrite
 * and notifyError. Recoverable problems go through confirmOrThrow, where the listener may set a
 * boolean out-value to continue; otherwise a ServiceException is thrown. Setters that change the
 * output refuse with code 125 while state is 2 or 3, and subclasses supply closeStream.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ArchiveTask2 extends ExpectRecorder {
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_READ = 1;
	protected static final int STATE_WRITE = 2;
	protected static final int STATE_DONE = 3;
	protected long position;
	/**
	 * Holds one of the STATE_ constants; isBusy treats values 2 and 3 as busy.
	 */
	protected int state;
	protected String encoding;
	protected boolean aborted;
	protected boolean deleteOnAbort;
	protected boolean closeAfterCompress;
	protected boolean closeAfterExtract;
	protected boolean writeToFile;
	protected boolean preserveModTime;
	protected OutputStream outputStream;
	protected InputStream inputStream;
	protected boolean checkEof;
	protected String fileHashAlgorithm;
	/**
	 * Chunk size for the copy loop in copyStream.
	 */
	protected static int BUFFER_SIZE = 4096;
	ResultSink2 listener;
	protected static final char ARCHIVE_SEPARATOR = '/';
	protected static char NATIVE_SEPARATOR = File.separatorChar;
	protected static boolean UNIX_SEPARATOR = ('/' == NATIVE_SEPARATOR);
	protected boolean confirmByDefault;
	protected boolean ignoreErrors;
	protected boolean overwriteReadOnly;
	/**
	 * setCompressionLevel keeps this within 0 to 6; it starts at 4.
	 */
	protected int compressionLevel;
	protected boolean streamingEnabled;
	protected long bytesProcessed;
	/**
	 * Zero means the total is unknown: progress stays at 0 percent, and copyStream sends a final
	 * empty notification at 100.
	 */
	protected long totalSize;
	protected String outputFile;
	protected boolean isBusy() {
		return (this.state == 2 || this.state == 3);
	}
	public ArchiveTask2(Object source) {
		super(source);
		this.position = 0L;
		this.state = 0;
		this.encoding = "";
		this.aborted = false;
		this.deleteOnAbort = true;
		this.closeAfterCompress = true;
		this.closeAfterExtract = true;
		this.writeToFile = true;
		this.preserveModTime = true;
		this.outputStream = null;
		this.inputStream = null;
		this.checkEof = false;
		this.fileHashAlgorithm = "";
		this.listener = null;
		this.confirmByDefault = true;
		this.ignoreErrors = false;
		this.overwriteReadOnly = false;
		this.compressionLevel = 4;
		this.streamingEnabled = false;
		this.bytesProcessed = 0L;
		this.totalSize = 0L;
		this.outputFile = "";
		setTimeoutValue(0);
	}
	protected int getFileAttributes(File file, boolean isDirectory) {
		return computeAttributes(file, isDirectory, true);
	}
	protected int getFileAttributes(File file) {
		return computeAttributes(file, false, false);
	}
	/**
	 * Builds a bit set: 0x10 for a directory, 0x2 for hidden and 0x1 when not writable, so a
	 * hidden read-only file gives 0x3. When knownType is false, the directory flag comes from the
	 * file system instead of the argument.
	 */
	protected int computeAttributes(File file, boolean isDirectory, boolean knownType) {
		int attributes = 0;
		if (!knownType)
			isDirectory = file.isDirectory();
		if (isDirectory)
			attributes |= 0x10;
		if (file.isHidden())
			attributes |= 0x2;
		if (!file.canWrite())
			attributes |= 0x1;
		return attributes;
	}
	protected void applyAttributes(File file, int attributes) throws IOException {
		// Only the read-only bit is applied; the hidden and directory bits are ignored.
		if ((attributes & 0x1) != 0)
			file.setReadOnly();
	}
	public boolean getWriteToFile() {
		return this.writeToFile;
	}
	public void setWriteToFile(boolean writeToFile) {
		this.writeToFile = writeToFile;
	}
	public String getFileHashAlgorithm() {
		return this.fileHashAlgorithm;
	}
	public void setFileHashAlgorithm(String fileHashAlgorithm) {
		this.fileHashAlgorithm = fileHashAlgorithm;
	}
	/**
	 * Always throws, so code after a call runs only when no error was raised.
	 */
	protected void throwError(int code, String message) throws ServiceException {
		clearState();
		throw new ServiceException(code, message);
	}
	protected void throwUnspecified() throws ServiceException {
		clearState();
		throw new ServiceException(0, "Unspecified error.");
	}
	/**
	 * A ServiceException passes through unchanged; other exceptions are wrapped.
	 */
	protected void rethrow(Exception e) throws ServiceException {
		clearState();
		if (e instanceof ServiceException)
			throw (ServiceException)e;
		throw new ServiceException(e);
	}
	protected void confirmAction(String message, int code, int index, String name) throws ServiceException {
		confirmOrThrow(message, code, index, name, false);
	}
	/**
	 * The out-value starts as ignoreErrors or defaultAssume, the listener may change it, and a
	 * false result throws. With no listener and ignoreErrors set, the error is passed over
	 * silently.
	 */
	protected void confirmOrThrow(String message, int code, int index, String name, boolean defaultAssume) throws ServiceException {
		boolean[] assume = new boolean[1];
		assume[0] = (this.ignoreErrors || defaultAssume);
		notifyError(message, code, index, name, assume);
		if (!assume[0])
			throw new ServiceException(code, message);
	}
	private void clearState() {}
	protected void setInput(byte[] data) throws ServiceException {
		if (isBusy())
			throwError(125, "Component is busy.");
		// When the state is not idle, the previous stream is closed before the new input is
		// installed.
		resetState();
		this.inputStream = new ByteArrayInputStream(data);
		this.outputFile = "";
	}
	/**
	 * Close failures are ignored so that the state still returns to idle.
	 */
	protected void resetState() {
		if (this.state != 0)
			try {
				closeStream();
			} catch (IOException iOException) {}
		this.state = 0;
	}
	protected abstract void closeStream() throws IOException;
	@Override
	public void setInterrupt(boolean interrupt) {
		// Closes the stream under the same guard as the base class (not yet marked started by
		// toggleFinished); close failures are swallowed.
		if (interrupt && !this.started)
			try {
				closeStream();
			} catch (Exception exception) {}
		super.setInterrupt(interrupt);
	}
	public int getCompressionLevel() {
		return this.compressionLevel;
	}
	/**
	 * Out-of-range levels are clamped, e.g. -3 becomes 0 and 9 becomes 6.
	 */
	public void setCompressionLevel(int level) throws ServiceException {
		this.compressionLevel = level;
		if (this.compressionLevel < 0)
			this.compressionLevel = 0;
		if (this.compressionLevel > 6)
			this.compressionLevel = 6;
	}
	public boolean isIgnoreErrors() {
		return this.ignoreErrors;
	}
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}
	public void setStreamingEnabled(boolean streamingEnabled) throws ServiceException {
		if (isBusy())
			throwError(125, "Component is busy.");
		this.streamingEnabled = streamingEnabled;
	}
	public boolean getStreamingEnabled() {
		return this.streamingEnabled;
	}
	protected void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setOutputFile(String outputFile) throws ServiceException {
		if (isBusy())
			throwError(125, "Component is busy.");
		this.outputFile = outputFile;
	}
	public String getOutputFile() {
		return this.outputFile;
	}
	/**
	 * Only sets a flag. copyStream then drains its input without writing and may delete the
	 * partial file, and prepareOutput clears the flag for the next run.
	 */
	public void abort() throws ServiceException {
		this.aborted = true;
	}
	/**
	 * path is an in/out array, and the listener may replace path[0] with another name. Returns
	 * whether the file is to be written; when append is false, an approved file is truncated to
	 * zero length here.
	 */
	boolean prepareOutputFile(String[] path, int index, boolean append) throws IOException, ServiceException {
		int attributes = 0;
		String original = path[0];
		boolean overwrite = false;
		if (!(new File(path[0])).exists())
			overwrite = true;
		else {
			boolean[] confirm = new boolean[1];
			confirm[0] = this.confirmByDefault;
			notifyOverwrite(path, confirm);
			// A renamed target counts as approved even when confirm is false, e.g. when the
			// listener turns a.txt into a(1).txt.
			overwrite = (!original.equals(path[0]) || confirm[0]);
		}
		File file = new File(path[0]);
		// An existing read-only file is deleted when overwriteReadOnly is set; otherwise it is
		// skipped after confirmAction, which may throw.
		if (file.exists() && overwrite)
			if (!file.canWrite())
				if (this.overwriteReadOnly) {
					file.delete();
				} else {
					overwrite = false;
					confirmAction("File " + path[0] + " exists and is readonly.", 112, index, path[0]);
				}
		if (overwrite) {
			if (!append)
				try {
					(new FileOutputStream(path[0])).close();
				} catch (IOException e) {
					confirmAction("Unable to write file: " + ServiceException.messageOf(e), 112, index, path[0]);
					return false;
				}
		}
		return overwrite;
	}
	protected boolean prepareOutput() throws IOException, ServiceException {
		if (isBusy())
			throwError(125, "Component is busy.");
		this.bytesProcessed = 0L;
		this.aborted = false;
		// With no archive file, the run needs either an output stream or streaming, or it fails
		// with error 119.
		if (this.outputFile.equals("")) {
			if (this.outputStream == null && !this.streamingEnabled)
				throwError(119, "No output would be produced. Specify an archive or enable streaming.");
			return true;
		}
		try {
			String[] path = new String[1];
			path[0] = this.outputFile;
			createParentDirs(this.outputFile);
			boolean overwrite = prepareOutputFile(path, 0, false);
			this.outputFile = path[0];
			// Directories are created again because the listener may have redirected path[0]
			// elsewhere.
			if (overwrite)
				createParentDirs(this.outputFile);
			return overwrite;
		} catch (IOException e) {
			rethrow(e);
			return false;
		}
	}
	/**
	 * Relies on getDirectory, so "C:\dir\f" yields "C:\dir", a root-level "/f" yields "/", and a
	 * bare name yields nothing to create.
	 */
	protected void createParentDirs(String path) throws ServiceException {
		String d = getDirectory(path);
		if (d == null || d.length() == 0)
			return;
		if (!(new File(d)).exists() && !makeDirs(d))
			throwError(113, "Failed to create necessary directories.");
	}
	private boolean makeDirs(String path) {
		return (new File(path)).mkdirs();
	}
	/**
	 * Copies one entry from source to path and, when streaming, to the listener. Returns false
	 * when there is neither a path nor streaming, or when prepareOutputFile declines the file;
	 * otherwise returns true.
	 */
	boolean copyStream(String path, String filename, InputStream source, long time, int index, boolean append) throws IOException, ServiceException {
		if (path.equals("") && !this.streamingEnabled)
			return false;
		int fileSize = 0;
		OutputStream out = null;
		if (!path.equals("") && this.writeToFile) {
			// Comparing canonical paths stops an entry from being extracted over the archive that
			// is being read.
			if (!this.outputFile.equals("") && (new File(path)).getCanonicalPath().equals((new File(this.outputFile)).getCanonicalPath()))
				throw new IOException("Archive may not be overwritten when decompressing.");
			String[] pathBuf = new String[1];
			pathBuf[0] = path;
			if (!prepareOutputFile(pathBuf, index, append))
				return false;
			path = pathBuf[0];
			out = new FileOutputStream(path, append);
		}
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			int expectedEof = 0;
			if (this.checkEof)
				expectedEof = source.available();
			while ((bytesRead = source.read(buffer, 0, buffer.length)) > 0) {
				// After an abort the rest of the input is drained without being processed.
				if (this.aborted)
					continue;
				// A LongSource reports the running total itself unless a subclass overrides
				// supportsLength to return true.
				if (source instanceof LongSource && !supportsLength()) {
					this.bytesProcessed = ((LongSource)source).nextLong();
				} else {
					this.bytesProcessed += bytesRead;
				}
				if (this.streamingEnabled) {
					reportProgress(buffer, bytesRead, filename, this.bytesProcessed);
				} else {
					reportProgress(null, 0, filename, this.bytesProcessed);
				}
				fileSize += bytesRead;
				if (out != null)
					out.write(buffer, 0, bytesRead);
				waitFor(0);
			}
			if (this.totalSize == 0L)
				notifyData(ByteConstants.EMPTY_BYTES, filename, 0L, 100);
			// A size mismatch is ignored after an abort, because drained bytes are not added to
			// fileSize.
			if (this.checkEof && fileSize != expectedEof && !this.aborted) {
				boolean[] rethrow = new boolean[1];
				rethrow[0] = false;
				String message = "Unexpected EOF in archive.";
				notifyError(message, 156, index, path, rethrow);
				if (!rethrow[0])
					throwError(156, message);
			}
		} catch (Exception e) {
			try {
				if (out != null)
					out.close();
			} catch (Exception exception) {}
			rethrow(e);
		}
		try {
			// Gzip and zip input streams are left open. For other sources, a ServiceException with
			// code 127 from close is handled as a CRC mismatch.
			if (!(source instanceof GzipInputStream) && !(source instanceof java.util.zip.ZipInputStream))
				source.close();
		} catch (ServiceException e) {
			try {
				if (out != null)
					out.close();
			} catch (Exception exception) {}
			// Codes other than 127 propagate, and a CRC mismatch is confirmed with the listener
			// unless the run was aborted.
			if (e.getCode() != 127)
				throw e;
			if (!this.aborted)
				confirmAction("The CRC checksum is incorrect.", 127, index, path);
		}
		// This is the same condition under which out was opened, so out is not null here.
		if (!path.equals("") && this.writeToFile) {
			out.close();
			// An aborted run deletes the partial file when deleteOnAbort is set. Otherwise the
			// entry's time is applied, and a failure is reported as code 128.
			if (this.aborted && this.deleteOnAbort) {
				try {
					(new File(path)).delete();
				} catch (Exception exception) {}
			} else if (this.preserveModTime) {
				try {
					if (!(new File(path)).setLastModified(time))
						confirmAction("Unable to set file date.", 128, index, path);
				} catch (Exception e) {
					confirmAction("Unable to set file date.", 128, index, path);
				}
			}
		}
		return true;
	}
	@Override
	protected String processProperty(ConfigOption option) throws ServiceException {
		if (option.matchesName("encoding")) {
			if (option.isValueless())
				return this.encoding;
			setEncoding(option.getValue());
			return "";
		}
		if (option.matchesName("overwritereadonlyfiles")) {
			if (option.isValueless())
				return "" + this.overwriteReadOnly;
			this.overwriteReadOnly = option.getBoolean();
			return "";
		}
		if (option.matchesName("DeleteOnAbort")) {
			if (option.isValueless())
				return "" + this.deleteOnAbort;
			this.deleteOnAbort = option.getBoolean();
			return "";
		}
		if (option.matchesName("CloseStreamAfterCompress")) {
			if (option.isValueless())
				return "" + this.closeAfterCompress;
			this.closeAfterCompress = option.getBoolean();
			return "";
		}
		if (option.matchesName("CloseStreamAfterExtract")) {
			if (option.isValueless())
				return "" + this.closeAfterExtract;
			this.closeAfterExtract = option.getBoolean();
			return "";
		}
		if (option.matchesName("WriteToFile")) {
			if (option.isValueless())
				return "" + this.writeToFile;
			this.writeToFile = option.getBoolean();
			return "";
		}
		if (option.matchesName("PreserveModifiedTime")) {
			if (option.isValueless())
				return "" + this.preserveModTime;
			this.preserveModTime = option.getBoolean();
			return "";
		}
		if (option.matchesName("fileHashAlgorithm")) {
			if (option.isValueless())
				return "" + this.fileHashAlgorithm;
			this.fileHashAlgorithm = option.getRawValue();
			return "";
		}
		return super.processProperty(option);
	}
	public void reportProgress(byte[] buffer, int bytesRead, String file, long bytesProcessed) {
		// Percent is 100 × processed / total, e.g. 2048 of 8192 bytes gives 25.
		long percentCompleted = 0L;
		if (this.totalSize != 0L)
			percentCompleted = 100L * bytesProcessed / this.totalSize;
		// A short read is copied into an exact-length array so the listener sees no stale bytes. A
		// full buffer, or a null one with zero length, is passed as it is.
		if (bytesRead != 0 && bytesRead < buffer.length) {
			byte[] data = new byte[bytesRead];
			System.arraycopy(buffer, 0, data, 0, bytesRead);
			notifyData(data, file, bytesProcessed, (int)percentCompleted);
		} else {
			notifyData(buffer, file, bytesProcessed, (int)percentCompleted);
		}
	}
	protected void notifyData(byte[] data, String message, long processed, int percentCompleted) {
		// With no listener, notifications are dropped.
		if (this.listener != null)
			this.listener.onBlob(data, message, processed, percentCompleted);
	}
	public void notifyOverwrite(String[] strings, boolean[] overwrite) {
		if (this.listener != null)
			this.listener.onStrings(strings, overwrite);
	}
	public void notifyError(String message, int errCode, int archiveIndex, String entryName, boolean[] ignoreAll) {
		if (this.listener != null)
			this.listener.onRange(message, errCode, archiveIndex, entryName, ignoreAll);
	}
	public void notifyPrompt(int entryNumber, boolean[] supportsHierarchy) {
		if (this.listener != null)
			this.listener.onFlags(entryNumber, supportsHierarchy);
	}
	public void notifyStep(int fileNum) {
		if (this.listener != null)
			this.listener.onCode(fileNum);
	}
	protected String toNativeSeparators(String filename) {
		return filename.replace('/', NATIVE_SEPARATOR);
	}
	protected String toArchiveSeparators(String filename) {
		// Text up to the last colon is dropped, so on Windows "C:\dir\f.txt" becomes "\dir\f.txt"
		// and then "/dir/f.txt".
		int colon = filename.lastIndexOf(':');
		if (colon != -1)
			filename = filename.substring(colon + 1);
		return filename.replace(NATIVE_SEPARATOR, '/');
	}
	protected String getDirectory(String path) {
		int i = lastSeparatorIndex(path);
		// A separator at index 0 keeps the root, and one just after a drive colon is kept too, so
		// "C:\f" gives "C:\".
		if (i == 0)
			return path.substring(0, 1);
		if (i == -1)
			return "";
		if (i > 1 && path.charAt(i - 1) == ':')
			return path.substring(0, i + 1);
		return path.substring(0, i);
	}
	protected String getBaseName(String path) {
		// Either separator counts, so "a/b\c" gives "c".
		int i = lastSeparatorIndex(path);
		if (i == -1)
			return path;
		return path.substring(i + 1);
	}
	protected int lastSeparatorIndex(String path) {
		// Returns the later of the last '\' and the last '/', or -1 when neither occurs.
		int i1 = path.lastIndexOf('\\');
		int i2 = path.lastIndexOf('/');
		if (i1 > i2)
			i2 = i1;
		return i2;
	}
	/**
	 * When a subclass returns true, copyStream adds the bytes read instead of taking the
	 * LongSource figure.
	 */
	protected boolean supportsLength() {
		return false;
	}
}
