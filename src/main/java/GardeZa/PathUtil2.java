/*
 * Joins a directory and a file path using forward slashes, then converts every slash to the
 * platform separator. If either part is null or empty, the other part is returned unchanged.
 */
package GardeZa;

import java.io.File;

class PathUtil2 {
    public static String combinePath(String path, String filePath) {
        if (path == null || path.length() == 0)
            return filePath;
        if (filePath == null || filePath.length() == 0)
            return path;
        // A file path starting with a slash or a backslash is returned as it is, without
        // conversion.
        if (filePath.startsWith("\\") || filePath.startsWith("/"))
            return filePath;
        path = path.replaceAll("\\\\", "/");
        filePath = filePath.replaceAll("\\\\", "/");
        if (!path.endsWith("/"))
            path = path + "/";
        String result = path + filePath;

        // The separator is escaped because replaceAll's replacement string treats a lone backslash
        // as an escape. On Windows, "a\b" and "c" become "a\b\c".
        return result.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
    }
}
