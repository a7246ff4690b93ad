/*
 * Mutable per-block state holder with public fields and no behaviour; the constructor leaves every
 * buffer and array null and every counter zero, except lastBlock, which starts true, and
 * blockIndex, which starts at -1.
 */
package GardeZa;

public class BlockState2 {
	public byte[] inBuf;
	public byte[] outBuf;
	public byte[] tmpBuf;
	public byte[] hashBuf;
	public int inPos;
	public int outPos;
	public boolean lastBlock;
	public long totalIn;
	public long totalOut;
	
	public long[] inTimes ;
	public long[] outTimes;
	public byte[] checksumBytes;
	public int[] offsets; 
	public int runCount;
	public int blockIndex;

	
	public BlockState2() 
	{
		inBuf = null;
		outBuf = null;
		tmpBuf = null;
		hashBuf = null;
		inPos = 0;
		outPos = 0;
		lastBlock = true;
		totalIn = 0L;
		totalOut = 0L;
		inTimes = null;
		outTimes= null;
		checksumBytes = null;
		offsets = null;
		runCount = 0;
		blockIndex = -1;
	}
}
