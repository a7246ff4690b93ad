/*
 * Encodes a SEQUENCE (tag 0x30) of two VarcharType values, left then right, into a tagged
 * temporary buffer that is appended to the output. decodeContent reads them in the same order. It
 * returns the current offset as soon as either value reports it was not decoded, so finishDecode
 * runs only after both succeed.
 */
package LanneTro;

 class TwoPartDigest extends CodecBase
{
	VarcharType leftState;
	VarcharType rightState;
	
	public TwoPartDigest()
	{
		super();
		
		this.leftState = new VarcharType();
		this.rightState = new VarcharType();
		
		this.tag = 0x30;
	}
	
	@Override
	public void encode(BerCodec output) throws DriverException
	{
		OutputBuffer temp = new OutputBuffer();
		
		this.leftState.encode(temp);
		this.rightState.encode(temp);
		
		temp.setTag(this.tag);
		
		output.appendData(temp.encode());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) throws DriverException
	{
		offset = this.leftState.decode(data, offset);
		if (!this.leftState.decoded)
			return offset;
		
		offset = this.rightState.decode(data, offset);
		if (!this.rightState.decoded)
			return offset;
		
		return finishDecode(data, offset);
	}

}
