/*
 * Frame type that carries a session id in its header. toBytes writes the id as an int header of
 * type 8 before the base class serializes; parse reads it back out of the header after the base
 * class has parsed.
 */
package LanneTro;

class TimedPacket extends FrameBase {
	private int sessionId = 0;

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return this.sessionId;
	}

	@Override
	public byte[] toBytes() {
		SshBuffer newhdr = new SshBuffer();
		newhdr.writeInt(this.sessionId);
		// The header type is set on each call, so it is always 8 when serialized.
		setHeaderType(8);
		setHeader(newhdr.toByteArray());
		return super.toBytes();
	}

	@Override
	public void parse(byte[] data) {
		super.parse(data);
		// Needs super.parse to run first, since that is what fills the header read here.
		this.sessionId = new SshBuffer(getHeader()).readInt();
	}
}
