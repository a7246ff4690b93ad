package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract base class for archive tasks working on a set of file entries.
 */
abstract class ArchiveTask extends ArchiveStreamBase {

    /**
     *  Path to which files should be written relative to
      */
    protected String basePath = "";

    /**
     * Vector of archive entries to work on.
     */
    protected Vector entries = new Vector();

    /**
     * Selection of entries.
     */
    
    protected boolean[] selected = new boolean[0];

    /**
     * Pipe ('|') delimited patterns of entries to exclude.
     */
    protected String excludePatterns = "";

    /**
     * Attribute flags of files to exclude.
     */
    protected int flags = 0;

    /**
     * Stores only the file name of each entry's path when true.
     */
    private boolean extractOnly = false;

    /**
     * Recurse into directories to add files if true.
     */
    protected boolean recursive;

    /**
     * Shared by all instances, because it is static.
     */
    protected static int bufferSize3 = 256;

    public ArchiveTask(Object linked) {
        super(linked);
        // Both start enabled; reset8 restores renaming and recursion to true.
        renameAllowed = true;
        recursive = true;
    }

    /**
     * Sets base path of the archive filename
     * @param path the filename.
     * @throws PgpException if there's an error.
     */
    @Override
    public void setArchivePath(String path) throws PgpException {
        // Each setter that checks isBusy refuses changes while an operation runs; error code 125.
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        try {
            // Offsets from the previous archive would be invalid for the new path, so they are
            // cleared first.
            resetOffsets();
            closeStreams();
            super.setArchivePath(path);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Resets the header and data/next offsets of all entries.
     * @throws java.io.IOException if there's an error resetting the offsets.
     */
    protected void resetOffsets() throws IOException {
        for (int i = 0; i < entries.size(); i++) {
            ((ArchiveEntry) entries.elementAt(i)).setHeaderOffset(-1L);
            ((ArchiveEntry) entries.elementAt(i)).setDataOffset(-1L);
        }
    }

    public void setExcludePatterns(String patterns) throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        // The pipe-delimited exclude patterns matched by
        // shouldSkip and runOperation.
        excludePatterns = patterns;
    }

    /**
     * Sets the flags for files to exclude.
     * @param select - a set of flags that files can be tested for.
     * @throws PgpException if there's an error
     */
    private void setFlags(int select) throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }
        flags = select;
    }

    /**
     * Parses the exclude flags from a number or from the letters H, S, A and R.
     *
     * @param inAttributes - numeric value or attribute letters
     * @throws PgpException if there is an error setting the flags
     */
    private void parseFlags(String inAttributes) throws PgpException {
        // A numeric value is used as is; otherwise letters map to bits: H=2, S=4, A=32, R=1. For
        // example "hr" gives 3.
        try {
            setFlags(IntValue.parseValue(inAttributes));
        } catch (Exception e) {
            int val = 0;
            inAttributes = inAttributes.toUpperCase();
            if (inAttributes.indexOf('H') != -1) {
                val |= 2;
            }
            if (inAttributes.indexOf('S') != -1) {
                val |= 4;
            }
            if (inAttributes.indexOf('A') != -1) {
                val |= 32;
            }
            if (inAttributes.indexOf('R') != -1) {
                val |= 1;
            }

            setFlags(val);
        }
    }

    /**
     * Retrives the string representation of exclude flags. One char for each flag
     * @return the string representation of flags.
     */
    public String getFlagString() {
        // The letters come out in the order H, S, A, R whatever order they were given in.
        String temp = "";

        if ((flags & 2) == 2) {
            temp = temp + "H";
        }
        if ((flags & 4) == 4) {
            temp = temp + "S";
        }
        if ((flags & 0x20) == 32) {
            temp = temp + "A";
        }
        if ((flags & 1) == 1) {
            temp = temp + "R";
        }
        return temp;
    }

    
    public boolean isExtractOnly() {
        return extractOnly;
    }
    
    /**
     * Set extractOnly to <tt>extractOnly</tt>.
     * @param extractOnly true to keep only the file name of each entry's path
     */
    public void setExtractOnly(boolean extractOnly) {
        this.extractOnly = extractOnly;
    }

    /**
     * Sets whether renaming is allowed.
     * @param val - boolean for on/off
     * @throws PgpException if there's an error
     */
    public void setOverwriteAll2(boolean val) throws PgpException {

        renameAllowed = val;
    }

    public void setRecursive(boolean recursive) throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }
        this.recursive = recursive;
    }

    /**
     * Set the path to which all file names are relative.
     * @param path the base path.
     * @throws PgpException if there's an error
     */
    public void setBasePath(String path) throws PgpException {
        // A non-empty base path always ends with a separator, so entry names can simply be
        // appended.
        basePath = toNativePath(path);
        if (!path.equals("")) {
            if (!endsWithSeparator(path)) {
                basePath += fileSeparator;
            }
        }
    }

    /**
     * Gets or sets properties not handled by ArchiveStreamBase.
     *
     * @return the property value, or an empty string when setting
     *
     * @param node the property to get or set
     *
     * @throws PgpException
     *
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 node) throws PgpException {
         if (node.matchesKey("excludedattributes")) {
            if (node.isValueless()) {
                // For a valueless node this is a get; otherwise the value is set and an empty
                // string is returned.
                return getFlagString() + "";
            }
            parseFlags(node.getValueText());
        } else if (node.matchesKey("GuiAvailable")) {
            if (node.isValueless()) {
                return supportsAsync() + "";
            }
            onStateChange(node.asBoolean());
        } else if (node.matchesKey("ExtractFilesOnly")) {
            if (node.isValueless()) {
                return isExtractOnly() + "";
            }
            setExtractOnly(node.asBoolean());
        } else {
            return super.getConfigProperty(node);
        }
        return "";
    }

    /**
     * Writes an entry to disk; directory entries that already exist are only reported.
     * @return true if the entry is an existing directory, otherwise the result of the extraction.
     * @throws PgpException if a file entry collides with an existing directory.
      */
    protected boolean writeStreamEntry(String canonicalPath, String name, InputStream inputStream,  long timeStamp, int startTimeOffset2) throws PgpException {
        try {
            // With an empty path or when not writing to files, the entry goes straight to
            // extraction with no path checks.
            if (!(canonicalPath.equals("")) && writeToFile) {
                canonicalPath = basePath + canonicalPath;
                // Rejects entry names that would resolve outside the base path, for example
                // through "..", with code 112.
                if (!isInsideBasePath(canonicalPath)) {
                    throw new PgpException(112, "Can't write file " + canonicalPath + ": the path lies outside the base path.");
                }
                createParentDirs(canonicalPath);
                // An existing directory is acceptable only for a directory entry (name ending in
                // "/"); a file entry with that name is an error.
                if (isDirectoryPath(canonicalPath)) {
                    if (name.endsWith("/")) {
                        if (preserveModifiedTime) {
                            File f = new File(canonicalPath);
                            f.setLastModified(timeStamp);
                        }
                        return true; // No errors, we're just informing the existence of a directory.
                    } else {
                        throw new PgpException(112, "Can't write file " + canonicalPath + ": a directory of that name already exists.");
                    }
                }
            }
            return extractStream(canonicalPath, name, inputStream, timeStamp, startTimeOffset2, false);
        } catch (IOException e) {
            fail(e);
        }
        // Reached only when fail returns instead of throwing.
        return false;
    }

    /**
     * Checks whether the given path resolves to a location within the base path.
     * @param path the path to check
     * @return true if the path lies within the base path
     * @throws IOException if a path can't be resolved
     */
    private boolean isInsideBasePath(String path) throws IOException {
        // An empty base path means the working directory. A separator is appended before the
        // prefix test so "/a/bc" isn't taken as inside "/a/b".
        String base = new File(basePath.equals("") ? "." : basePath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        if (!endsWithSeparator(base)) {
            base += File.separatorChar;
        }
        return target.startsWith(base);
    }

    /**
     * Run the task on the current selection of files.
     * @param currentFile - the current entry count
     * @throws PgpException if there's an error
     */
    protected abstract void runEntry(int currentFile) throws PgpException;

    /**
     * Determines whether the current file should be skipped because
     * of filtering criteria.
     *
     * @param currentFile the current file to consider
     *
     * @return true if the file should be skipped.
     *
     * @throws IOException
     */
    protected boolean shouldSkip(int currentFile) throws IOException {
        // Entries without a file path are never skipped here.
        if (((ArchiveEntry) entries.elementAt(currentFile)).getFilePath().equals("")) {
            return false;
        }
        if ((flags & ((ArchiveEntry) entries.elementAt(currentFile)).getFlags()) != 0) {
            return true; // Skip since the file matches one of the attributes the user chose to ignore
        }
        // Skips the archive file itself so it isn't added to itself.
        if (!(archivePath.equals("")) && ((new File(((ArchiveEntry) entries.elementAt(currentFile)).getFilePath())).getCanonicalPath().equals(new File(archivePath).getCanonicalPath()))) {
            return true;
        }
        if (matchesAny(((ArchiveEntry) entries.elementAt(currentFile)).getFilePath(), excludePatterns,true)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the source of an entry.
     * @param sourcePath - the sourcePath of the file
     * @param currentFile - the current entry count
     * @throws PgpException if an input stream entry has no name
     * @return true if the source is empty or can't be opened for reading.
    */
    protected boolean validateSource(String sourcePath, int currentFile) throws PgpException {
        // Stream entries aren't checked on disk but must have a name, code 124.
        if (((ArchiveEntry) entries.elementAt(currentFile)).getInputStream() != null) {
            if (((ArchiveEntry) entries.elementAt(currentFile)).getName().length() == 0) {
                throw new PgpException(124, "Must specify a compressed name when using the InputStream functionality.");
            }
            return false;
        }
        if (sourcePath.equals("")) {
            return true;
        }
        boolean fileExists;
        File inputFile = new File(sourcePath);
        // A directory counts as a valid source and returns false.
        fileExists = !inputFile.isDirectory();
        if (!fileExists) {
            return false;
        }

        FileInputStream fi = null;
        try {
            // Opened only to prove the file is readable, then closed at once.
            fi = new FileInputStream(sourcePath);
            if (fi != null) {
                fi.close();
            }

        } catch (IOException e) {
            reportError("Could not open file for read.", 111, currentFile, sourcePath);
            return true;
        }
        return false;
    }

    /**
     * Selects the entries that are not skipped and sums up their sizes.
     * @return always true.
     * @exception PgpException on various exception conditions.
     */
    protected boolean selectEntries() throws IOException, PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        closeStreams();

        bytesProcessed = 0;
        totalSize = 0;
        // The array only grows; stale flags past entries.size() are unused.
        if (selected.length < entries.size()) {
            selected = new boolean[entries.size()];
        }

        for (int i = 0; i < entries.size(); i++) {
            if (((ArchiveEntry) entries.elementAt(i)).getName().equals("")) {
                ((ArchiveEntry) entries.elementAt(i)).setName(getFileName(((ArchiveEntry) entries.elementAt(i)).getFilePath()));
            }
            boolean execute = !shouldSkip(i);
            selected[i] = execute;

            if (selected[i]) {
                if (((ArchiveEntry) entries.elementAt(i)).getInputStream() != null) {
                    // For streams, available() is only an estimate of the size.
                    totalSize += ((ArchiveEntry) entries.elementAt(i)).getInputStream().available();
                } else {
                    totalSize += ((ArchiveEntry) entries.elementAt(i)).getSize();
                }
            }
        }
        return true;
    }

    /**
    * Open archive
    *
    * @return true if successful
    *
    * @throws PgpException
    *
    */
    @Override
    protected boolean openArchive() throws IOException, PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        closeStreams();

        if (!super.openArchive()) {
            return false;
        }

        return selectEntries();
    }

    /**
     * Get this task ready for building archive.
     * @throws PgpException if there's an error
     */
    public abstract void execute() throws PgpException;

    /**
     * Process entries
     * @param allEntries true to process only the selected entries.
     * @throws PgpException if there's an error
     */
    private void processEntries(boolean allEntries) throws PgpException {
        state = 3;
        for (int i = 0; (i < entries.size()) && !aborted; i++) {
            // The listener may set skip[0] to skip an entry even when it was selected.
            boolean[] skip = {allEntries ? !selected[i] : false};
            fireWarning(i, skip);
            if (!skip[0]) {
                // Entries whose attribute flags match the exclude flags are skipped even if
                // selected.
                if ((((ArchiveEntry) entries.elementAt(i)).getFlags() & flags) == 0) {
                    beforeEntry(i);
                    try {
                        if (isExtractOnly()) {
                            ((ArchiveEntry) entries.elementAt(i)).setFilePath(getFileName(((ArchiveEntry) entries.elementAt(i)).getFilePath())); // to store only the file name in the path
                        }

                        runEntry(i);
                    } catch (PgpException e) {
                        // The state is dropped to 1 while the error is reported, then restored so
                        // the loop keeps going after a failed entry.
                        state = 1;
                        reportError(e.getMessage(), e.getCode(), i, ((ArchiveEntry) entries.elementAt(i)).getFilePath());
                        state = 3;
                    }
                    fireStatus(i);
                }
            }
        }
        state = 1;
    }

    /**
     * Call before processing entry.
     * @param currentRecord - current record index.
     * @throws PgpException if there's an error
     */
    protected void beforeEntry(int currentRecord) throws PgpException {

    }

    /**
     * Open source archive file.
     * @throws java.io.IOException if there's an error
     * @throws PgpException if there's an error
     */
    protected abstract void openArchive2() throws IOException, PgpException;

    /**
     * Close archive.
     * @throws java.io.IOException if there's an error
     */
    protected abstract void closeArchive() throws IOException;

    /**
     * Common method for expand methods.
     * @param be true to process only the entries matching the list.
     * @param list a pipe ('|') delimited list of archive entries to process.
     * @throws PgpException if there's an error
     */
    private void runOperation(boolean be, String list) throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }
        try {
            aborted = false;

            // execute() is only called when the task isn't already in state 1.
            if (state != 1) {
                execute();
            }
            openArchive2();

            bytesProcessed = 0;
            totalSize = 0;
            if (be) {
                if (selected.length < entries.size()) {
                    selected = new boolean[entries.size()];
                }

                for (int i = 0; i < entries.size(); i++) {
                    // An entry is selected when it matches the list and doesn't match an exclude
                    // pattern.
                    selected[i] = matchesAny(((ArchiveEntry) entries.elementAt(i)).getName(), list,false) && !matchesAny(((ArchiveEntry) entries.elementAt(i)).getName(), this.excludePatterns,false);
                    if (selected[i]) {
                        totalSize += ((ArchiveEntry) entries.elementAt(i)).getSize();
                    }
                }
            } else {
            	for (int i=0; i<entries.size();i++){
                	totalSize += ((ArchiveEntry)entries.elementAt(i)).getSize();
                }
            }
            processEntries(be);
            closeArchive();
        } catch (Exception e) {
            // On any failure the entry list is cleared and the streams closed before the error is
            // raised.
            entries.clear();
            closeStreams();
            fail(e);
        }
    }

    /**
     * Extract all entries
     * @throws PgpException if there's an error
     */
    public void extractAll() throws PgpException {
        runOperation(false, "");
    }

    /**
     * Add archive entry.
     * @param mFilePath - current file path
     * @param mName - current entry name
     * @param collectedFiles - files collected thus far.
     * @param mFile - source file
     * @param mIsDir - true if target is a directory.
     * @param isRecursive - add files recursively if true.
     * @throws PgpException if there's an error
     * @throws java.io.IOException if there's an error.
     */
    protected void addEntry(String mFilePath, String mName, Vector collectedFiles, File mFile, boolean mIsDir, boolean isRecursive) throws PgpException, IOException {
        boolean isDir = mIsDir;
        String name = mName;

        File f = mFile;
        if (f == null) {
            f = new File(mFilePath);
            isDir = f.isDirectory();
        }
        if (!(archivePath.equals("")) && f.getCanonicalPath().equals(new File(archivePath).getCanonicalPath())) {
            return;
        }

        // Paths already collected are skipped, which also stops symlink loops from re-adding
        // files.
        if (collectedFiles.contains(f.getCanonicalPath())) {
            return;
        }
        collectedFiles.add(f.getCanonicalPath());

        // A directory with an empty name (the root of a scan) is walked but gets no entry of its
        // own.
        if (!isDir || (name.length() > 0)) {
            addNewEntry();
            if (isDir) {
                if (!endsWithSeparator(name)) {
                    name += '/';
                }
            }
            ((ArchiveEntry) entries.elementAt(entries.size() - 1)).setName(name);
            ((ArchiveEntry) entries.elementAt(entries.size() - 1)).setFilePath(mFilePath);
            int attrib = getFileAttributes(f,isDir);
            ((ArchiveEntry) entries.elementAt(entries.size() - 1)).setFlags(new IntValue(attrib).getValue());
        }

        // Children are added non-recursively, so only one level below the given directory is
        // added.
        if (isDir && isRecursive) {
            String[] list = f.getCanonicalFile().list();

            if (list == null) {
                return;
            }

            for (int i = 0; i < list.length; i++) {
                addEntry(withTrailingSeparator(mFilePath) + list[i], withTrailingSeparator(name) + list[i], collectedFiles, null, false, isRecursive);
            }
        }
    }

    /**
     * Set up a new entry.
     */
    protected void addNewEntry() {
        entries.add(new ArchiveEntry());
    }

    /**
     * Private utility routine for adding separator to path.
     * @param path - path to add separator to
     * @return the given path with trailing separator
     */
    private static String withTrailingSeparator(String path) {
        if (path.length() == 0) {
            return "";
        }

        char finalChar = path.charAt(path.length() - 1);
        if ((finalChar == fileSeparator) || (finalChar == '/')) {
            return path;
        } else {
            return path + fileSeparator;
        }
    }

    /**
     * Add directory and file names matching the given filename expression
     * @param filexp - directory and file names to match.
     * @param dir - directory to scan.
     * @param archiveDir - equivalent directory in archive.
     * @param infoFiles - files collected thus far.
     * @throws PgpException if there's an error
     * @throws java.io.IOException if there's an error
     */
    protected void scanDirectory(String filexp, String dir, String archiveDir, Vector infoFiles) throws PgpException, IOException {
        String localDir;

        if (dir.equals("")) {
            localDir = ".";
        } else {
            localDir = dir;
        }

        String[] list = (new File(localDir)).getCanonicalFile().list();

        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length; i++) {
            if (aborted) {
                return;
            }

            fireStatus(0);

            String ldir = localDir;

            // Assumes localDir is not empty, which the "." default guarantees.
            char finalChar = localDir.charAt(localDir.length() - 1);
            if ((finalChar != fileSeparator) && (finalChar != '/')) {
                ldir += fileSeparator;
            }

            {
                String sourcePath = ldir + list[i];
                File f = (new File(sourcePath));

                boolean isDir;

                isDir = f.isDirectory();

                if (isDir) {
                    if (recursive) {
                        if (pathMatches(list[i], filexp)) {
                            // The directory entry is added alone, and the recursive scan then adds
                            // matching children.
                            addEntry(sourcePath, archiveDir + list[i] + '/', infoFiles, f, isDir, false);
                        }
                        scanDirectory(filexp, sourcePath, archiveDir + list[i] + '/', infoFiles);
                    }
                } else if (pathMatches(list[i], filexp)) {
                    addEntry(sourcePath, archiveDir + list[i], infoFiles, f, isDir,false);

                }
            }
        }
    }

    /**
     * Add a pattern of file names to the archive fileset
     * @param filePattern an individual pattern to add (may include ? and * wildcards)
     * @param files - files collected thus far.
     * @throws PgpException if there's an error
     * @throws java.io.IOException if there's an error
     */
    protected void addPattern(String filePattern, Vector files)throws PgpException, IOException {
        // Without wildcards the path is added directly and directories recurse if the recursive
        // option is set.
        if (!hasWildcard(filePattern)) {
            addEntry(filePattern, getFileName(filePattern), files, null, false, recursive);
        } else {
            scanDirectory(getFileName(filePattern), getParentPath(filePattern), "", files);
        }
    }

    /**
     * Collects the canonical paths of the files in the entry list.
     * @exception IOException if a path can't be resolved
     *
     * @return a Vector of files
     */
    private Vector reset() throws IOException {
        // Canonical paths of the existing entries seed the duplicate check in addEntry.
        Vector files = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            files.add(new File(((ArchiveEntry) entries.elementAt(i)).getFilePath()).getCanonicalPath());
        }
        return files;
    }

    /**
     * Add a pipe ('|')delimited list of file patterns to the
     * fileset used for archive creation.
     * @param list - a pipe ('|') delimited list of file patterns
     * @throws PgpException if there's an error
     */
    public void addPatterns(String list) throws PgpException {
        if (isBusy()) {
            fail(125, "Component is busy.");
        }

        try {
            closeStreams();
            Vector alreadyDone = reset();
            StringTokenizer st = new StringTokenizer(list, "|");
            while (st.hasMoreTokens() && !aborted) {
                String f = st.nextToken();
                f = f.trim();
                addPattern(f, alreadyDone);
            }
            // An abort during adding discards everything, including entries added earlier.
            if (aborted) {
                reset8();
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
    * Resets most properties of this component.
    *
    * @throws PgpException if the component is busy.
    */
    public void reset8() throws PgpException {
        setArchivePath("");
        entries.clear();
        setFlags(0);
        setOverwriteAll(false);
        setStreaming(false);
        setExcludePatterns("");
        setBasePath("");
        setOverwriteAll2(true);
        setRecursive(true);
        setEncoding("");
        aborted = false;
    }

    /**
     * Utility method to test a filename against a set of selectors.
     * @param arcFileName - the filename to test
     * @param selectors is a list of selectors - pipe ('|') delimited
     * @param mapChars - resolve parent directories to canonical paths if true.
     * @return true if the test succeeds.
     */
    protected boolean matchesAny(String arcFileName, String selectors, boolean mapChars) {
        StringTokenizer st = new StringTokenizer(selectors, "|");
        while (st.hasMoreTokens()) {
            String selector = st.nextToken();
            selector = selector.trim();
            if (selector.length() == 0) {
                continue;
            }
            // With mapChars set, both parent directories are made canonical so relative and
            // absolute forms compare equal; a selector that can't be resolved is skipped.
            if (mapChars) {
                try {
                    if (!getParentPath(selector).equals("")) {
                        String buf = new File(getParentPath(selector)).getCanonicalPath();

                        if (!endsWithSeparator(buf)) {
                            buf += fileSeparator;
                        }
                        selector = buf + getFileName(selector);
                    }
                    if (!getParentPath(arcFileName).equals("")) {
                        String buf = new File(getParentPath(arcFileName)).getCanonicalPath();
                        if (!endsWithSeparator(buf)) {
                            buf += fileSeparator;
                        }
                        arcFileName = buf + getFileName(arcFileName);
                    }
                } catch (IOException e) {
                    continue;
                }
            }
            if (pathEquals(arcFileName, selector)) {
                return true;
            }

            // A selector ending in a separator matches everything under that directory, and the
            // directory itself when it is given without a trailing separator.
            if (endsWithSeparator(selector)) {
                if (selector.length() <= arcFileName.length()) {
                    if (pathEquals(arcFileName.substring(0, selector.length()), selector)) {
                        return true;
                    }
                } else if (!endsWithSeparator(arcFileName)) {
                    if (pathEquals(arcFileName + "\\", selector) || pathEquals(arcFileName + "/", selector)) {
                        return true;
                    }
                }
            }

            String fName = getFileName(selector);
            if (!fName.equals(selector)) {
                // When recursion is on and the selector has a wildcard, files in subdirectories of
                // the selector's parent match too.
                if (pathEquals(getParentPath(selector), getParentPath(arcFileName)) || (recursive && pathStartsWith(getParentPath(arcFileName), getParentPath(selector)) && hasWildcard(selector))) {
                    String arcName = getFileName(arcFileName);
                    if ((arcName.length() > 0) && pathMatches(arcName, fName)) {
                        return true;
                    }
                }
            } else {
                if (hasWildcard(selector)) {
                    if (pathMatches(getFileName(arcFileName), selector)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Test if the given path is equal to this path.
     */
    protected boolean pathEquals(String path1, String path2) {
        String t1 = path1.replace(fileSeparator, '/');
        String t2 = path2.replace(fileSeparator, '/');
        // Comparisons ignore case except when unixSeparator is set.
        if (!unixSeparator) {
            t1 = t1.toUpperCase();
            t2 = t2.toUpperCase();
        }
        return t1.equals(t2);
    }

    protected boolean pathStartsWith(String path, String subpath) {
        if (!unixSeparator) {
            path = path.toUpperCase();
            subpath = subpath.toUpperCase();
        }
        return path.startsWith(subpath);
    }

    protected boolean pathMatches(String pathname, String pattern) {
        if (!unixSeparator) {
            pathname = pathname.toUpperCase();
            pattern = pattern.toUpperCase();
        }
        return WildcardMatcher2.matches(pathname, pattern);
    }

    /**
     * Determines if a string contains a wildcard.
     *
     * @param s String
     *
     * @return boolean false if it doesn't contain a wildcard
     */
    protected boolean hasWildcard(String s) {
        for (int q = 0; q < s.length(); q++) {
            char c = s.charAt(q);
            // '<' is treated as a wildcard as well.
            if (c == '?' || c == '*' || c == '<') {
                return true;
            }
        }
        return false;
    }

    protected boolean isDirectoryPath(String file) {
        return new File(file).isDirectory();
    }

    protected boolean endsWithSeparator(String file) {
        if (file.length() == 0) {
            return false;
        }

        char c = file.charAt(file.length() - 1);
        return (c == '/' || c == '\\');
    }

    @Override
    protected boolean supportsPosition() {
        return true;
    }
}
