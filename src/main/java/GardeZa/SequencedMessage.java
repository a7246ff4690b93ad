/*
 * Carries one int sequence number as the payload of a MessageFrame of type 3. serialize writes the
 * number, then sets the type and payload before the base class encodes the frame. parse reads the
 * number back out of the payload after the base class has decoded it.
 */
package GardeZa;

class SequencedMessage extends MessageFrame {
    private int sequenceNumber = 0;

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    @Override
    public byte[] serialize() {
        ByteStream stream = new ByteStream();
        stream.writeInt(this.sequenceNumber);
        this.setType(3);
        this.setPayload(stream.toByteArray());
        return super.serialize();
    }

    @Override
    public void parse(byte[] data) {
        // The base parse must run first so that getPayload returns the received payload.
        super.parse(data);
        ByteStream stream = new ByteStream(this.getPayload());
        this.sequenceNumber = stream.readInt();
    }
}
