package LanneTro;

public interface PacketSink
{
	/**
	 * One call carries the packet type together with every connection setting it needs.
	 */
	public abstract void send(int iPacketType, String sHost, int iPort, String sUser, String sPassword, String sDatabase, String sProvider, boolean bSSL, byte[] bCert, String sCertPassword, int iTempDirection);
}
