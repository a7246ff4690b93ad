package LanneTro;

/**
 * Writes raw bytes under tag 3.
 */
class RawBytesWriter extends AbstractEncoder {

	/**
	 * Constructs the content.
	 */
	public RawBytesWriter() {
		// The tag is fixed at 3 both with and without content.
		this.expectedTag = 3;
	}

	/**
	 * Constructs the content.
	 * 
	 * @param val
	 *            The array of bytes.
	 */
	public RawBytesWriter(byte[] val) {
		this.expectedTag = 3;
		this.content = val;
	}

	@Override
	public void encodeTo(DerEncoder os) throws SshException {
		// Writing uses the checked bit-string form under the stored tag.
		os.writeCheckedBitString(this.content, this.expectedTag);
	}
}
