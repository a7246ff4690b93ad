package LanneTro;

/**
 * An INTEGER (tag 2) of any size, kept as its two's complement content bytes, such as a key
 * number or a serial number.
 */
class EcSupport extends AbstractEncoder {

	public EcSupport() {
		expectedTag = 2;
	}
}
