/*
 * SEQUENCE (tag 0x30) that accepts only Attribute2 children. writeContent encodes each child into
 * a temporary codec, tags the codec and appends it to the output, failing with error 222 on any
 * other child type. createChild returns a new Attribute2.
 */
package LanneTro;

class RdnSequence extends TlvParser
{
	public RdnSequence()
	{
		super();
		
		this.expectedTag = 0x30;
	}

	@Override
	public void writeContent(AsnCodec output) throws PgpException
	{
		AsnCodec temp = new AsnCodec();
		for (int i = 0; i < this.children.size(); i++)
		{
			if (!(children.get(i) instanceof Attribute2))
				throw new PgpException(222, "Type validation error in RDNSequence.");
			((Attribute2) children.get(i)).writeContent(temp);
		}
		temp.setTag(this.expectedTag);
		
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild()
	{
		return new Attribute2();
	}
}
