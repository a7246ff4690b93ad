package GardeZa;

class NumericType extends EventQueueBase {
	public NumericType()
	{
		// Subpacket type 27 holding bytes; mode 3 puts three tabs before the value in toString.
		configure(27, 4, false);
		mode = 3;
	}
}
