package LanneTro;

/*
Holds a byte buffer and a position within it.
*/
class ByteCursor
{
	byte[] data;
	/**
	 * Index of the next byte to read in buffer, starting at 0.
	 */
	int offset = 0;
}
