package LanneTro;

/**
 * The isless formatter: compares the attribute value with its first parameter as numbers and
 * returns one of two strings.
 */
public class AbstractDialect extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ").append(StringUtil.getFunctionName(this)).append("(value[, ifless][, ifnotless])]'");
        sb.append(" desc='Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.'>");
        sb.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
        sb.append("<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />");
        sb.append("<input name='ifless'    desc='The optional value returned if the attribute value is less than the parameter value.' default='true'  />");
        sb.append("<input name='ifnotless' desc='The optional value returned if the attribute value is not less than the parameter value.' default='false' />");
        sb.append("<output desc='The string true/false or ifless/ifnotless as described.'/>");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    @Override
    public String format(String value, String[] args) throws FunctionException
    {
        if (args.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
        // Text that does not parse counts as 0, so a blank attribute compared with "5" yields
        // ifless.
        double d = StringUtil.parseDouble(value, 0.0);
        double dMin = StringUtil.parseDouble(args[0], 0.0);
        String r1 = args.length > 1 ? args[1] : "true";
        String r2 = args.length > 2 ? args[2] : "false";
        // NaN on either side makes the comparison false, so ifnotless is returned.
        return (d < dMin) ? r1 : r2;
    }
}
