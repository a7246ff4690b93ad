/*
 * Splits a path expression into segments and hands them out one at a time. setPath tokenizes the
 * path and rewinds the cursor, while hasNext and next walk the segments. next returns null once
 * the segments are exhausted or before any path is set. isExpression is an independent static
 * test.
 */
package LanneTro;

import java.util.Vector;

class PathTokenizer2
{
  private Vector<String> segments = null;
  private int index = 0;

  public void setPath(String path)
  {
    segments = tokenize(path);
    index = 0;
  }

  public String next()
  {
    if (segments != null && hasNext())
      return segments.get(index++);
    return null;
  }

  public boolean hasNext()
  {
    return (segments != null) && (index < segments.size());
  }

  /**
   * Worked cases: "$x" is true, "/a" is false and "a['b']" is true. "a.b" is true, but "a..b",
   * "a./" and "a." are false. ".a" is false too, since a dot at position 0 does not count.
   */
  public static boolean isExpression(String path)
  {
    int iPos = 0;
    if (TextUtil.isEmpty(path)) return false;
    if (path.charAt(0) == '$') return true;
    if (path.charAt(0) == '/') return false;
    if (path.indexOf("['") >= 0 && path.indexOf("']") > 0)
      return true;
    else if ((iPos = path.indexOf('.')) > 0 )
    {
      if (path.length() > iPos+1 &&
          (path.charAt(iPos+1) != '.' && path.charAt(iPos+1) != '/'))
        return true;
    }
    return false;
  }



  /**
   * Trace of "a.b['c d'][2]": this yields "a", "b", "c d" and "[2]". A quoted bracket keeps only
   * its inner text, while an unquoted one keeps its brackets. A second consecutive dot adds "..",
   * so "a..b" gives "a", "..", "b". lastch starts as '0', which matches none of the special
   * characters.
   */
  private static Vector<String> tokenize(String path)
  {
    Vector<String> ret = new Vector<String>();
    char ch, lastch = '0';
    int  start = 0;
    int len = path.length();

    if (len <= 0) return ret;
    for (int i = 0; i < len; i++)
    {
      ch = path.charAt(i);
      switch (ch)
      {
        case '.':
          if (lastch == '.')
            ret.add("..");
          else
          if (i-start > 0)
            ret.add(TextUtil.substring(path, start , i));
          start = i+1;
          break;
        case '[':
          if (i-start > 0)
            ret.add(TextUtil.substring(path, start , i));
          start = i;
          break;
        case ']':
          if (lastch == '\'')
            ret.add(TextUtil.substring(path, start+2 , i-1));
          else
            ret.add(TextUtil.substring(path, start , i+1));
          start = i+1;
          break;
      }
      lastch = ch;
    }
    if (start < len)
      ret.add(TextUtil.substring(path, start));
    return ret;
  }
}
