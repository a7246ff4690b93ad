/*
 * Wraps a single RdnSequence: writing writes it as the whole content, and decoding takes its
 * completion flag; decoding again once complete consumes nothing.
 */
package LanneTro;

class DeflaterAdapter extends Asn1Object2 {
	RdnSequence inner = new RdnSequence();

	@Override
	public void writeContent(AsnCodec encoder) throws PgpException
	{
		inner.write(encoder);
	}

	@Override
	public int decode(byte[] rgb, int offset) throws PgpException
	{
		if (complete)
			return offset;
		var pos = inner.decode(rgb, offset);
		complete = inner.complete;
		return pos;
	}
}
