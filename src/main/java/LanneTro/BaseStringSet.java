/*
 * Abstract string-array holder whose subclasses say how a raw value is stored and how its encoded
 * form is produced.
 */
package LanneTro;

abstract class BaseStringSet extends ArrayReplyReader
{
	protected BaseStringSet(String[] value)
	{
		super(value);
	}

	abstract void setRawValue(String value);
	abstract String getEncodedValue();

}
