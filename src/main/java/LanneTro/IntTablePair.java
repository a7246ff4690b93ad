package LanneTro;

/**
 * Simple class encapsulating two int tables.
 */
class IntTablePair
{
	/** First table. */
	public int[] firstTable = new int[16];
	/** Second table. */
	public int[] secondTable = new int[16];
}
