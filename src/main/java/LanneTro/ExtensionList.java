/*
 * DER SEQUENCE (tag 48) of FlaggedSequenceCodec entries. encodeTo throws code 222 for any other
 * child before anything reaches out, then appends the tagged result.
 */
package LanneTro;

class ExtensionList extends SequenceDecoder
{
	public ExtensionList()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter3 out) throws ConfigException
	{
		DerWriter3 tempBytes = new DerWriter3();
		for (int i = 0; i < this.children.size(); i++)
		{
			if ((this.children.get(i) instanceof FlaggedSequenceCodec))
			{
				((FlaggedSequenceCodec) this.children.get(i)).encodeTo(tempBytes);
				continue;
			}
			throw new ConfigException(222, "Type validation error in Extensions.");
		}
		tempBytes.setTagNumber(this.expectedTag);
		out.appendBytes(tempBytes.finish());
	}

	@Override
	protected BerDecoder newChild()
	{
		return new FlaggedSequenceCodec();
	}
}
