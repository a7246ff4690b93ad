package LanneTro;

import java.util.Vector;

/**
 * Decrypts the XML Encryption elements of a document (such as an EncryptedAssertion) with the
 * private key of a certificate: finds the EncryptedData and EncryptedKey elements, unwraps each
 * symmetric key with RSA and writes the document with the decrypted content in place of the
 * EncryptedData elements.
 */
class AssertionDecryptor extends NoOpListener
{
	private CertificateInfo3 certificate = null;

	public AssertionDecryptor(Object originatingItem, Object activeFile)
	{
		super(originatingItem, activeFile);
	}

	/** The certificate whose private key decrypts the symmetric keys. */
	public void setCertificate(CertificateInfo3 value)
	{
		this.certificate = value;
	}

	/** The XML text to decrypt. */
	public void setInput(String xml)
	{
		addOutputString(xml);
	}

	/** The decrypted XML text. */
	public String getOutput()
	{
		return getOutputLog();
	}

	public void decrypt()
	{
		StringList dataXml = new StringList();
		StringList keyXml = new StringList();
		EncryptedDataFinder finder = new EncryptedDataFinder();
		finder.copyFrom(this);
		finder.findEncryptedElements(dataXml, keyXml);

		Vector dataElements = new Vector();
		for (int i = 0; i < dataXml.size(); i++)
		{
			EncryptedXmlData data = new EncryptedXmlData();
			data.writeEncryptedData(dataXml.getItem(i), false);
			dataElements.add(data);
		}
		Vector keyElements = new Vector();
		for (int i = 0; i < keyXml.size(); i++)
		{
			EncryptedXmlData key = new EncryptedXmlData();
			key.writeEncryptedData(keyXml.getItem(i), true);
			keyElements.add(key);
		}

		// The decryptor hands the text of the document to onLog, with the EncryptedData
		// elements replaced by what they decrypt to.
		EncryptedDataDecryptor decryptor = new EncryptedDataDecryptor();
		decryptor.copyFrom(this);
		decryptor.decrypt(this, dataElements, keyElements, new ByteBufferWriter(), certificate);
	}

	/** Text of the decrypted document: written to the output. */
	@Override
	public void onLog(int type, String text)
	{
		write(type, text);
	}
}
