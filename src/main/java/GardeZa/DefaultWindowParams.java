/*
 * Window parameters preset to a 512 buffer, flags 8+128 and a window size of 256.
 */
package GardeZa;

public class DefaultWindowParams extends WindowParams {

	public DefaultWindowParams() {
		this.bufferSize = 512;
		this.flags = 8 + 128;
		this.windowSize = 256;
	}
}
