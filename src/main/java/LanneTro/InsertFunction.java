/*
 * Formatter that inserts its second argument into the value at the position given by its first
 * argument, after clamping that position into the string.
 */
package LanneTro;

public class InsertFunction extends FormatterBase implements Function4 {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | insert(integer_index, string)]' desc='Inserts the specified string at the specified index.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='index' desc='The zero-based index of the position in the original value where the new string should be inserted.' required='true' /><input name='string' desc='The string to insert into the original value.' required='true' /><output desc='The updated string.'/></rsb:info>";
    }

    @Override
    public String format(String val, String[] args) throws FunctionException {
        // Fewer than two arguments is an error; extra ones are ignored.
        if (args.length < 2) {
            throw new FunctionException(FunctionUtil.getFunctionName(this), "Not enough arguments.");
        }
        // The index is clamped to 0..val.length(), so for "hello" an index of 10 appends at the
        // end and -2 prepends.
        int idx = Math.min(Math.max(FunctionUtil.parseInt(args[0], 0), 0), val.length());
        String str = args[1];
        return val.substring(0, idx) + str + val.substring(idx);
    }
}
