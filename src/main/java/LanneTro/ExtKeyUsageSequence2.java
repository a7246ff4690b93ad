/*
 * DER SEQUENCE (tag 48) of object identifiers: decoding creates an ObjectIdentifier2 for each
 * child, and encodeTo writes every child into a temporary writer and then wraps them with the tag.
 */
package LanneTro;

class ExtKeyUsageSequence2 extends SequenceDecoder
{
	public ExtKeyUsageSequence2()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter3 out) throws ConfigException
	{
		DerWriter3 tempBytes = new DerWriter3();
		for (int i = 0; i < this.children.size(); i++)
		{
			if (this.children.get(i) instanceof ObjectIdentifier2)
			{
				((ObjectIdentifier2) this.children.get(i)).encodeTo(tempBytes);
			}
			else
			{
				throw new ConfigException(222, "Type validation error in ExtKeyUsage.");
			}
		}
		tempBytes.setTagNumber(this.expectedTag);
		out.appendBytes(tempBytes.finish());
	}

	@Override
	protected BerDecoder newChild()
	{
		return new ObjectIdentifier2();
	}
}
