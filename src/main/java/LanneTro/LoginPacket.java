package LanneTro;

class LoginPacket extends AbstractEncoder
{
	TaggedSequence2 prelogin = new TaggedSequence2();
	SignatureAlgorithmParser login = new SignatureAlgorithmParser();
	RawBytesWriter features = new RawBytesWriter();

	public LoginPacket()
	{
		k = 48;
	}

	@Override
	public void write(DerEncoder enc)
	throws SshException
	{
		DerEncoder lenc = new DerEncoder();

		prelogin.a(lenc);
		login.a(lenc);
		features.writeTo(lenc);

		// The tag goes on the inner encoder, so the three fields are wrapped as one element tagged
		// with k (48) before being written into the outer encoder.
		lenc.setTag(k);
		enc.writeEncoded(lenc.buildEncoded());
	}

	@Override
	protected int parse(byte[] buffer, int pos)
	{
		// Each field parses in order and stops at the first one whose t flag stays false,
		// returning the position reached so far.
		pos = prelogin.b(buffer, pos);

		if (!prelogin.t)
			return pos;

		pos = login.b(buffer, pos);

		if (!login.t)
			return pos;

		pos = features.b(buffer, pos);

		if (!features.t)
			return pos;

		return f(buffer, pos);
	}
}
