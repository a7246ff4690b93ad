package GardeZa;

import java.io.InputStream;
import java.util.Vector;

/**
 * Packs rows of named data into a MIME multipart document and reads them back, one part a row,
 * over MimeDocument. A row's fields are the part's MIME fields: the name is the field name, the
 * file name the file name of the disposition, the MIME type the Content-Type, the shared key the
 * Content-ID, the URL the Content-Location, the description the Content-Description, the label the
 * disposition type, the port the transfer encoding (1 quoted-printable, 2 base64) and the file path
 * the file that holds the content. Options are MimeDocument settings ("name=value").
 */
class CsvProcessor {

	private final MimeDocument document = new MimeDocument(null, null);

	public void addOption(String option) {
		document.config(option);
	}

	public void setExtraOption(String option) {
		addOption(option);
	}

	/** The charset of the headers and text written or read. */
	public void setCharset(String charset) {
		document.setEncoding(charset);
	}

	public void setInputCharset(String charset) {
		setCharset(charset);
	}

	/** Starts a new row: a new part at the end of the document. */
	public void nextRow() {
		document.addPart(new MultipartPart());
	}

	public void setPort(int i, int port) {
		document.getPart(i).setEncodingIndex(port);
	}

	public void setContent(int i, byte[] content) {
		document.getPart(i).data = content;
	}

	public void setFilePath(int i, String path) {
		document.getPart(i).setFileName(path);
	}

	public void setSharedKey(int i, String key) {
		document.getPart(i).setContentId(key);
	}

	public void setFileName(int i, String name) {
		document.getPart(i).fileName = name;
	}

	public void setMimeType(int i, String type) {
		document.getPart(i).setContentType(type);
	}

	public void setUrl(int i, String url) {
		document.getPart(i).otherHeaders.addElement(new PrefixedText("Content-Location", url));
	}

	public void setDescription(int i, String description) {
		document.getPart(i).otherHeaders.addElement(new PrefixedText("Content-Description", description));
	}

	public void setName(int i, String name) {
		document.getPart(i).setFieldName(name);
	}

	public void setLabel(int i, String label) {
		document.getPart(i).setDisposition(label);
	}

	/** Writes the document; getData then holds its bytes. */
	public void finish() {
		document.writeToBytes();
	}

	public byte[] getData() {
		return document.getBytes();
	}

	/** The Content-Type of the document, with its boundary. */
	public String getOutputName() {
		return document.getContentType();
	}

	/** Parses a document from the stream; its parts are the rows. */
	public void read(InputStream in) {
		document.setInputStream(in);
		document.runAction(6);
	}

	public int size() {
		return document.getParts().size();
	}

	public String getName(int i) {
		return document.getPart(i).fieldName;
	}

	public String getMimeType(int i) {
		return document.getPart(i).getContentType();
	}

	public String getSharedKey(int i) {
		return document.getPart(i).getContentId();
	}

	public String getFileName(int i) {
		return document.getPart(i).fileName;
	}

	public int getPort(int i) {
		return document.getPart(i).getEncoding();
	}

	public int getLength(int i) {
		return document.getPartSize(i);
	}

	public String getUrl(int i) {
		return getHeader(document.getPart(i), "Content-Location");
	}

	public String getDescription(int i) {
		return getHeader(document.getPart(i), "Content-Description");
	}

	public String getLabel(int i) {
		return document.getPart(i).getDisposition();
	}

	/** The content of the part, decoded into memory. */
	public byte[] getContent(int i) {
		MultipartPart part = document.getPart(i);
		document.decodePart(part, false);
		return part.data;
	}

	/** The content of the part, decoded into a file under TempFilePath; its path. */
	public String getFilePath(int i) {
		MultipartPart part = document.getPart(i);
		document.decodePart(part, true);
		return part.getFileName();
	}

	public String getColumnName() {
		return getOutputName();
	}

	/** The value of the named header of the part; null when the part has none. */
	private static String getHeader(MultipartPart part, String name) {
		Vector headers = part.getHeaders();
		for (int i = 0; i < headers.size(); i++) {
			PrefixedText h = (PrefixedText) headers.elementAt(i);
			if (h.hasPrefix(name))
				return h.getText();
		}
		return null;
	}
}
