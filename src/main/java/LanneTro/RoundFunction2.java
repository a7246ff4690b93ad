package LanneTro;

import java.text.DecimalFormat;

/**
 * An implementation of the ROUND Transact-SQL function.
 */
public class RoundFunction2 extends FunctionBase implements
        FunctionDescriptor {
    /**
     * A description of the function implemented by this class.
     */
    @Override
    public String describe() {
        return "<rsb:info title='ROUND ( numeric_expression , integer_length [ ,function ] )' desc='Returns the numeric value rounded to the specified length or precision.'><ns prefix=SqlMath        name=http://www.formatters.example/formatters/string /><input name='numeric_expression' desc='The expression of a numeric data type.' required='true' /><input name='length' desc='The precision to round the numeric expression to.' required='true' /><input name='function' desc='The optional type of operation to perform. When the function parameter is omitted or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, numeric_expression is truncated.' /><output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
    }

    /**
     * Called to actually evaluate the function.
     */
    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length < 2)
            throw ErrorFactory2.create("ROUND",
                    "You must set at least two parameters.", new Object[0]);
        if (args.length > 3)
            throw ErrorFactory2.create("ROUND",
                    "You can set at most three parameters.", new Object[0]);

        // intDigits is the number of digits after the decimal point in the input, for example
        // "3.14159" gives 5.
        int i = args[0].indexOf('.');
        int intDigits = 0;

        if (i > -1)
            intDigits = args[0].substring(i + 1).length();

        double[] val = new double[1];

        if (!NumberUtils.tryParse(args[0], val))
            NumberUtils.invalidNumber("ROUND", args[0]);

        int[] d = new int[1];

        if (!NumberUtils.tryParse(args[1], d))
            NumberUtils.invalidInteger("ROUND", args[1]);

        boolean truncationNeeded = false;
        int[] t = new int[1];

        if (args.length == 3) {
            if (!NumberUtils.tryParse(args[2], t))
                NumberUtils.invalidInteger("ROUND", args[2]);

            truncationNeeded = (t[0] != 0);
        }

        // The input is first rounded to its own precision, which evens out floating-point noise
        // before the requested rounding.
        double newValue = NumberUtils.round(intDigits, val[0]);
        double value2 = 0;

        if (truncationNeeded)
            value2 = NumberUtils.truncate(d[0], newValue);
        else
            value2 = NumberUtils.round(d[0], newValue);

        // Output keeps the input's decimal places, for example ROUND("2.345",1) gives "2.300". The
        // pattern "#" prints an empty integer part for values between -1 and 1 that are not zero.
        String format = (value2 == 0) ? "0" : "#";

        if (intDigits > 0) {
            BitUtil sb = new BitUtil();

            format = format + "." + sb.evaluate(new String[]{"0", intDigits + ""});
        }

        DecimalFormat pf = new DecimalFormat(format);

        return pf.format(value2);
    }
}
