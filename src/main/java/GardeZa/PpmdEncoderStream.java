/*
 * Compresses data with a PPMd model through a state machine driven by process. State 0 writes a
 * two-byte parameter header, allocates the model and falls into state 3. State 3 encodes a block
 * and moves to state 2 once encodeBlock returns 1. State 1 writes the header and creates the model
 * only if that has not happened yet, encodes one block and always ends in state 2. Each call
 * returns what decodeInto(data, offset, letters) gives after encoding.
 */
package GardeZa;

class PpmdEncoderStream extends ByteCodec {
	private boolean headerWritten = false;
	private PpmdModel model;
	private int order = 16;
	private int memorySize = 64 ;

	public PpmdEncoderStream
	(
		int order,
		int memorySize
	) 
	{
		this.order = order;
		this.memorySize = memorySize;
		engine = new BitOutputBuffer();
		state = 0;
		totalBytes = 0L;
		scratch = new byte[65535];
		stage = 0;
		headerType = 0;
		reset();
	}

	@Override
	public int process
	(
		byte data[],
		int offset,
		int letters
	) 
	throws ErrorUtil
	{
		try
		{
			switch (state) 
			{
				case 0 :
			{
				// The header packs order - 1 into the low four bits and memorySize - 1 above them;
				// the defaults 16 and 64 give 1023, which is written low byte first.
				int b = (order - 1) | ((memorySize - 1) << 4);
				b &= 0x0000FFFF;
				engine.writeBits(b & 0x000000FF, 8);
				engine.writeBits((b >>> 8) & 0x000000FF, 8);
				model = new PpmdModel(order, memorySize);
				if (!model.allocate(0L)) {
					throw new ErrorUtil(
						153,
						"Memory allocation for PPMd failed!");
				}
				// fall!
				state = 3;
			}

			case 3 :
			{
				headerWritten = true;
				PpmdModel.Coder encoder =
					(new PpmdModel()).new Coder(this);
				int status = model.encodeBlock(encoder, engine);
				int avail = decodeInto(data, offset, letters);
				if (status == 1)
				{
					state = 2;
				}
				return avail;
			}

			case 1 :
			{
				if (!headerWritten)
				{
					int b = (order - 1) | ((memorySize - 1) << 4);
					b &= 0x0000FFFF;
					engine.writeBits(b & 0x000000FF, 8);
					engine.writeBits((b >>> 8) & 0x000000FF, 8);
				}
				if (model == null)
				{
					model = new PpmdModel(order, memorySize);
					if (!model.allocate(0L)) {
						throw new ErrorUtil(
							153,
							"Memory allocation for PPMd failed!");
					}
				}
				PpmdModel.Coder encoder =
					(new PpmdModel()).new Coder();
				model.encodeBlock(encoder, engine);
				int avail = decodeInto(data, offset, letters);
				state = 2;
				headerWritten = false;
				return avail;
			}
		}
	}
	catch (Exception e)
	{
		throw new ErrorUtil(
			101,
			"Error encoding data.");
	}
		return 0; 
	}
}
