/*
 * Contract for a session that sends packets with a short address or scope, bytes and a length,
 * creates statements, formats values and holds a CounterWriter listener.
 */
package GardeZa;

public interface ClientSession {
	
	    long getTimestamp();

	     Asn1Encodable getBuffer();

	    void sendPacket(short scope, byte[] cmd, int payloadLength);
	
	    DatabaseDriver createStatement(String query) throws Exception;
	
	    String formatValue(ParsedStatement entity, boolean b) throws CodecException;
	
	    boolean trySendPacket(short address, byte[] data, int length);
	
	    void setListener(CounterWriter listener);
	
	    CounterWriter getListener();
	
	    boolean isClosed();
}
