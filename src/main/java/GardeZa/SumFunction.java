package GardeZa;

class SumFunction extends AggregateFunction2 {
    public SumFunction() {
        super("SUM", -99);
    }

    @Override
    public Object call(Object[] args) throws Exception {
        // Returns the first argument unchanged; null when there are none.
        if (args == null || args.length <= 0) {
            return null;
        }
        return args[0];
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
