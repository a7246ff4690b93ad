/*
 * Encodes a sequence whose children must all be CmsContentParser items: each child is written into
 * a scratch DerWriter3, which is then given the expected tag and appended to the target. Decoding
 * creates a CmsContentParser for each child.
 */
package LanneTro;

class ContentInfoSequence extends SequenceDecoder
{
	public ContentInfoSequence()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter3 dumpTarget) throws EncodingException2
	{
		DerWriter3 mem = new DerWriter3();

		for(int idx = 0; idx < this.children.size(); idx++)
		{
			// Any other child type stops encoding with error 222.
			if((this.children.get(idx) instanceof CmsContentParser) == false)
			{
				throw new EncodingException2(222,
						"Type validation error in ContentInfos.");
			}

			// Write Item
			((CmsContentParser)this.children.get(idx)).encodeTo(mem);
		}

		// Set Tag
		mem.setTagNumber(this.expectedTag);

		// Return Array
		ByteCursor2 results = mem.finish();
		dumpTarget.appendBytes(results);
	}

	@Override
	protected BerDecoder newChild()
	{
		return new CmsContentParser();
	}
}
