/*
 * Formatter that shortens its input to at most the character count given as its first argument;
 * getInfo returns the markup describing it.
 */
package GardeZa;

/**
 * 
 * attr.truncate()
 * Truncates input.
 *
 */
public class Dialect extends BaseFormatter implements Function2 {
   
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | truncate(integer_count)]' desc='Truncates the attribute value to the number of characters specified by the parameter.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='count' desc='The number of characters in the resulting string.' required='true' />" +
                "<output desc='The truncated string.'/>" +
            "</rsb:info>";
    }

    @Override
    public String format(String input, String[] args) throws ApiException2 {
        if (args.length < 1) {
            throw new ApiException2(StringUtil.getFunctionName(this), "You must set one parameter.");
        } 
        
        // The count text goes through StringUtil.parseInt with 1 as its second argument. A
        // negative count, or input no longer than count, leaves input unchanged: abcdef with 3
        // gives abc, but with 10 or -1 stays abcdef.
        int count = StringUtil.parseInt(args[0], 1);
        if (count >= 0 && input.length() > count) {
            input = input.substring(0, count);
        }
        
        return input;
    }
}
