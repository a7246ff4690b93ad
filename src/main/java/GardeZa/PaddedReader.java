/*
 * Reads an element expecting tag 4 and skips its content without decoding it.
 */
package GardeZa;

class PaddedReader extends GeneralNameValue
{
	public PaddedReader()
	{super.expectedTag = 4;}

	@Override
	protected int decodeContent(byte[] buffer, int offset)
	{
		super.done = true;
		return (offset + super.length);
	}
}
