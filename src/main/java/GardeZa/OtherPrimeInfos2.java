/*
 * Parses and writes a DER SEQUENCE (tag 0x30) of ThreeFieldSequence entries; createChild supplies
 * the type for each decoded element.
 */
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
	public void encodeTo(DerBuffer writer) throws ProtocolException
	{
		DerBuffer mem = new DerBuffer();

		for (int i = 0; i < this.children.size(); i++)
		{
			// A child of any other type stops the encoding with ProtocolException 0xde before
			// anything is written to writer.
			if ((this.children.get(i) instanceof ThreeFieldSequence) == false)
			{
				throw new ProtocolException(0xde, "Type validation error in OtherPrimeInfos.");
			}

			ThreeFieldSequence entry = (ThreeFieldSequence)this.children.get(i);
			entry.encodeTo(mem);
		}

		mem.setEncodeTag(this.expectedTag);
		writer.appendData(mem.buildEncoding());
	}
}
