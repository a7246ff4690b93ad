/*
 * Formatter that returns the GS1 mod-10 check digit of the attribute value as a string, GS1-128
 * being the only type it accepts; getDescription returns its usage text.
 */
package GardeZa;

public class ChecksumFunction extends BaseFormatter implements Formatter2 {
    private static final int DEFAULT_TYPE = 0;

    @Override
    public String getDescription() {
        return new StringBuffer().append("<rsb:info title='[rss:attr | checksum([type])]' desc='Returns the checksum of the attribute value and the type specified by the parameter.'>").append("<ns prefix=Math             name=http://www.formatters.example/formatters/math />").append("<input name='type' desc='The optional checksum type to calculate the specified attribute value. Default is GS1-128.' default='GS1-128'/>").append("<output desc='Result of checksum the specified parameter type to the attribute value.'/>").append("</rsb:info>").toString();
    }

    @Override
    public String format(String str, String[] strArr) throws ApiException2 {
        int i;
        int i2 = 0;
        // A null or empty value gives an empty string rather than a digit.
        if (StringUtil.isNullOrEmpty(str)) {
            return "";
        }
        if (strArr != null && strArr.length > 0) {
            // The type name is compared with sameText; anything other than GS1-128 throws, and
            // calling with no argument defaults to GS1-128.
            if (!StringUtil.sameText("GS1-128", strArr[0])) {
                throw new ApiException2("checksum", new StringBuffer().append("Unknown checksum type: ").append(strArr[0]).append(".").toString());
            }
            i = 0;
        } else {
            i = 0;
        }
        if (i == 0) {
            // GS1 mod-10: digits at odd positions from the right weigh 3, the others 1.
            int length = str.length() - 1;
            while (length >= 0) {
                i2 += StringUtil.toInt(str.substring(length, length + 1), 0);
                length -= 2;
            }
            // Example for "123": the odd-from-right digits 3 and 1 sum to 4, which times 3 is 12,
            // and adding the 2 gives 14, so the check digit is 10 - 4 = 6.
            int i3 = i2 * 3;
            for (int length2 = str.length() - 2; length2 >= 0; length2 -= 2) {
                i3 += StringUtil.toInt(str.substring(length2, length2 + 1), 0);
            }
            i2 = 10 - (i3 % 10);
        }
        // The final % 10 turns the 10 that a sum ending in 0 produces into 0.
        return StringUtil.valueOf(i2 % 10);
    }
}
