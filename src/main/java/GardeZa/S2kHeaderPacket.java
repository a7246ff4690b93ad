/*
 * Carries an S2K type, a hash algorithm id and an optional salt as the payload of a frame typed 7.
 * serialize writes the two ints and then the salt, if set, before delegating; parse reads them
 * back and takes a salt only when payload bytes remain.
 */
package GardeZa;

/**
 * S2K Header Packet.
 */
class S2kHeaderPacket extends MessageFrame
{
    private int type2 = 0;
    private int hashAlgorithm = 0;
    private byte[] salt = null;

    @Override
    public byte[] serialize(){
        ByteStream payload = new ByteStream();
        payload.writeInt(type2);
        payload.writeInt(hashAlgorithm);
        if(salt != null){
            payload.writeByteArray(salt);
        }
        setType(7);
        setPayload(payload.toByteArray());
        return super.serialize();
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        ByteStream payload = new ByteStream(getPayload());
        type2 = payload.readInt();
        hashAlgorithm = payload.readInt();
        if(payload.available() > 0){
            salt = payload.readBytes();
        }
    }

}
