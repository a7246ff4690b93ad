package LanneTro;

/**
 * An octet string under the context tag 0xa0.
 */
class RawBlockCoder extends OctetStringValue {
	public RawBlockCoder() {
		expectedTag = 0xa0;
	}
}
