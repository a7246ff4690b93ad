/*
 * Joins two path parts with forward slashes, then converts them to the platform separator.
 */
package LanneTro;

import java.io.File;

class PathUtil {
  public static String joinPath(String path1, String path2) {
    if (path1 == null || path1.length() == 0)
      return path2; 
    if (path2 == null || path2.length() == 0)
      return path1; 
    // A second part starting with a slash or backslash is returned alone.
    if (path2.startsWith("\\") || path2.startsWith("/"))
      return path2; 
    String path1Norm = path1.replaceAll("\\\\", "/");
    String path2Norm = path2.replaceAll("\\\\", "/");
    if (!path1Norm.endsWith("/"))
      path1Norm = path1Norm + "/"; 
    String joined = path1Norm + path2Norm;
    // The separator is escaped because replaceAll treats a backslash in the replacement specially.
    return joined.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
  }
}
