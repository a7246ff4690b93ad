/*
 * Cipher mode that configures its base with 16, 3, false and mode 3.
 */
package GardeZa;

class DefaultCipherMode extends EventQueueBase {
	public DefaultCipherMode() {
		configure(16, 3, false);
		this.mode = 3;
	}
}
