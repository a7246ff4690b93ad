/*
 * A function that returns the current moment, converted to UTC, as a Context3 date value.
 */
package LanneTro;

public class SysUtcDateTimeFunction2 extends AbstractFunction {

    public SysUtcDateTimeFunction2() {
        super("SYSUTCDATETIME", 93, 0, 0) ;
    }

    @Override
    public Object evaluate(Object[] arg) throws Exception {
        super.checkArgCount(arg);

        Context3 date = Context3.now().toUtc();
        return date;
    }
}
