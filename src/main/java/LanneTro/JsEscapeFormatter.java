package LanneTro;

/**
 * 
 * provides JavaScript escape formatting.
 * 
 * The only parameter for this formatter is padwithquotes.  Set it to
 * true to pad quotes for the escaped value.
 */
public class JsEscapeFormatter extends FormatterBase implements FunctionDescriptor
{
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | jsescape([padwithquotes])]' desc='Converts the value to a JavaScript-escaped, single-line string.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='padwithquotes' desc='Whether to pad quotes for the escaped value.' def='false' /><output desc='A JavaScript-escaped value.'/></rsb:info>";
    }

    @Override
    public String format(String anObject, String[] sparams) throws FunctionException {
        boolean padQuotes = false;
        
        // padwithquotes is case-insensitive "true". Anything else, or no parameter, leaves it off.
        if (sparams != null && sparams.length > 0 && "true".equals(sparams[0].toLowerCase()))
           padQuotes = true;
        
        return StringUtil.jsEscape(anObject, padQuotes);
    }
}
