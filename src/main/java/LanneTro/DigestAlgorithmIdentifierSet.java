/*
 * Encodes a DER set, tag 49, by writing each child in order into one buffer, then tagging that
 * buffer and appending it to ds.
 */
package LanneTro;

class DigestAlgorithmIdentifierSet extends BaseSequence
{
	public DigestAlgorithmIdentifierSet()
	{
		expectedTag = 49;
	}

	@Override
	public void encodeTo(DerEncoder ds) throws SshException
	{
		DerEncoder bb = new DerEncoder();
		for (int i = 0; i < children.size(); i++)
		{
			// Any child that is not a PassThroughSource throws error 222 before ds is written.
			if (!(children.get(i) instanceof PassThroughSource))
				throw new SshException(222, "Type validation error in DigestAlgorithmIdentifiers.");

			((PassThroughSource)children.get(i)).encodeTo(bb);
		}

		bb.setTag(expectedTag);

		ds.writeBuffer(bb.buildEncoded());
	}

	@Override
	protected AbstractEncoder createChild()
	{
		return new PassThroughSource();
	}
}
