/*
 * Rounds a numeric attribute value to a chosen number of decimal places, and describes that usage
 * as an info markup block.
 */
package GardeZa;

public class RoundFormatter extends BaseFormatter implements Formatter2 {
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ").append(StringUtil.nameOf(this))
            .append("([integer_value])]' desc='Returns the numeric attribute value rounded to the number of decimal places specified by the parameter.'>")
            .append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />")
            .append("<input name='value' desc='The optional number of decimal places. Default is 2.' default='2' />")
            .append("<output desc='Result of rounding the attribute value to the specified number of decimal places.'/>")
            .append("</rsb:info>");
        return sb.toString();
    }

    @Override
    public String format(String val, String[] args) throws ApiException2 {
        // Two places unless the first argument parses as an integer; an argument that does not
        // parse also gives 2.
        int dec = 2;

        // if we have one optional param, then it is the number of places
        if (null != args && args.length > 0) {
            dec = StringUtil.parseIntOrDefault(args[0], 2);
        }

        // Scales by 10^dec, rounds to a long, then scales back; for "3.14159" with dec 2, 314.159
        // rounds to 314, giving 3.14. Unparsable input counts as 0.0.
        return StringUtil.formatNumber((Math.round(StringUtil.parseDoubleOrDefault(val, 0.0) * Math.pow(10, dec))) / Math.pow(10,dec));
    }
}
