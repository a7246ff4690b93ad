/*
 * Implements a DAY(date) function: evaluate checks for exactly one argument and hands it to a
 * shared DayOfMonthFunction2, and describe returns the function's info markup.
 */
package LanneTro;

public class MultipartPart extends FunctionBase implements FunctionDescriptor
{
    private static final DayOfMonthFunction2 delegate = new DayOfMonthFunction2();

    @Override
    public String describe()
    {
        return "<rsb:info title='DAY(date)' desc='Returns the integer that specifies the day component of the specified date.'><ns prefix=SqlDate         name=http://formatters.example/formatters/string /><input name='date' desc='The datetime string that specifies the date.' req=true/><output desc='The integer that specifies the day of the specified date.' xs:type='int'/></rsb:info>";
    }

    @Override
    public String evaluate(String args[])
        throws FunctionException
    {
        // Any count other than one, including zero, raises the error before args[0] is read.
        if(args.length != 1)
            throw ErrorFactory2.create("DAY", "You must set one parameter.", new Object[0]);
        String s = args[0];
        return delegate.format(s, new String[0]);
    }
}
