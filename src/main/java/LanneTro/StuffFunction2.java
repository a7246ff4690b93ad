package LanneTro;

/**
 * Scalar function to insert characters at the specified position
 */
public class StuffFunction2 extends FunctionBase implements FunctionDescriptor 
{
    /**
       Returns the descriptor of this function.
    */
    @Override
    public String describe() 
    {
        return "<rsb:info title='STUFF(character_expression , integer_start , integer_length , replaceWith_expression)'" + 
            " desc='Inserts a string into another string. It deletes the specified length of characters in the first " + 
            "string at the start position and then inserts the second string into the first string at the start position.'>" + 
            "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" + 
            "<input name='character_expression' " + 
            "desc='The string expression.' req='true' />" + 
            "<input name='start' " + 
            "desc='The integer value that specifies the location to start deletion and insertion. If start or length is negative, null is returned. If start is longer than the string to be modified, character_expression, null is returned.' req='true' />" + 
            "<input name='length' " + 
            "desc='The integer that specifies the number of characters to delete. If length is longer than character_expression, deletion occurs up to the last character in replaceWith_expression.' req='true' />" + 
            "<input name='replaceWith_expression' " + 
            "desc='The expression of character data that will replace length characters of character_expression beginning at the start value.' req='true' />" + 
            "<output desc='The new string.'/>" + 
            "</rsb:info>";
    }

    @Override
    public String evaluate(String[] params) throws FunctionException
    {
        // check argument count
        if (params == null || params.length != 4) 
            throw ErrorFactory2.create(StringUtil.getTypeName(this), "You must set four parameters.");

        // check that the first parameter is not null
        if (params[0] == null) return null;


        // remember the original strings
        String a = params[0];
        // The replacement goes in whole, whatever length is deleted.
        String b = params[3];

        // parse the input integers
        int start  = 0;
        int length = 0;

        // parse the start position
        try { start = Integer.parseInt(params[1]) - 1; }
        catch (Exception ex) { 
            throw ErrorFactory2.create(StringUtil.getTypeName(this), "You must specify an integer for the start position.");
        }

        // parse the length
        try { length = Integer.parseInt(params[2]); }
        catch (Exception ex) { 
            throw ErrorFactory2.create(StringUtil.getTypeName(this), "You must specify an integer for the length.");
        }


        // if start is negative, null is returned.
        if (start < 0) return null;

        // if start is longer than the string, null is returned.
        if (start >= a.length()) return null;

        // if length is negative, null is returned.
        if (length < 0) return null;


        // beginning of the string up to the start
        String beginning = a.substring(0, start);

        // rest of the string
        String ending;
        // Deletion is capped at the string's end. For "abcdef", start 2, length 10, replacement
        // "X": beginning "a", end 6, result "aX".
        int end = Math.min(a.length(), start + length);
        ending = a.substring(end);

        // the changed string
        a = beginning + b + ending;

        return a;
    }
}
