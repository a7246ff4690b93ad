/*
 * Splits a CRLF-separated header block into NameValue entries and looks entries up by name. parse
 * joins folded lines, splits each line at its first colon outside double quotes, and appends a
 * value with an empty name to the previous entry. getName and getValue split a single raw line,
 * and find returns the first entry whose matchesName accepts the name.
 */
package LanneTro;

import java.util.Vector;

class HeaderParser
{
 private String text = "";
 private Vector headers =
  new Vector();
 private static boolean eChar(char c)
 {
  return c == ' ' ||
   c == '\t';
 }
 static String getName(String s)
 {
  // A line that starts with a blank is a continuation line and has no name.
  if(s == null || s.length() == 0 ||
   eChar(s.charAt(0))) return "";
  int i = s.indexOf(':');
  if(i == -1) i = s.length();
  return s.substring(0, i);
 }
 static String getValue(String s)
 {
  if(s == null || s.length() == 0 ||
   eChar(s.charAt(0))) return s.substring(0);
  // ": " is preferred as the separator, so "A: b" gives "b" while "A:  b" gives " b". A line
  // without any colon gives "".
  int i = s.indexOf(": ");
  if(i != -1) return s.substring(i + 2);
  else
  {
   i = s.indexOf(':');
   if(i == -1) return "";
   else return s.substring(i + 1);
  }
 }
 public static void parse(Vector vector,
  String s)
 {
  parse(vector, s, null);
 }
 public static void parse(Vector vector,
  String s, String[] errorMessage)
 {
  // The caller's vector is emptied first, so it ends up holding only this block's headers.
  vector.clear();
  if (s == null || s.length() == 0) return;
  int i = 0;
  while (i < s.length())
  {
   String line = "";
   // join folded continuation lines
   while (i < s.length())
   {
    int start = i;
    i = s.indexOf("\r\n", i);
    if (i == -1)
    {
     i = s.length();
     line += s.substring(start);
     break;
    }
    line += s.substring(start, i);
    i += 2;
    // A following line that starts with a space or tab continues this header and keeps the CRLF.
    // An unfolded line, or the end of the input, ends it.
    if (i == s.length() ||
     !eChar(s.charAt(i))) break;
    line += "\r\n";
   }
   // Blank lines are skipped. i has already moved past them, so the outer loop still terminates.
   if (line.length() == 0) continue;
   int nameEnd = 0;
   boolean quoted = false;
   while (nameEnd < line.length())
   {
    char c = line.charAt(nameEnd);
    if (c == '"') quoted = !quoted;
    // A colon inside double quotes belongs to the name, so the name ends at the first unquoted
    // colon.
    if (c == ':' && !quoted) break;
    nameEnd++;
   }
   if (nameEnd >= line.length())
   {
    // A line with no unquoted colon is skipped. Only the last such error stays in errorMessage[0].
    if (errorMessage != null)
     errorMessage[0] = "Invalid header line '" + line + "'.";
    continue;
   }
   String name = line.substring(0, nameEnd++).trim();
   while (nameEnd < line.length() &&
    eChar(line.charAt(nameEnd))) nameEnd++;
   String value = line.substring(nameEnd).trim();
   // An empty name appends the value to the previous header; on the first line it is kept as a
   // header with an empty name.
   if (name.length() == 0 && !vector.isEmpty())
   {
    ((NameValue)vector.lastElement()).appendValue(value);
   }
   else
   {
    vector.addElement(new NameValue(name, value));
   }
  }
 }
 public static NameValue find(Vector vector,
  String s)
 {
  if(vector == null) return null;
  for(int i = 0;i < vector.size();i++)
  {
   NameValue nv = (NameValue)vector.elementAt(i);
   if(nv.matchesName(s)) return nv;
  }
  return null;
 }
}
