package LanneTro;

class IntegerFieldType extends AbstractParamSet
{
	public IntegerFieldType()
	{
		super();
		
		// Sets the field parameters before the type code, which is 0x03.
		this.a(6, 1, false);
		
		this.a = 0x03;
	}
}
