package LanneTro;

public final class ParamValueCollection extends ExpressionList<ParamValue> {
	/**
	 * Creates a copy of this collection holding clones of all of its items.
	 */
	@Override
	public Object clone() {
		// The copy gets its items in this collection's iteration order.
		ParamValueCollection cloned = new ParamValueCollection();
		
		for (ParamValue param : this) {
			cloned.add((ParamValue) param.clone());
		}
		
		return cloned;
	}
}
