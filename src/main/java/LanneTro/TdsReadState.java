package LanneTro;

/**
 * What one read of the session's input gave: its status (0 plain TDS, 1 SMP, 2 parsed, 4 need
 * more data), the SMP header when the input began with one, and the parsed TDS packet.
 */
class TdsReadState
{
	public int status;
	public SmpHeader smpHeader;
	public Packet2 packet;
}
