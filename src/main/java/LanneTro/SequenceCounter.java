/*
 * Gives each instance a sequence id from a shared static counter. It sends three kinds of message,
 * with header types 8, 9 and 10, that carry the id through a MessageSender.
 */
package LanneTro;

public class SequenceCounter {
	private static long idCounter = 0x3600000000L;
	private static long idLimit = 0x36FFFFFFFFL;
	private static long idStart = 0x3600000000L;
	
	private long id;
	private byte[] idBytes;
	private MessageSender sender;
	
	public SequenceCounter(MessageSender sender) {
		id = idCounter ++;
		// After handing out id 0x36FFFFFFFE the counter returns to idStart, so idLimit itself is
		// never used and ids repeat after wrapping.
		if (idCounter == idLimit) {
			idCounter = idStart;
		}
		
		//long2bytes
		idBytes = new byte[8];
		// Stored least significant byte first: id 0x3600000001 becomes 01 00 00 00 36 00 00 00.
		idBytes[7] = (byte)((id>>>56) & 0xFF);
		idBytes[6] = (byte)((id>>>48) & 0xFF);
		idBytes[5] = (byte)((id>>>40) & 0xFF);
		idBytes[4] = (byte)((id>>>32) & 0xFF);
		idBytes[3] = (byte)((id>>>24) & 0xFF);
		idBytes[2] = (byte)((id>>>16) & 0xFF);
		idBytes[1] = (byte)((id>>> 8) & 0xFF);
		idBytes[0] = (byte)((id>>> 0) & 0xFF);		
		        
        this.sender = sender;
	}
	
	public void sendType8() throws ProtocolException {
        BinaryWriter messageBuffer =new BinaryWriter();
        // Type 8 passes idBytes as the header's fourth argument, while types 9 and 10 pass it as
        // the third.
        TdsCodec.writeHeader(messageBuffer, (byte)8, (byte[])null, idBytes);
        TdsCodec.writeEntry(messageBuffer,sender.getContext(),(short)0, (short)253, 0L);
        sendPacket(sender, (short)4,messageBuffer, true);
	}

	public void sendType9() throws ProtocolException {
		BinaryWriter messageBuffer =new BinaryWriter();
		TdsCodec.writeHeader(messageBuffer,(byte)9,idBytes, null);
		TdsCodec.writeEntry(messageBuffer,sender.getContext(),(short)0, (short)253, 0L);
        sendPacket(sender, (short)4,messageBuffer, true);
	}

	public void sendType10() throws ProtocolException {
        BinaryWriter messageBuffer =new BinaryWriter();
        TdsCodec.writeHeader(messageBuffer,(byte)10, idBytes, null);
        TdsCodec.writeEntry(messageBuffer,sender.getContext(),(short)0, (short)253, 0L);
        sendPacket(sender, (short)4,messageBuffer, true);
	}
	
	public long getId() {
		return id;
	}
	
	private void sendPacket(MessageSender sender,short typ,BinaryWriter message, boolean flush) {
		// A flush of true is sent as 3 and false as 0; the buffer is reset after sending.
		sender.send(typ,message.toByteArray(),flush?3:0);			
		message.reset();			
	}
}
