package LanneTro;

 /**
  * A SEQUENCE made of two parts, written and read in fixed order.
  */
 class TwoPartDigest extends CodecBase
{
	VarcharType leftState;
	VarcharType rightState;
	
	public TwoPartDigest()
	{
		super();
		
		this.leftState = new VarcharType();
		this.rightState = new VarcharType();
		
		this.k = 0x30;
	}
	
	@Override
	public void a(OutputBuffer output)
	{
		OutputBuffer temp = new OutputBuffer();
		
		this.leftState.a(temp);
		this.rightState.a(temp);
		
		temp.g(this.k);
		
		output.a(temp.y());
	}

	@Override
	protected int a(byte[] data, int offset)
	{
		offset = this.leftState.b(data, offset);
		// Parsing stops at the first part that fails to complete, returning the offset reached so
		// far.
		if (!this.leftState.t)
			return offset;
		
		offset = this.rightState.b(data, offset);
		if (!this.rightState.t)
			return offset;
		
		return f(data, offset);
	}

}
