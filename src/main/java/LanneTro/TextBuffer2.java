package LanneTro;

/**
 * Collects text lines in a buffer and checks BLOBs against optional
 * name, group, type and key filters.
 *
 */
public class TextBuffer2 extends TextBuffer3 implements ControlListener {

	/**
	 * The filters start empty and nothing here sets them, so matches never sets cancel in this
	 * class as shown.
	 */
	private StringBuffer buffer = new StringBuffer();
	private byte[] data;
	private String groupFilter = "";
	private String typeFilter = "";
	private String nameFilter = "";
	private String idFilter = "";
	
	private String group = "";
	private String type = "";
	private String name = "";
	private String tag = "";

	/**
	 * Clears the captured output.
	 */
	public void reset() {
		this.buffer = new StringBuffer();
	}

	/**
	 * Stores the BLOB and sets cancel[0] when it matches every filter that is set.
	 * @param bytes the BLOB data
	 * @param nameIn the BLOB name
	 * @param groupIn the BLOB group
	 * @param typeIn the BLOB type
	 * @param cancel set to true on a match
	 */
	public void matches(byte[] bytes, String nameIn, String groupIn, String typeIn, boolean[] cancel) {
		this.data = bytes;
		this.name = nameIn;
		this.group = groupIn;
		this.type = typeIn;

		if (cancel[0])
			return;

		// With no filter set, nothing is matched and cancel is left unchanged.
		if ((groupFilter.length() == 0) && (typeFilter.length() == 0) && (nameFilter.length() == 0) && (idFilter.length() == 0))
			return;

		if (nameFilter.length() != 0)
		{
			if (!(nameFilter.equals(nameIn)))
				return;
		}

		if (groupFilter.length() != 0)
		{
			if (!(groupFilter.equals(groupIn)))
				return;
		}

		if (typeFilter.length() != 0)
		{
			if (!(typeFilter.equals(typeIn)))
				return;
		}

		if (idFilter.length() != 0)
		{
			try
			{
				CertificateInfo3 csp = new CertificateInfo3(bytes);
				
				if (!(idFilter.equals(csp.getPublicKeyBits())))
					return;
			}
			catch (ConfigException ex) { }
		}

		cancel[0] = true;
	}

	public void appendLine(String value)
	{
		// Lines end in CRLF.
		buffer.append(value + "\r\n");
	}

	@Override
	public void onLog(String message) { appendLine(message); }

	@Override
	public void onCertificate(byte[] cert, String hostName, String aliasKeyStore, String kind, boolean[] fromTrustedRoot) { matches(cert, hostName, aliasKeyStore, kind, fromTrustedRoot); }

	public int add(String s) { return append(s); }
}
