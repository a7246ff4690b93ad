/*
 * Decodes blocks with a table rebuilt from an encoded description. The constructor fills table and
 * order through BlockTableCodec.buildTable. processBlock then hands inputBuffer, table, order and
 * dictSize to BlockTableCodec.decode.
 */
package GardeZa;

class BlockDecoder extends ModeEngine
{
	private int[] table = new int[120];
	private int dictSize = BlockTableCodec.DEFAULT_DICT_SIZE;
	private int order = 10;

	BlockDecoder(byte[] encoded, byte[] input, int offset, int count, int bufSize)
	{
		super(input, bufSize, bufSize, offset, count);
		// dictSize takes bufSize in place of the default before the table is built with it.
		this.dictSize = bufSize;
		// T is used only as an argument to buildTable and is dropped afterwards.
		int[] T = new int[120];
		this.order = BlockTableCodec.buildTable(encoded, this.dictSize, this.table, T);
		this.finalised = true;
		this.closed = true;
    }

	@Override
	protected void processBlock() throws Exception
	{
		BlockTableCodec.decode(this.inputBuffer, this.table, this.order, this.dictSize);
    }

}
