/*
 * Formatter that centers its input within a given width by padding both sides with a fill
 * character, and describes that signature in an info block.
 */
package LanneTro;

public class CenterFunction extends FormatterBase implements 
        FunctionDescriptor {
    
    @Override
    public String describe() {
        return ("<rsb:info title='[rss:attr | center(integer_width[, character])]' desc='" +
        "Returns the attribute value centered in a string of width specified by the first parameter. " +
        "Padding is done using the fillchar specified by the second parameter.'>" +
        "<ns prefix=String         name=http://www.rssbus.com/formatters/string />" +
        "<input name='width'     desc='The total width of the output string.' required='true'/>"+
        "<input name='character' desc='The optional character used for padding. If not specified this defaults to a space.' default=' ' />" +
        "<output desc='The centered string.'/>" +
        "</rsb:info>");
    }

    @Override
    public String format(String input, String[] params) throws FunctionException {
        String output = input;         
        
     if (params.length < 1) 
        throw new FunctionException(StringUtil.getName(this),"You must set one parameter.");
        
        // The fill character defaults to a space, and only the first character of the second
        // parameter is used.
        char c = ' ';
        if (params.length > 1) c = params[1].charAt(0);        
           
        // A width that does not parse becomes 0, which leaves the input unchanged because no
        // length is below 0.
        long width = StringUtil.parseLong(params[0], 0);
              
        // Input at least as long as the width is returned as is and never truncated.
        if (output.length() < width) {            
            String result = "";
            
            // Worked example: input "ab", width 7, fill '*' gives nCC 5. The loop builds "**", and
            // because 5 minus 2 is 3, not 2, one more '*' goes on the left, giving "***ab**".
            long nCC = width - output.length();
        
            for (int i=0; i < nCC / 2L; i++) result += c;
            
            result = result + ((nCC - (nCC / 2L) == (nCC / 2L)) ? "" : (c+ "")) + output // Extra fill character needs to be added in case of odd values
                   + result; 
            
            output = result;
        }                          
                    
        return output;
    }        
}
