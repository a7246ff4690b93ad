/*
 * Holds a list of MetadataRow items under tag 49. encode writes each row in order into a fresh
 * buffer, wraps that buffer with the tag, and then appends the result to the given encoder.
 */
package GardeZa;

class SignerInfosSet extends ArrayNode
{
	public SignerInfosSet()
	{
		this.tag = 49;
	}

	@Override
	protected ByteFilter2 createItem()
	{
		return new MetadataRow();
	}

	@Override
	public void encode(ByteWriter3 encoder) throws CodedException2
	{
		ByteWriter3 signerInfoEncoder = new ByteWriter3();

		for (int x = 0; x < this.elements.size(); ++x)
		{
			if (this.elements.get(x) instanceof MetadataRow)
			{
				MetadataRow sisRow = (MetadataRow)this.elements.get(x);
				sisRow.encode(signerInfoEncoder);
			}
			else
			{
				// Any element that is not a MetadataRow stops the encode before anything is
				// written to the outer encoder.
				throw new CodedException2(222, "Type validation error in SignerInfos.");
			}
		}

		signerInfoEncoder.wrapWithTag(this.tag);
		encoder.writeRaw(signerInfoEncoder.buildEncoding());
	}
}
