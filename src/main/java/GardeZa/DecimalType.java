package GardeZa;

class DecimalType extends EventQueueBase {

	public DecimalType()
	{
		// Subpacket type 7 holding a boolean value; mode 3 puts three tabs before the value in toString.
		configure(7, 5, false);
		mode = 3;
	}
}
