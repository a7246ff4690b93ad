package LanneTro;

public class DefaultValueFormatter extends BaseFunction2 implements FunctionDescriptor
{

    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>" +
                "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
                "<input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/>" +
                "<input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>" +
                "<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/>" +
                "</rsb:info>";
    }

    /**
     * A null value counts as a missing attribute. Example: value "a" with ["none"] returns "a",
     * with ["none", "yes"] returns "yes", and null with no parameters returns "".
     */
    @Override
    public String evaluate4(String value, String[] parameters) throws FunctionException
    {
        String result = parameters.length < 2 ? value : parameters[1];
        if (value == null)
        {
            result = parameters.length < 1 ? "" : parameters[0];
        }
        return result;
    }
}
