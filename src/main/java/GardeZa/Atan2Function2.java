package GardeZa;

/** Computes the arctangent of y/x. */
public class Atan2Function2 extends FunctionBase {

	/**
	 * Evaluation is delegated to this Atan2Function instance, so argument checks and results
	 * follow that class.
	 */
	private Atan2Function helper = new Atan2Function();

	public Atan2Function2() {
		super("ATAN2", 8, 2, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		return helper.evaluate(args);
	}

}
