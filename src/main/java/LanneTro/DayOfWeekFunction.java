/*
 * Implements a formatter that parses the input as a date and returns its weekday as an integer
 * from Monday 0 to Sunday 6. Any failure is rethrown as a FunctionException carrying the function
 * name, and describe returns the markup for its single optional argument.
 */
package LanneTro;

public class DayOfWeekFunction extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe( ) {

        return new StringBuilder( )
            .append( "<rsb:info title='[rss:attr | " )
                .append( StringUtil.getFunctionName( this ) )
                    .append( "([inputformat])]' desc='Returns the day of the week as an integer where Monday is 0 and Sunday is 6.'>" )
            .append( "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" )
            .append( "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" )
            .append( "<output desc='The day of the week as an integer.' />" )
            .append( "</rsb:info>" )
                .toString( );
    }

    @Override
    public String format(
        String value,
        String [] arguments )
        throws
            FunctionException {

        try {
            String format = null;

            if ( ( arguments != null ) && ( arguments.length > 0 ) ) {

                // The first argument is the input format; without one, format stays null and
                // parseDate handles detection.
                format = arguments[ 0 ];
            }
            Context3 date = StringUtil.parseDate( value, Context3.now( ), format );

            // A raw 0 becomes -1 and wraps to 6, while a raw 1 becomes 0; this gives the described
            // mapping when the raw value counts Sunday as 0.
            int dayOfWeek = date.getDayOfWeek( ) - 1;

            if ( dayOfWeek < 0 ) {

                dayOfWeek = 6;
            }
            return StringUtil.formatInteger( dayOfWeek );
        }
        catch ( Exception e ) {

            throw(
                new FunctionException( StringUtil.getFunctionName( this ), StringUtil.getErrorMessage( e ) )
            );
        }
    }
}
