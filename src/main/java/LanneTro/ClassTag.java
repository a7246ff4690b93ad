package LanneTro;

public class ClassTag
{
	public static final int KIND_NONE = 0;

	public static final int KIND_SINGLE = 1;

	public static final int KIND_MULTI = 2;

	public static ClassTag NONE = new ClassTag(KIND_NONE, null);

	public static ClassTag SINGLE = new ClassTag(KIND_SINGLE, null);

	public static ClassTag MULTI = new ClassTag(KIND_MULTI, null);

	// The connection kinds under the names the connection uses: plain SQL, enhanced SQL, remote.
	public static ClassTag DEFAULT = NONE;

	/**
	 * These alias the same instances as NONE, SINGLE and MULTI, so ENHANCED == SINGLE holds.
	 */
	public static ClassTag ENHANCED = SINGLE;

	public static ClassTag REMOTE = MULTI;

	/**
	 * One of the KIND_ constants. The shared tags above carry a null Java type.
	 */
	public final int ordinal;

	public final Class javaType;

	/**
	 * Construct a new ClassTag
	 * 
	 * @param ordinal
	 * 					The kind of this ClassTag
	 * @param javaType
	 * 					The Java class associated with this ClassTag
	 **/
	public ClassTag(int ordinal, Class javaType)
	{
		super();
		this.ordinal = ordinal;
		this.javaType = javaType;
	}

}
