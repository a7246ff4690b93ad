package GardeZa;

//Holds a key and value.
public class KeyValuePair extends ObjectPair
{
	/**
	 * Constructs a KeyValuePair
	 * 
	 * @param inKey key value
	 * @param inValue value
	 */
	public KeyValuePair(Object inKey, Object inValue)
	{
		super(inKey, inValue);
	}
}
