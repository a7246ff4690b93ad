/*
 * Formats a month number as its English name and describes itself through getInfo.
 */
package GardeZa;

/**
 * Converts a month number to its English name
 */
public class MonthNameFormatter extends BaseFormatter implements Formatter2 {
    
    public MonthNameFormatter() {
    }

    @Override
    public String getInfo() {
        StringBuilder retBuffer = new StringBuilder();
        retBuffer.append("<rsb:info title='[rss:attr | ");
        retBuffer.append(StringUtil.getShortName(this));
        retBuffer.append("()]' desc='Returns the name of the month for the numeric value specified by the attribute value.'>");
        retBuffer.append("<ns prefix='Date'           name=http://www.formatters.example/formatters/date />");
        retBuffer.append("<output desc='The name of the month.' />");
        retBuffer.append("</rsb:info>");
        return retBuffer.toString();
    }
    
    @Override
    public String format(String theString, String[] parameters) throws ApiException2 {
        int i;
        
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        
        // The text is parsed with 1 as the default, then decremented to a zero-based index, so "3"
        // gives index 2, which is March. Values outside 1 to 12, such as "13" or "0", return the
        // input unchanged; the parameters are ignored.
        i = StringUtil.toInt(theString, 1);
        if (--i >= 0 && i < months.length) {
            return months[i];
        }
        
        return theString;
    }
}
