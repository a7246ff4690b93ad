/*
 * Gathers message lines, and checks each reported item against optional type, name, path and label
 * filters, signalling a match by setting done[0].
 */
package LanneTro;

public class ContentMatcher2 implements RecordListener
{
	private StringBuffer sb = new StringBuffer();
	private byte[] certData;
	private String nameFilter = "";
	private String pathFilter = "";
	private String typeFilter = "";
	private String labelFilter = "";
	private String certName = "";
	private String certPath = "";
	private String certType = "";
	private String certLabel = "";

	public void clear()
	{
		sb = new StringBuffer();
	}

	/**
	 * The item's data and names are recorded before any check, so the last item seen is kept even
	 * if it fails. An empty filter is skipped, and with all four empty no item is marked; once
	 * done[0] is true, later items are only recorded.
	 */
	public void onItem(byte[] data, String type, String name, String path, boolean[] done)
	{
		certData = data;
		certName = name;
		certPath = path;
		certType = type;

		if(done[0])
			return;

		if(nameFilter.length() == 0 &&
			pathFilter.length() == 0 &&
			typeFilter.length() == 0 &&
			labelFilter.length() == 0)
			return;

		if(typeFilter.length() != 0 && !typeFilter.equals(type))
			return;

		if(nameFilter.length() != 0 && !nameFilter.equals(name))
			return;

		if(pathFilter.length() != 0 && !pathFilter.equals(path))
			return;

		if(labelFilter.length() != 0)
		{
			try
			{
				// If the certificate cannot be parsed, the SshException is swallowed and the label
				// filter counts as passed.
				CertificateRecord info = new CertificateRecord(data);
				if(!labelFilter.equals(info.getLabel()))
					return;
			}
			catch(SshException e){}
		}
		done[0] = true;
	}

	public void onMessage(String detail)
	{
		sb.append(detail + "\r\n");
	}
}
