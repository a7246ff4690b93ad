/*
 * CountingRule built from string values, with its command type set to TYPE.
 */
package LanneTro;

class TypedFieldDescriptor extends CountingRule
{
	public TypedFieldDescriptor(String[] value)
	{
		super(value);
		commandType = CommandType.TYPE;
	}
}
