/*
 * Defines the AVG function: invoke converts the first argument to a double through the shared
 * registry, or returns 0 with no arguments, and argument-count resolution keeps 3 and turns every
 * other count into 8.
 */
package LanneTro;

class AvgFunction extends CountedFunction {

	public AvgFunction() {
		super("AVG", -99);
	}

	@Override
	public Object invoke(Object[] args) throws Exception {
		if (args != null && args.length > 0) {
			return sharedRegistry.toDouble(args[0], 0.0);
		}
		return 0;
	}

	@Override
	public boolean isDeterministic() {
		return false;
	}
	
	@Override
	public int resolveArgCount(FunctionCall2 c, AbstractValue arg) {
		int ret = super.resolveArgCount(c, arg);
		switch (ret) {
			case 3 : break;
			default: 
				ret = 8;
				break;
		}
		return ret;
	}

}
