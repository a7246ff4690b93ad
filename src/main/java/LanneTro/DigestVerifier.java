package LanneTro;

/**
 * Checks the digest of every reference of a signature: keeps the digest value each reference
 * holds, works it out again over one pass of the input, and fails on the first reference whose
 * value differs or whose element was not found.
 */
class DigestVerifier extends ProcessorBase
{
	private XmlSignatureParser signedInfo;
	private StringList digestBuffer = new StringList();

	public DigestVerifier()
	{
		super(null, new Object());
	}

	/**
	 * strict keeps text that is only whitespace and nested turns CR LF into LF in the canonical
	 * form of each reference.
	 */
	public void verifyDigests(XmlSignatureParser signedInfo, boolean strict, boolean nested)
	{
		this.signedInfo = signedInfo;
		digestBuffer.clear();
		for (int i = 0; i < signedInfo.references.size(); i++)
		{
			XmlSignatureBuilder reference = (XmlSignatureBuilder) signedInfo.references.get(i);
			// Keeps each stored digest by its index before clearing it, so the values worked out
			// in this pass can be compared with the originals.
			digestBuffer.addItem(reference.getDigestMethod());
			reference.setDigestMethod("");
			reference.writeSignature(getListener(), true, strict, nested);
		}
		reportProgress(0, 0);
		parse();
		reportProgress(100, 0);
		TextBuilder expected = new TextBuilder();
		for (int j = 0; j < signedInfo.references.size(); j++)
		{
			XmlSignatureBuilder reference = (XmlSignatureBuilder) signedInfo.references.get(j);
			if (!reference.isInitialized())
			{
				expected.setText(digestBuffer.getItem(j));
				if (!expected.matches(reference.getDigestMethod()))
				{
					TextBuilder message = new TextBuilder();
					// An empty result means no element matched the URI, so it is reported as
					// missing rather than as a mismatch.
					if (lengthOf(reference.getDigestMethod()) == 0)
					{
						message.setText("Cannot find XMLElement \"{1}\" with URI \"{0}\".");
						message.replace("{0}", reference.getReferenceUri());
						message.replace("{1}", reference.getBaseUri());
					}
					else
					{
						message.setText("Failed to match digest value for the reference with URI \"{0}\": Expected \"{1}\" but was \"{2}\".");
						message.replace("{0}", reference.getReferenceUri());
						message.replace("{1}", expected.getText());
						message.replace("{2}", reference.getDigestMethod());
					}
					notifyError(formatMessage("Error matching digest {0} value:", j));
					notifyError(message.getText());
					// Stops at the first reference that fails, with code 603.
					throw new ConfigException(603, message.getText());
				}
			}
		}
	}

	/** Every piece of the input goes to each reference still open. */
	@Override
	protected void handleEvent(int type, String raw, String name, String value, String extra)
	{
		// Progress counts the bytes of each piece.
		advanceProgress(StringUtil3.toBytes(raw).length, 0);
		for (int i = 0; i < signedInfo.references.size(); i++)
		{
			XmlSignatureBuilder reference = (XmlSignatureBuilder) signedInfo.references.get(i);
			if (!reference.isInitialized())
				reference.addReference(raw, false);
		}
	}

	/** An empty last piece finishes the references still open, before the base class finishes. */
	@Override
	protected void finishDocument()
	{
		for (int i = 0; i < signedInfo.references.size(); i++)
		{
			XmlSignatureBuilder reference = (XmlSignatureBuilder) signedInfo.references.get(i);
			if (!reference.isInitialized())
				reference.addReference("", true);
		}
		super.finishDocument();
	}
}
