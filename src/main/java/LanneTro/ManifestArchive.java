package LanneTro;

import java.io.IOException;

/**
 * An archive subclass that handles Manifest.mf files.
 */
public class ManifestArchive extends ArchiveBase {

	/**
	 * manifest version.
	 */
	private String manifestVersion = "";

	/**
	 * true if the META-INF directory should be (re)written.
	 */
	private boolean metaInfWritten;

	/**
	 * true if the Manifest should be (re)written.
	 */
	private boolean manifestWritten;

	/**
	 * Extra bytes to be added to the directory entry for the "META-INF"
	 * directory.
	 */
	private byte[] extraField;

	/**
	 * Create the extra field data for Java jar/zips.
	 */
	private void initExtraField()
	{
		// Four bytes: a two-byte header id followed by a two-byte data length of zero, so the
		// field carries no payload.
		extraField = new byte[4];
		
		// header id 0xCAFE (little-endian) followed by a zero data length
		extraField[0] = (byte) 0xFE;
		extraField[1] = (byte) 0xCA;
		extraField[2] = (byte) 0x00;
		extraField[3] = (byte) 0x00;
	}

	/**
	 * Create an instance with a source and a destination. Default encoding is
	 * UTF-8.
	 * 
	 * @param src
	 *            java.lang.Object - The Source of data for this object.
	 * @param dest
	 *            java.lang.Object - The Destination for this object.
	 */
	public ManifestArchive(Object src, Object dest) {
		super(src, dest);
		initExtraField();
		// The default encoding
		m("UTF-8");
		// Keep the source when it is an existing archive
		if (src instanceof ArchiveReader)
			C = ((ArchiveReader) src);
	}

	/**
	 * Returns the default manifest in case we don't have one.
	 */
	private byte[] defaultManifest() {
		byte[] ret = StringUtil4.toBytes("Manifest-Version: 1.0\n\n");
		return ret;
	}

	/**
	 * Getter for manifest version.
	 * 
	 * @return String - The Manifest version
	 */
	public String getManifestVersion() {
		return manifestVersion;
	}

	/**
	 * Setter for manifest version.
	 * 
	 * @param pVersion
	 *            java.lang.String - The Manifest version to set
	 */
	public void setManifestVersion(String pVersion) throws ServiceException {
		if (p == 2)
			b(125, "Component is busy.");
		manifestVersion = p(pVersion);
	}

	/**
	 * Adds a blank entry to the entry list.
	 */
	@Override
	protected void initEntries() {
		P.add(new StreamSource());
	}

	/**
	 * Called before archive create or update. Finalize the list of files to be
	 * written. This will add missing required directories and files, and set
	 * the parameters for these entries.
	 */
	@Override
	public void finishEntries() throws ServiceException {
		if (R())
			b(125, "Component is busy.");
		// Check to see if we already have a MANIFEST.MF file in the entry list
		boolean manifestExists = false;
		boolean metaInfExists = false;
		int metaInfIndex = -1;
		int manifestIndex = -1;
		// The scan stops early only once both the directory and the manifest have been seen; names
		// are compared in upper case, with or without a leading slash.
		for (int i = 0; i < P.size() && (!manifestExists
				|| !metaInfExists); i++) 
		{
			String entryName = (((StreamSource) P
					.elementAt(i)).j());
			if (entryName.toUpperCase().equals("META-INF/"))
			{
				metaInfExists = true;
				metaInfIndex = i;
			}
			else if(entryName.toUpperCase().equals("/META-INF/"))
			{
				metaInfExists = true;
				metaInfIndex = i;
			}
			else if (entryName.toUpperCase().equals("META-INF/MANIFEST.MF") ||
					entryName.toUpperCase().equals("/META-INF/MANIFEST.MF")) 
			{
				manifestExists = true;
				manifestIndex = i;
			}
		}
		// If not, create and add one.
		if (!manifestExists) {
			// The new manifest entry goes to index 0, so the META-INF directory, if added next,
			// lands ahead of it.
			P.add(0, new StreamSource());
			((StreamSource) P.elementAt(0))
					.b("META-INF/MANIFEST.MF");
			((StreamSource) P.elementAt(0))
					.c(manifestVersion);
			((StreamSource) P.elementAt(0))
					.a(32);
			((StreamSource) P.elementAt(0))
					.a("");
			manifestIndex = 0;
		}
		// Add the META-INF directory entry if it is missing.
		if(metaInfIndex == -1)
		{
			// Add a directory entry
			P.add(0, new StreamSource());
			((StreamSource) P.elementAt(0))
					.b( "META-INF/");
			((StreamSource) P.elementAt(0))
					.c("");
			((StreamSource) P.elementAt(0))
					.a(16);
			((StreamSource) P.elementAt(0))
					.a("");
			// Inserting the directory at index 0 shifts the manifest one slot down, so its index
			// must follow.
			manifestIndex += 1;
		}
		// Fill version
		if (!manifestVersion.equals("")) {
			((StreamSource) P.elementAt(manifestIndex))
					.c(manifestVersion);
		}
		// Set before the base call so writeEntry can emit the directory header once and then clear
		// the flag.
		metaInfWritten = true;
		// The manifest is regenerated only when its entry has no value; an entry with content is
		// copied as it is.
		manifestWritten = ((StreamSource) P.elementAt(manifestIndex))
				.n().equals("");
		super.finishEntries();
	}

	/**
	 * Loads the manifest.
	 */
	@Override
	public void loadManifestVersion() throws ServiceException {
		super.loadManifestVersion();
		// Load the manifest version
		manifestVersion = "";
		for (int i = 0; i < P.size(); i++) {
			String entryName = (((StreamSource) P
					.elementAt(i)).j()).toUpperCase();
			if (entryName.equals("META-INF/MANIFEST.MF") ||
					entryName.equals("/META-INF/MANIFEST.MF")) {
				manifestVersion = ((StreamSource) P
						.elementAt(i)).n();
				break;
			}
		}
	}

	/**
	 * Write an entry to the archive. This is the most basic access to write an
	 * entry.
	 * 
	 * @param pEntry
	 *            int - Index of the entry to be written, based at 0.
	 * @param pDest
	 *            LanneTro.DataSink4 - Destination receiving the entry.
	 * @exception java.io.IOException
	 *                Thrown when an I/O error occurs.
	 * @see LanneTro.StreamSource
	 */
	@Override
	protected void writeEntry(int pEntry, DataSink4 pDest)
			throws IOException, ServiceException {
		String entName = ((StreamSource) P
				.elementAt(pEntry)).j().toUpperCase();
		// Check to see if it's META-INF/
		if (metaInfWritten && entName.equals("META-INF/")) {
			// Each flag is cleared on first use, so a duplicate entry with the same name falls
			// through to the default copy.
			a(pEntry, new boolean[]{false});
			metaInfWritten = false;
			ZipEntryHeader2 header = new ZipEntryHeader2("META-INF/");
			header.setExtraData(extraField);
			header.setCompressionMethod(8);
			header.updateModifiedTimeToNow();
			// Unlike the manifest header, the directory header gets the extra field and general
			// flags 16.
			header.setGeneralFlags(16);

			pDest.writeTo(header);
			pDest.flushOutput();			
			g(pEntry);
		}
		// Check to see if it's a manifest
		else if (manifestWritten && entName.equals("META-INF/MANIFEST.MF")) {
			a(pEntry, new boolean[]{false});
			manifestWritten = false;
			ZipEntryHeader2 header = new ZipEntryHeader2("META-INF/MANIFEST.MF");
			header.setCompressionMethod(8);
			header.updateModifiedTimeToNow();

			pDest.writeTo(header);
			// The body written is always the fixed default text, whatever manifestVersion holds.
			byte[] manifest = defaultManifest();
			pDest.write(manifest, 0, manifest.length);
			pDest.flushOutput();
			g(pEntry);			
		} else
			// Do the default copy
			super.writeEntry(pEntry, pDest);
	}

	/**
	 * Skip writing an entry in an existing archive. A manifest entry is
	 * copied with the current manifest version instead.
	 * 
	 * @param pEntry
	 *            int - Index of the entry to be skipped, based at zero.
	 */
	@Override
	protected void skipEntry(int pEntry) throws ServiceException {

		String entName = ((StreamSource) P
				.elementAt(pEntry)).j().toUpperCase();
		// Is this the Manifest
		if ((entName.equals("META-INF/MANIFEST.MF")||
				entName.equals("/META-INF/MANIFEST.MF"))
				&& !manifestVersion.equals("") && !r) 
		{
			// Use the copy method instead
			try {
				this.a(manifestVersion, manifestVersion, this.e
						.e(pEntry), this.e.d(pEntry).G(), pEntry);
			} catch (IOException e) {
				a(e);
			}
		} else
			// Nah, normal case
			super.skipEntry(pEntry);
	}

	/**
	 * Reset the object to its default state.
	 */
	@Override
	public void resetState() throws ServiceException {
		super.resetState();
		// Reset the manifest version
		setManifestVersion("");
		// Redo the encoding to the default
		m("UTF-8");
	}
	
	/**
	 * Writes raw compressed data for the current entry.
	 * 
	 * @param pData
	 *            byte[] - data to be written.
	 */
	public void writeRaw(byte[] pData)
	{
		super.b(pData);
	}
}
