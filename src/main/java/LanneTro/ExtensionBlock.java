/*
 * Encodes and decodes a tag 0x30 element built from three parts in a fixed order. Encoding writes
 * the parts into a separate encoder, tags it and emits it as one element. Decoding passes the
 * buffer to each part in turn and returns the current position as soon as a part is not complete;
 * once all three are complete, it skips the end-of-contents marker.
 */
package LanneTro;

class ExtensionBlock extends AbstractEncoder
{
	KeyDerivationSequence headerPart = new KeyDerivationSequence();
    SignatureAlgorithmParser bodyPart = new SignatureAlgorithmParser();
    RawBytesWriter trailerPart = new RawBytesWriter();

    public ExtensionBlock()
    {
        expectedTag = 0x30;
    }

    @Override
   	public void encodeTo(DerEncoder stream) throws SshException
    {
        DerEncoder inner = new DerEncoder();
        this.headerPart.encodeTo(inner);
        this.bodyPart.encodeTo(inner);
        this.trailerPart.writeTo(inner);
        inner.setTag(this.expectedTag);
        stream.writeEncoded(inner.buildEncoded());
    }

    @Override
   	protected int decodeContent(byte[] buffer, int offset)
    {
        int skipLen = this.headerPart.decodeStep(buffer, offset);

        if (this.headerPart.complete == false) {
            return skipLen;
        }

        // Each part starts at the offset the previous one returned, so the parts must be decoded
        // in this order.
        skipLen = this.bodyPart.decodeStep(buffer, skipLen);

        if (bodyPart.complete == false) {
            return skipLen;
        }

        skipLen = this.trailerPart.decodeStep(buffer, skipLen);

        if (trailerPart.complete == false) {
            return skipLen;
        }

        return skipEndOfContents(buffer, skipLen);
    }
}
