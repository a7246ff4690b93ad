package LanneTro;

/**
 * Checks content against the expected name, type, id and checksum; an empty expectation is not
 * checked.
 */
public class ContentMatcher implements ListenerBase
{
	private StringBuffer buffer = new StringBuffer();
	private byte[] content;
	private String expectedName = "";
	private String expectedType = "";
	private String expectedId = "";
	private String expectedChecksum = "";
	private String name = "";
	private String kind = "";
	private String id = "";
	private String extra = "";

	public void reset()
	{
		buffer = new StringBuffer();
	}

	public void matches(byte[] compressedData, String contentType, String subtype, String originalFilename, boolean[] matched)
	{
		// The last content and its fields are kept even when the match is skipped below.
		content = compressedData;
		id = contentType;
		name = subtype;
		kind = originalFilename;
		// Once matched[0] is set, later calls leave it set and skip all checks.
		if (matched[0] == true)
			return;

		// If nothing was specified, then assume there is no match.
		if (expectedName.length() == 0 && expectedType.length() == 0 && expectedId.length() == 0
				&& expectedChecksum.length() == 0)
			return;

		// If an id was specified, and did not match that of the
		// content, then return.
		if (expectedId.length() != 0)
		{
			if (!(expectedId.equals(contentType)))
				return;
		}

		// If a name was specified, and did not match that of the
		// content, then return.
		if (expectedName.length() != 0)
		{
			if (!(expectedName.equals(subtype)))
				return;
		}

		// If a type was specified, and did not match that of the
		// content, then return.
		if (expectedType.length() != 0)
		{
			if (!(expectedType.equals(originalFilename)))
				return;
		}

		// If a checksum was specified, check the checksum. If it
		// does not match, then return.
		if (expectedChecksum.length() != 0)
		{
			try
			{
				// The checksum is the certificate id of the data; data that fails to parse counts
				// as no match.
				KeyCertificate oci = new KeyCertificate(compressedData);
				String checksum = oci.getCertId();
				if (!(expectedChecksum.equals(checksum)))
					return;
			}
			catch (DriverException e2)
			{
				return;
			}
		}

		// Matched, so set the flag.
		matched[0] = true;
	}

	public void appendLine(String line)
	{
		// Each line is stored with a CRLF ending.
		buffer.append(line + "\r\n");
	}

	// The listener's events, handed on: an item is matched, a status message is kept as a line.
	@Override
	public void onItem(byte[] number, String vName, String offset, String vsLength, boolean[] items) { matches(number, vName, offset, vsLength, items); }

	@Override
	public void onStatus(String message) { appendLine(message); }
}
