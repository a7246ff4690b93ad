/*
 * Filename filter that accepts only regular files whose names match a wildcard pattern. The
 * default pattern is *.
 */
package GardeZa;

import java.io.File;
import java.io.FilenameFilter;

class WildcardFileFilter implements FilenameFilter {
	private String pattern = "*";

	public WildcardFileFilter() {
	}

	public WildcardFileFilter(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Directories and missing paths fail isFile, so they are rejected even when the name
		// matches.
		File file = new File(dir.getAbsolutePath(), name);
		return (file.isFile() && StringUtil3.matchesWildcard(name, pattern));
	}

}
