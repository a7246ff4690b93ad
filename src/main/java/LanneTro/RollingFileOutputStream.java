package LanneTro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes to a file and rolls over to a new numbered file once a size limit is reached.
 *
 */
class RollingFileOutputStream extends OutputStream {

	/** Output stream to write to file with. */
	OutputStream out = null;

	/** Whether an existing file may be overwritten. */
	private boolean overwrite = false;

	/** The full path (including the rolling) of the file. */
	private String fileName = "";

	/** Maximum size to write to a single file. */
	private long rolloverSize = 0;

	/** Number of bytes written in this file. */
	private long bytesWritten = 0;

	/** The current number of the file. */
	private int fileIndex = 0;

	/**
	 * Create a new RollingFileOutputStream. Builds the file and opens it.
	 *
	 * @param p_name  Path to file including rolling specification (if present).
	 * @param p_roll  Maximum number of bytes to write to each file. Used to determine whether to rollover.
	 * @param p_overwrite  Whether an existing file may be overwritten.
	 * @throws DriverException  If an error occurs opening the file.
	 */
	public RollingFileOutputStream(String p_name, long p_roll, boolean p_overwrite) throws DriverException {
		rolloverSize = p_roll;
		fileName = p_name;
		overwrite = p_overwrite;
		// Opens the first file at once, so an existing file with overwrite off fails in the
		// constructor.
		openFile(p_name);
	}

	/**
	 * Open file for usage
	 *
	 * @param p_name  Filename. When rolling, the run of '?' characters is replaced with the current counter value.
	 * @throws DriverException  If an error occurs opening the file.
	 */
	private void openFile(String p_name) throws DriverException {
		// Without a run of '?' the current file is kept open on rotation.
		if (out != null && !(rolloverSize > 0 && p_name.indexOf("?") > 0)) {
			// Resetting the count starts a new chunk in the same file, so write keeps splitting
			// every rolloverSize bytes. A '?' at index 0 is not a run, since indexOf must be above
			// 0.
			bytesWritten = 0;
			return;
		}
		try {
			if (out != null) out.close();
		} catch (IOException ioe) {
			throw new DriverException(304, "Error closing file \"" + p_name + "\".");
		}
		bytesWritten = 0;
		if (rolloverSize > 0 && p_name.indexOf("?") > 0) {
			int index = p_name.indexOf("?");
			int placeHolderLength = 0;
			for (int i = index; i < p_name.length(); i++) {
				if (p_name.charAt(i) == '?') placeHolderLength++;
				else break;
			}
			// The counter is zero padded to the run length but never cut. "log???.txt" with index
			// 7 gives "log007.txt", and index 1234 gives "log1234.txt". Only the first run is
			// replaced.
			String substr = "" + fileIndex;
			while (placeHolderLength > substr.length())
				substr = "0" + substr;
			p_name = p_name.substring(0, index) + substr + p_name.substring(index + placeHolderLength);
			// Incremented after use, so the first file gets 0 and getFileIndex reports the next
			// number.
			fileIndex++;
		}
		boolean exists = new File(p_name).exists();
		// Checked for every rolled file, not only the first.
		if (!overwrite && exists) throw new DriverException(8, "File \"" + p_name + "\" exists and Overwrite is set to false.");
		try {
			out = new BufferedOutputStream(new FileOutputStream(p_name));
		} catch (IOException ioe) {
			throw new DriverException(3, "Cannot create file \"" + p_name + "\".");
		}
	}

	// java.io.OutputStream methods

	/**
	 * Writes byte array to the stream. Writes array of bytes to the file. Can potentially cross rollover boundaries.
	 *
	 * @param p_bytes  The bytes to write.
	 * @throws IOException  If an I/O error occurs.
	 */
	@Override
	public void write(byte[] p_bytes) throws IOException {
		write(p_bytes, 0, p_bytes.length);
	}

	/**
	 * Write a portion of a byte array to the stream. Writes an array of bytes to the file, using the given offset and length. Can potentially cross rollover boundaries.
	 *
	 * @param p_bytes      The bytes to write.
	 * @param p_offset     Where to begin writing.
	 * @param p_length     How many bytes to write.
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void write(byte[] p_bytes, int p_offset, int p_length) throws IOException {
		if (p_bytes == null) throw new NullPointerException();
		if ((p_offset < 0) || (p_offset > p_bytes.length) || (p_length < 0) || ((p_offset + p_length) > p_bytes.length) || ((p_offset + p_length) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (p_length == 0) return;
		int size = 0;
		while (p_length > 0) {
			size = p_length;
			// Each chunk is capped at the room left in the current file. With rolloverSize 100 and
			// 90 bytes written, 25 bytes go out as 10, then 15 into the next file. Zero or less
			// disables rolling.
			if (rolloverSize > 0) size = (int) Math.min(p_length, rolloverSize - bytesWritten);
			out.write(p_bytes, p_offset, size);
			p_offset += size;
			p_length -= size;
			bytesWritten += size;
			// Rolls as soon as a file is full, so a write ending exactly on the limit already
			// creates the next file.
			if (rolloverSize > 0 && bytesWritten >= rolloverSize) {
				openFile(fileName);
			}
		}
	}

	/**
	 * Flush the stream
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Close the output stream
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public void close() throws IOException {
		out.close();
	}

	/**
	 * Write a byte to stream.
	 *
	 * @param p_value  The byte to write.
	 * @throws DriverException If an I/O error occurs.
	 */
	@Override
	public void write(int p_value) throws DriverException {
		// Unlike the array write, this rolls before writing, so a full file is replaced only when
		// the next byte arrives.
		if (rolloverSize > 0 && bytesWritten >= rolloverSize) {
			openFile(this.fileName);
		}
		try {
			out.write(p_value);
		} catch (IOException ioe) {
			throw new DriverException(3, "Cannot create file \"" + this.fileName + "\".");
		}
		bytesWritten++;
	}

	/**
	 * Returns the current file index
	 *
	 * @return int
	 */
	public int getFileIndex() {
		return fileIndex;
	}
}
