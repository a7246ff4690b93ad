package GardeZa;

class BufferedSink extends BaseAttribute
{
	public BufferedSink()
	{
		// Starts with a capacity of 10.
		setCapacity(10);
	}
}
