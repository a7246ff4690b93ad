/*
 * Accepts only subdirectories of dir whose names match the wildcard pattern, "*" unless another is
 * given; plain files and missing entries are rejected.
 */
package GardeZa;

import java.io.File;
import java.io.FilenameFilter;

class WildcardDirectoryFilter implements FilenameFilter
{

  private String pattern = "*";

  public WildcardDirectoryFilter()
  {
  }

  public WildcardDirectoryFilter(String pattern)
  {
    this.pattern = pattern;
  }

  public boolean accept(File dir, String name)
  {
    File file = new File(dir.getAbsolutePath(), name);
    //only check directories
    if (file.isDirectory())
    {
      return StringUtil3.matchWildcard(name, pattern);
    }
    return false; //not a directory
  }
}
