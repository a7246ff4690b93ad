/*
 * Registers SUM with -99 for CountedFunction. invoke returns the first argument, or null when
 * there is none.
 */
package LanneTro;

class SumFunction extends CountedFunction {

	public SumFunction() {
		super("SUM", -99);
	}

	@Override
	public Object invoke(Object[] params) throws Exception {
		if ( params != null && params.length > 0)
			return params[0];
		else
			return null;
	}

	@Override
	public boolean isDeterministic() {
		return false;
	}
}
