/*
 * Holds a packet made of a one-byte key class, a one-byte public-key algorithm and a fingerprint.
 * Getters call ensureParsed first, so body fields are read lazily. Setters mark the packet
 * modified so that writeBody serializes them again, and toString appends the fields to the
 * inherited dump.
 */
package GardeZa;

class PublicKeyPacket extends BaseAttribute {
	private int keyClass;
	private int publicKeyAlgorithm;
	private ByteBuffer2 fingerprintBuffer = new ByteBuffer2();

	public PublicKeyPacket() {
		initialize(12, false);
		this.keyClass = 0;
		this.publicKeyAlgorithm = 0;
	}

	public int getKeyClass() {
		ensureParsed();
		return this.keyClass;
	}

	public void setKeyClass(int keyClass) {
		if (this.keyClass != keyClass) {
			this.keyClass = keyClass;
			markModified();
		}
	}

	public void setFlagged(boolean f) {
		// true sets class 192 and false sets 128. The setter marks the packet modified only when
		// the value changes.
		setKeyClass(f ? 192 : 128);
	}

	public int getPublicKeyAlgorithm() {
		ensureParsed();
		return this.publicKeyAlgorithm;
	}

	public byte[] getFingerprint() {
		ensureParsed();
		return this.fingerprintBuffer.getData();
	}

	public int getFingerprintLength() {
		ensureParsed();
		return this.fingerprintBuffer.getLength();
	}

	public void setFingerprint(byte[] fingerprint, int length) {
		this.fingerprintBuffer.setData(fingerprint, length);
		markModified();
	}

	@Override
	protected void writeBody(ByteBuffer2 dest) throws CodedException2 {
		writeValue(dest, this.keyClass, 1);
		writeValue(dest, this.publicKeyAlgorithm, 1);
		// Writes the fingerprint at whatever length was set, while readBody always reads exactly
		// 20 bytes.
		dest.append(this.fingerprintBuffer.getData(), this.fingerprintBuffer.getLength());
	}

	@Override
	protected void readBody() throws CodedException2 {
		this.keyClass = readValue(1);
		this.publicKeyAlgorithm = readValue(1);
		// Cleared before the 20-byte read so that no earlier fingerprint data remains.
		this.fingerprintBuffer.clear();
		readBytes(this.fingerprintBuffer, 20);
	}

	@Override
	public String toString() {
		// Called for its effect on the inherited dump buffer. Its return value is discarded.
		super.toString();
		dump.append("\r\n\t\t\tClass: ");
		dump.append(getKeyClass());

		dump.append("\r\n\t\t\tPublic-key Algorithm: ");
		dump.append(ArmorUtil.algorithmName(getPublicKeyAlgorithm()));

		dump.append("\r\n\t\t\tFingerprint: ");
		ArmorUtil.appendHex(getFingerprint(), getFingerprintLength(), dump);

		return dump.getText();
	}
}
