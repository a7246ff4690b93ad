/*
 * Event listener interface with one write callback per item: result set constraints, server info,
 * session ids, transport and protocol entries, and an end marker.
 */
package GardeZa;

public interface ProtocolWriter extends java.util.EventListener
{
	void writeResultsetConstraint(int resultsetNo, String constraint);

	void writeEnd();

	void writeServerInfo(String serverName, int localPort, String version);

	void writeSessionIds(byte[] knownSessionIds, boolean includePrimary);

	void writeTransport(int transportType, String parameters);

	void writeProtocol(int protocolNo, String parameters);
}
