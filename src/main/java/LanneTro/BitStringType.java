package LanneTro;

/**
 * Parameter set set up with init(16, 3, false) and parameter type 3.
 */
class BitStringType extends AbstractParamSet
{
	public BitStringType()
	{
		init(16, 3, false);

		this.paramType = 3;
	}
}
