package GardeZa;

/**
 * SQRT takes exactly one argument.
 */
public class SqrtFunction2 extends FunctionBase {
    public SqrtFunction2() {
        super("SQRT", 8, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        this.checkArguments(args);
        // A null argument gives null. A value that cannot be converted is read as 0, and a
        // negative value gives NaN.
        return args[0] == null ? null : Math.sqrt(Convert.toDouble(args[0], 0.0));
    }
}
