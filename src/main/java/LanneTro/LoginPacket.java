package LanneTro;

class LoginPacket extends AbstractEncoder
{
	TaggedSequence2 prelogin = new TaggedSequence2();
	SignatureAlgorithmParser login = new SignatureAlgorithmParser();
	RawBytesWriter features = new RawBytesWriter();

	public LoginPacket()
	{
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerEncoder enc)
	throws SshException
	{
		DerEncoder lenc = new DerEncoder();

		prelogin.encodeTo(lenc);
		login.encodeTo(lenc);
		features.writeTo(lenc);

		// The tag goes on the inner encoder, so the three fields are wrapped as one element tagged
		// with tag (48) before being written into the outer encoder.
		lenc.setTag(expectedTag);
		enc.writeEncoded(lenc.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] buffer, int pos)
	{
		// Each field parses in order and stops at the first one whose complete flag stays false,
		// returning the position reached so far.
		pos = prelogin.decodeStep(buffer, pos);

		if (!prelogin.complete)
			return pos;

		pos = login.decodeStep(buffer, pos);

		if (!login.complete)
			return pos;

		pos = features.decodeStep(buffer, pos);

		if (!features.complete)
			return pos;

		return skipEndOfContents(buffer, pos);
	}
}
