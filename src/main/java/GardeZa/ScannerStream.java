/*
 * Extends CheckedInputStream and, once constructed, registers itself as the checker's input.
 * readAll calls fill and silently ignores any IOException it raises.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

// Used to automatically read all input.
public class ScannerStream extends CheckedInputStream
{
	public ScannerStream(InputStream inputStream, InflateDecoder checker, int bufferSize, int segmentSize, boolean checkZeros)
	{
		super(inputStream, checker, bufferSize, segmentSize, checkZeros);
		checker.setInput(this);
	}
	
	public void readAll()
	{
		try
		{
			fill();
		}
		catch (IOException ex)
		{
		}
	}
}
