package GardeZa;

class DefaultEventQueue extends DataValue2 {
	public DefaultEventQueue() {
		// Fixed setup for this value kind, with kind 3.
		configure(24, 1, false);
		kind = 3;
	}
	
}
