package LanneTro;

/**
 * Calculates the msg digest using the RipeMd160 hash function.
 * <p>A one-way hashing algorithm.</p>
 */
public class Ripemd160Hash extends Mac
{
	/**
	 * Default constructor.
	 */
	public Ripemd160Hash()
		throws QueryException
	{
		// A null source means no data is given to the base at construction time.
		this(null);
	}

	/**
	 * Constructor
	 *
	 * @param sourceText the data to process.
	 */
	public Ripemd160Hash(byte[] sourceText)
		throws QueryException
	{
		// The algorithm name passed to the base selects RIPEMD-160.
		super("RIPEMD160", sourceText);
	}

	/**
	 * The hash comes from Bouncy Castle, as the JDK has no RIPEMD160.
	 */
	@Override
	protected Digest3 createDigest(String algorithm)
		throws QueryException
	{
		return new Ripemd160Hasher();
	}
}
