package LanneTro;

public class Atan2AliasFunction extends AbstractFunction {
	
	private Atan2Function2 delegate = new Atan2Function2();
	
	public Atan2AliasFunction() {
		// Registers ATAN2 taking exactly two arguments.
		super("ATAN2", 8, 2, 2);
	}
	
	@Override
	public Object evaluate(Object[] params) throws Exception {
        return this.delegate.evaluate(params);
	}
}
