/*
 * A BinaryBlock that carries one int sequence number: encode writes it as the payload with type 8,
 * and decode reads it back from the payload.
 */
package LanneTro;

class SequencedPacket extends BinaryBlock
{
	private int sequence = 0;

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getSequence()
	{
		return sequence;
	}

	@Override
	public byte[] encode()
	{
		PacketBuffer writer = new PacketBuffer();
		writer.writeInt(sequence);

		// Each encode overwrites any type and data set earlier.
		setType(8);
		setData(writer.toByteArray());

		return super.encode();
	}

	public byte[] toBytes() { return encode(); }

	@Override
	public void decode(byte[] packetData)
	{
		super.decode(packetData);
		sequence = new PacketBuffer(getData()).readInt();
	}
}
