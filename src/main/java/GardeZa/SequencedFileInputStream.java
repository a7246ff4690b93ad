/*
 * Reads one file, or a numbered series of files, as a single stream; a series is used when a run
 * of '?' follows the first character of the path. openFile closes the current stream, fills the
 * placeholder with the zero-padded fileIndex and advances the index. read and available open the
 * next file from pathTemplate once the current one has nothing available, and a later file that
 * cannot be opened leaves stream null so reads return -1.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that reads data from a sequence of files,
 * one after another, depending on the file path. The file path is
 * either literal or a path which allows a place-holder to reflect
 * the file index. The place-holder is made up of one or more '?'
 * characters that will be replaced with the index.
 */
class SequencedFileInputStream
	extends InputStream
{
	private InputStream stream;
	private String pathTemplate= "";
	private boolean numbered= false;
	private int fileIndex= 0;

	public SequencedFileInputStream(String sInitFilePath)
	throws ApiException
	{
		pathTemplate= sInitFilePath;
		openFile(pathTemplate);
	}

	private void openFile(String sFilePath)
	throws ApiException
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch(IOException ioex)
		{
			throw new ApiException(304, "Error closing file \"" + sFilePath + "\".");
		}
		// Only the first run of '?' is replaced, padded to the run's length, so "log??.txt" with
		// fileIndex 3 becomes "log03.txt"; wider indexes are written in full.
		if (sFilePath.indexOf("?") > 0)
		{
			numbered= true;

			int nStartIndex= sFilePath.indexOf("?");
			int nCount= 0;
			for (int nIndex= nStartIndex; nIndex < sFilePath.length(); nIndex++)
			{
				if (sFilePath.charAt(nIndex) == '?')
					nCount++;
				else
					break;
			}

			String value = "" + fileIndex;
			while(nCount > value.length())
				value= "0" + value;

			sFilePath= sFilePath.substring(0, nStartIndex) + value + sFilePath.substring(nStartIndex + nCount);

			fileIndex++;
		}

		File file = new File(sFilePath);
		boolean bSuccess= file.exists();

		// A missing or unopenable file is an error only while fileIndex is at most 1. For a later
		// file, the index steps back and numbering stops.
		if (fileIndex <= 1 && !bSuccess)
			throw new ApiException(4, "File \"" + sFilePath + "\" does not exist.");

		try
		{
			stream = new BufferedInputStream(new FileInputStream(sFilePath));
		}
		catch (IOException ioex)
		{
			if (fileIndex > 1)
			{
				stream= null;
				numbered= false;
				fileIndex--;
			}
			else
				throw new ApiException(4, "Cannot open file \"" + sFilePath + "\" for reading.");
		}
	}

	@Override
	public int read() throws IOException
	{
		if (numbered && available() == 0)
			openFile(pathTemplate); // new file

		return stream == null ? -1 : stream.read();
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		else if (off < 0 || off > b.length || len < 0 ||
		(off + len) > b.length || (off + len) < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0)
		{
			return 0;
		}

		// Bytes are pulled one at a time through read(), so a block can span two files; an
		// IOException after the first byte ends the block and returns the count read so far.
		int c = read();
		if (c == -1)
		{
			return -1;
		}
		b[off] = (byte)c;

		int i = 1;
		try
		{
			for (; i < len ; i++)
			{
				c = read();
				if (c == -1)
				{
					break;
				}
				if (b != null)
				{
					b[off + i] = (byte)c;
				}
			}
		}
		catch (IOException ee)
		{
		}
		return i;
	}

	@Override
	public long skip(long n) throws IOException
	{
		// skip, mark, reset and markSupported act only on the current file's stream.
		return stream.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		if (numbered && stream.available() == 0)
			openFile(pathTemplate); // new file

		return stream == null ? 0 : stream.available();
	}

	@Override
	public void close() throws IOException
	{
		if (stream != null)
			stream.close();
	}

	@Override
	public void mark(int readlimit)
	{
		stream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException
	{
		stream.reset();
	}

	@Override
	public boolean markSupported()
	{
		return stream.markSupported();
	}

	public int getFileIndex()
	{
		return fileIndex;
	}
}
