package GardeZa;

/**
 * A value holding an object together with an index.
 */
public class ObjectValue extends DataValue implements ValueResult {

	private int index;

	/**
	 * Constructor with the default index -99.
	 * 
	 * @param obj
	 *            Object
	 */
	public ObjectValue(Object obj) {
		// -99 marks a value created without an explicit index. getSqlType returns it as it is.
		this(obj, -99);
	}

	/**
	 * Constructor.
	 * 
	 * @param obj
	 *            Object
	 */
	public ObjectValue(Object obj, int index) {
		super(obj);
		this.index = index;
	}

	@Override
	public int getSqlType() {
		return index;
	}
}
