/*
 * Builds an HTML named anchor around the attribute text, using the first parameter as the anchor
 * name; describe supplies the formatter's metadata and format does the work.
 */
package LanneTro;

public class AnchorFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(url)]' desc='Creates a named anchor.'>" +
               "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
               "<input name='url' desc='The location of the resource.' required='true' /> " + "<output desc='The named anchor.' />" + "</rsb:info>";
    }

    @Override
    public String format(String text, String[] params) throws FunctionException
    {
        // At least one parameter is required, and any beyond the first are ignored. For text "Top"
        // and params {"top"} the result is <a name="top">Top</a>, with both values inserted as
        // given.
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");

        return new StringBuilder().append("<a name=\"").append(params[0]).append("\">").append(text).append("</a>").toString();
    }
}
