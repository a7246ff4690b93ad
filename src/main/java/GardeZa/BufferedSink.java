package GardeZa;

class BufferedSink extends BaseAttribute
{
	public BufferedSink()
	{
		// Marker packet: tag 10.
		setPacketTag(10);
	}
}
