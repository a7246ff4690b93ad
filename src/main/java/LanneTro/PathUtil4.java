/*
 * Joins a base directory and a relative path into one path that uses the platform separator.
 */
package LanneTro;

import java.io.File;

class PathUtil4 {
   public static String combinePath(String basePath, String path) {
      // A null or empty base returns path, and an empty path returns base; a path starting with a
      // slash or backslash is returned unchanged.
      if (basePath != null && basePath.length() != 0) {
         if (path != null && path.length() != 0) {
            if (path.startsWith("\\")) {
               return path;
            } else if (path.startsWith("/")) {
               return path;
            } else {
               String normalizedBase = basePath.replaceAll("\\\\", "/");
               String normalizedPath = path.replaceAll("\\\\", "/");
               String prefix = normalizedBase;
               if (!normalizedBase.endsWith("/")) {
                  prefix = normalizedBase + "/";
               }

               String combined = prefix + normalizedPath;
               // Backslashes in the separator are doubled because replaceAll treats them as
               // escapes in the replacement; base "a\b" and path "c" become "a/b/c", then "a\b\c"
               // where the separator is a backslash.
               return combined.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
            }
         } else {
            return basePath;
         }
      } else {
         return path;
      }
   }
}
