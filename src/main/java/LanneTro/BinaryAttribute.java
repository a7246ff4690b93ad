/*
 * Holds a typed attribute with a byte payload, and looks up the type's display name through
 * RadiusAuthenticator.attributeName.
 */
package LanneTro;

public class BinaryAttribute extends AbstractSettings
{
	private int type = 0;
	private String label = "";
	private static final byte[] EMPTY_DATA = new byte[0];
	/**
	 * Starting at the shared empty array means getData never returns null, even before any data is
	 * set.
	 */
	private byte[] data = EMPTY_DATA ;

	public BinaryAttribute () { }
	public BinaryAttribute (int type1) { setType(type1); }
	public BinaryAttribute (int type1, byte [] data1) { setType(type1); setData(data1); }

	public int getType () { return type; }
	public void setType (int type1) { type = type1; }
	public String getTypeName () { return RadiusAuthenticator.attributeName(type); }

	public byte [] getData () { return data; }

	public void setData (byte [] newData)
	{
		int size = 0; if (newData != null) size = newData.length;
		setDataRange(newData, 0, size);
	}

	public void setDataRange (byte [] newData, int start, int length)
	{
		// A null array means no data rather than an error, so it resets the payload to the shared
		// empty array; otherwise the requested range is taken with subArray.
		if (newData == null) data = EMPTY_DATA;
		else data = StringUtil3.subArray(newData, start, length);
	}
}
