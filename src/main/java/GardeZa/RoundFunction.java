/*
 * ROUND for expressions: the first operand is the value, the second the number of decimal places
 * (negative counts left of the point), and a nonzero third operand floors instead of rounding. A
 * null value gives null.
 */
package GardeZa;

public class RoundFunction extends FunctionBase {
    public RoundFunction() {
        super("ROUND", 8, 2, 3);
    }

    @Override
    public Object evaluate(Object[] operands) throws Exception {
        this.checkArguments(operands);
        if (operands[0] == null) {
            return null;
        } else {
            String prec = RoundFunction.converter.asString(operands[0], (String)null);
            int decimal = 0;
            // decimal counts the characters after the first '.' in the value's text form; with no
            // '.', it stays 0 and the value is first rounded to a whole number.
            int c = prec.indexOf(46);
            if (c > -1) {
                decimal = prec.substring(c + 1).length();
            }

            double d = RoundFunction.converter.asDouble(operands[0], 0.0D);
            int e = RoundFunction.converter.asInt(operands[1], 0);
            boolean op3 = false;
            if (operands.length > 2) {
                op3 = RoundFunction.converter.asInt(operands[2], 0) != 0;
            }

            // Example: 1234.5 with places -2 stays 1234.5 here, then roundHalfUp(12.345) = 12
            // times 100 gives 1200; with a third operand of 1 and places 1, 2.79 floors to 2.7.
            double rounded = this.roundTo(decimal, d);
            double returnValue;
            if (op3) {
                returnValue = this.floorTo(e, rounded);
            } else {
                returnValue = this.roundTo(e, rounded);
            }

            return returnValue;
        }
    }

    private double roundTo(int e, double d) {
        double returnValue;
        if (e == 0) {
            returnValue = this.roundHalfUp(d);
        } else {
            if (e > 0) {
                double pow10 = Math.pow(10.0D, (double)e);
                returnValue = this.roundHalfUp(d * pow10) / pow10;
            } else {
                double pow10 = Math.pow(10.0D, (double)Math.abs(e));
                returnValue = this.roundHalfUp(d / pow10) * pow10;
            }
        }

        return returnValue;
    }

    private double roundHalfUp(double val) {
        int s = val < 0.0D ? -1 : 1;
        // Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
        return (double)s * Math.floor(Math.abs(val) + 0.5D);
    }

    private double floorTo(int e, double d) {
        double returnValue;
        if (e == 0) {
            returnValue = Math.floor(d);
        } else {
            if (e > 0) {
                double pow10 = Math.pow(10.0D, (double)e);
                returnValue = Math.floor(d * pow10) / pow10;
            } else {
                double pow10 = Math.pow(10.0D, (double)Math.abs(e));
                returnValue = Math.floor(d / pow10) * pow10;
            }
        }

        return returnValue;
    }
}
