/*
 * Implements PlatformSupport with no-op socket hooks, a plain DatagramSocket bound to a local
 * address, temporary-file name selection and file truncation by copying. Temporary names join
 * "ipw", the current thread's hash code and a counter, and only a name is returned; no file is
 * created. openTruncatedFile keeps the leading bytes of an existing file through an intermediate
 * copy named with the static tempCounter.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public
class FileSocketFactory implements PlatformSupport
{
		public boolean canReuse(DatagramSocket socket)
		{
			return false;
		}

		public void configureSocket(Socket socket, int useOldParameterListCall)
				throws SocketException
		{
		}

		public void applySocketOption(Socket datagramSocket, int option)
				throws SocketException
		{
		}

		public DatagramSocket createDatagramSocket(
													InetAddress addr, int port,
													boolean useOldParameterListCall)
				throws IOException
		{
			//addr is the local address the UDP socket is bound to
			DatagramSocket datagramSocket = new DatagramSocket(port, addr);

			return datagramSocket;
		}

		public void connectDatagramSocket(DatagramSocket socket, InetAddress addr,
											int port)
				throws IllegalArgumentException, SecurityException
		{
		}

		public void configureDatagramSocket(DatagramSocket socket, int useStorageOnlyCall) throws SocketException
		{
		}

		public void setDatagramOption(DatagramSocket socket, int option) throws SocketException
		{
		}

	//copies the given section of data into the packet buffer
	public void setPacketData(DatagramPacket packet, byte[] data, int off, int len)
    {
		// The packet gets its own array, so later changes to the caller's buffer do not reach it.
		byte[] dataCopy = new byte[len];

		System.arraycopy(data, off, dataCopy, 0, len);

		packet.setData(dataCopy);

		packet.setLength(len);
    }

	public File createTempFile() throws DriverException
	{
		int hash = Thread.currentThread().hashCode();

		File file = new File("ipw" + hash + "0.tmp");

		int incr = 1;

		// Counters 0 through 9999 are tried in turn; when the name with counter 9999 also exists,
		// error 285 is thrown.
		while (file.exists())
		{
			//fail instead of overwriting an existing file
			if (incr == 10000)
			{
				throw new DriverException(285, "Could not create temporary file.");
			}
			else
			{
				file = new File("ipw" + hash + "" + incr + ".tmp");

				incr++;
			}
		}

		return file;
	}

	public File createTempFileIn(String dir) throws DriverException
	{
		int hash = Thread.currentThread().hashCode();

		// An empty result leaves the name relative to the working directory.
		dir = resolveDirectory(dir);

		File file = new File(dir + "ipw" + hash + "0.tmp");

		int incr = 1;

		while (file.exists())
		{
			if (incr == 10000)
			{
				throw new DriverException(285, "Could not create temporary file.");
			}
			else
			{
				file = new File(dir + "ipw" + hash + "" + incr + ".tmp");

				incr++;
			}
		}

		return file;
	}

	//returns the directory with a trailing '/', or "" if it is not given or does not exist
	private String resolveDirectory(String inputDir) 
			throws DriverException
	{
		String dir = "";

		if (inputDir != null && inputDir.length() > 0)
		{
			// The slash lets the directory be joined directly to the file name.
			if (!inputDir.endsWith("/"))
			{
			   inputDir += "/";
			}

			if (new File(inputDir).exists())
				dir = inputDir;
		}

		return dir;
	}

	public File[] listFiles()
	{
		return new File[0];
	}

	//opens the file for read/write, keeping only its first 'length' bytes, positioned at 'length'
	public RandomAccessFile openTruncatedFile(String name, long length) 
			throws IOException
	{
		File file = new File(name);

		// Zero length discards any existing file and returns an empty one opened for read/write.
		if (length == 0)
		{
			if (file.exists())
				file.delete();

			return new RandomAccessFile(name, "rw");
		}
		else
		{
			if (file.exists())
			{
				//copy the first 'length' bytes back under the original name, in 4K blocks
				File srcfile = new File(name + tempCounter++);

				// For a file named data.bin with tempCounter 0, the contents move to data.bin0 and
				// are copied back under data.bin.
				file.renameTo(srcfile);

				FileInputStream  src = new FileInputStream(srcfile);

				FileOutputStream dst = new FileOutputStream(name);

				byte[] buffer = new byte[4096];

				int len;

				boolean done = false;

				long copied = 0;

				while ((len = src.read(buffer)) != -1)
				{
					// With length 5000 and 4096-byte reads, the first block is written whole
					// (copied becomes 4096) and the second writes 5000 - 4096 = 904 bytes before
					// breaking. A file shorter than length is copied whole, ending at end of file.
					if ( (copied + len) >= length)
						done = true;

					if (done)
						dst.write(buffer, 0, (int) (length - copied));
					else
						dst.write(buffer, 0, len);

					if (done)
						break;

					copied += len;
				}

				dst.close();

				src.close();

				srcfile.delete();
			}

			RandomAccessFile imp = new RandomAccessFile(name, "rw");

			// Positioning at length puts later writes after the kept bytes, even if that is past
			// the current end.
			imp.seek(length);

			return imp;
		}
	}

    /**
     * Static, so every instance shares it; it grows by one for each existing file truncated.
     */
    static int tempCounter = 0;

}
