package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Buffers one MIME part, copies raw bytes to an optional sink, and writes decoded bytes to a file,
 * memory or a given stream.
 */
public class MimePartWriter extends OutputStream {
	private OutputStream sink = null;
	private OutputStream fileOutput = null;
	private int bufferLength = 0;
	private byte[] buffer = new byte[64 * 1024];
	private String contentType = "";
	private String savedPath = "";
	private String fileName = "";
	private Base64Encoder base64Encoder = null;
	private QuotedPrintableDecoder qpEncoder = null;
	private byte[] decodedContent = new byte[0];

	/**
	 * Creates a writer for one MIME part.
	 *
	 * @param directory       The directory to save the output to.
	 * @param headers         Content headers of this part.
	 * @param decode          Whether quoted-printable data is decoded.
	 * @param dataSink        Stream that receives the raw written data, may be
	 *                        null.
	 * @param output          Stream for the decoded data; if null, a file in the
	 *                        directory or a memory stream is used.
	 * @param pgpHandler      Handler informed about the part.
	 * @param cryptoHeaders   Further headers searched for a file name.
	 * @param preferredHeader Which headers are searched for a file name.
	 */
	public MimePartWriter(String directory, String headers, boolean decode, OutputStream dataSink, OutputStream output,
			PartHandler pgpHandler, String cryptoHeaders, int preferredHeader) {
		// Store the stream to hand back to Parser
		this.sink = dataSink;

		Vector entries = new Vector();
		HeaderUtil.parseHeaders(entries, headers);

		// Get encoding
		String transferEncoding = SmimeMessage.getHeaderValue(entries, "Content-Transfer-Encoding").toLowerCase();

		// Base64 is always decoded; quoted-printable only when decode is set.
		if (transferEncoding.equals("base64")) {
			base64Encoder = new Base64Encoder();
		} else if (decode && transferEncoding.equals("quoted-printable")) {
			qpEncoder = new QuotedPrintableDecoder();
		}

		this.contentType = SmimeMessage.getHeaderValue(entries, "Content-Type").toLowerCase();

		int index = 0;
		boolean xferU = false;
		boolean savU = false;
		// Try to get the filename from the Content-Disposition header
		String filename = this.getFilenameParam(SmimeMessage.getHeaderValue(entries, "Content-Disposition"));

		boolean empty = ByteUtils.isEmpty(filename);

		// preferredHeader 2 or -1 allows the Content-Type fallback; 1 or -1 allows the crypto
		// headers.
		if (empty && (preferredHeader == 2 || preferredHeader == -1)) {
			// Not present, try using filename from Content-Type header
			try {
				filename = this.getFilenameParam(SmimeMessage.getHeaderValue(entries, "Content-Type"));

				if (ByteUtils.isEmpty(filename)) {
					// Not present, try using "name" from Content-Type
					filename = this.getHeaderParam(SmimeMessage.getHeaderValue(entries, "Content-Type"), "name");
				}
				empty = ByteUtils.isEmpty(filename);
			} catch (Throwable ex) {

			}

		}

		if (empty && !ByteUtils.isEmpty(cryptoHeaders)
				&& (preferredHeader == 1 || preferredHeader == -1)) {
			// Not present, try using CryptoHeaders
			try {
				Vector noKeyAttrs = new Vector();
				HeaderUtil.parseHeaders(noKeyAttrs, cryptoHeaders);
				filename = this.getFilenameParam(SmimeMessage.getHeaderValue(noKeyAttrs, "Content-Disposition"));

				if (ByteUtils.isEmpty(filename)) {
					// If still not found, try using name in Content-Type
					filename = this.getHeaderParam(SmimeMessage.getHeaderValue(noKeyAttrs, "Content-Type"), "name");
				}

				empty = ByteUtils.isEmpty(filename);
			} catch (Throwable ex) {
			}
		}

		// Strip any path and characters not allowed in file names
		String origFileName = filename;
		// Removes any directory part so the name cannot leave the target directory.
		filename = sanitizeFileName(filename);

		if (!empty) {
			// Records whether sanitizing changed the name, for the handler's configure call.
			xferU = !origFileName.equals(filename);
		}

		// Make sure the destination directory exists
		if (directory.length() > 0) {
			new File(directory).mkdirs();
		}

		String filePath = "";
		String ext;

		if (this.contentType.indexOf("x12") > -1) {
			ext = ".x12";
		} else if (this.contentType.indexOf("edifact") > -1) {
			ext = ".edifact";
		} else if (this.contentType.indexOf("xml") > -1) {
			ext = ".xml";
		} else {
			ext = ".edi";
		}

		// Generate a filename if necessary
		if (filename == null || filename.equals("")) {
			filePath = PathUtil.joinPath(directory, DateHelper.formatNow("yyyy-MM-dd-HH-mm-ss-SSS"));
		} else {
			// Split the filename
			if ((index = filename.indexOf(".")) != -1) {
				// Splits at the first dot, so "a.b.txt" gives base "a" and extension ".b.txt".
				filePath = PathUtil.joinPath(directory, filename.substring(0, index));
				ext = filename.substring(index);
			} else {
				filePath = PathUtil.joinPath(directory, filename);
				// Filename has no extension
				ext = "";
			}
		}
		this.fileName = filename;

		// Check if EDIINT certificate exchange
		if (this.contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
			// Do not save file
			this.fileName = "";
			directory = "";
			pgpHandler = null;
			output = null;
		}

		// Setup file output
		if (output != null) {
			this.fileOutput = output;
		} else {
			if (!directory.equals("")) {
				try {
					// Create the file
					this.savedPath = uniqueFileName(filePath, ext);
					this.fileOutput = new FileOutputStream(this.savedPath);
					// Records whether a "-duplicate-" name had to be used.
					savU = !savedPath.equals(filePath + ext);
				} catch (Exception ex) {
					throw new PgpException(304, PgpException.describe(ex));
				}
			} else {
				// Create MemoryStream if not saving to disk
				this.fileOutput = new ByteArrayOutputStream();
			}

		}

		try {
			if (pgpHandler != null) {
				// Allow to configure separately per part
				if (pgpHandler instanceof Configurable) {
					((Configurable) pgpHandler).configure(this.fileName, this.contentType, empty, xferU, savU);
				}
			}
		} catch (PgpException e) {
			// Make sure it is closed before throwing exception
			try {
				this.fileOutput.close();
			} catch (IOException ioEx) {
			}

			try {
				// Delete save file as well
				if (!ByteUtils.isEmpty(savedPath)) {
					// Delete file
					File f = new File(savedPath);
					if (f.exists()) {
						f.delete();
					}
				}
			} catch (Exception deleteIgnore) {
			}
			throw e;
		}
	}


	/*
	 * Writes a byte to the given stream.
	 * 
	 * @param b  The byte to write.
	 */
	@Override
	public void write(int b) throws IOException {
		// Data is decoded a full buffer at a time; a base64 group split across flushes relies on
		// the decoder keeping state.
		if (bufferLength >= buffer.length) {
			flushBuffer();
		}
		buffer[bufferLength++] = (byte) b;
	}

	/**
	 * Writes all bytes of the buffer to the stream.
	 *
	 * @param buf The buffer with the bytes to write.
	 */
	@Override
	public void write(byte[] buf) throws IOException {
		this.write(buf, 0, buf.length);
	}

	/**
	 * Writes a range of bytes to the stream.
	 *
	 * @param buf    The buffer with the bytes to write.
	 * @param offset The offset in the buffer to get the bytes to write.
	 * @param count  The number of the bytes to write.
	 */
	@Override
	public void write(byte[] buf, int offset, int count) throws IOException {
		int i = 0;
		while (i < count) {
			// If the internal buffer is full, write it out first
			if (bufferLength >= buffer.length) {
				flushBuffer();
			}

			int amount = Math.min(buffer.length - bufferLength, (count - i));
			// Copy data to our buffer
			System.arraycopy(buf, offset, buffer, bufferLength, amount);
			bufferLength += amount;
			offset += amount;
			// Update the number of bytes read
			i += amount;
		}
	}

	private void flushBuffer() throws IOException {
		if (sink != null) {
			// Take what is currently in the internal buffer and move to the sink
			sink.write(buffer, 0, bufferLength);
		}

		// Handle encoding
		if (base64Encoder != null) {
			// Try to decode
			fileOutput.write(base64Encoder.decode(buffer, 0, bufferLength));
		} else if (qpEncoder != null) {
			fileOutput.write(qpEncoder.decode(buffer, 0, bufferLength));
		} else {
			fileOutput.write(buffer, 0, bufferLength);
		}
		bufferLength = 0;
	}

	/**
	 * Writes all data in the internal buffer and flushes the streams.
	 *
	 */
	@Override
	public void flush() throws IOException {
		// Move current data to sink stream
		this.flushBuffer();
		if (sink != null) {
			sink.flush();
		}
		fileOutput.flush();
	}

	/**
	 * Closes the stream and writes the internal buffer if there is any data
	 *
	 */
	@Override
	public void close() throws IOException {
		Exception flushError = null;
		try {
			this.flush();
		} catch (Exception e) {
			// Close the streams first, then report the write error
			flushError = e;
		}

		if (fileOutput instanceof ByteArrayOutputStream) {
			// Keeps the decoded bytes for parts that were held in memory.
			this.decodedContent = ((ByteArrayOutputStream) fileOutput).toByteArray();
		}

		if (sink != null) {
			sink.close();
		}

		fileOutput.close();

		if (flushError instanceof IOException) {
			throw (IOException) flushError;
		}
		if (flushError != null) {
			throw (RuntimeException) flushError;
		}
	}

	private String getFilenameParam(String input) {
		return this.getHeaderParam(input, "filename");
	}

	private String getHeaderParam(String input, String paramName) {
		// Skip the header value before the parameters
		int start = input.indexOf(";");

		if (start > 0) {
			// Get the rest of the string
			input = input.substring(start + 1);
		}
		return MimeUtil.findValue(MimeUtil.parse(input), paramName);
	}

	private String uniqueFileName(String path, String extension) throws IOException {
		String rv = path + extension;
		File f = new File(rv);

		if (f.exists() || !f.createNewFile()) {
			// Tries suffixes 1 to 1000; after that the last name is returned even if it already
			// exists.
			for (int i = 1; i <= 1000; ++i) {
				rv = path + "-duplicate-" + i + extension;
				f = new File(rv);

				if (!f.exists() && f.createNewFile()) {
					break;
				}
			}
		}
		return rv;
	}

	private String sanitizeFileName(String filePath) {
		TextBuffer3 result = new TextBuffer3();
		result.append(filePath);
		
		// Both separators are handled, so Windows and Unix paths lose their directory part.
		int iditWin = result.lastIndexOf('\\');
		int iditNix = result.lastIndexOf('/');

		int lastIndex = iditWin > iditNix ? iditWin : iditNix;

		if (lastIndex >= 0) {
			result.removeBefore(lastIndex + 1);
		}

		result.replace("?", "");
		result.replace("<", "");
		result.replace(">", "");
		result.replace(":", "");
		result.replace("*", "");
		result.replace("|", "");
		result.replace("\"", "");

		return result.getString();

	}
}
