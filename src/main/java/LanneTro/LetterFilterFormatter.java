/*
 * Formats a string by keeping only the ASCII letters a to z and A to Z, and describes itself with
 * an info markup string built around the class's simple name.
 */
package LanneTro;

public class LetterFilterFormatter extends FormatterBase implements FunctionDescriptor {

  public String describe() {
    return new StringBuilder()
        .append("<rsb:info title='[rss:attr | ").append(StringUtil.simpleName(this))
        .append("()]' desc='Returns only the letters in a string.'>")
        .append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
        .append("<output desc='A string of letters.'/>")
        .append("</rsb:info>")
        .toString();
  }

  public String format(String text, String[] params) throws FunctionException {

    String s = "";
    char[] chars = text.toCharArray();

    // Each character is tested against the two ranges, so "a1-B é" gives "aB"; an empty text gives
    // "".
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (((c >= 'a') && (c <= 'z'))
          || ((c >= 'A') && (c <= 'Z'))
         ) {
        s += c;
      }
    }

    return s;
  }
}
