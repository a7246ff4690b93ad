package LanneTro;

/**
 * One packet of a fragmented message: its header and its payload.
 */
class Packet2 {

	/**
	 * The packet header. Bit 0 of the flags is set on every fragment but the last; fragments of one
	 * message share type, channel and request id and are ordered by sequence.
	 */
	static class Header {
		int type;
		int channel;
		int sequence;
		int requestId;
		int length;
		int flags;
	}

	Header header = new Header();

	byte[] data;
}
