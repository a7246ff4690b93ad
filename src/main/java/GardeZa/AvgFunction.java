/*
 * Implements AVG by returning its first argument converted to a double, or 0 when there are no
 * arguments. Any resolved type other than 3 is reported as 8.
 */
package GardeZa;

/**
 * Function: AVG(number)
 */
class AvgFunction extends FunctionNames {

    public AvgFunction() {
        super("AVG", -99);
    }

    @Override
    public Object evaluate(Object[] objects) throws Exception {
        if (objects != null && objects.length > 0) {
            return converter.toDouble(objects[0], 0.0d);
        }

        return 0;
    }

    @Override
    public boolean isWindowable() {
        return false;
    }

    @Override
    public int resolveType(FunctionSymbol node, Node tree) {
        int t = super.resolveType(node, tree);
        // Only a base type of 3 passes through; a resolved 5, for example, becomes 8.
        switch (t) {
            case 3: {
                return t;
            }
            default:
                return 8;
        }
    }
}
