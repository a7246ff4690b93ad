/*
 * Pads an attribute value to a width taken from the first argument, using the first character of
 * the optional second argument or a space. A negative width puts the padding on the left instead
 * of the right. describe returns markup that documents the parameters and output. Values at least
 * as long as the width are returned unchanged.
 */
package LanneTro;

public class LeftJustifyFunction extends AttributeFormatter implements FunctionDescriptor
    {
    public LeftJustifyFunction()
        {
        }
    
    @Override
    public String describe()
        {
        StringBuilder buf = new StringBuilder();
        buf.append("<rsb:info title='[rss:attr | ").append(StringUtil.getName(this)).append("(integer_width[, character])]' " );
        buf.append("desc='Returns the attribute value left-justified in a string of length specified by the first parameter. Padding is done using the fillchar specified by the second parameter.'>");
        
        buf.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        buf.append("<input name='width'     desc='The total width of the output string.' required='true'/>");
        buf.append("<input name='character' desc='The optional character used for padding. The default is a space.' default=' ' />");
        buf.append("<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>");

        buf.append("</rsb:info>");
        return buf.toString();
        }
    
    @Override
    public String format(String value, String[] args) throws FunctionException
        {
        // With no arguments there is no width, so the call fails with FunctionException.
        if (args.length < 1) {
            throw new FunctionException(StringUtil.getName(this), "You must set at least one parameter.");
        }
        
        char _char = ' ';
        if(args.length > 1) {
            // Only the first character counts; an empty second argument makes charAt throw
            // StringIndexOutOfBoundsException.
            _char = args[1].charAt(0);
        }
        
        // The sign of the parsed number picks the side and its absolute value the width.
        int num = StringUtil.parseInt(args[0], 0);
        int width = Math.abs(num);
        // For example, "ab" with arguments "5" and "*" gives "ab***", and with "-5" it gives "
        // ab". For "abcdef" with "5", no padding is added.
        if(value.length() < width)
            {
            String padding = "";
            for (int i = 0; i < (width - value.length()); i++) {
                padding = padding + _char;
            }

            if (num < 0) {
                return padding + value;
            }
            
            return value + padding;
            }
        
        return value;
        }
    }
