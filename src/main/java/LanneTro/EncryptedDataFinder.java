/*
 * Scans an XML event stream for XML Encryption EncryptedData and EncryptedKey elements and
 * collects each element's markup as a string. findEncryptedElements resets the buffers and runs
 * processNext, which delivers events to handleEvent. It then copies the results into the caller's
 * lists and logs them. handleEvent appends each event's text to whichever data or key buffer is
 * open.
 */
package LanneTro;

class EncryptedDataFinder extends ProcessorBase
{
	/**
	 * Completed fragments, one per closed element, in closing order.
	 */
	private StringList encryptedData = new StringList();

	private StringList encryptedKeys = new StringList();

	private TextBuilder currentData = new TextBuilder();

	private TextBuilder currentKey = new TextBuilder();

	/**
	 * True between an element's start and end; a key nested in data sets both inData and inKey.
	 */
	private boolean inData;

	private boolean inKey;

	private boolean inCipherValue;

	public EncryptedDataFinder()
	{
		super(null, new Object());
	}

	public void findEncryptedElements(StringList srcEncryptedData, StringList srcEncryptedKeys)
	{
		log("Finding all <EncryptedData> and <EncryptedKey> elements.");

		this.currentData.clear();
		this.currentKey.clear();
		this.encryptedData.clear();
		this.encryptedKeys.clear();

		this.inData = false;
		this.inKey = false;
		this.inCipherValue = false;

		// The caller's lists are cleared, so on return they hold only this run's results.
		srcEncryptedData.clear();
		srcEncryptedKeys.clear();

		// Progress is reported from 0 to 100 around the single processing pass.
		reportRange(0, 0);
		processNext();
		reportRange(100, 0);

		log(formatMessage("Found {0} <EncryptedData> elements.", this.encryptedData.size()));
		for (int i = 0; i < this.encryptedData.size(); i++)
		{
			srcEncryptedData.addItem(this.encryptedData.getItem(i));
			log(formatMessage("Encrypted Data {0}:", i));
			log(this.encryptedData.getItem(i));
		}
		log(formatMessage("Found {0} <EncryptedKey> elements.", this.encryptedKeys.size()));
		for (int i = 0; i < this.encryptedKeys.size(); i++)
		{
			srcEncryptedKeys.addItem(this.encryptedKeys.getItem(i));
			log(formatMessage("Encrypted Key {0}:", i));
			log(this.encryptedKeys.getItem(i));
		}
		log("Finished finding all <EncryptedData> and <EncryptedKey> elements.");
	}

	@Override
	protected void handleEvent(int kind, String itemName, String itemValue, String ownerPath, String itemPath)
	{
		// Progress advances by the byte length of each event's text, as given by
		// StringUtil3.toBytes.
		long size = StringUtil3.toBytes(itemName).length;
		reportAdvance(size, 0);

		// Kind 2 closes an element: the closing text completes the fragment, which is stored, and
		// the buffer is cleared.
		if (kind == 2)
		{
			if ((matchesNamespace(ownerPath, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")))
			{
				this.inData = false;
				this.currentData.append(itemName);
				this.encryptedData.addItem(this.currentData.getText());
				this.currentData.clear();
				return;
			}
			if ((matchesNamespace(ownerPath, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")))
			{
				this.inKey = false;
				this.currentKey.append(itemName);
				this.encryptedKeys.addItem(this.currentKey.getText());
				this.currentKey.clear();
				// A key nested inside data is also part of the data's markup.
				if (this.inData)
				{
					this.currentData.append(itemName);
				}
				return;
			}
		}

		// Kind 1 opens an element, and its opening text starts the fragment.
		if (kind == 1)
		{
			boolean isData = matchesNamespace(ownerPath, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
			boolean isKey = matchesNamespace(ownerPath, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");
			if (isData)
			{
				this.inData = true;
				this.currentData.append(itemName);
			}
			if (isKey)
			{
				this.inKey = true;
				this.currentKey.append(itemName);
				if (this.inData)
				{
					this.currentData.append(itemName);
				}
			}
			if ((isData) || (isKey))
			{
				return;
			}
		}

		Element workGuy = getLastProcessor();
		// Without an enclosing element the parent name is empty, so it never matches CipherValue.
		String parentName = workGuy == null ? "" : workGuy.getName();

		// text directly inside a CipherValue of the data (outside a key) is not collected
		boolean makeBase64 = this.inData;
		if ((!this.inData) || (this.inKey))
		{
			makeBase64 = false;
		}
		else if (kind != 0)
		{
			makeBase64 = false;
		}
		else if (!matchesNamespace(parentName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"))
		{
			makeBase64 = false;
		}
		// Every other event inside an open element is appended to that element's buffer.
		if ((this.inData) && (!makeBase64))
		{
			this.currentData.append(itemName);
		}
		if (this.inKey)
		{
			this.currentKey.append(itemName);
		}
	}
}
