/*
 * Holds DSA key parameters (p, q, g, public y, private x) as byte buffers and converts them to and
 * from text. Loading checks the text's header, chooses one of two parsers, and copies the parsed
 * DsaParams into the buffers through the setters, trimming leading zero bytes. Export first copies
 * the non-empty buffers into a DsaParams through storeTo. It then writes one of three text forms,
 * chosen by mode, into a cached text buffer. Mode affects only later export calls, never loading.
 */
package GardeZa;

public class DsaKey extends MimeBodyBase {

	private ByteBuffer2 p = new ByteBuffer2();
	private ByteBuffer2 q = new ByteBuffer2();
	private ByteBuffer2 g = new ByteBuffer2();
	private ByteBuffer2 y = new ByteBuffer2();
	private ByteBuffer2 x = new ByteBuffer2();
	private ByteBuffer2 publicText = new ByteBuffer2();
	private ByteBuffer2 privateText = new ByteBuffer2();
	private int mode;

	/**
	 * Constructor
	 * 
	 */
	public DsaKey() {
		this.reset();
		this.mode = 0;
	}

	/**
	 * Stores the arrays through setBytes directly, so unlike the setters and loadFrom, no null
	 * handling or bounds check runs and leading zero bytes are kept.
	 */
	public DsaKey(byte[] P, byte[] Q, byte[] G, byte[] Y) {
		this();
		this.p.setBytes(P);
		this.q.setBytes(Q);
		this.g.setBytes(G);
		this.y.setBytes(Y);
	}

	public DsaKey(byte[] P, byte[] Q, byte[] G, byte[] Y, byte[] X) {
		this();
		this.p.setBytes(P);
		this.q.setBytes(Q);
		this.g.setBytes(G);
		this.y.setBytes(Y);
		this.x.setBytes(X);
	}

	public byte[] getBase() {
		return this.readBytes(this.g);
	}

	public void setBase(byte[] value) {
		// A null or empty array clears the buffer instead of storing an empty value; every setter
		// below follows the same rule.
		this.writeBytes(this.g, value, 0, (value == null ? 0 : value.length));
	}

	public byte[] getPrime() {
		return this.readBytes(this.p);
	}

	public void setPrime(byte[] value) {
		this.writeBytes(this.p, value, 0, (value == null ? 0 : value.length));
	}

	public byte[] getSubprime() {
		return this.readBytes(this.q);
	}

	public void setSubprime(byte[] value) {
		this.writeBytes(this.q, value, 0, (value == null ? 0 : value.length));
	}

	public byte[] getPrivateValue() {
		return this.readBytes(this.x);
	}

	public void setPrivateValue(byte[] value) {
		this.writeBytes(this.x, value, 0, (value == null ? 0 : value.length));
	}

	public byte[] getPublicValue() {
		return this.readBytes(this.y);
	}

	public void setPublicValue(byte[] value) {
		this.writeBytes(this.y, value, 0, (value == null ? 0 : value.length));
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public String getPublicEncoded() {
		if (isEmpty())
			return "";

		this.publicText.clear();
		// Mode 0 writes through writeEncoded, mode 2 through exportPemInto, and any other value
		// through exportXmlInto; the text is rebuilt into the cleared cache on each call.
		if (this.mode == 0) {
			this.encodeInto(false, this.publicText);
		} else if (this.mode == 2) {
			this.exportPemInto(false, this.publicText);
		} else {
			this.exportXmlInto(false, this.publicText);
		}

		return this.publicText.getText();
	}

	public void loadPublicKey(String value) {
		if (value == null || value.length() <= 0)
			return;

		// checkFormat throws error 122 before any parsing when the trimmed text does not start
		// with an accepted public header.
		checkFormat(value, false);
		if (CodecUtil2.isNotPem(value))
			this.loadParsed(value, false);
		else
			this.loadString(value, false);
	}

	public String getPrivateEncoded() {
		// Returns an empty string not only for an empty key but also when x is empty, so a
		// public-only key never yields private text.
		if (isPrivateMissing())
			return "";

		this.privateText.clear();
		if (this.mode == 0) {
			this.encodeInto(true, this.privateText);
		} else if (this.mode == 2) {
			this.exportPemInto(true, this.privateText);
		} else {
			this.exportXmlInto(true, this.privateText);
		}

		return this.privateText.getText();
	}

	public void loadPrivateKey(String value) {

		if (value == null || value.length() <= 0)
			return;

		checkFormat(value, true);
		if (CodecUtil2.isNotPem(value))
			this.loadParsed(value, true);
		else
			this.loadString(value, true);
	}

	public void loadFrom(DsaParams pi2) {
		this.loadFrom(pi2, true);
	}

	public void loadFrom(DsaParams pi2, boolean includePrivateInformation) {
		this.setPrime(pi2.p);
		this.setSubprime(pi2.q);
		this.setBase(pi2.g);
		this.setPublicValue(pi2.y);
		// With includePrivateInformation false, x is left untouched, so a private value loaded
		// earlier survives, yet it is still trimmed along with the other four buffers below.
		if (includePrivateInformation)
			this.setPrivateValue(pi2.x);

		// skip any leading zeros...
		CodecUtil2.skipLeadingZeros(p);
		CodecUtil2.skipLeadingZeros(q);
		CodecUtil2.skipLeadingZeros(g);
		CodecUtil2.skipLeadingZeros(y);
		CodecUtil2.skipLeadingZeros(x);
	}

	public void storeTo(DsaParams pi2) {
		this.storeTo(pi2, true);
	}

	public void storeTo(DsaParams pi2, boolean includePrivateInformation) {
		// Each field is copied only when its buffer is non-empty; otherwise the value already in
		// pi2 is kept, and the whole set then goes to padDsaParams.
		if (p.length() > 0)
			pi2.p = this.getPrime();
		if (q.length() > 0)
			pi2.q = this.getSubprime();
		if (g.length() > 0)
			pi2.g = this.getBase();
		if (y.length() > 0)
			pi2.y = this.getPublicValue();
		if (includePrivateInformation && x.length() > 0)
			pi2.x = this.getPrivateValue();

		KeyUtil.padDsaParams(pi2);
	}

	public void reset() {
		this.p.clear();
		this.q.clear();
		this.g.clear();
		this.y.clear();
		this.x.clear();
		this.publicText.clear();
		this.privateText.clear();
	}

	public boolean isEmpty() {
		// Only the five parameter buffers count here; the cached text buffers are ignored.
		return this.p.length() <= 0 && this.q.length() <= 0 && this.g.length() <= 0 &&
				this.y.length() <= 0 && this.x.length() <= 0;
	}

	public boolean isPrivateMissing() {
		return (this.isEmpty() || this.x.length() <= 0);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each buffer is replaced with a new ByteBuffer2, so the copy and the original no longer
		// share buffer objects.
		DsaKey copy = (DsaKey) super.clone();
		copy.p = this.copyBuffer(this.p);
		copy.q = this.copyBuffer(this.q);
		copy.g = this.copyBuffer(this.g);
		copy.y = this.copyBuffer(this.y);
		copy.x = this.copyBuffer(this.x);
		copy.publicText = this.copyBuffer(this.publicText);
		copy.privateText = this.copyBuffer(this.privateText);
		return copy;
	}

	private ByteBuffer2 copyBuffer(ByteBuffer2 source) {
		ByteBuffer2 result = new ByteBuffer2();
		byte[] value = source.getBytes();
		this.writeBytes(result, value, 0, (value == null ? 0 : value.length));
		return result;
	}

	private byte[] readBytes(ByteBuffer2 source) {
		return source.getBytes();
	}

	private void writeBytes(ByteBuffer2 dest, byte[] source, int offset, int length) {
		if (source == null || length <= 0) {
			dest.clear();
		} else {
			// Offset plus length past the end of source raises error 105; the setters always pass
			// 0 and the full length, so they never reach this.
			if (offset + length > source.length)
				throw new CodedException2(105, "DSA key parameters incorrect.");

			dest.setBytes(ByteArrays3.slice(source, offset, length));
		}
	}

	private void encodeInto(boolean includePrivate, ByteBuffer2 dest) {
		DsaParams pi2 = new DsaParams();
		this.storeTo(pi2, includePrivate);

		// writeEncoded appends rather than replaces, which is why both callers clear the
		// destination first.
		DsaKey.writeEncoded(pi2, dest);
	}

	// this method loads a string that could POSSIBLY be a DSA Key.
	private void loadString(String value, boolean includePrivate) {
		ByteBuffer2 temp = new ByteBuffer2();
		temp.setText(value);

		// Parses only when the text placed in the buffer is non-empty.
		if (temp.length() > 0) {
			DsaParams pair = DsaKey.parseBlob(value);
			this.loadFrom(pair, includePrivate);
		}
	}

	public void exportXmlInto(boolean includePrivate, ByteBuffer2 buf) {
		// Unlike exportPemInto, this path throws error 102 for an empty key instead of producing
		// text.
		if (this.isEmpty())
			throw new CodedException2(102, "No Key specified.");

		DsaParams params = new DsaParams();
		this.storeTo(params, includePrivate);

		buf.setText(KeyUtil.dsaToXml(params, includePrivate));
	}

	public void loadParsed(String value, boolean includePrivate) {
		CertificateWrapper pd = new CertificateWrapper(17, value, "", "*");

		DsaParams dpi = (DsaParams) KeyUtil.dsaKeyPairFrom(pd);
		this.loadFrom(dpi, includePrivate);
	}

	public void exportPemInto(boolean includePrivate, ByteBuffer2 buf) {
		DsaParams params = new DsaParams();
		this.storeTo(params, includePrivate);

		// Writes a PKCS#8 private-key PEM when x is included, otherwise a public-key PEM.
		buf.setText(KeyUtil.dsaPublicKeyToPem(params));
	}

	private void checkFormat(String value, boolean privateKey) {
		// let's verify that the input String has a valid key in it compatible with this
		// algorithm.
		ByteBuffer2 temp = new ByteBuffer2();
		temp.setText(value);
		temp.trim();

		// The input is trimmed first. A private key must start with a DSA private or a generic
		// private PEM header, or start with the XML key element and contain an upper- or
		// lower-case X element after position 0. For example, "<DSAKeyValue><P>..</P><X>..</X>"
		// passes and "<DSAKeyValue><P>..</P>" fails. A public key passes on a DSA PEM header
		// (which also matches a DSA private header), a public PEM header or the XML key element.
		boolean valid = false;
		String privateKeyStart = "-----BEGIN DSA PRIVATE";
		String privateKeyEndXml = "<X>";
		String privateKeyEndJava = "<x>";
		String publicKeyStart = "-----BEGIN DSA";
		String publicKey2Start = "-----BEGIN PUBLIC";
		String dsaKeyValueStart = "<DSAKeyValue>";
		String dsaKeyPrivateStart = "-----BEGIN PRIVATE";

		// the contents of the string should start with one of the following
		if (privateKey) {
			valid = (temp.startsWith(privateKeyStart) || temp.startsWith(dsaKeyPrivateStart));
			if (!valid && temp.startsWith(dsaKeyValueStart))
				valid = (!(temp.indexOf(privateKeyEndXml) <= 0 && temp.indexOf(privateKeyEndJava) <= 0));
		} else {
			valid = (temp.startsWith(publicKeyStart) || temp.startsWith(publicKey2Start) ||
					temp.startsWith(dsaKeyValueStart));
		}

		if (!valid)
			throw new CodedException2(122, "The specified key is invalid.");
	}

	public static void writeEncoded(DsaParams pi2, ByteBuffer2 dest) {
		String blob = KeyUtil.dsaKeyToPem(pi2);
		dest.appendText(blob);
	}

	public static DsaParams parseBlob(String blob) {
		CertificateWrapper pd = new CertificateWrapper(0x7, blob, "", "*");
		DsaParams pi2 = (DsaParams) KeyUtil.dsaKeyPairFrom(pd);
		return pi2;
	}

}
