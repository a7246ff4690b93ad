package LanneTro;

public class NcharFunction extends AbstractFunction {
    public NcharFunction() {
        super("NCHAR", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        this.checkArgCount(args);
        if (args[0] == null) {
            return "\u0000";
        }
        int code = sharedRegistry.toInt(args[0], -1);
        if (code < 0 || code > 65535) {
            return null;
        }
        return "" + (char)code;
    }
}
