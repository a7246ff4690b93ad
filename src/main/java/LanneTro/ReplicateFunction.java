package LanneTro;

/**
 * An implementation of the REPLICATE Transact-SQL function.
 *
 */
public class ReplicateFunction extends AbstractFunction {

    public ReplicateFunction() {
        super("REPLICATE", 12, 2, 2);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        this.checkArgCount(args);

        // A null string gives an empty string, while a count below 1 gives null.
        if (args[0] == null)
            return "";

        int times = 0;
        // A count that cannot be read becomes 0, so the result is null.
        times = sharedRegistry.asInt(args[1], 0);

        if (times < 1)
            return null;

        StringBuffer sb = new StringBuffer();
        String value = sharedRegistry.asString(args[0], (String) null);

        while (times > 0) {
            sb.append(value);
            times--;
        }

        return sb.toString();
    }
}
