package GardeZa;

import java.io.File;

class FilePathUtil
{
	public static String getTempDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * A second path that starts with a slash or backslash is returned unchanged. Otherwise both
	 * separators become "/", then File.separator; e.g. "a\b" + "c" gives "a/b/c" on Unix.
	 */
	public static String joinPath(String basePath, String p2)
	{
		if (basePath == null || basePath.length() == 0)
			return p2;
		else if (p2 == null || p2.length() == 0)
			return basePath;
		else
		{
			if (p2.startsWith("\\") || p2.startsWith("/"))
				return p2;

			basePath = basePath.replaceAll("\\\\", "/");
			p2 = p2.replaceAll("\\\\", "/");
			if (!basePath.endsWith("/"))
				basePath += "/";

			basePath += p2;

			// The replacement string is escaped so a backslash separator is inserted literally.
			basePath = basePath.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
			return basePath;
		}
	}
}
