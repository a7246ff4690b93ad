/*
 * Accepts a name only if it is a regular file inside dir and PatternMatcher2 matches it against
 * the pattern, which defaults to "*".
 */
package LanneTro;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose names match a wildcard pattern.
 */

class WildcardFilter implements FilenameFilter {
  private String pattern;

  public WildcardFilter() {
    this.pattern = "*";
  }

  public WildcardFilter(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public boolean accept(File dir, String s) {
    return (new File(dir.getAbsolutePath(), s)).isFile() &&
        PatternMatcher2.matches(s, this.pattern);
  }
}
