/*
 * IntEncoder whose constructor sets the expected tag to 22; all other behaviour is inherited.
 */
package GardeZa;

class DefaultValueHolder extends IntEncoder {

	public DefaultValueHolder() {
		this.expectedTag = 22;
	}

}
