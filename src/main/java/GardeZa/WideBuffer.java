/*
 * Builds a CipherStream4 with 6 passed to its constructor and a key size of 2048, and exposes its
 * cipher mode, padding, authentication tag and output data through shorter getter and setter
 * names.
 */
package GardeZa;

public class WideBuffer extends CipherStream4
{
	public WideBuffer(Object signer, Object cipher)
	{
		super(signer, cipher, 6);
		setKeySize(2048);
	}

	public int getMode() { return getCipherMode(); }

	public void setMode(int value) { setCipherMode(value); }

	public int getPadding() { return getPaddingMode(); }

	public void setPadding(int value) { setPaddingMode(value); }

	public byte[] getTag() { return getAuthTagBytes(); }

	public void setTag(byte[] value) { setAuthTagBytes(value); }

	public String getTagText() { return getAuthTag(); }

	public byte[] getOutputBuffer() { return getOutputData(); }
}
