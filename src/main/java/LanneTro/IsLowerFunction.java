/*
 * Formatter that returns one of two strings, depending on whether every letter in the value is
 * lowercase and the value has at least one letter. The first and second arguments replace the
 * default results "true" and "false".
 */
package LanneTro;

public class IsLowerFunction extends AttributeFormatter implements
        FunctionDescriptor {
    @Override
    public String format(String v, String[] args) throws FunctionException {
        String iflower = "true";
        String ifnotlower = "false";

        // Missing arguments keep the defaults. For example, "abc1" gives "true", while "123" gives
        // "false" because it has no letter.
        if ((args != null) && (args.length > 0)) {
            iflower = args[0];
        }
        if ((args != null) && (args.length > 1)) {
            ifnotlower = args[1];
        }

        // A null or empty value has no letters, so it gives the not-lowercase result.
        if (StringUtil.isNullOrEmpty(v)) {
            return ifnotlower;
        }

        boolean hasLetter = false;
        for (int i = 0; i < v.length(); i++) {
            // Any letter that is not lowercase gives the not-lowercase result; characters that are
            // not letters, such as a digit or a space, are skipped.
            char c = v.charAt(i);
            if (Character.isLetter(c)) {
                if (!Character.isLowerCase(c)) {
                    return ifnotlower;
                }
                hasLetter = true;
            }
        }

        return hasLetter ? iflower : ifnotlower;
    }

    @Override
    public String describe() {
        // Returns markup that documents the function's syntax, inputs and output.
        return ("<rsb:info title='[rss:attr | islower([iflower][, ifnotlower])]'"
            + "desc='Returns true (or iflower) if all letters in the attribute value are lowercase and "
            + "there is at least one character that is a letter, false (or ifnotlower) otherwise.'>"
            + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
            + "<input name='iflower' desc='The optional value returned if the attribute value is lowercase.' default= 'true' />"
            + "<input name='ifnotlower' desc='The optional value returned if the attribute value is not lowercase.' default= 'false' />"
            + "<output desc='The string true/false or iflower/ifnotlower as described.'/></rsb:info>");
    }
}
