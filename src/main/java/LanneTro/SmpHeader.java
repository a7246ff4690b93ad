package LanneTro;

/**
 * The 16-byte header of an SMP (session multiplex) packet: flags (1 SYN, 2 ACK, 4 FIN, 8 DATA),
 * session id, whole packet length, sequence number and window; the raw header bytes and, for a
 * DATA packet, its payload.
 */
class SmpHeader
{
	public int flags;
	public int sessionId;
	public int length;
	public long sequence;
	public long window;
	public byte[] raw;
	public byte[] payload;

	/**
	 * True on a DATA packet, the only kind that carries a payload.
	 */
	public boolean hasPayload()
	{
		return (flags & 8) > 0;
	}
}
