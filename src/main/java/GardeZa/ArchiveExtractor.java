/*
 * Builds a list of TarEntry records from files on disk, then runs each kept entry through
 * per-entry processing, with several ways to leave entries out. addFiles splits a '|' list of
 * paths and walks them through addPath, addFile and addDirectory, recording each canonical path
 * once. archive calls run, which totals the sizes of the entries to process and then loops in
 * processEntries. Skipping rests on shared state: attributeFlags masks entry modes, destination
 * lists paths to exclude, and skipFlags holds a per-entry choice made by prepareEntries or by a
 * filtered run. writeEntry prefixes basePath and refuses targets that resolve outside it. Several
 * setters and every entry point fail with code 125 while busy.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Subclasses supply initialize, openArchive, processEntry and closeArchive; run calls them in that
 * order, with processEntry called once for each entry that is not skipped.
 */
abstract class ArchiveExtractor extends ArchiveWriter
{
	/**
	 * Overwrite and recurse start on, and reset7 restores these same values.
	 */
	public ArchiveExtractor(Object owner)
	{
		super(owner);
		overwrite = true;
		recurse = true;
	}

	/**
	 * Prefixed onto every written path. setBasePath keeps it empty or ending in a separator, and
	 * isInsideBasePath reads an empty value as the current folder.
	 */
	protected String basePath = "";
	@Override
	public void setArchivePath(String value) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		try
		{
			// Entry sizes are set back to -1 before the path changes, so sizes recorded against
			// the old archive are not kept.
			resetEntries();
			reset();
			super.setArchivePath(value);
		}
		catch (java.io.IOException e)
		{
			handleException(e);
		}
	}

	protected void resetEntries() throws java.io.IOException
	{
		for (int i = 0; i < entries.size(); i++)
		{
			((TarEntry) entries.elementAt(i)).setDeclaredSize(-1L);
			((TarEntry) entries.elementAt(i)).setActualSize(-1L);
		}
	}

	/**
	 * Holds TarEntry objects only. Every access casts to TarEntry, so any other type added here
	 * would throw ClassCastException.
	 */
	protected Vector entries = new Vector();
	/**
	 * Parallel to entries by index. It is only ever grown, so it can be longer than entries. A
	 * true element marks an entry to be processed, which is how processEntries reads it.
	 */
	protected boolean[] skipFlags = new boolean[0];
	/**
	 * A '|'-separated list of paths. Entries matching it are left out by shouldSkip and by a
	 * filtered run.
	 */
	protected String destination = "";
	public void setDestination(String value) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		destination = value;
	}

	/**
	 * Compared bitwise with each entry's mode. Any shared bit excludes the entry, both in
	 * shouldSkip and again in processEntries.
	 */
	protected int attributeFlags = 0;
	private void setAttributeFlags(int flags) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		attributeFlags = flags;
	}

	private void makeDirectories(String value) throws CodedException2
	{
		try
		{
			// A numeric value is used as the mask itself. Any exception from parsing falls through
			// to the letter form.
			setAttributeFlags(IntValue.parseValue(value));
		}
		catch (Exception exc)
		{
			// Not a number: read the letters H, S, A and R as attribute flags.
			int flags = 0;
			String t = value.toUpperCase();
			if (t.indexOf('H') != -1)
				flags = flags | 0x00000002;
			if (t.indexOf('S') != -1)
				flags = flags | 0x00000004;
			if (t.indexOf('A') != -1)
				flags = flags | 0x00000020;
			if (t.indexOf('R') != -1)
				flags = flags | 0x00000001;
			// For example, "hr" becomes "HR", which gives 0x02 | 0x01 = 3. Letters other than H,
			// S, A and R are ignored.
			setAttributeFlags(flags);
		}
	}

	/**
	 * Turns the mask back into letters, in the fixed order H, S, A, R. A mask of 0x23 gives "HAR",
	 * and bits outside these four leave no trace.
	 */
	public String attributesString()
	{
		String retVal = "";
		if ((attributeFlags & 0x00000002) == 0x00000002) retVal = retVal + "H";
		if ((attributeFlags & 0x00000004) == 0x00000004) retVal = retVal + "S";
		if ((attributeFlags & 0x00000020) == 0x00000020) retVal = retVal + "A";
		if ((attributeFlags & 0x00000001) == 0x00000001) retVal = retVal + "R";
		return retVal;
	}

	/**
	 * When set, processEntries cuts each entry's file name down to its last path part before
	 * calling processEntry.
	 */
	private boolean extractFilesOnly = false;
	public boolean getExtractFilesOnly()
	{
		return extractFilesOnly;
	}

	public void setExtractFilesOnly(boolean value)
	{
		this.extractFilesOnly = value;
	}

	public void setOverwrite(boolean value) throws CodedException2
	{
		this.overwrite = value;
	}

	protected boolean recurse;
	public void setRecurse(boolean value) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		this.recurse = value;
	}

	/**
	 * For example, "out" becomes "out" plus the native separator. A value already ending in '/' or
	 * a backslash keeps its ending, and an empty value stays empty.
	 */
	public void setBasePath(String value) throws CodedException2
	{
		basePath = toNativePath(value);
		if (!value.equals("") && !endsWithSeparator(value))
		{
			basePath = basePath + separatorChar;
		}
	}

	@Override
	protected String handleConfigProperty(KeyValueOption opt) throws CodedException2
	{
		if (opt.matches("excludedattributes"))
		{
			if (opt.isFlag())
			{
				return "" + attributesString();
			}
			else
			{
				// The value may be a number or letters, but reading it back always gives the
				// letter form.
				makeDirectories(opt.getRawValue());
				return "";
			}
		}
		else if (opt.matches("GuiAvailable"))
		{
			if (opt.isFlag())
			{
				return "" + isGuiAvailable();
			}
			else
			{
				setGuiAvailable(opt.getBoolean());
				return "";
			}
		}
		else if (opt.matches("ExtractFilesOnly"))
		{
			if (opt.isFlag())
			{
				return "" + getExtractFilesOnly();
			}
			else
			{
				setExtractFilesOnly(opt.getBoolean());
				return "";
			}
		}
		else
		{
			return super.handleConfigProperty(opt);
		}
	}

	/**
	 * When fullPath is empty or writeToFile is off, the base-path checks are skipped and the
	 * arguments go straight to writeStreamToFile.
	 */
	protected boolean writeEntry(String fullPath, final String compressedPath, final InputStream entryStream, final long lastModTime, final int entrySize) throws CodedException2
	{
		if (!fullPath.equals("") && writeToFile)
		{
			fullPath = basePath + fullPath;
			try
			{
				// basePath is already prefixed, so the check sees the final target. An entry name
				// such as "../x" that resolves outside the base folder is rejected with code 112.
				if (!isInsideBasePath(fullPath))
				{
					throw new CodedException2(112, "Can't write file " + fullPath + ": the path is outside the base path.");
				}
			}
			catch (java.io.IOException e)
			{
				handleException(e);
				return false;
			}
			createParentDirs(fullPath);
			// An existing directory at the target counts as written only for an entry whose
			// compressed path ends in '/'. For a file entry it is an error and is not overwritten.
			if (isDirectory2(fullPath))
			{
				if (!compressedPath.endsWith("/"))
				{
					throw new CodedException2(112, "Can't write file " + fullPath + ": a directory of that name already exists.");
				}
				if (preserveModifiedTime)
				{
					new File(fullPath).setLastModified(lastModTime);
				}
				return true;
			}
		}
		try
		{
			return writeStreamToFile(fullPath, compressedPath, entryStream, lastModTime, entrySize, false);
		}
		catch (java.io.IOException e)
		{
			handleException(e);
			return false;
		}
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator is appended
	 * before the prefix test so that a sibling such as /data/outside does not count as inside
	 * /data/out.
	 */
	private boolean isInsideBasePath(String path) throws java.io.IOException
	{
		String base = new File(basePath.equals("") ? "." : basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(base))
		{
			return true;
		}
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	protected abstract void processEntry(int entryIndex) throws CodedException2;

	/**
	 * The checks run in order. An entry with an empty file name is never skipped here. Otherwise
	 * excluded attributes, the archive file itself, or a match in destination each cause a skip.
	 */
	protected boolean shouldSkip(int entryIndex) throws java.io.IOException
	{
		if (((TarEntry) entries.elementAt(entryIndex)).getFileName().equals(""))
		{
			return false;
		}
		else if ((attributeFlags & ((TarEntry) entries.elementAt(entryIndex)).getMode()) != 0)
		{
			return true;
		}
		else if (!archivePath.equals("") && (new File(((TarEntry) entries.elementAt(entryIndex)).getFileName())).getCanonicalPath().equals((new File(archivePath)).getCanonicalPath()))
		{
			return true;
		}
		else
		{
			return matchesList(((TarEntry) entries.elementAt(entryIndex)).getFileName(), destination, true);
		}
	}

	/**
	 * Returns true when the entry should be left out: an empty path, or a file that can't be
	 * opened, which is also reported with code 111. A stream entry with no compressed name throws
	 * code 124.
	 */
	protected boolean validateEntry(String fullPath, int entryIndex) throws CodedException2
	{
		if (((TarEntry) entries.elementAt(entryIndex)).openStream() != null)
		{
			if (((TarEntry) entries.elementAt(entryIndex)).getUserName().length() == 0)
			{
				throw new CodedException2(124, "Must specify a compressed name when using the InputStream functionality.");
			}
			else
			{
				return false;
			}
		}
		if (fullPath.equals(""))
		{
			return true;
		}
		if (new File(fullPath).isDirectory())
		{
			return false;
		}
		try
		{
			// Opening and closing the file at once only tests that it can be opened for reading.
			InputStream test = new FileInputStream(fullPath);
			test.close();
			return false;
		}
		catch (java.io.IOException ioe)
		{
			handleError("Could not open file for read.", 111, entryIndex, fullPath);
			return true;
		}
	}

	/**
	 * Resets the totals. For each entry it then fills a missing compressed name from the file's
	 * last path part, records whether to keep the entry, and adds a kept entry's size to
	 * totalBytes.
	 */
	protected boolean prepareEntries() throws java.io.IOException, CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		reset();
		processedBytes = 0;
		totalBytes = 0;
		if (skipFlags.length < entries.size())
		{
			skipFlags = new boolean[entries.size()];
		}
		for (int i = 0; i < entries.size(); i++)
		{
			if (((TarEntry) entries.elementAt(i)).getUserName().equals(""))
			{
				((TarEntry) entries.elementAt(i)).setUserName(getFileName(((TarEntry) entries.elementAt(i)).getFileName()));
			}
			boolean skip = shouldSkip(i);
			// Stored negated, so true means the entry is kept, as processEntries expects.
			skipFlags[i] = !skip;
			if (!skip)
			{
				if (((TarEntry) entries.elementAt(i)).openStream() != null)
				{
					// A stream entry counts the bytes its stream has available now, not a recorded
					// size.
					totalBytes += ((TarEntry) entries.elementAt(i)).openStream().available();
				}
				else
				{
					totalBytes += ((TarEntry) entries.elementAt(i)).getEffectiveSize();
				}
			}
		}
		return true;
	}

	@Override
	protected boolean prepare() throws java.io.IOException, CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		reset();
		if (!super.prepare())
		{
			return false;
		}
		else
		{
			return prepareEntries();
		}
	}

	public abstract void initialize() throws CodedException2;

	/**
	 * With useFlags false every entry is offered. notifyPrompt gets a one-element array so that a
	 * listener can change the skip choice in place.
	 */
	private void processEntries(boolean useFlags) throws CodedException2
	{
		state = 3;
		for (int i = 0; i < entries.size(); i++)
		{
			if (aborted)
			{
				break;
			}
			boolean[] skip = new boolean[] {(useFlags ? !skipFlags[i] : false)};
			notifyPrompt(i, skip);
			// The attribute mask is checked again here, so a listener cannot bring back an entry
			// with an excluded attribute.
			if (skip[0] || (((TarEntry) entries.elementAt(i)).getMode() & attributeFlags) != 0)
			{
				continue;
			}
			// beforeEntry runs outside the try, so an exception from it ends the whole run instead
			// of being reported for one entry.
			beforeEntry(i);
			try
			{
				if (getExtractFilesOnly())
				{
					((TarEntry) entries.elementAt(i)).setFileName(getFileName(((TarEntry) entries.elementAt(i)).getFileName()));
				}
				processEntry(i);
			}
			catch (CodedException2 e)
			{
				// state drops to 1 only while handleError runs. The loop then goes on, and
				// notifyStep still fires for the failed entry.
				state = 1;
				handleError(e.getMessage(), e.getErrorCode(), i, ((TarEntry) entries.elementAt(i)).getFileName());
				state = 3;
			}
			notifyStep(i);
		}
		state = 1;
	}

	protected void beforeEntry(int entryIndex) throws CodedException2
	{
	}

	protected abstract void openArchive() throws java.io.IOException, CodedException2;
	protected abstract void closeArchive() throws java.io.IOException;

	private void run(boolean useFilter, String filter) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		try
		{
			aborted = false;
			if (state != 1)
			{
				// initialize runs only when state is not 1.
				initialize();
			}
			openArchive();
			processedBytes = 0;
			totalBytes = 0;
			if (useFilter)
			{
				if (skipFlags.length < entries.size())
				{
					skipFlags = new boolean[entries.size()];
				}
				for (int i = 0; i < entries.size(); i++)
				{
					// An entry is kept when its compressed name matches filter and does not match
					// destination, compared without canonical folders.
					skipFlags[i] = (matchesList(((TarEntry) entries.elementAt(i)).getUserName(), filter, false) && !matchesList(((TarEntry) entries.elementAt(i)).getUserName(), destination, false));
					if (skipFlags[i])
					{
						totalBytes += ((TarEntry) entries.elementAt(i)).getEffectiveSize();
					}
				}
			}
			else
			{
				for (int i = 0; i < entries.size(); i++)
				{
					totalBytes += ((TarEntry) entries.elementAt(i)).getEffectiveSize();
				}
			}
			processEntries(useFilter);
			closeArchive();
		}
		catch (Exception e)
		{
			// Any failure, including one from closeArchive, drops every entry and resets before
			// the error is reported.
			entries.clear();
			reset();
			handleException(e);
		}
	}

	public void archive() throws CodedException2
	{
		run(false, "");
	}

	/**
	 * A null file makes the method build its own File from fileName and read the directory flag
	 * itself, ignoring the isDirectory argument. Because enteredPaths holds canonical paths, a
	 * file reached twice is added once and folder cycles stop.
	 */
	protected void addFile(String fileName, String compressedPath, Vector enteredPaths, File file, boolean isDirectory, boolean recursive) throws CodedException2, java.io.IOException
	{
		if (file == null)
		{
			file = new File(fileName);
			isDirectory = file.isDirectory();
		}
		String canonicalName = file.getCanonicalPath();
		if (!archivePath.equals("") && canonicalName.equals((new File(archivePath)).getCanonicalPath()))
		{
			return;
		}
		if (enteredPaths.contains(canonicalName))
		{
			return;
		}
		enteredPaths.add(canonicalName);
		// A directory with an empty compressed path gets no entry of its own, but its children are
		// still listed when recursive is set.
		if (!isDirectory || compressedPath.length() > 0)
		{
			addEntry();
			if (isDirectory && !endsWithSeparator(compressedPath))
			{
				compressedPath += '/';
			}
			((TarEntry) entries.elementAt(entries.size() - 1)).setUserName(compressedPath);
			((TarEntry) entries.elementAt(entries.size() - 1)).setFileName(fileName);
			int attributes = getFileAttributes(file, isDirectory);
			((TarEntry) entries.elementAt(entries.size() - 1)).setMode((new IntValue(attributes)).getValue());
		}
		if (isDirectory && recursive)
		{
			// list is null when the folder can't be read. Children are passed a null File so each
			// child's type is read fresh.
			String[] list = file.getCanonicalFile().list();
			if (list == null)
			{
				return;
			}
			for (int i = 0; i < list.length; i++)
			{
				addFile(withSeparator(fileName) + list[i], withSeparator(compressedPath) + list[i], enteredPaths, null, false, recursive);
			}
		}
	}

	protected void addEntry()
	{
		entries.add(new TarEntry());
	}

	/**
	 * An empty path stays empty, so a child of an empty compressed path gets no leading separator.
	 */
	private static String withSeparator(String path)
	{
		if (path.length() == 0)
		{
			return "";
		}
		char lastChar = path.charAt(path.length() - 1);
		if (lastChar == separatorChar || lastChar == '/')
		{
			return path;
		}
		else
		{
			return path + separatorChar;
		}
	}

	/**
	 * Matching files get entries. Folders are handled only when recurse is set: a matching folder
	 * gets its own entry, and every folder is searched further whether or not it matched.
	 */
	protected void addDirectory(String fileName, String path, String compressedPath, Vector enteredPaths) throws CodedException2, java.io.IOException
	{
		if (path.equals(""))
		{
			// An empty parent means the current folder. This also keeps the last-character read
			// below from running on an empty string.
			path = ".";
		}
		String[] list = (new File(path)).getCanonicalFile().list();
		String pref = "";
		if (list == null)
		{
			return;
		}
		for (int i = 0; i < list.length; i++)
		{
			if (aborted)
			{
				break;
			}
			sleep(0);
			String fullPath = path;
			char lastChar = path.charAt(path.length() - 1);
			if (lastChar != separatorChar && lastChar != '/')
			{
				fullPath = fullPath + separatorChar;
			}
			fullPath = fullPath + list[i];
			File file = new File(fullPath);
			boolean isDirectory = file.isDirectory();
			if (isDirectory)
			{
				if (recurse)
				{
					if (pathMatches(list[i], fileName))
					{
						// recursive is false here because addDirectory does its own descending on
						// the next line.
						addFile(fullPath, compressedPath + list[i] + '/', enteredPaths, file, isDirectory, false);
					}
					addDirectory(fileName, fullPath, compressedPath + list[i] + '/', enteredPaths);
				}
			}
			else
			{
				if (pathMatches(list[i], fileName))
				{
					addFile(fullPath, compressedPath + list[i], enteredPaths, file, isDirectory, false);
				}
			}
		}
	}

	/**
	 * A path with wildcards is split: its folder part is searched, and its name part is used as
	 * the pattern. A plain path is added directly and recurses according to recurse.
	 */
	protected void addPath(String path, Vector enteredPaths) throws CodedException2, java.io.IOException
	{
		if (!hasWildcards(path))
		{
			addFile(path, getFileName(path), enteredPaths, null, false, recurse);
		}
		else
		{
			addDirectory(getFileName(path), getParentPath(path), "", enteredPaths);
		}
	}

	/**
	 * Seeds the seen-paths list with entries already present, so repeated addFiles calls don't add
	 * the same file twice.
	 */
	private Vector resetState() throws java.io.IOException
	{
		Vector enteredPaths = new Vector();
		for (int i = 0; i < entries.size(); i++)
		{
			enteredPaths.add((new File(((TarEntry) entries.elementAt(i)).getFileName())).getCanonicalPath());
		}
		return enteredPaths;
	}

	public void addFiles(String paths) throws CodedException2
	{
		if (isBusy())
		{
			fail(125, "Component is busy.");
		}
		try
		{
			reset();
			Vector enteredPaths = resetState();
			StringTokenizer st = new StringTokenizer(paths, "|");
			while (st.hasMoreTokens() && !aborted)
			{
				String nextPath = st.nextToken().trim();
				addPath(nextPath, enteredPaths);
			}
			// An abort clears every setting and every entry through reset7, including entries from
			// earlier calls.
			if (aborted)
			{
				reset7();
			}
		}
		catch (java.io.IOException e)
		{
			handleException(e);
		}
	}

	public void reset7() throws CodedException2
	{
		// setArchivePath runs first, so a busy component fails before anything is cleared.
		setArchivePath("");
		entries.clear();
		setAttributeFlags(0);
		setContinueOnError(false);
		setStreaming(false);
		setDestination("");
		setBasePath("");
		setOverwrite(true);
		setRecurse(true);
		setEncoding("");
		aborted = false;
	}

	/**
	 * Tests nameInList against each '|'-separated item; empty items are skipped and the first
	 * match wins. With onlySubfolders, the folder parts of both are made canonical so that
	 * relative and absolute forms compare equal, and an item that fails to resolve is skipped.
	 */
	protected boolean matchesList(String nameInList, String pathList, boolean onlySubfolders)
	{
		StringTokenizer st = new StringTokenizer(pathList, "|");
		while (st.hasMoreTokens())
		{
			String curPath = st.nextToken().trim();
			if (curPath.length() == 0)
			{
				continue;
			}
			if (onlySubfolders)
			{
				if (!getParentPath(curPath).equals(""))
				{
					try
					{
						String parentPath = (new File(getParentPath(curPath))).getCanonicalPath();
						if (!endsWithSeparator(parentPath))
						{
							parentPath = parentPath + separatorChar;
						}
						curPath = parentPath + getFileName(curPath);
					}
					catch (java.io.IOException e)
					{
						continue;
					}
				}
				if (!getParentPath(nameInList).equals(""))
				{
					try
					{
						String parentPath2 = (new File(getParentPath(nameInList))).getCanonicalPath();
						if (!endsWithSeparator(parentPath2))
						{
							parentPath2 = parentPath2 + separatorChar;
						}
						nameInList = parentPath2 + getFileName(nameInList);
					}
					catch (java.io.IOException e)
					{
						continue;
					}
				}
			}
			if (pathsEqual(nameInList, curPath))
			{
				return true;
			}
			// A list entry ending in a separator matches everything below that folder.
			if (endsWithSeparator(curPath))
			{
				// For example, the item "docs/" matches "docs/a.txt" by prefix, and it matches
				// "docs" because "docs" plus '/' equals it.
				if (curPath.length() <= nameInList.length())
				{
					if (pathsEqual(nameInList.substring(0, curPath.length()), curPath))
					{
						return true;
					}
				}
				else if (!endsWithSeparator(nameInList))
				{
					if (pathsEqual(nameInList + "\\", curPath) || pathsEqual(nameInList + "/", curPath))
					{
						return true;
					}
				}
			}
			// An item with a folder part needs the same folder, or, with recurse on and a wildcard
			// in the item, a folder below it; the file part is then matched as a pattern. A bare
			// item without wildcards only matches exactly.
			String fileName = getFileName(curPath);
			if (!fileName.equals(curPath))
			{
				if (pathsEqual(getParentPath(curPath), getParentPath(nameInList)))
				{
				}
				else if (recurse && pathStartsWith(getParentPath(nameInList), getParentPath(curPath)) && hasWildcards(curPath))
				{
				}
				else
				{
					continue;
				}
				String nameName = getFileName(nameInList);
				if (nameName.length() > 0 && pathMatches(nameName, fileName))
				{
					return true;
				}
			}
			else if (hasWildcards(curPath) && pathMatches(getFileName(nameInList), curPath))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the native separator into '/' and, unless unixSeparator is set, upper-cases both
	 * sides. Where the native separator is '/', backslashes are left unchanged.
	 */
	protected boolean pathsEqual(String path1, String path2)
	{
		path1 = path1.replace(separatorChar, '/');
		path2 = path2.replace(separatorChar, '/');
		if (!unixSeparator)
		{
			path1 = path1.toUpperCase();
			path2 = path2.toUpperCase();
		}
		return path1.equals(path2);
	}

	/**
	 * Folds case only and, unlike pathsEqual, does not normalize separators.
	 */
	protected boolean pathStartsWith(String path, String prefix)
	{
		if (!unixSeparator)
		{
			path = path.toUpperCase();
			prefix = prefix.toUpperCase();
		}
		return path.startsWith(prefix);
	}

	protected boolean pathMatches(String path, String pattern)
	{
		if (!unixSeparator)
		{
			path = path.toUpperCase();
			pattern = pattern.toUpperCase();
		}
		return WildcardMatcher.matches(path, pattern);
	}

	protected boolean hasWildcards(String path)
	{
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			if (c == '?' || c == '*' || c == '<')
			{
				return true;
			}
		}
		return false;
	}

	protected boolean isDirectory2(String path)
	{
		return new File(path).isDirectory();
	}

	/**
	 * Accepts both '/' and a backslash on any platform. An empty path never ends in a separator.
	 */
	protected boolean endsWithSeparator(String path)
	{
		if (path.length() == 0)
		{
			return false;
		}
		char lastChar = path.charAt(path.length() - 1);
		return (lastChar == '/' || lastChar == '\\');
	}

	protected static int bufferSize2 = 256;

	@Override
	protected boolean supportsByteCount()
	{
		return true;
	}
}
