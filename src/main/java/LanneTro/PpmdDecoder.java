package LanneTro;

/**
 * Decoder for PPMd compressed data.
 */
class PpmdDecoder extends GzipDecoder
{
	/**
	 * The ppmd model to use.
	 */
	private PpmdModel model;


	// Constants for the PPMD compression
	/** Initial header has not been read */
	protected static final int STATE_READ_HEADER = 0;
	/** Actually decoding the data */
	protected static final int STATE_DECODE = 1;
	/** Minimum value for the PPMD compression model order */
	protected static final int MIN_MODEL_ORDER = 2;
	/** Maximum value for the PPMD compression model order */
	protected static final int MAX_MODEL_ORDER = 16;
	/** Minimum value for the PPMD compression memory size */
	protected static final int MIN_MEMORY_SIZE = 1;
	/** Maximum value for the PPMD compression memory size */
	protected static final int MAX_MEMORY_SIZE = 256;
	/** Finishing has been requested */
	protected static final int STATE_END = 14;

	/**
	 * Memory size for the model.
	 */
	private long memorySize = 0;

	/**
	 * Construct the decompressor with the specified memory size.
	 *
	 * @param arg memory size for the model.
	 */
	public PpmdDecoder(long arg)
	{
		memorySize = arg;
	}

	/**
	 * Decodes a chunk of data from the input.  The return value indicates whether a chunk of data was decoded.
	 * If false, more data needs to be loaded into the source of this decompressor.
	 */
	@Override
	protected boolean decodeNext()
	{
		try
		{
			switch (this.state)
			{
				case STATE_READ_HEADER:
				{
					// The header is 16 bits; -1 means the input is exhausted.
					int header = input.readBits(16);

					if (header == -1)
					{
						throw new ServiceException(130, "Out of input.");
					}

					// The low 4 bits plus 1 give the order: nibble 0x5 gives 6. A nibble of 0
					// gives 1, which is below MIN_MODEL_ORDER and is rejected.
					final int modelOrder = (header & 0x0F) + 1;
					// Bits 4 to 11 plus 1 give the allocation size, 1 to 256.
					final int allocSize = ((header >> 4) & 0xFF) + 1;

					if (modelOrder < MIN_MODEL_ORDER || modelOrder > MAX_MODEL_ORDER)
					{
						throw new ServiceException(101, "Bad model order.");
					}

					if (allocSize < MIN_MEMORY_SIZE || allocSize > MAX_MEMORY_SIZE)
					{
						throw new ServiceException(101, "Bad allocation size.");
					}

					model = new PpmdModel(modelOrder, allocSize);

					// Two less than the configured memory size is requested.
					if (!model.allocate(memorySize - 2))
					{
						throw new ServiceException(153, "Memory allocation for PPMd failed!");
					}

					this.state = STATE_DECODE;
					break;
				}
				case STATE_DECODE:
					break;
				// State 7 means decoding is complete; every later call returns false.
				case 7:
				{
					// decoding is done
					return false;
				}
				case STATE_END:
					// Finishing resets the model and then runs one final decode pass.
					model.reset(0);
					model.decode(input, output);
					this.state = 7;
					return true;
				default:
					throw new ServiceException(199, "End of case statement!");
			}

			// A model result of 1 marks the end of the stream; any other result asks the caller
			// for more input.
			switch (model.decode(input, output))
			{
				case 0:
				default:
					return false;
				case 1:
					this.state = 7;
					return true;
				case 2:
					return false;
			}
		}
		catch (ServiceException nis)
		{
			// Code 130 means out of input, which returns false so the caller can load more data
			// rather than failing.
			if (nis.getCode() == 130)
			{
				return false;
			}
			throw nis;
		}
		catch (Exception e)
		{
			// Any other failure becomes a generic code 101 and the original cause is lost.
			throw new ServiceException(101, "Error decoding compressed data.");
		}
	}

	/**
	 * Requests the final decoding step.
	 */
	@Override
	public void finish()
	{
		this.state = STATE_END;
	}
}
