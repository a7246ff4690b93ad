/*
 * Writes an XmlParser's element tree to a file in a binary form: a two-byte header, then the
 * elements depth-first from the root. writeTo opens the file, writes the header and then the tree,
 * turns any failure into a ProtocolException, and closes the stream in every case. Each element is
 * written as its namespace, prefix and text, then an attribute count and the attributes, then a
 * child count and the children. Every string is prefixed by its character count, encoded with
 * StringUtil4's int encoding.
 */
package GardeZa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BinaryFileWriter
{
	public void writeTo(XmlParser doc,
			String output) throws ProtocolException {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(new File(output)));
			writeHeader(os);
			writeNode(os, doc.rootNode);
			os.flush();
		}
		catch (Exception ex) {
			throw new ProtocolException(ex);
		}
		finally {
			if(os != null) {
				try { os.close(); } catch(IOException ignore) {}
			}
		}
	}
	private void writeHeader(OutputStream os) throws IOException {
		byte[] header = new byte[] {7,2};
		os.write(header, 0, header.length);
	}
	private void writeNode(OutputStream os, XmlElement node) throws IOException {
		writeString(os, node.getNamespaceUri());
		writeString(os, node.getPrefix());
		writeString(os, node.text.toString());
		writeInt(os, node.attributes.size());
		for (int i =0; i < node.attributes.size(); i++) {
			XmlAttribute2 a = (XmlAttribute2)node.attributes.get(i);
			writeEntry(os, a);
		}
		writeInt(os, node.getNodeCount());
		for (XmlElement c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			writeNode(os, c);
		}
	}
	private void writeEntry(OutputStream os, XmlAttribute2 attr) throws IOException {
		String prefix = attr.getPrefix();
		// A prefixed attribute is written as one key, so prefix "x" with local name "id" becomes
		// "x:id".
		if((prefix != null) && (prefix.length() > 0)) {
			StringBuilder key = new StringBuilder(prefix).append(':').append(attr.getLocalName());
			writeString(os, key.toString());
		}
		else {
			writeString(os, attr.getLocalName());
		}
		writeString(os, attr.getNamespace());
		writeString(os, attr.getValue());
	}

	private void writeString(OutputStream os, String s) throws IOException {
		// Null and empty strings are both written as a count of 0 with no bytes, so a reader
		// cannot tell them apart.
		if ((s == null) || (s.length() == 0)) {
			writeInt(os, 0);
			return;
		}
		int size = s.length();
		writeInt(os, size);
		byte[] buf = StringUtil4.toBytes(s);
    os.write(buf, 0, buf.length);
	}
	private void writeInt(OutputStream os, int value) throws IOException {
		byte[] buf = StringUtil4.intToBytes(value);
		os.write(buf, 0, buf.length);
	}
}
