/*
 * Pairs a new BlockEngine with a zeroed sixteen-word int array.
 */
package LanneTro;

class BlockState
{
	BlockState()
	{
		this.engine = new BlockEngine();
		this.words = new int[16];
	}

	public BlockEngine engine;
	public int[] words;
}
