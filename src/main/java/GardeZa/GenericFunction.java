package GardeZa;

/**
 * A function the data source evaluates: it is passed through in the query sent to the source, and
 * its value comes back in the row, so it has no local implementation.
 */
class GenericFunction extends FunctionBase {

    GenericFunction(String name, int returnType, int minArgs, int maxArgs) {
        super(name, returnType, minArgs, maxArgs);
    }

    @Override
    public boolean isPassThrough() {
        return true;
    }

    /**
     * Reached only when the function is asked for a value the data source did not supply.
     */
    @Override
    public Object evaluate(Object[] args) throws Exception {
        throw ErrorFactory2.create("Function", ErrorFactory2.format("The function {0} is evaluated by the data source only.", getName()), new Object[0]);
    }
}
