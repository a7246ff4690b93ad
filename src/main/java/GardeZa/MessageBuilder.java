/*
 * Accumulates alias lines in a text buffer. As an archive sink, its readBlock tests each offered
 * block against its filter fields and sets the shared flag hasVariable[0] when a block matches.
 */
package GardeZa;

public class MessageBuilder implements ArchiveSink
{
	private StringBuffer buffer = new StringBuffer();
	private byte[] bytes;
	private String name = "";
	private String key = "";
	private String tag = "";
	private String hash = "";
	private String group = "";
	private String host = "";
	private String contentType = "";
	private String charset = "";		
	
	public void reset()
	{
		buffer = new StringBuffer();		
	}

	/** A new connection begins: the text collected for the last one is dropped. */
	public void beginConnect()
	{
		reset();
	}
	
	public void readBlock(byte[] bytes, String contentType, String group, String host, boolean[] hasVariable)
	{
		this.bytes = bytes;
		this.contentType = contentType;
		this.group = group;
		this.host = host;
		
		// Once the flag is set, later blocks are still recorded in the fields but are no longer
		// tested.
		if (hasVariable[0])
			return; 
		
		// With all four filters empty nothing matches, so the flag stays false.
		if (name.length() == 0 && key.length() == 0 && tag.length() == 0 && 
			hash.length() == 0)
			return;
		
		if (tag.length() != 0 && !tag.equals(contentType))
			return;
		
		if (name.length() != 0 && !name.equals(group))
			return;
		
		if (key.length() != 0 && !key.equals(host))
			return;
		
		if (hash.length() != 0)
		{
			try
			{
				CertificateWrapper record = new CertificateWrapper(bytes);
				// A block that cannot be read as a certificate skips the key-id test rather than
				// failing the match.
				if (!hash.equals(record.getSubjectKeyId()))
					return;
			}
			catch (ApiException ex) {  }
		}
		
		hasVariable[0] = true;
	}
	
	public void setAlias(String aliasName)
	{
		buffer.append(aliasName + "\r\n");
	}
}
