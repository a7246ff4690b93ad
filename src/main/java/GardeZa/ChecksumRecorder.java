package GardeZa;

/**
 * Receives a copy of the data a stream reads or writes, under a name that tells the streams
 * apart, while recording is on.
 */
interface ChecksumRecorder
{
	boolean isActive();

	/** Records length bytes of data from offset under the name given. */
	void update(String name, byte[] data, int offset, int length);
}
