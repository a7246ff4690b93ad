package LanneTro;

/**
 * A time: UTCTime (tag 0x17) or GeneralizedTime (tag 0x18), kept as its content bytes.
 */
class SequenceEncoder2 extends AbstractEncoder {

	public SequenceEncoder2() {
		expectedTag = 0x17;
		// Either form is read.
		setCheckTag(false);
	}

	@Override
	protected void onComplete() {
		// Keeps whichever tag was read, so a decoded GeneralizedTime re-encodes with 0x18.
		syncTag();
	}
}
