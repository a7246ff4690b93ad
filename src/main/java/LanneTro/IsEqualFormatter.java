/*
 * Compares an attribute value with its first argument as numbers and returns the second or third
 * argument, which default to the strings true and false; describe returns the markup that
 * documents this usage.
 */
package LanneTro;

public class IsEqualFormatter extends AttributeFormatter implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | isequal(value[, ifequal][, ifnotequal])]' desc='Returns true (or ifequal) if the attribute value is equal to the parameter value, false (or ifnotequal) otherwise.'><ns prefix=Math             name=http://www.formatters.example/formatters/math /><input name='value' desc='The numeric value to compare with the attribute value.' required='true' /><input name='ifequal'    desc='The optional value returned if the attribute value is equal to the parameter value.' default='true'  /><input name='ifnotequal' desc='The optional value returned if the attribute value is not equal to the parameter value.' default='false' /><output desc='The string true/false or ifequal/ifnotequal as described.'/></rsb:info>";
    }

    @Override
    public String format(String attrValue, String[] args) throws FunctionException {
        // At least one argument is required; without it a FunctionException is raised rather than
        // comparing against a default.
        if (args.length < 1) {
            throw new FunctionException(StringUtil.nameOf(this), "You must set one parameter.");
        }
        // Both sides are parsed as doubles with 0.0 passed as the fallback, so "2.50" and "2.5"
        // compare equal and yield the ifequal result.
        double num1 = StringUtil.toDouble(attrValue, 0.0);
        double num2 = StringUtil.toDouble(args[0], 0.0);
        String ifequal = "true";
        String ifnotequal = "false";
        if (args != null && args.length > 1)
            ifequal = args[1];
        if (args != null && args.length > 2)
            ifnotequal = args[2];

        // The comparison is exact double equality, with no tolerance.
        return num1 == num2 ? ifequal : ifnotequal;
    }

}
