/*
 * Registers SUM; evaluate returns the first argument unchanged, or null when there is none, and
 * reports itself not windowable.
 */
package GardeZa;

class SumFunction extends FunctionNames {
    public SumFunction() {
        super("SUM", -99);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        if (args == null || args.length <= 0) {
            return null;
        }
        return args[0];
    }

    @Override
    public boolean isWindowable() {
        return false;
    }
}
