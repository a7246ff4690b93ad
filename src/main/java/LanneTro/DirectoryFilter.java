package LanneTro;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts directories whose names match a wildcard pattern.
 */
class DirectoryFilter implements FilenameFilter {
  private String pattern;

  public DirectoryFilter(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public boolean accept(File dir, String s) {
    // Only directories pass; plain files are rejected even when their names match the pattern.
    return (new File(dir.getAbsolutePath(), s)).isDirectory() &&
        PatternMatcher2.matches(s, this.pattern);
  }
}
