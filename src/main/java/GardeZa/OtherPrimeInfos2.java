package GardeZa;

class OtherPrimeInfos2 extends ChildSequenceParser
{
	public OtherPrimeInfos2()
	{
		this.expectedTag = 0x30;
	}


	@Override
	protected AsnDecoder createChild()
	{
		return new ThreeFieldSequence();
	}


	@Override
	public void encodeTo(ByteWriter writer) throws CryptoException2
	{
		ByteWriter mem = new ByteWriter();

		for (int i = 0; i < this.children.size(); i++)
		{
			if ((this.children.get(i) instanceof ThreeFieldSequence) == false)
			{
				throw new CryptoException2(0xde, "Type validation error in OtherPrimeInfos.");
			}

			CompositeCodec entry = (CompositeCodec)this.children.get(i);
			entry.encodeTo(mem);
		}

		mem.setEncodeTag(this.expectedTag);
		writer.appendData(mem.buildEncoding());
	}
}
