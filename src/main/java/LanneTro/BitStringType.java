package LanneTro;

/**
 * Parameter set set up with setSubpacketAndValueType(16, 3, false) and parameter type 3.
 */
class BitStringType extends ValueField
{
	public BitStringType()
	{
		setSubpacketAndValueType(16, 3, false);

		this.indent = 3;
	}
}
