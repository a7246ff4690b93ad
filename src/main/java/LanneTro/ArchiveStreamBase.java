package LanneTro;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common base for streaming archive extractor and compressor classes.
 */
abstract class ArchiveStreamBase extends MimeBase2 {
    /**
     * Counts bytes in its own right; the copy loop in extractStream updates bytesProcessed, not
     * this field.
     */
    protected long processedBytes = 0;
    /**
     * State 2 and 3 mean busy; closeStreams puts it back to 0 after calling finish.
     */
    protected int state = 0;
    protected String encoding = "";

    /**
     * Returns true if the component is busy.
     */
    protected boolean isBusy() {
        // Setters that change inputs call fail with code 125 when this is true, so settings cannot
        // change under a running operation.
        return (state == 2) || (state == 3);
    }

    /** true if the current process has been aborted */
    protected boolean aborted = false;

    /** delete file on abort */
    protected boolean deleteOnAbort = true;

    protected boolean closeStreamAfterCompress = true;

    protected boolean closeStreamAfterExtract = true;

    /** Set this property to false if you don't want to create files when
     * extracting the archive. */
    protected boolean writeToFile = true;

    /** set to true to preserve file modified time */
    protected boolean preserveModifiedTime = true;

    /**
     * When archivePath is empty, openArchive needs this set, or streaming on, and fails with code
     * 119 otherwise.
     */
    protected OutputStream outputStream = null;

    /** compressed archive data set through setInput */
    protected InputStream inputStream = null;

    /** If true when reading, the number of bytes read is checked against
     * the bytes available before reading. */
    protected boolean verifyLength = false;

    /**
     * String representing name of file hash algorithm to use.
     */
    protected String fileHashAlgorithm = "";

    /** the size in bytes to read or write from input/output streams */
    protected static int bufferSize = 4096;

    /** receives progress, file name, error, warning and status callbacks */
    ReservedInterface listener = null;

    /** Depending on unix / win, either this is '/' or '\\' */
    protected static char fileSeparator = java.io.File.separatorChar;
    /**
     * Fixed once at class load from the platform separator.
     */
    protected static boolean unixSeparator = ('/' == fileSeparator);

    /** set to true to allow renaming of files on collision. True by default */
    protected boolean renameAllowed = true;

    /**
     * When true, reported errors are skipped by default. False by default.
     */
    protected boolean overwriteAll = false;

    /**
     * Set to true to allow the component to overwrite existing
     * readonly files when extracting an archive. False by default.
     */
    protected boolean overwriteReadonlyFiles = false;

    /** the compression level, 0 is no compresssion, 6 is max */
    protected int compressionLevel = 4;

    /** toggles between stream and file compress/decompress */
    protected boolean streaming = false;

    /** number of bytes processed so far */
    protected long bytesProcessed = 0;
    /** this is the total on the process underway */
    protected long totalSize = 0;

    /** the file or dir to be compressed/decompressed */
    protected String archivePath = "";

    /**
     * The timeout is set to 0 before any subclass code runs.
     */
    public ArchiveStreamBase(Object instance) {
        super(instance);
        setRetryCount(0);
    }

    /**
     * Returns file attributes for the given File object.
     */
    protected int getFileAttributes(File file, boolean isDirectory) {
        return getFileAttributes(file, isDirectory, true);
    }

    /**
     * Returns file attributes for a given file object.
     * @param isDirectory If <code>true</code> the provided
     *   {@link File} instance will be considered a directory object. This helps
     *   to avoid potential file system round-trips.
     */
    protected int getFileAttributes(File file, boolean isDirectory, boolean isDirectorySpecified) {
        // Bit values: 0x10 directory, 2 hidden, 1 read-only. A writable, visible plain file gives
        // 0.
        int attr = 0;
        // Only asks the file system about directories when the caller did not say, which saves a
        // round trip.
        if (!isDirectorySpecified) isDirectory = file.isDirectory();
        // attribute bits: 0x10 directory, 2 hidden, 1 readonly
        if (isDirectory) {
            attr |= 0x10;
        }
        if (file.isHidden()) {
            attr |= 2;
        }
        if (!file.canWrite()) {
            attr |= 1;
        }
        return attr;
    }

    protected void fail(int errCode, String errStr)
        throws PgpException {
        // reset is called before throwing, so any cleanup happens on every failure path.
        reset();
        throw new PgpException(errCode, errStr);
    }

    protected void fail(Exception e)
        throws PgpException {
        reset();
        // A PgpException is rethrown unchanged to keep its code; any other exception is wrapped.
        if (e instanceof PgpException) {
            throw ((PgpException) e);
        } else {
            throw new PgpException(e);
        }
    }

    protected void reportError(String message, int code, int id, String name)
        throws PgpException {
        handleError(message, code, id, name, false);
    }

    /** fires the error event and throws unless the error is to be skipped */
    protected void handleError(String message, int code, int id, String name, boolean hidden)
        throws PgpException {
        // A one-element array lets the listener change skip in place; it starts true when
        // overwriteAll or hidden is set.
        boolean[] skip = new boolean[1];
        skip[0] = overwriteAll || hidden;
        fireError(message, code, id, name, skip);
        if (!skip[0]) {
            throw new PgpException(code, message);
        }
    }

    private void reset() {
    }

    /** sets value of inputStream
     * @param i contains compressed archive data
     */
    protected void setInput(byte[] i)
        throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        // Any operation still open is finished before the new input replaces the stream.
        closeStreams();

        inputStream = new ByteArrayInputStream(i);
        // Clearing the path makes byte-array input and file input mutually exclusive.
        archivePath = "";
    }

    /** closes any streams that may be opened due to streaming archive compression/extraction */
    protected void closeStreams() {
        // finish the current operations

        if (state != 0) {
            try {
                // Failures while finishing are ignored so that state is still reset to 0.
                finish();
            } catch (IOException e) {
                // do-nothing
            }
        }
        // reset state
        state = 0;
    }

    /** override this to implement closing streams associated with archive operations */
    abstract protected void finish()
        throws IOException;

    /** Finishes the pending operation when silent is set, then delegates
     * to the base class.
     */
    @Override
    public void onClose(boolean silent) {
        // Once the object is disposed, finish is not called again.
        if (silent && !finished) {
            try {
                finish();
            }
            catch (Exception ex) {
                // do nothing
            }
        }
        super.onClose(silent);
    }

    /** gets the compression level */
    public int getCompressionLevel() {
        return this.compressionLevel;
    }

    /**
     * Sets the compression level, limited to the range 0 to 6.
     */
    public void setCompressionLevel(int i)
        throws PgpException {
        // Values are clamped rather than rejected: -3 becomes 0 and 9 becomes 6.
        this.compressionLevel = i;
        if (this.compressionLevel < 0) {
            this.compressionLevel = 0;
        }
        if (this.compressionLevel > 6) {
            this.compressionLevel = 6;
        }
    }

    /**
     * Sets whether reported errors are skipped by default. False by default.
     */
    public void setOverwriteAll(boolean overwriteAll) {
        this.overwriteAll = overwriteAll;
    }

    /**
     * Set to true to have the component use streams instead of files.
     * False by default.
     */
    public void setStreaming(boolean toggle)
        throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        this.streaming = toggle;
    }

    /** returns whether streaming is on or off */
    public boolean isStreaming() {
        return streaming;
    }

    /** sets the char encoding used in character processing */
    protected void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** sets archive path which will be compressed/decompressed to or from
     * @param archivePath is the dir/file to be compressed to or decompressed from */
    public void setArchivePath(String archivePath)
        throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }
        this.archivePath = archivePath;
    }

    /** @return the archivePath */
    public String getArchivePath() {
        return this.archivePath;
    }

    /**
     * If the file already exists, fires the file name change event so the
     * implementer can rename it or allow it to be overwritten.
     *
     * If the file is readonly, it is deleted when overwriteReadonlyFiles is
     * set, else an error is reported.
     *
     * Unless appending, the file is then created or emptied.
     */
    boolean prepareOutputFile(String[] fileName, int id, boolean append)
        throws IOException, PgpException {
        boolean shouldWrite = true;
        String originalFileName = fileName[0];
        // A file that does not exist is written with no prompt.
        if (!new File(fileName[0]).exists()) {
            shouldWrite = true;
        } else {
            boolean[] allowRename = new boolean[1];
            allowRename[0] = renameAllowed;
            // The listener may change fileName[0] and the overwrite flag in place.
            fireFileNameChange(fileName, allowRename);
            // Writing goes ahead if the listener renamed the file or allowed overwrite; same name
            // with no permission means skip.
            shouldWrite = !originalFileName.equals(fileName[0]) || allowRename[0];
        }

        // check if the file exists and is readonly
        File dstFile = new File(fileName[0]);
        if (dstFile.exists() && shouldWrite && !dstFile.canWrite()) {
            // we can't write to it at this point
            if (overwriteReadonlyFiles) {
                // The return value of delete is not checked; the file is then recreated below.
                dstFile.delete();
            } else {
                shouldWrite = false;
                // reportError throws unless overwriteAll is set, so this line only returns when
                // errors are skipped.
                reportError("File " + fileName[0] + " exists and is readonly.",
                    112, id, fileName[0]);
            }
        }

        // since we know if we should write the file at this point
        if (shouldWrite && !append) {
            try {
                // we create/empty the file here
                new FileOutputStream(fileName[0]).close();
            } catch (IOException e1) {
                reportError("Unable to write file: " + PgpException.describe(e1),
                    112, id, fileName[0]);
                // Only reached when the error was skipped; returns false so no data is written to
                // the file.
                return false;
            }
        }

        return shouldWrite;
    }

    /** Prepares the archive file for writing. Returns true if it may be
     * written, false if it was skipped, and throws on errors. */
    protected boolean openArchive()
        throws IOException, PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        // Progress counters and the abort flag are reset for each new archive.
        bytesProcessed = 0;
        aborted = false;

        // if we have no archive path and there is not output stream and we
        // are not streaming, then the archivePath must have been set
        // else the program does not know what to do
        if (archivePath.equals("")) {
            if (outputStream == null && !streaming) {
                fail(119, "No output would be produced. Specify an archive or enable streaming.");
            }
            // this indicates that we have an output stream and we don't want to be
            // prompting on non-existent output
            return true; // nothing to do
        }
        // the prompting part
        try {
            boolean result = false;
            String[] fileName = new String[1];
            fileName[0] = archivePath;

            createParentDirs(archivePath);
            result = prepareOutputFile(fileName, 0, false);

            // The listener may have renamed the file, so the chosen name is kept as the new
            // archivePath.
            archivePath = fileName[0];

            if (result) {
                // Parent directories of the chosen name are also ensured when the archive will be written.
                createParentDirs(archivePath);
            }
            return result;

        } catch (IOException e1) {
            // fail() rethrows it as a PgpException
            fail(e1);
            // Never reached, because fail always throws; the compiler needs a return here.
            return false;
        }
    }

    /**
     * Ensures that all parent directories of a path exist, otherwise creates
     * them.
     */
    protected void createParentDirs(String path)
        throws PgpException {
        String parentPath = getParentPath(path);
        // A bare file name has an empty parent, so nothing is created for it.
        if (parentPath != null && parentPath.length() != 0) {
            File parent = new File(parentPath);
            if (!parent.exists()) {
                boolean result = mkdirs2(parentPath);
                if (!result) {
                    fail(113, "Failed to create necessary directories.");
                }
            }
        }
    }

    /**
     * mkdirs returns false when the directories could not all be created; createParentDirs turns
     * that into error 113.
     */
    private boolean mkdirs2(String parentPath) {
        return new File(parentPath).mkdirs();
    }

    /**
     * takes an input stream and outputs an exception if there is a problem
     * and returns true or false depending on whether it was skipped or not
     *
     * @param outputFileName the file name to write to. Can be empty to indicate that it is not writing to file
     */
    boolean extractStream(String outputFileName, String inputFileName, InputStream is, long lmtime, int id, boolean skipped)
        throws IOException, PgpException {
        // With no file name and streaming off, the data has nowhere to go, so the entry counts as
        // skipped.
        if (outputFileName.equals("") && !this.streaming) {
            return false;
        }

        OutputStream out = null;

        if (!outputFileName.equals("") && this.writeToFile) {
            java.io.File f1 = new java.io.File(outputFileName);
            // Canonical paths catch the archive being reached through a different spelling of the
            // same path.
            if (!archivePath.equals("") && f1.getCanonicalPath().equals(new java.io.File(archivePath).getCanonicalPath())) {
                // this is the case where we are trying to decompress an archive over itself
                throw new IOException("Archive may not be overwritten when decompressing.");
            }

            String[] fileName = new String[1];
            fileName[0] = outputFileName;

            // we have to prompt here
            if (!prepareOutputFile(fileName, id, skipped)) {
                return false;
            }

            outputFileName = fileName[0];

            // append to the existing file when requested
            out = new BufferedOutputStream(new FileOutputStream(
                outputFileName, skipped));
        }

        try {
            byte[] inArray = new byte[bufferSize];
            int bytesRead = 0;
            int totalBytesRead = 0;
            int fileSize = 0;
            if (verifyLength) {
                // available() is only an estimate of what can be read without blocking, so
                // verifyLength may report false short reads.
                fileSize = is.available(); // this could potentially cause problems
            }
            // A read returning 0 also ends the loop, the same as end of stream.
            while ((bytesRead = is.read(inArray, 0, inArray.length)) > 0) {
                if (aborted) {
                    // After an abort the rest of the input is still read and thrown away, so the
                    // stream ends at its end.
                    continue;
                } else if (is instanceof Clock && !supportsPosition()) {
                    // here we expect the Clock instance to count
                    // the number of bytes read
                    bytesProcessed = ((Clock) is).currentTime();
                } else {
                    // we just count the number of bytes
                    bytesProcessed += bytesRead;
                }

                if (streaming) {
                    // Data is passed to the listener only when streaming; file mode sends progress
                    // alone.
                    notifyBytes(inArray, bytesRead, inputFileName, bytesProcessed);
                } else {
                    notifyBytes(null, 0, inputFileName, bytesProcessed);
                }

                totalBytesRead += bytesRead;
                if (out != null) {
                    out.write(inArray, 0, bytesRead);
                }
                // fire the status cb function
                waitMillis(0);
            }

            // tell the user that the total size for that operation is zero so it can display a percentage as such
            if (totalSize == 0) {
                // A total of zero would give no percentage, so 100 percent is reported directly.
                this.fireProgress(EMPTY_BYTES, inputFileName, 0, 100);
            }

            // Length is checked only when requested and not aborted; the listener may hide the
            // error by setting hideErrors[0].
            if (verifyLength && totalBytesRead != fileSize && !aborted) {
                boolean[] hideErrors = {false};
                String message = "Unexpected EOF in archive.";
                fireError(message, 156, id, outputFileName, hideErrors);
                if (!hideErrors[0]) {
                    fail(156, message);
                }
            }
        } catch (Exception e1) {
            // remember to close the file first
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ee) {
                }
            }

            // The output file is closed before fail rethrows, so no handle is left open.
            fail(e1);
        }

        // close the input stream unless its owner closes it
        try {
            // These stream types are closed by their owners; closing them here would end the whole
            // archive read.
            if (!(is instanceof GzipInputStream)
                && !(is instanceof java.util.zip.ZipInputStream)) {
                is.close();
            }
        } catch (PgpException oae) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ee) {
                }
            }

            // Code 127 marks a CRC mismatch, which is downgraded to a report; all other codes are
            // rethrown.
            if (!(oae.getCode() == 127)) {
                throw oae;
            }

            // warn the user, no need to notify since it will when the abort flag is set
            if (!aborted) {
                String message = "The CRC checksum is incorrect.";
                reportError(message, 127, id, outputFileName);
            }

            // proceed without an exception
        }

        if (!outputFileName.equals("") && this.writeToFile) {
            // if we are here then it is ok to write to the file
            out.close();
            // A partly written file is deleted after an abort unless deleteOnAbort is off.
            if (aborted && deleteOnAbort) {
                try {
                    new File(outputFileName).delete();
                } catch (Exception ebigo) {
                }
            } else {
                if (preserveModifiedTime) {
                    try {
                        // setLastModified returning false is treated like an exception: both
                        // report code 128.
                        boolean result = new File(
                            outputFileName).setLastModified(lmtime);
                        if (!result) {
                            String message = "Unable to set file date.";
                            reportError(message, 128,
                                id, outputFileName);
                        }
                    } catch (Exception e1) {
                        String message =
                            "Unable to set file date.";
                        reportError(message, 128, id,
                            outputFileName);
                    }
                }
            }
        }

        return true; // the file went ok
    }

    /** Gets or sets the settings handled by this class, else delegates to
     * the base class. */
    @Override
    protected String getConfigProperty(ConfigEntry4 entry)
        throws PgpException {
        // An entry with no value reads the setting; an entry with a value sets it and returns an
        // empty string.
        if (entry.matchesKey("encoding")) {
            if (entry.isValueless()) {
                return encoding;
            } else {
                setEncoding(entry.getValue());
                return "";
            }

        } else if (entry.matchesKey("overwritereadonlyfiles")) {
            if (entry.isValueless()) {
                return "" + overwriteReadonlyFiles;
            } else {
                overwriteReadonlyFiles = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("DeleteOnAbort")) {
            if (entry.isValueless()) {
                return "" + deleteOnAbort;
            } else {
                deleteOnAbort = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("CloseStreamAfterCompress")) {
            if (entry.isValueless()) {
                return "" + closeStreamAfterCompress;
            } else {
                closeStreamAfterCompress = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("CloseStreamAfterExtract")) {
            if (entry.isValueless()) {
                return "" + closeStreamAfterExtract;
            } else {
                closeStreamAfterExtract = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("WriteToFile")) {
            if (entry.isValueless()) {
                return "" + writeToFile;
            } else {
                writeToFile = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("PreserveModifiedTime")) {
            if (entry.isValueless()) {
                return "" + preserveModifiedTime;
            } else {
                preserveModifiedTime = entry.asBoolean();
                return "";
            }
        } else if (entry.matchesKey("fileHashAlgorithm")) {
            if (entry.isValueless()) {
                return "" + fileHashAlgorithm;
            } else {
                fileHashAlgorithm = entry.getValueText();
                return "";
            }
        }
        // Keys not handled here go to the base class.
        return super.getConfigProperty(entry);
    }

    /** this function is called when processing and data has gone through */
    public void notifyBytes(byte[] data, int dataSize, String fileName, long currentBytes) {
        long percentDone = 0;
        if (totalSize != 0) {
            // For example 50 of 200 bytes gives 25. The multiply is done before the divide to keep
            // precision.
            percentDone = 100 * currentBytes / totalSize;
        }
        // A partly filled buffer is copied to the exact size, so listeners never see stale
        // trailing bytes.
        if(dataSize != 0 && dataSize < data.length) {
            byte[] newData = new byte[dataSize];
            System.arraycopy(data, 0, newData, 0, dataSize);
            fireProgress(newData, fileName, currentBytes, (int) percentDone);
        } else {
            fireProgress(data, fileName, currentBytes, (int) percentDone);
        }
    }

    /** Called when data is read from or written to a file during the operation */
    protected void fireProgress(byte[] data, String name, long pos, int percentDone) {
        if (listener != null) {
            listener.onKeyData(data, name, pos, percentDone);
        }
    }

    /** called when a file name change/prompting is needed */
    public void fireFileNameChange(String[] name, boolean[] canOverwrite) {
        if (listener != null) {
            listener.onKeyNames(name, canOverwrite);
        }
    }

    /** called when an exception to handle is needed by the user */
    public void fireError(String message, int type, int lineCount, String inputFile, boolean[] skip) {
        if (listener != null) {
            listener.onKeyField(message, type, lineCount, inputFile, skip);
        }
    }

    /** called when user should be warned about the operation */
    public void fireWarning(int warningCode, boolean[] skip) {
        if (listener != null) {
            listener.onKeyFlag(warningCode, skip);
        }
    }

    /** called periodically to notify user of status */
    public void fireStatus(int statusCode) {
        if (listener != null) {
            listener.onKeyCode(statusCode);
        }
    }

    /** Converts '/' separators to the native format. */
    protected String toNativePath(String unixPath) {
        return unixPath.replace('/', fileSeparator);
    }

    /** Converts native separators to '/'. */
    protected String toArchivePath(String nativePath) {
        // strip any prefix up to the last ':'
        int colonPos = nativePath.lastIndexOf(':');
        String strippedPath = nativePath;
        if (colonPos != -1) {
            strippedPath = nativePath.substring(colonPos + 1);
        }

        return strippedPath.replace(fileSeparator, '/');
    }

    /** Returns the parent part of a path, keeping a root separator or a
     * drive prefix. */
    protected String getParentPath(String filePath) {
        int lastSepPos = lastSeparatorIndex(filePath);
        String parent;
        // A path rooted at its first character keeps the separator: "/a" gives "/".
        if (lastSepPos == 0) {
            parent = filePath.substring(0, 1);
        } else if (lastSepPos == -1) {
            parent = ""; // this really should be a non-absolute path
        } else if (lastSepPos > 1 && filePath.charAt(lastSepPos - 1) == ':') {
            parent = filePath.substring(0, lastSepPos + 1);
        } else {
            parent = filePath.substring(0, lastSepPos);
        }
        return parent;
    }

    /** Returns the part of a path after the last separator. */
    protected String getFileName(String path) {
        int pos = lastSeparatorIndex(path);
        return pos == -1 ? path : path.substring(pos + 1);
    }

    /**
     * Finds last '/' or '\' in the file string.
     */
    protected int lastSeparatorIndex(String path) {
        // Both separators are checked whatever the platform, since archive names may use either.
        int pos = path.lastIndexOf('\\');
        int pos2 = path.lastIndexOf('/');
        if (pos > pos2) {
            pos2 = pos;
        }
        return pos2;
    }

    /** getter for whether or not component supports byte offset of
     * compressed/decompressed files. */
    protected boolean supportsPosition() {
        return false;
    }
}
