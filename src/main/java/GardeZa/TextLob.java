/*
 * Holds a text, a label and a value stored as bytes in a ByteArrayBuilder with the UTF8 charset.
 * It serves byte ranges, the decoded string and the byte length from that buffer.
 */
package GardeZa;

public class TextLob extends CertificateBase
{
	private String text;
	private ByteArrayBuilder buffer = new ByteArrayBuilder();
	private String label;
	
	public TextLob()
	{
		this("", "", "");
	}
	
	public TextLob(String text, String value)
	{
		this(text, value, "");
	}
	
	public TextLob(String text, String value, String label)
	{
		this.text = text;
		buffer.setCharset("UTF8");
		buffer.assignText(value);
		this.label = label;
	}
	
	public String getText()
	{
		return text;
	}
	
	public byte[] getBytes(int start, int count)
	{	
		// The count is turned into the end index start + count for subBytes.
		return buffer.subBytes(start, start + count);
	}

	public String getString()
	{
		return buffer.decode();
	}

	public int getLength()
	{
		return buffer.size();
	}
	
	public String getLabel()
	{
		return label;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
