/*
 * Builds a list of TarEntry items in fileItems and then runs a subclass-defined action over them.
 * Entries come from addPatterns, which expands "|"-separated paths and wildcards through addPath,
 * addDirectory and addFile, skipping duplicates by canonical path. processAll and extractTo both
 * go through processFiles: beforeRun, open, size totals, then processEntries, which calls
 * confirmEntry, beforeEntry, processEntry and finishEntry for each entry, then close4. The shared
 * phase field is 3 while entries are processed and 1 afterwards, and most setters refuse to run
 * while isBusy reports true. extractStream writes data under basePath and refuses any target that
 * resolves outside it.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class ArchiveExtractor extends ArchiveTask2
{
	
	/**
	 * Normalized target root; it ends with a separator unless empty, so extractStream can prefix
	 * entry paths by plain concatenation.
	 */
	protected String basePath = "";            
	/**
	 * Holds TarEntry objects only, since every access casts its elements to TarEntry.
	 */
	protected Vector fileItems = new Vector();
	/**
	 * Per-entry selection flags, grown to at least fileItems.size() when needed. prepareItems
	 * stores true for entries that are not excluded. processFiles stores true for names that match
	 * the extraction patterns.
	 */
	protected boolean[] skipped = new boolean[0];
	/**
	 * Used as "|"-separated exclusion patterns by isEntrySkipped and processFiles, not as a
	 * credential.
	 */
	protected String password = "";
	/**
	 * Attribute bit mask; any entry whose getUserId shares a bit with it is left out of
	 * processing.
	 */
	protected int flags = 0;
	/**
	 * When true, processEntries cuts each entry's file path down to its bare file name before
	 * processEntry runs.
	 */
	private boolean extractFilesOnly = false; 


	protected boolean recurse;
	protected static int BUFFER_SIZE = 256;
	
    public ArchiveExtractor(Object instance)
    {
    	super(instance);
		// These defaults match the values that reset restores.
		this.overwrite = true;
		this.recurse = true;
    }


    // ***********************************************************************************
    // EXTRACT
    // ***********************************************************************************

    @Override
    public void extract(String value) throws ServiceException
    {
		// raiseError is expected to throw, so nothing below runs while busy.
		if (this.isBusy()) this.raiseError(125, "Component is busy.");
		try {
			// Entry times are cleared before the state reset and before the superclass extract
			// sees the entries.
			this.resetTimestamps();
			this.resetState();
        	super.extract(value);
		}
		catch (IOException ex) {
			this.handleException(ex);
		}
    }
	
	protected void resetTimestamps() throws IOException
	{
		// Every entry gets -1 for both modified and access time.
		for (int i = 0; i < fileItems.size(); i++) {
			((TarEntry)fileItems.elementAt(i)).setModifiedTime(-1L);
			((TarEntry)fileItems.elementAt(i)).setAccessTime(-1L);
		}
	}

    public void setEntryPath(int index, String filePath) throws ServiceException
    {
		// Phase 3 means entries are being processed, so renaming is refused then.
		if (phase == 3) this.raiseError(125, "Component is busy.");
		try {
			// Outside phase 2, state and timestamps are reset before the rename. The index check
			// comes after that reset.
			if (phase != 2) {
				this.resetState();
				this.resetTimestamps();
			}
			if (index < 0 || index >= fileItems.size()) this.raiseError(117, "Index out of range."); 
			((TarEntry)fileItems.elementAt(index)).setName(toEntryName(filePath));
		}
		catch (IOException ex) {
			this.handleException(ex);
		}  
    }


    // ***********************************************************************************
    // Flags
    // ***********************************************************************************
	
	public void setPassword(String value) throws ServiceException 
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		password = value;
	}
	  
	public String getPassword() 
	{
		return password;
	}
	  
	private void setFlags(int value) throws ServiceException
	{
		if (this.isBusy()) this.raiseError(125, "Component is busy.");
		flags = value;
	}
	
	private void parseFlags(String value) throws ServiceException
	{
		try {
			// The text is first tried as a numeric or named value through CompressionMethod.parse.
			this.setFlags(CompressionMethod.parse(value));
		}
		catch (Exception ex) {
			// Fallback when parsing throws: each attribute letter found in the upper-cased text
			// adds its bit. For example, "rh" sets 2+1 = 3, and getFlagString then returns "HR".
			int f = 0;
			String upcase = value.toUpperCase();
			if (upcase.indexOf(72) != -1) f += 2; //hidden
			if (upcase.indexOf(83) != -1) f += 4; //system
			if (upcase.indexOf(65) != -1) f += 0x20; //archive
			if (upcase.indexOf(82) != -1) f += 1; //readonly
			this.setFlags(f);
		}
	}
	
	public String getFlagString()
	{
		// Letters always come out in H, S, A, R order. For example, flags 0x23 (0x20+2+1) gives
		// "HAR".
		String ret = "";
		if ((flags & 2) == 2) ret += "H";
		if ((flags & 4) == 4) ret += "S";
		if ((flags & 0x20) == 32) ret += "A";
		if ((flags & 1) == 1) ret += "R";
		return ret;
	}
	  
	public boolean isExtractFilesOnly()	
	{
		return extractFilesOnly;
	}
	
	public void setExtractFilesOnly(boolean value)
	{
		extractFilesOnly = value;
	}
	
	public void setOverwrite(boolean value) throws ServiceException
	{
		this.overwrite = value;
	}
	
	public boolean isOverwrite()
	{
		return overwrite;
	}
	
	public void setRecurse(boolean value) throws ServiceException
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		recurse = value;
	}
	
	public boolean isRecurse()
	{
		return recurse;
	}

	public void setBasePath(String value) throws ServiceException
	{
		basePath = normalizePath(value);
		// The trailing-separator check looks at the raw value, not the normalized one. An empty
		// value leaves basePath empty.
		if (!value.equals("") && !this.endsWithSeparator(value)) basePath += separator;
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	@Override
	protected String getProperty(ConfigOption option)  throws ServiceException 
	{
		// Each of the three recognised options returns its current value when given no value;
		// otherwise the option is applied and "" is returned.
		if (option.matchesName("excludedattributes")) {
			if (option.isValueless()) 
				return this.getFlagString();
			else
				this.parseFlags(option.getRawValue());
		}
		else if (option.matchesName("GuiAvailable")) {
            if (option.isValueless()) 
				return "" + this.isGuiAvailable();
			else
				this.setGuiAvailable(option.getBoolean());
		}
		else if (option.matchesName("ExtractFilesOnly")) {
            if (option.isValueless()) 
				return "" + this.isExtractFilesOnly();
			else
				this.setExtractFilesOnly(option.getBoolean());
		}
		else {
			// Any other option name is handled by the superclass.
			return super.getProperty(option); 
		}
		return "";
	}

	protected boolean extractStream(String entryPath, String name, InputStream openDataStream, long lastModified, int attributes) throws ServiceException
	{
		// basePath is prefixed only when directories are created and a path is given; otherwise
		// writeEntry gets entryPath exactly as passed.
		if (!entryPath.equals("") && createDirs) {
			entryPath = basePath + entryPath;
			// The containment check runs before any parent directory is created, so a rejected
			// path leaves nothing on disk.
			if (!this.isInsideBasePath(entryPath)) 
				throw new ServiceException(112, "Can't write file " + entryPath + ": the path is outside the base path.");
			this.createParentDirectories(entryPath);
			// An existing directory at the target is accepted only for a directory entry, whose
			// name ends in "/". In that case only its timestamp is updated.
			if (this.isDirectory3(entryPath)) {
				if (name.endsWith("/")) {
					if (keepTimestamps) {
						File f = new File(entryPath);
						f.setLastModified(lastModified);
					}
					return true;
				}
				else throw new ServiceException(112, "Can't write file " + entryPath + ": a directory of that name already exists."); 
			}
		}
		try {
	    	return this.writeEntry(entryPath, name, openDataStream, lastModified, attributes, false);
	    }
		catch (IOException ex) {
	    	// I/O failures are passed to handleException and reported as false instead of
	    	// propagating.
	    	this.handleException(ex);
			return false;
	    }
	}
	
	private boolean isInsideBasePath(String path)
	{
		try {
			// An empty base means the current directory. Both sides go through getCanonicalPath,
			// which resolves ".." segments.
			String base = new File(basePath.equals("") ? "." : basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator-terminated prefix stops a sibling such as "/data/outer/x" from passing
			// for base "/data/out". "/data/out/../x" resolves to "/data/x" and fails.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException ex) {
			// If a path can't be canonicalized, it is treated as outside the base.
			return false;
		}
	}
	
	protected abstract void processEntry(int i) throws ServiceException;
	

	protected boolean isEntrySkipped(int i) throws IOException 
	{
		// Entries with no source file are never skipped here.
		if (((TarEntry)fileItems.elementAt(i)).getFile().equals("")) return false;
 
		if ((flags & ((TarEntry)fileItems.elementAt(i)).getUserId()) != 0) return true;

		// The archive file itself is never added to its own contents.
		if (!archivePath.equals("") && new File(((TarEntry)fileItems.elementAt(i)).getFile()).getCanonicalPath().equals(new File(archivePath).getCanonicalPath())) return true;
	    
		// The entry's file is tested against the exclusion patterns in absolute mode, with parent
		// directories canonicalized.
		return matchesAny(((TarEntry)fileItems.elementAt(i)).getFile(), password, true); 
	}
	
	protected boolean validateEntry(String localFile, int i) throws ServiceException 
	{
		// A stream entry must have a name, because there is no file path to derive one from.
		if (((TarEntry)fileItems.elementAt(i)).openDataStream() != null) { //DataStream
			if (((TarEntry)fileItems.elementAt(i)).getName().length() == 0) 
				throw new ServiceException(124, "Must specify a compressed name when using the InputStream functionality.");
		}
		else {
	   	  	// For file entries the result is: empty path gives true, directory gives false,
	   	  	// unreadable file gives true after firing error 111, readable file gives false.
	   	  	if (localFile.equals("")) return true;		
		    if (new File(localFile).isDirectory()) return false;
		    try {
				// The file is opened and closed at once only to prove that it is readable.
				new FileInputStream(localFile).close();
		    }
		    catch (IOException ex) {
				this.fireError("Could not open file for read.", 111, i, localFile);
				return true;
		    }
		}
		return false;
	}
	

	protected boolean prepareItems() throws IOException, ServiceException 
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		this.resetState();
		this.processedSize = 0;
		this.totalSize = 0;
		boolean b =  false;
		if (skipped.length < fileItems.size()) skipped = new boolean[fileItems.size()];
		for (int i = 0; i < fileItems.size(); i++) {

			// Unnamed entries take the file name of their source path.
			if (((TarEntry)fileItems.elementAt(i)).getName().equals("")) {
				((TarEntry)fileItems.elementAt(i)).setName(this.getFileName(((TarEntry)fileItems.elementAt(i)).getFile()));
			}
			
			b = this.isEntrySkipped(i);
			// Stores the inverse of the exclusion test, so true marks an entry that is kept.
			skipped[i] = !b;
			
			if (!b) {
				// Kept stream entries add available() to totalSize; file entries add
				// getRealSize().
				if (((TarEntry)fileItems.elementAt(i)).openDataStream() != null) { //DataStream
					this.totalSize += ((TarEntry)fileItems.elementAt(i)).openDataStream().available();
				} else {
					this.totalSize += ((TarEntry)fileItems.elementAt(i)).getRealSize();
				}
			}
		}
		
		return true;
	}
	
	
	@Override
	protected boolean prepare() throws IOException, ServiceException
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		this.resetState();
		// If the superclass prepare returns false, the entry scan is not done.
		if (!super.prepare()) return false;
		return this.prepareItems();
	}
	
	
	public abstract void executeAction() throws ServiceException;
	
	public abstract void beforeRun() throws ServiceException;
	
	private void processEntries(boolean p) throws ServiceException
	{
		phase = 3;
		for (int i = 0; i < fileItems.size(); i++) {
			if (aborted) break; 

			// With pattern selection, an entry whose skipped flag is false starts out cancelled.
			// confirmEntry can still change that through the shared one-element array.
			boolean[] cancel = new boolean[]{p ? !skipped[i] : false};
			this.confirmEntry(i, cancel);
			if (cancel[0]) continue;
			
			// The attribute mask is checked again here because confirmEntry may have left an
			// excluded entry uncancelled.
			if ((((TarEntry)fileItems.elementAt(i)).getUserId() & flags) != 0) continue;
	
			this.beforeEntry(i);
			 
			try {
				if (isExtractFilesOnly()) {
					((TarEntry)fileItems.elementAt(i)).setFile(this.getFileName(((TarEntry)fileItems.elementAt(i)).getFile()));
				}
				this.processEntry(i);
			}
			catch (ServiceException ex) {
				// phase is set to 1 only while the error is fired, and 3 is restored so the loop
				// continues with the next entry.
				phase = 1; 
				this.fireError(ex.getMessage(), ex.getCode(), i, ((TarEntry)fileItems.elementAt(i)).getFile());
				phase = 3;
			}
			// finishEntry runs even after an entry failed, but not for cancelled or masked
			// entries.
			finishEntry(i);
		}
		phase = 1;
	}
	
	protected void beforeEntry(int i) throws ServiceException
	{
		// Hook for subclasses; does nothing by default.
	}
	
	protected abstract void open() throws IOException, ServiceException;
	
	protected abstract void close4() throws IOException;
	
	private void processFiles(boolean p, String sp) throws ServiceException 
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		try {
			aborted = false; 
		 
			// beforeRun is skipped when phase is already 1, and open must come before the sizes
			// are computed.
			if (phase != 1) this.beforeRun();
			open();
			
			processedSize = 0;
			totalSize = 0;
		
			if (p) {
				if (skipped.length < fileItems.size()) skipped = new boolean[fileItems.size()];
				for (int i = 0; i < fileItems.size(); i++) {
					// An entry is selected when its stored name matches the extraction patterns
					// and none of the exclusion patterns. Only selected entries count toward
					// totalSize.
					skipped[i] = (this.matchesAny(((TarEntry)fileItems.elementAt(i)).getName(), sp, false) && !this.matchesAny(((TarEntry)fileItems.elementAt(i)).getName(), password, false));
					if (skipped[i]) totalSize +=((TarEntry)fileItems.elementAt(i)).getRealSize(); 
				}
			}
			else {
				for (int i = 0; i < fileItems.size(); i++) {
					totalSize +=((TarEntry)fileItems.elementAt(i)).getRealSize();
				}
			}
			
			this.processEntries(p);
			
			close4(); 
		}
		catch (Exception ex) { 
			// Any failure clears the whole entry list and resets state before it is reported.
			fileItems.clear();
			resetState();
		   	this.handleException(ex);
		}  
	}
	
	
	public void processAll() throws ServiceException
	{
		// No pattern selection, so every entry is processed subject only to confirmEntry and the
		// attribute mask.
		processFiles(false, "");
	}
	
	
	public void extractTo(String ep) throws ServiceException
	{
		// ep is a "|"-separated list of patterns matched against entry names.
		processFiles(true, ep);
	}
	
	
	protected void addFile(String fullPath, String storageName, Vector canonizedStorageNames, File file, boolean isEndWithSeparator, boolean flattenSource) throws ServiceException, IOException
	{
		// Callers that pass no File let the directory flag be probed from the file system.
		if (file == null) {
			file = new File(fullPath);
			isEndWithSeparator = file.isDirectory();
		} 
		String newPath = file.getCanonicalPath();
		if (!archivePath.equals("") && newPath.equals(new File(archivePath).getCanonicalPath())) return;
		// The shared canonical-path set stops the same file being added twice, whatever storage
		// name it has.
		if (canonizedStorageNames.contains(newPath)) return;
		canonizedStorageNames.add(newPath);
		
		// A directory gets its own entry only when it has a storage name, and that name is given a
		// trailing "/".
		if (!isEndWithSeparator || storageName.length() > 0) {  
			this.addEntry();
			if (isEndWithSeparator && !this.endsWithSeparator(storageName)) storageName += '/';
			((TarEntry)fileItems.elementAt(fileItems.size() - 1)).setName(storageName);//foldername + filename and if is fold the '/' added on. 
			((TarEntry)fileItems.elementAt(fileItems.size() - 1)).setFile(fullPath); 
			int attr = this.getFileAttributes(file, isEndWithSeparator);
			((TarEntry)fileItems.elementAt(fileItems.size() - 1)).setAttributes(new CompressionMethod(attr).getValue());
		}
		
		// With flattenSource, children are added recursively under the directory's storage name.
		// For example, "docs" containing a.txt yields entries "docs/" and "docs/a.txt".
		if (isEndWithSeparator && flattenSource) {
			String[] files = file.getCanonicalFile().list();
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				addFile(withSeparator(fullPath) + files[i], this.withSeparator(storageName) + files[i], canonizedStorageNames, null, false, flattenSource);
			}
		}
	}
	
	protected void addEntry()
	{
		fileItems.add(new TarEntry());
	}
	
	
	private static String withSeparator(String path) 
	{
		// An empty path stays empty, so children of an unnamed directory keep their bare names.
		if (path.length() == 0) return ""; 
		char last = path.charAt(path.length() - 1);
		return (last == separator || last == '/') ? path : path + separator;
	}
	

	protected void addDirectory(String mask, String pathName, String localName, Vector canonizedStorageNames) throws ServiceException, IOException
	{
		if (pathName.equals("")) pathName = "."; 
		// If the directory can't be listed, list returns null and nothing is added.
		String[] files = (new File(pathName)).getCanonicalFile().list();
		String s = "";
		if (files == null) return; 
		
		for (int i = 0; i < files.length; i++) {
			if (aborted) return;
			fireProgress(0);
			s = pathName; 
			char last = pathName.charAt(pathName.length() - 1);
			if (last != separator && last != '/') s += separator;
			s += files[i];
			File helper = new File(s);
			boolean isDirectory = helper.isDirectory();
			// Subdirectories are visited only when recurse is set. A directory is entered even if
			// its own name fails the mask, so "*.txt" still collects "sub/readme.txt".
			if (isDirectory) {
				if (recurse) {
					if (wildcardMatches(files[i], mask)) { 
						addFile(s, localName + files[i] + '/', canonizedStorageNames, helper, isDirectory, false); 
					}
					addDirectory(mask, s, localName + files[i] + '/', canonizedStorageNames); 
				}
			} else {
				if (wildcardMatches(files[i], mask)) { 
					addFile(s, localName + files[i], canonizedStorageNames, helper, isDirectory, false);
				}
			} 
		}
	}
	
	
	protected void addPath(String fullPath, Vector canonizedStorageNames) throws ServiceException, IOException
	{
		// Without a wildcard, the path is a single file or directory, expanded according to
		// recurse. Otherwise its last part is the mask and its parent is the directory scanned,
		// with storage names relative to that directory.
		if (!this.hasWildcard(fullPath)) {
			addFile(fullPath, getFileName(fullPath), canonizedStorageNames, null, false, recurse);
		}
		else {
			addDirectory(getFileName(fullPath), getParentPath(fullPath), "", canonizedStorageNames);	
		}
	}

	private Vector getCanonicalPaths() throws IOException
	{
		// Seeds the duplicate check with entries already present, so repeated addPatterns calls
		// don't add them again.
		Vector result = new Vector(); 
		for (int i = 0; i < fileItems.size(); i++) { 
			result.add(new File(((TarEntry)fileItems.elementAt(i)).getFile()).getCanonicalPath());
		}
		return result; 
	}
	
		
	public void addPatterns(String patterns) throws ServiceException 
	{
		if (isBusy()) this.raiseError(125, "Component is busy.");
		try {
			this.resetState();
			Vector canonizedStorageNames = getCanonicalPaths();
			
			// Tokens are trimmed, and the loop stops as soon as aborted is set.
			StringTokenizer st = new StringTokenizer(patterns, "|");
			while (st.hasMoreTokens() && !aborted) {
				addPath(st.nextToken().trim(), canonizedStorageNames);
			}
			
			// An aborted add discards the whole entry list and settings through reset.
			if (aborted) this.reset();
		}
		catch (IOException ex) {
			this.handleException(ex);
		}
	}


	public void reset() throws ServiceException 
	{
		// extract("") runs first, so a busy component raises before any setting is touched.
		this.extract("");
		fileItems.clear();
		this.setFlags(0);
		this.setKeepTimestamps(false);
		this.setCreateDirectories(false);
		this.setPassword("");
		this.setBasePath("");
		this.setOverwrite(true);
		this.setRecurse(true);
		this.setFilter("");
		aborted = false;
	}


	protected boolean matchesAny(String source, String patterns, boolean absolute)
	{
		// Each non-empty pattern is tried in turn, and the first match returns true.
		StringTokenizer st = new StringTokenizer(patterns, "|");

		while (st.hasMoreTokens()) { 
			String matchPath = st.nextToken().trim();
			if (matchPath.length() == 0) continue;
			String currPath;
			// In absolute mode, the parent directories of both the pattern and the source are
			// canonicalized and the file names are kept as given. A pattern whose parent can't be
			// resolved is skipped.
			if (absolute) {
				String path = matchPath; 
				if (!this.getParentPath(path).equals("")) {
					try {
						path = new File(this.getParentPath(path)).getCanonicalPath(); 
					}
					catch(IOException ex) { 
						continue; 
					}
					if (!this.endsWithSeparator(path)) path += separator;
					path += this.getFileName(matchPath);
					matchPath = path;
				}
				
				currPath = source;
				if (!this.getParentPath(currPath).equals("")) {	 
					try {
						path = new File(this.getParentPath(currPath)).getCanonicalPath(); 
					}
					catch(IOException ex) { 
						continue; 
					}
				    if (!this.endsWithSeparator(path)) path += separator;
					path += this.getFileName(currPath);
					currPath = path;
				}
			}
			else {
			    currPath = source;
			}
			
			if (this.pathEquals(currPath, matchPath)) return true;
			
			// A pattern ending in a separator matches every path beneath it. It also matches the
			// directory itself written without a trailing slash.
			if (this.endsWithSeparator(matchPath)) {
				if (matchPath.length() <= currPath.length()) {
					if (this.pathEquals(currPath.substring(0, matchPath.length()), matchPath)) return true; 
				}
				else if (!this.endsWithSeparator(currPath)) {
					if (this.pathEquals(currPath + "\\", matchPath)
					|| this.pathEquals(currPath + "/", matchPath)) return true; 
				}
			}
			
			String mfile = this.getFileName(matchPath);
			if (!mfile.equals(matchPath))
			{ 
				if (this.pathEquals(this.getParentPath(matchPath), this.getParentPath(currPath))
				|| (recurse && this.startsWithPath(this.getParentPath(currPath), this.getParentPath(matchPath)) && this.hasWildcard(matchPath))) { 
					String sline = this.getFileName(currPath);
					if (sline.length() > 0 && wildcardMatches(sline, mfile)) return true;
				}
			}
			else {
				// A bare pattern matches file names only when it contains a wildcard; a plain name
				// was already tested for equality above.
				if (hasWildcard(matchPath) && wildcardMatches(this.getFileName(currPath), matchPath)) return true; 
			}
		} 
	
		return false; 
	}
	
	
	protected boolean pathEquals(String path1, String path2)
	{
		// The platform separator and "/" compare as equal. With "\\" as separator and
		// caseSensitive false, "A\\b" equals "a/B".
		String p1 = path1.replace(separator, '/');
		String p2 = path2.replace(separator, '/');
		if (!caseSensitive) {
			p1 = p1.toUpperCase();
			p2 = p2.toUpperCase();
		}
		return (p1.equals(p2));
	}
	
	
	protected boolean startsWithPath(String path, String part)
	{
		if (!caseSensitive) {
			path = path.toUpperCase();
			part = part.toUpperCase();
		}
		// This is a plain string prefix test, with no separator folding and no directory boundary
		// check.
		return path.startsWith(part);
	}
	
	
	protected boolean wildcardMatches(String filename, String wildcard)
	{
		if (!caseSensitive) {
			filename = filename.toUpperCase();
			wildcard = wildcard.toUpperCase();
		}
		return WildcardMatcher3.matches(filename, wildcard);
	}
	
	
	protected boolean hasWildcard(String source)
	{
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// "<" is treated as a wildcard character as well as "?" and "*".
			if (c == '?' || c == '*' || c == '<') return true;
		}
		return false;
	}
	
	
	protected boolean isDirectory3(String path)
	{
		return new File(path).isDirectory(); 
	}
	
	
	protected boolean endsWithSeparator(String path)
	{
		if (path.length() == 0) return false;
		char last = path.charAt(path.length() - 1);
		// Both slash kinds count on every platform.
		return (last == '/' || last == '\\');
	}
	
	
	protected boolean endsWithRecursiveWildcard(String path)
	{
		if (path.length() < 2) return false;
		char last = path.charAt(path.length() - 1);
		char last2 = path.charAt(path.length() - 2);
		return (last == '*' && (last2 == '/' || last2 == '\\'));
	}
	
	
	@Override
	protected boolean isPathSensitive()
	{
		return true; 
	}

}
