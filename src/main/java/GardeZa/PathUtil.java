/*
 * joinPaths turns backslashes into slashes, joins the two paths with one slash, then converts each
 * slash to the platform separator, so a\b plus c gives a/b/c on Unix. An empty side returns the
 * other unchanged, and a tail starting with a separator replaces head.
 */
package GardeZa;

import java.io.File;

class PathUtil
{
	public static String joinPaths(String head, String tail)
	{
		if (head == null || head.length() == 0)
		{
			return tail;
		}
		if (tail == null || tail.length() == 0)
		{
			return head;
		}
		// if tail is absolute then redirect to tail
		if (tail.startsWith("\\") || tail.startsWith("/"))
		{
			return tail;
		}
		
		head = head.replaceAll("\\\\", "/");
		tail = tail.replaceAll("\\\\", "/");
			
		String tmp = head;
		if (!head.endsWith("/"))
		{
			tmp = tmp + "/";
		}
		tmp = tmp + tail;
		tmp = tmp.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
		return tmp;
	}
}
