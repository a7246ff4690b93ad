/*
 * Event queue preset with configure(24, 1, false) and mode 3.
 */
package GardeZa;

class DefaultEventQueue extends EventQueueBase {
	public DefaultEventQueue() {
		configure(24, 1, false);
		mode = 3;
	}
	
}
