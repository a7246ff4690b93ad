package GardeZa;

class TstNode {
	public char character;

	public TstNode hi;

	public TstNode lo;

	public TstNode eq;

	/**
	 * Arguments come in lo, eq, hi order; character keeps its default until it is assigned.
	 */
	TstNode(TstNode lo2, TstNode eq2, TstNode hi2) {
		lo = lo2;
		hi = hi2;
		eq = eq2;
	}

}
