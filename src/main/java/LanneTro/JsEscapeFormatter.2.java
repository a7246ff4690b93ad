/*
 * Formats a value as a JavaScript-escaped single-line string through FunctionUtil.jsEscape,
 * optionally padded with quotes. describe returns an rsb:info block giving its syntax and its one
 * padwithquotes input.
 */
package LanneTro;

public class JsEscapeFormatter extends AttributeFormatter
  implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | jsescape([padwithquotes])]' desc='Converts the value to a JavaScript-escaped, single-line string.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='padwithquotes' desc='Whether to pad quotes for the escaped value.' def='false' /><output desc='A JavaScript-escaped value.'/></rsb:info>";
  }

  @Override
  public String format(String paramString, String[] paramArrayOfString)
    throws FunctionException
  {
    boolean bool = false;
    // Only a first argument equal to "true", ignoring case, turns padding on; a null array, no
    // arguments or any other value leave it false.
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 0) && ("true".equals(paramArrayOfString[0].toLowerCase())))
      bool = true;
    return FunctionUtil.jsEscape(paramString, bool);
  }
}
