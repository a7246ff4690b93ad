/*
 * Formatter that tests whether a value starts with a given substring and returns a chosen string
 * for each outcome.
 */
package GardeZa;

public class StartsWithFunction extends BaseFormatter implements Function2 {

    @Override
    public String getDescription() {
        // Describes the function, its three inputs and their defaults as markup.
        return "<rsb:info title='[rss:attr | startswith(substring[, iftrue][, iffalse])]' desc='Returns true (or iftrue) if the attribute value starts with the specified parameter, false (or iffalse) otherwise.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='substring' desc='The string expected at the begining.' required='true' /><input name='iftrue' desc='The optional value returned if the attribute value starts with the parameter value.' default= 'true' /><input name='iffalse' desc='The optional value returned if the attribute value does not start with the parameter value.' default= 'false' /><output desc='The string true/false or iftrue/iffalse as described.'/></rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws ApiException2 {
        // The substring is required; with no parameters this throws ApiException2.
        if (params.length < 1) {
            throw new ApiException2(StringUtil2.nameOf(this),
                    "You must set one parameter.");
        }

        // iftrue and iffalse default to "true" and "false"; e.g. val "abc" with params {"ab"}
        // gives "true", and with {"x", "Y", "N"} gives "N".
        String trueVal = params != null && params.length > 1 ? params[1] : "true";
        String falseVal = params != null && params.length > 2 ? params[2] : "false";
        // The match is case-sensitive, and an empty substring matches any value.
        return val.startsWith(params[0]) ? trueVal : falseVal;
    }

}
