/*
 * Compares an attribute value as a number with a parameter and returns one of two strings.
 * describe returns the markup that documents the parameters.
 */
package LanneTro;

/**
 * 
 * LessThanFormatter returns true if the underlying attribute value is
 * less than a parameter value.
 */
public class LessThanFormatter extends FormatterBase implements FunctionDescriptor
{
    @Override
    public String describe() {
        return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtil.getName(this))
                .append("(value[, ifless][, ifnotless])]' desc='Returns true (or ifless) if the attribute value is less than the parameter value, false (or ifnotless) otherwise.'>")
                .append("<ns prefix=Math             name=http://www.rssbus.com/formatters/math />")
                .append("<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />")
                .append("<input name='ifless'    desc='The optional value returned if the attribute value is less than the parameter value.' default='true'  />")
                .append("<input name='ifnotless' desc='The optional value returned if the attribute value is not less than the parameter value.' default='false' />")
                .append("<output desc='The string true/false or ifless/ifnotless as described.'/>")
                .append("</rsb:info>").toString();
    }

    @Override
    public String format(String anObject, String[] params) throws FunctionException {
        // The comparison value is required; the two result strings are optional.
        if (params.length<1) {
            throw new FunctionException(StringUtil.getName(this), "You must set one parameter.");
        }

        double value = StringUtil.toDouble(anObject, 0.0);

        // [param]
        double test = StringUtil.toDouble(params[0], 0.0);
        String ifLess = params != null && params.length > 1 ? params[1] : "true";
        String ifNotLess = params != null && params.length > 2 ? params[2] : "false";
        // Example: attribute "3" with params ["5"] gives "true". With ["5", "low", "high"] it
        // gives "low", and attribute "7" with the same params gives "high".
        return (value < test ? ifLess : ifNotLess);
    }
}
