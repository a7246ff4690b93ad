/*
 * A function registered as MAX with -99 as its second argument. It is not windowable and returns
 * its first argument, or null when it gets none.
 */
package GardeZa;

class MaxFunction extends FunctionNames {

    public MaxFunction() {
        super("MAX", -99);
    }

    @Override
    public boolean isWindowable() {
        return false;
    }

    @Override
    public Object evaluate(Object[] values) throws Exception {
        return (values == null || values.length <= 0) ? null : values[0];
    }
}
