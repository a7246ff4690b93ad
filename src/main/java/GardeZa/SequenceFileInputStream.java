/*
 * Reads one file, or a numbered series of files, as a single stream. A run of '?' in the pattern
 * becomes the sequence index, zero-padded to the run's length and starting at 0, so log??.txt
 * reads log00.txt, then log01.txt, and so on. The next file opens once the current file reports no
 * bytes available. The series ends at the first later file that cannot be opened, after which read
 * returns -1.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SequenceFileInputStream extends InputStream {

	private InputStream stream;
	private String pathPattern = "";
	private boolean hasSequence = false;
	private int sequenceIndex = 0;

	public SequenceFileInputStream(String pathPattern) throws ExceptionFormatter {
		this.pathPattern = pathPattern;
		openFile(pathPattern);
	}

	private void openFile(String pathPattern) throws ExceptionFormatter {

		try {

			if (stream != null)
				stream.close();
		}

		catch (IOException e) {
			throw new ExceptionFormatter(304, "Error closing file \"" + pathPattern + "\".");
		}

		String path = pathPattern;
		// Only the first open must succeed; a later file that is missing or cannot be opened ends
		// the sequence instead of throwing.
		boolean firstFile = sequenceIndex == 0;

		// a run of '?' in the pattern is replaced by the zero-padded sequence number
		if (pathPattern.indexOf("?") > 0) {

			hasSequence = true;
			int questionBegins = pathPattern.indexOf("?");
			int questionEnds = 0;

			for (int i = questionBegins; i < pathPattern.length() && pathPattern.charAt(i) == '?'; i++)
				questionEnds++;

			// Padding only adds zeros: with ?? index 7 gives 07, while 100 stays 100 and lengthens
			// the path.
			String numStr = sequenceIndex + "";

			while (questionEnds > numStr.length())
				numStr = "0" + numStr;

			path = pathPattern.substring(0, questionBegins) + numStr + pathPattern.substring(questionBegins + questionEnds);
			sequenceIndex++;
		}

		boolean fileExists = new File(path).exists();

		if (firstFile && !fileExists)
			throw new ExceptionFormatter(4, "File \"" + path + "\" does not exist.");

		try {
			stream = new FileInputStream(path);
		}

		catch (IOException e) {

			if (!firstFile) {

				stream = null;
				hasSequence = false;
				// Undoing the increment makes getSequenceIndex equal the number of files opened;
				// hasSequence false stops further opens.
				sequenceIndex--;
			}

			else
				throw new ExceptionFormatter(4, "Cannot open file \"" + path + "\" for reading.");
		}
	}

	@Override
	public int read() throws IOException {

		// An empty available() is taken as the end of the current file, and available() may itself
		// open the next file.
		if (hasSequence && available() == 0)
			openFile(pathPattern);

		return stream == null ? -1 : stream.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		if (b == null)
			throw new NullPointerException();

		else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
			throw new IndexOutOfBoundsException();

		else if (len == 0)
			return 0;

		// Bytes are copied one at a time through read(), so file switches can happen inside one
		// buffer. An IOException after the first byte is swallowed and the count read so far is
		// returned.
		int c = read();

		if (c == -1)
			return -1;

		b[off] = (byte) c;

		int i = 1;

		try {
			for (; i < len; i++) {

				c = read();

				if (c == -1)
					break;

				if (b != null)
					b[off + i] = (byte) c;
			}
		}

		catch (IOException ee) {
		}

		return i;
	}

	/**
	 * skip, mark and reset act only on the currently open file.
	 */
	@Override
	public long skip(long n) throws IOException {
		return stream.skip(n);
	}

	@Override
	public int available() throws IOException {

		if (hasSequence && stream.available() == 0)
			openFile(pathPattern);

		return stream == null ? 0 : stream.available();
	}

	@Override
	public void close() throws IOException {

		if (stream != null)
			stream.close();
	}

	@Override
	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException {
		stream.reset();
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	public int getSequenceIndex() {
		return sequenceIndex;
	}
}
