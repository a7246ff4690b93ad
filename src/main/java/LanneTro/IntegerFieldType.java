/*
 * ValueField whose constructor passes 6, 1 and false to setSubpacketAndValueType and sets indent
 * to 3.
 */
package LanneTro;

class IntegerFieldType extends ValueField
{
	public IntegerFieldType()
	{
		super();
		
		this.setSubpacketAndValueType(6, 1, false);
		
		this.indent = 0x03;
	}
}
