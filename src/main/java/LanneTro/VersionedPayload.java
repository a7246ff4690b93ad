package LanneTro;

/**
 * We subclass EncodedPacket in order to add versioning
 * support. 
 */
class VersionedPayload extends EncodedPacket {
    private int version;
    
    /**
     * Set the version for this object's payload.
     */
    public void setVersion( int v ) {
        version = v;
    }
    
    /**
     * Return the version for this object's payload.
     */
    public int getVersion() {
        return version;
    }    
    
    /**
     * Writes the version number as this packet's payload.
     */
    @Override
    public byte[] encode() {
		// encode always sets type 3 and replaces any payload with the version int.
		PacketBuffer3 pb = new PacketBuffer3();
        pb.writeInt(version);
        setType( 3 );
        setPayload( pb.toByteArray() );
        return super.encode();
    }
    
    /**
     * Parses packet data and reads the version number
     * from the payload
     */
    @Override
    public void decode(byte[] raw) {
        // The base fields are decoded first. The version is then the first int of the payload.
        super.decode(raw);       
        PacketBuffer3 pb = new PacketBuffer3( getPayload() );
        version = pb.readInt();
    }
}
