/*
 * Encodes and decodes a SEQUENCE of a version, an optional element tagged 1 and a sign value.
 * Decoding returns early with the position reached whenever a part is not yet fully parsed.
 * Whether the optional element is present is decided once and remembered in m_getDefaultFlag.
 */
package GardeZa;

/**
 * SEQUENCE
 */
class DefaultBooleanSequence extends ByteFilter2
{
	OidDecoder m_version = new OidDecoder();
	ByteFilter2 m_default = new ByteFilter2();
	ByteArrayPacket m_signValue = new ByteArrayPacket();
	private boolean m_getDefaultFlag = false;

	public DefaultBooleanSequence()
	{
		tag = 0x30;
		// Only an element with tag 1 counts as the optional one.
		m_default.setExpectedTag(1);
	}

	@Override
	public void encode(ByteWriter3 os) throws CodedException2
	{
		ByteWriter3 el = new ByteWriter3();
		m_version.encode(el);
		if (m_default.isPresent()) {
			m_default.encode(el);
		}
		m_signValue.encode(el);
		el.setTagOverride(tag);
		os.writeEncoded(el.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		int currPos = m_version.parse(buffer, offset);
		if (!m_version.parsed) {
			return currPos;
		}

		// If no bytes follow the version, decoding returns without deciding, so a later call can
		// decide.
		if (!m_getDefaultFlag) {
			if (currPos < buffer.length) {
				getDefaultBoolean(buffer, currPos);
			} else {
				return currPos;
			}
		}

		if (m_default.isPresent()) {
			currPos = m_default.parse(buffer, currPos);
			if (!m_default.parsed) {
				return currPos;
			}
		}

		currPos = m_signValue.parse(buffer, currPos);
		if (!m_signValue.parsed) {
			return currPos;
		}

		return finishDecode(buffer, currPos);
	}

	private void getDefaultBoolean(byte[] buffer, int offset)
	{
		// Any tag other than 1 means the optional element is absent and the sign value follows.
		int nextByte = peekTag(buffer, offset);
		if (nextByte == 1) {
			m_default.setPresent(true);
		} else {
			m_default.setPresent(false);
		}
		m_getDefaultFlag = true;
	}
}
