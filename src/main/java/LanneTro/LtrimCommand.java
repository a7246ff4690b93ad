/*
 * LTRIM function: checks the argument count, converts the first argument to a string and returns
 * StringUtil.ltrim of it.
 */
package LanneTro;

/**
 * LTRIM function.
 */
public class LtrimCommand extends AbstractFunction {

    public LtrimCommand() {
        super("LTRIM", 12, 1, 1);
    }

    @Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgCount(args);
		

		return StringUtil.ltrim(
				sharedRegistry.asString(args[0],
						(String) null));
	}

}
