package LanneTro;

public interface PacketSink
{
	/**
	 * One syslog packet received: its facility and severity with their names, the timestamp,
	 * host name and message it carries, whether it follows RFC 3164, the raw packet and its
	 * sender.
	 */
	public abstract void handlePacket(int facility, String facilityName, int severity, String severityName, String timestamp, String hostName, String message, boolean conforms, byte[] packet, String sourceAddress, int sourcePort);

	public abstract void handleMessage(int code, String message);
}
