/*
 * Implements ATN2: a null in either argument gives null, otherwise Math.atan2 with the first
 * argument as y and the second as x.
 */
package LanneTro;

public class Atan2Function2 extends AbstractFunction {
    public Atan2Function2() {
        super("ATN2", 8, 2, 2);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgCount(args);
        return (args[0] == null || args[1] == null) ? null :
            Math.atan2(sharedRegistry.toDouble(args[0], 0D), sharedRegistry.toDouble(args[1], 0D));
    }
}
