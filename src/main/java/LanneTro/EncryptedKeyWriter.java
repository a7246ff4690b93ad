/*
 * Inserts EncryptedKey content into XML while it is parsed and passes every piece of written text
 * to a TripleDesParams sink. encryptKeys stores the sink, the key texts and the XPaths, which are
 * paired by index. It joins the XPaths with commas to resolve prefixes, then scans and processes
 * the document. While processing, emitEvent inserts the matching key text either at the root, when
 * "/" is one of the paths, or at elements that match. At logger level 3 the written text is also
 * collected and logged once processing ends.
 */
package LanneTro;

class EncryptedKeyWriter extends NamespaceXmlParser
{
	private TripleDesParams sink;
	/**
	 * The content in keyInfo.get(i) is inserted for the path in xpaths.get(i), so both lists must
	 * have the same order.
	 */
	private StringList2 keyInfo, xpaths;
	private TextBuffer3 buffer8 = new TextBuffer3();

	public EncryptedKeyWriter()
	{
		super(null, new Object());
	}

	public void encryptKeys(TripleDesParams sink, StringList2 ekeyInfo, StringList2 paths)
	{
		this.sink = sink;
		keyInfo = ekeyInfo;
		xpaths = paths;
		TextBuffer3 buffer = new TextBuffer3();
		for (int idx = 0; idx < xpaths.size(); idx++)
		{
			if (buffer.length() > 0) buffer.append(",");
			buffer.append(xpaths.get(idx));
		}

		resolvePrefix(buffer.getText());
		scan(2);
		buffer8.clear();
		logInfo(formatMessage("Starting to insert EncryptedKeys. XPaths: {0}.", buffer.getText()));
		// Progress is reported as 0 before processing and 100 after it.
		applyRegion(0, 0);
		process();
		applyRegion(100, 0);
		logInfo("EncryptedData generated.");
		init();
	}

	private void init()
	{
		logDebug("Encrypted XML with encrypted keys:");
		logDebug(buffer8.getText());
		buffer8.clear();
	}

	@Override
	protected void emitEvent(int location, String namespaceUri, String data, String prefix, String name)
	{
		seekAndApply((long) ByteUtils.toBytes(namespaceUri).length, 0);
		super.emitEvent(location, namespaceUri, data, prefix, name);
		// If any path is "/", only the root gets a key, and all other paths are ignored.
		if (xpaths.indexOf("/") != -1) // Special root interpretation?
		{
			if (location == 2)
			{
				// Insert only at the root element.
				if (handleDeclaration() == 1)
				{
					String s = keyInfo.get(xpaths.indexOf("/"));
					logInfo(formatMessage("Inserting EncryptedKey at XPath \"/\", content: {0}.", s));
					handleText(0, s);
				}
			}
		}
		else // Non-Root element?
		{
			if (location == 2 && handleCData().isMatched())
			{
				// The matched XPath is looked up in xpaths to find which key text to insert.
				String s = keyInfo.get(xpaths.indexOf(handleProcessingInstr()));
				logInfo(formatMessage("Inserting EncryptedKey at XPath \"{0}\", content: {1}.", handleProcessingInstr(), s));
				handleText(0, s);
			}
		}
	}

	@Override
	protected void finishWriting()
	{
		// This writer finishes before the sink, so the sink has received all text by the time it
		// finishes.
		super.finishWriting();
		sink.finishWriting();
	}

	@Override
	protected void handleText(int kind, String data)
	{
		// Text is kept for the debug log only at logger level 3; it always goes to the sink.
		if ((getLogger() != null) && (getLogger().getLevel() == 3))
		{
			buffer8.append(data);
		}
		sink.handleText(kind, data);
	}
}
