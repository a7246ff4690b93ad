package GardeZa;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A file read at any position, as the segment streams read it.
 */
class DataFile extends RandomAccessFile
{
	public DataFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
