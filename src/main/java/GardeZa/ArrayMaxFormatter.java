/*
 * Formats the largest numeric value among the attribute array elements, and describes its usage
 * through getInfo.
 */
package GardeZa;

public class ArrayMaxFormatter implements Formatter2 {
    public ArrayMaxFormatter() {
    }

    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | arraysum]' desc='Returns the maximum value of the attribute array elements.'><ns prefix=String         name=http://www.formatlib.example/formatters/string /><output desc='A double value.'/></rsb:info>";
    }

    @Override
    public String format(String[] value1, String[] value2) throws ApiException2 {
        // Stays 0.0 when value1 is empty, so an empty array formats as zero.
        double val = 0.0;

        for (int n = 0; n < value1.length; n++) {
            double m = StringUtil.toDouble(value1[n], 0.0);
            // Seeding from the first element rather than from 0.0 lets an all-negative array such
            // as {-3, -1} yield -1.
            if (n == 0) {
                val = m;
            } else {
                val = Math.max(val, m);
            }
        }

        return StringUtil.formatNumber(val);
    }
}
