/*
 * Joins an array of attribute values into one string, placing the delimiter between neighbours but
 * not after the last one; describe supplies the help metadata for this formatter.
 */
package LanneTro;

public class AttributePrintFormatter implements Function4 {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | print([delim])]' desc='Returns a string with all the values of the attribute concatenated using the specified delimiter.'><ns prefix=String         name=http://www.formatdocs.example/formatters/string /><input name='delim' desc='The optional delimiter to separate values with. Default is a comma.' default=','/><output desc='The concatenated values.'/></rsb:info>";
    }

    @Override
    public String evaluate4(String[] values, String[] params) throws FunctionException {
        if (values == null || values.length < 1)
            throw new FunctionException(FunctionUtil.nameOf(this), "Attribute value is required.");
        // A comma is used unless the first parameter supplies another delimiter; any further
        // parameters are ignored.
        String d = ",";
        if (params != null && params.length > 0)
            d = params[0];
        String r = "";
        for (int i = 0; i < values.length; ++i)
            r = r + values[i] + ((i == values.length - 1) ? "" : d);
        return r;
    }
}
