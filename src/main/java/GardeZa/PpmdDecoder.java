/*
 * Decompresses a PPMd stream as a state machine driven by decodeBlock: the first call reads a
 * 16-bit header, creates and allocates the model, and later calls decode through it until it
 * reports result 1. throwEarlyEnd switches to a finishing state that restarts the model and
 * decodes once more before stopping.
 */
package GardeZa;

class PpmdDecoder extends StreamInflater
{
	protected static final int STATE_INIT      = 0;
	protected static final int STATE_DECODE    = 1;
	protected static final int STATE_FLUSH     = 2;
	protected static final int MAX_MODEL_ORDER = 16;
	protected static final int MIN_ALLOC_SIZE = 1;
	protected static final int MAX_ALLOC_SIZE = 256;
	private PpmdModel model;

	public PpmdDecoder(long memorySize)
	{
		// The "= 0" initializer of memorySize runs before this body even though it is declared
		// later, so the passed size is kept.
		this.memorySize = memorySize;
	}
	protected static final int	STATE_FINISH	= 14;
	// memory available to the PPMd model
	private long memorySize = 0;


	@Override
	protected boolean decodeBlock()
	{
		try
		{
			switch (state)
			{
				case STATE_INIT:
					int tmp = input.readBits(16);
					if (tmp == -1)
					{
						throw new ErrorUtil(130, "Out of input.");
					}
					// The low 4 bits give the order and the next 8 bits the allocation size, each
					// plus one; e.g. 0x0235 gives order 6 and size 36, and bits 12 to 15 are
					// ignored.
					int modelOrder = (tmp & 0xF) + 1;
					int allocSize = ((tmp >> 4) & 0xFF) + 1;

					if (modelOrder < 2 || modelOrder > MAX_MODEL_ORDER)
					{
						throw new ErrorUtil(101, "Bad model order.");
					}
					if (allocSize < MIN_ALLOC_SIZE || allocSize > MAX_ALLOC_SIZE)
					{
						throw new ErrorUtil(101, "Bad allocation size.");
					}

					model = new PpmdModel(modelOrder, allocSize);
					// The model gets two bytes less than the given memory, and a failed allocation
					// is fatal.
					if (!model.allocate(memorySize - 2))
					{
						throw new ErrorUtil(153, "Memory allocation for PPMd failed!");
					}

					// Breaking out of the switch lets the first decode happen in this same call.
					state = STATE_DECODE;
					break;

				case STATE_DECODE:
					break;

				case 7:
					// all data has been decoded
					return false;

				// After throwEarlyEnd(), the model is restarted and decoded once more before moving to
				// the done state.
				case STATE_FINISH:
					model.restart(0);
					model.decode(input, output);
					state = 7;
					return true;

				default:
					throw new ErrorUtil(199, "End of case statement!");
			}


			// Only result 1 returns true, after moving to state 7; results 0, 2 and any other
			// value all return false.
			switch (model.decode(input, output))
			{
				case 0:
					break;

				case 1:
					state = 7;
					return true;

				case 2:
					return false;

				default:
					break;
			}

			return false;

		} catch (ErrorUtil ue)
		{
			// Running out of input (code 130) just returns false; other ErrorUtil codes propagate,
			// and any other exception becomes code 101.
			if (ue.getCode() == 130)
			{
				return false;
			}
			throw ue;
		} catch (Exception ce)
		{
			throw new ErrorUtil(101, "Error decoding compressed data.");
		}
	}


	@Override
	public void throwEarlyEnd()
	{
		state = STATE_FINISH;
	}

}
