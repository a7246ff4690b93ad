/*
 * Holds a key and a value as two AbstractSequence objects; each can be set as text, and the value
 * can also be set as a number.
 */
package GardeZa;

public class DualValue implements Cloneable
{
	private AbstractSequence key = new AbstractSequence();
	private AbstractSequence value = new AbstractSequence();

	public DualValue()
	{
	}

	public DualValue(String key, String value)
	{
		this.key.setText(key);
		this.value.setText(value);
	}

	public String getKey()
	{
		return key.getText();
	}

	public void setKey(String key)
	{
		this.key.setText(key);
	}

	public String getValue()
	{
		return value.getText();
	}

	public void setValue(String value)
	{
		this.value.setText(value);
	}

	public void setNumericValue(int value)
	{
		this.value.setNumber(value);
	}

	/**
	 * Object.clone copies the field references, so a clone shares its key and value sequences with
	 * the original, and a setter on either one changes both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
