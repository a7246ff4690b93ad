/*
 * A two-argument formatter that returns its first argument unless that argument is null or empty,
 * and otherwise returns the second; getInfo supplies its descriptor markup.
 */
package GardeZa;

public class IsNullFunction implements Formatter2 {
    @Override
    public String getInfo() {
        return "<rsb:info title='ISNULL ( check_expression , replacement_value )' desc='Replaces null with the specified replacement value.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='check_expression' desc='The expression to be checked for null.' required='true' /><input name='replacement_value' desc='The expression to be returned if check_expression is null.' required='true' /><output desc='Returns the value of check_expression if it is not null; otherwise, replacement_value is returned.'/></rsb:info>";
    }

    @Override
    public String apply(String[] params) throws ApiException2 {
        if (params.length != 2) {
            throw ErrorFactory.create("isnull", "Two parameters are required.", new Object[0]);
        }
        // An empty string counts as null, so ("", "x") gives "x" while ("a", "x") gives "a". A
        // null second argument is returned as null.
        if (params[0] != null && params[0].length() > 0) {
            return params[0];
        }
        return params[1];
    }
}
