/*
 * Joins a directory and a sub-path with forward slashes, then converts the slashes to the platform
 * separator.
 */
package GardeZa;

import java.io.File;

class PathUtil3
{
  public static String joinPath(String path, String sub)
  {
    if (path == null || path.length() == 0)
      return sub;
    if (sub == null || sub.length() == 0)
      return path;
    // A sub-path starting with a slash or backslash is returned unchanged; otherwise "a\b" and "c"
    // join to a/b/c before conversion.
    if (sub.startsWith("\\") || sub.startsWith("/"))
      return sub;
    
    String pathCleaned = path.replaceAll("\\\\", "/");
    String suffixCleaned = sub.replaceAll("\\\\", "/");
    if (!pathCleaned.endsWith("/"))
      pathCleaned = pathCleaned + "/";
    String newPath = pathCleaned + suffixCleaned;
    // Escape backslashes so the separator can be used as a regex replacement.
    String newPathEscaped = File.separator.replaceAll("\\\\", "\\\\\\\\");
    return newPath.replaceAll("/", newPathEscaped);
  }
}
