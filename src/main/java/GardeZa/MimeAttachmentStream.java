/*
 * Receives the body of one MIME part and writes it to a destination chosen when the stream is
 * built. The constructor reads the part headers: the transfer encoding picks a base64 or
 * quoted-printable handler, and the file name comes from Content-Disposition, with fallbacks to
 * Content-Type or the outer headers, before being cleaned. The output is the given fileStream, a
 * new uniquely named file under attachmentsPath, or an in-memory buffer. Written bytes collect in
 * a 64 KiB buffer; each flush copies them raw to the secondary stream and through the chosen
 * handler to the target, and close copies in-memory output into collectedBytes.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MimeAttachmentStream extends OutputStream {
	
	/**
	 * Receives every byte exactly as written, before any decoding, and is closed together with the
	 * target.
	 */
	private OutputStream secondaryStream = null;
	
	/**
	 * Set once by the constructor to fileStream, a new FileOutputStream or a
	 * ByteArrayOutputStream.
	 */
	private OutputStream targetStream = null;
	
	/**
	 * Number of bytes in buffer that are waiting for flushBuffer; never more than buffer.length.
	 */
	private int bufferCount = 0;
	
	private byte[] buffer = new byte[65536];
	
	private String contentType = "";
	
	private String savedFilePath = "";
	
	private String fileName = "";
	
	/**
	 * At most one of this and quotedPrintableEncoder is set; with neither, bytes go to the target
	 * unchanged.
	 */
	private StreamDecompressor base64Encoder = null;
	
	private QuotedPrintableDecoder quotedPrintableEncoder = null;
	
	private byte[] collectedBytes = new byte[0];
	
	public MimeAttachmentStream(
			String attachmentsPath,
			String partHeaders,
			boolean isSigned,
			OutputStream secondaryStream,
			OutputStream fileStream,
			StatusReporter reporter,
			String headers,
			int sourceType) {
		this.secondaryStream = secondaryStream;
		Vector headerData = new Vector();
		MimeHeaderParser.parseHeaders(headerData, partHeaders);
		// Quoted-printable handling is chosen only for signed parts; base64 is chosen whether
		// signed or not.
		String encoding = SmimeMessage.findHeaderValue(headerData, "Content-Transfer-Encoding");
		encoding = encoding.toLowerCase();
		if (encoding.equals("base64")) {
			base64Encoder = new StreamDecompressor();
		} else if (isSigned && encoding.equals("quoted-printable")) {
			quotedPrintableEncoder = new QuotedPrintableDecoder();
		}
		
		contentType = SmimeMessage.findHeaderValue(headerData, "Content-Type");
		contentType = contentType.toLowerCase();
		
		boolean fileNameIsMissing = false;
		boolean fileNameHasChanged = false;
		boolean isDuplicate = false;
		
		String fileNamePart = parseFilename(SmimeMessage.findHeaderValue(headerData, "Content-Disposition"));
		fileNameIsMissing = ByteUtil2.isEmpty(fileNamePart);
		
		// sourceType 2 or -1 allows looking in the part's Content-Type, first for filename and
		// then for name; errors while trying are ignored and leave the name missing.
		if (fileNameIsMissing && (sourceType == 2 || sourceType == -1)) {
			try {
				fileNamePart = parseFilename(SmimeMessage.findHeaderValue(headerData, "Content-Type"));
				
				if (ByteUtil2.isEmpty(fileNamePart)) {
					fileNamePart = getHeaderParam(SmimeMessage.findHeaderValue(headerData, "Content-Type"), "name");
				}
				
				fileNameIsMissing = ByteUtil2.isEmpty(fileNamePart);
			} catch (Throwable e) {}
		}
		
		// sourceType 1 or -1 allows looking in the outer headers, trying Content-Disposition
		// filename and then Content-Type name.
		if (fileNameIsMissing && !ByteUtil2.isEmpty(headers) && (sourceType == 1 || sourceType == -1)) {
			try {
				Vector v2 = new Vector();
				MimeHeaderParser.parseHeaders(v2, headers);
				
				fileNamePart = parseFilename(SmimeMessage.findHeaderValue(v2, "Content-Disposition"));
				
				if (ByteUtil2.isEmpty(fileNamePart)) {
					fileNamePart = getHeaderParam(SmimeMessage.findHeaderValue(v2, "Content-Type"), "name");
				}
				
				fileNameIsMissing = ByteUtil2.isEmpty(fileNamePart);
			} catch (Throwable e) {}
		}
		
		String file_name2 = fileNamePart;
		fileNamePart = sanitizeFileName(fileNamePart);
		
		// Example: "C:\in\a?.edi" is cleaned to "a.edi", so fileNameHasChanged becomes true; a
		// missing name never counts as changed.
		if (!fileNameIsMissing) {
			fileNameHasChanged = !file_name2.equals(fileNamePart);
		}
		
		File _attachmentsDir = null;
		
		if (attachmentsPath.length() > 0) {
			_attachmentsDir = new File(attachmentsPath);
			_attachmentsDir.mkdirs();
		}
		
		String filePathPart = "";
		String fileExtension = "";
		
		// Default extension from the content type, tested in this order; it applies only when no
		// file name was found, because a found name supplies its own extension.
		if (contentType.indexOf("x12") > -1) {
			fileExtension = ".x12";
		} else if (contentType.indexOf("edifact") > -1) {
			fileExtension = ".edifact";
		} else if (contentType.indexOf("xml") > -1) {
			fileExtension = ".xml";
		} else {
			fileExtension = ".edi";
		}
		
		if (fileNamePart != null && !fileNamePart.equals("")) {
			int sepIndex = 0;
			// The split is at the first dot, so "invoice.tar.gz" gives the base "invoice" and the
			// extension ".tar.gz", while a name with no dot gets no extension.
			if ((sepIndex = fileNamePart.indexOf(".")) != -1) {
				filePathPart =
						PathUtil.joinPaths(
								attachmentsPath,
								fileNamePart.substring(0, sepIndex));
				fileExtension = fileNamePart.substring(sepIndex);
			} else {
				filePathPart = PathUtil.joinPaths(attachmentsPath, fileNamePart);
				fileExtension = "";
			}
		} else {
			// Without a file name the base is the current time to the millisecond, with the
			// extension from the content type above.
			filePathPart =
					PathUtil.joinPaths(
							attachmentsPath,
							DateUtil.now("yyyy-MM-dd-HH-mm-ss-SSS"));
		}
		
		fileName = fileNamePart;
		
		// Certificate-exchange parts are never saved or reported: with fileStream and
		// attachmentsPath cleared, they fall through to the in-memory buffer, and the null
		// reporter skips defineIndex.
		if (contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
			fileName = "";
			attachmentsPath = "";
			reporter = null;
			fileStream = null;
		}
		
		if (fileStream != null) {
			targetStream = fileStream;
		} else if (!attachmentsPath.equals("")) {
			try {
				// isDuplicate becomes true when the wanted name was taken and a "-duplicate-N"
				// name was used instead.
				savedFilePath = createUniqueFile(filePathPart, fileExtension);
				targetStream = new FileOutputStream(savedFilePath);
				isDuplicate = !savedFilePath.equals(filePathPart + fileExtension);
			} catch (Exception ex) {
				throw new CodedException2(304, CodedException2.messageOf(ex));
			}
		} else {
			targetStream = new ByteArrayOutputStream();
		}
		
		try {
			if (reporter != null) {
				if (reporter instanceof IndexOptions) {
					((IndexOptions) reporter)
							.defineIndex(
							fileName,
							contentType,
							fileNameIsMissing,
							fileNameHasChanged,
							isDuplicate);
				}
			}
		} catch (CodedException2 e) {
			// When defineIndex rejects the part, the target is closed and any file just created is
			// deleted before the exception is rethrown, so no partial file stays behind.
			try {
				targetStream.close();
			} catch (IOException ex) {}
			
			try {
				if (!ByteUtil2.isEmpty(savedFilePath)) {
					File f = new File(savedFilePath);
					
					if (f.exists()) {
						f.delete();
					}
				}
			} catch (Exception ex) {}
			
			throw e;
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		// The buffer is emptied before a byte is stored when it is full, so buffer never
		// overflows.
		if (bufferCount >= buffer.length) {
			flushBuffer();
		}
		
		buffer[bufferCount++] = (byte) b;
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int j = off;
		// Copies in pieces that fit the free space. Example: 100000 bytes into an empty buffer
		// copy 65536, flush, then copy 34464, which wait for the next flush or close.
		for (int i = 0; i < len;) {
			if (bufferCount >= buffer.length) {
				flushBuffer();
			}
			
			int n = Math.min(buffer.length - bufferCount, len - i);
			System.arraycopy(b, j, buffer, bufferCount, n);
			bufferCount += n;
			j += n;
			i += n;
		}
	}
	
	private void flushBuffer() throws IOException {
		// The secondary stream gets the raw bytes; only the target sees them after the encoding
		// handler.
		if (secondaryStream != null) {
			secondaryStream.write(buffer, 0, bufferCount);
		}
		
		if (base64Encoder != null) {
			// Each call works on whatever chunk is buffered, so the handler is fed the body in
			// pieces of up to 64 KiB.
			byte[] encodedBuf = base64Encoder.decompress(buffer, 0, bufferCount);
			targetStream.write(encodedBuf);
		} else if (quotedPrintableEncoder != null) {
			byte[] encodedBuf = quotedPrintableEncoder.decode(buffer, 0, bufferCount);
			targetStream.write(encodedBuf);
		} else {
			targetStream.write(buffer, 0, bufferCount);
		}
		
		bufferCount = 0;
	}
	
	@Override
	public void flush() throws IOException {
		flushBuffer();
		
		if (secondaryStream != null) {
			secondaryStream.flush();
		}
		
		targetStream.flush();
	}
	
	@Override
	public void close() throws IOException {
		// A flush IOException is kept so that both streams are still closed, then rethrown at the
		// end; any other exception from flush is ignored.
		IOException flushError = null;
		try {
			flush();
		} catch (IOException ex) {
			flushError = ex;
		} catch (Exception ex) {}
		
		// Read before targetStream.close(), keeping in-memory output available in collectedBytes.
		if (targetStream instanceof ByteArrayOutputStream) {
			collectedBytes =
					((ByteArrayOutputStream)
					targetStream)
					.toByteArray();
		}
		
		if (secondaryStream != null) {
			secondaryStream.close();
		}
		
		targetStream.close();
		
		if (flushError != null) {
			throw flushError;
		}
	}
	
	private String parseFilename(String contentDispHeader) {
		return getHeaderParam(contentDispHeader, "filename");
	}
	
	private String getHeaderParam(String headerValue, String paramName) {
		// Text before the first ';' is dropped, so "attachment; filename=a.edi" is parsed as "
		// filename=a.edi"; a value with no ';' is parsed whole.
		int idx = headerValue.indexOf(";");
		
		if (idx > 0) {
			headerValue = headerValue.substring(idx + 1);
		}
		
		return HeaderParam.getParamValue(HeaderParam.parseParams(headerValue), paramName);
	}
	
	private String createUniqueFile(String baseName, String extension)
			throws IOException {
		// Tries baseName + extension first, then baseName-duplicate-1 up to -1000 with the same
		// extension, stopping at the first name createNewFile actually creates.
		String fileName = baseName + extension;
		File f = new File(fileName);
		
		if (!f.exists() && f.createNewFile()) {
			return fileName;
		}
		
		for (int i = 1; i <= 1000; i++) {
			fileName = baseName + "-duplicate-" + i + extension;
			f = new File(fileName);
			
			if (!f.exists() && f.createNewFile()) {
				break;
			}
		}
		
		return fileName;
	}
	
	private String sanitizeFileName(String filePath) {
		ByteBuffer2 buf = new ByteBuffer2();
		buf.append(filePath);
		// Keeps only the text after the last '/' or '\', then removes ?, <, >, :, *, | and double
		// quotes; for example "dir/sub\x:y.edi" becomes "xy.edi".
		int idx_b = buf.lastIndexOf('\\');
		int idx_u = buf.lastIndexOf('/');
		int idx = idx_b > idx_u ? idx_b : idx_u;
		
		if (idx >= 0) {
			buf.removeBefore(idx + 1);
		}
		
		buf.replace("?", "");
		buf.replace("<", "");
		buf.replace(">", "");
		buf.replace(":", "");
		buf.replace("*", "");
		buf.replace("|", "");
		buf.replace("\"", "");
		return buf.toText();
	}
}
