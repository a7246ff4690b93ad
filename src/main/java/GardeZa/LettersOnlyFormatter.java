/*
 * Formatter that keeps only the ASCII letters of its input, plus a getInfo description built
 * around the class's type name.
 */
package GardeZa;

public class LettersOnlyFormatter
  extends BaseFormatter
  implements Formatter2
{
  @Override
  public String getInfo()
  {
    // Fixed descriptive markup. Only the title varies, taking the type name of this instance.
    return "<rsb:info title='[rss:attr | " + StringUtil.getTypeName(this) + "()]' desc='" + "Returns only the letters in a string." + "'>" + "<ns prefix=" + "String" + "         name=http://formatters.example/formatters/string />" + "<output desc='" + "A string of letters." + "'/>" + "</rsb:info>";
  }
  
  @Override
  public String format(String input, String[] params)
    throws ApiException2
  {
    String result = "";
    char[] cArray = input.toCharArray();
    for (int i = 0; i < cArray.length; i++)
    {
      char ch = cArray[i];
      // Only a to z and A to Z pass, so "Ab-1é z" gives "Abz". Digits, spaces, punctuation and
      // accented letters are dropped. params is never read.
      if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))) {
        result = result + ch;
      }
    }
    return result;
  }
}
