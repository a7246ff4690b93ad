/*
 * Serializes a document tree to a file as a binary stream made of a two-byte header followed by
 * one record per element, in depth-first pre-order. Each record holds the element's name, URI and
 * text as length-prefixed strings, then an attribute count and the attributes, then a child count
 * and the children written recursively. A reader can rebuild the tree from these counts alone, and
 * any failure while saving reaches the caller as an ExceptionUtil.
 */
package LanneTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BinaryDocumentWriter {
    public static final byte HEADER_MAJOR = 7;
    public static final byte HEADER_MINOR = 2;

    /**
     * The stream is opened here and closed in finally even when writing fails; an error while
     * closing is swallowed, so only errors from opening or writing reach the caller.
     */
    public void save(Document2 document, String target) throws ExceptionUtil {
        OutputStream out = null;

        try {
            out = new FileOutputStream(new File(target));
            writeHeader(out);
            writeDocument(out, document.root);
        } catch (Exception e) {
            throw new ExceptionUtil(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private void writeHeader(OutputStream out) throws IOException {
        byte[] b = new byte[2];
        b[0] = HEADER_MAJOR;
        b[1] = HEADER_MINOR;
        out.write(b, 0, b.length);
    }

    /**
     * Each count is written before its items so a reader knows how many attribute records, and
     * then how many child records, follow.
     */
    private void writeDocument(OutputStream out, XmlNode2 element)
            throws IOException {
        writeString(out, element.getName());
        writeString(out, element.getUri());
        writeString(out, element.text.toString());
        writeInt(out, element.extras.size());

        for (int i = 0; i < element.extras.size(); i++) {
            Attribute4 curAttr = (Attribute4) element.extras.get(i);
            writeNode(out, curAttr);
        }

        writeInt(out, element.countChildren());

        for (XmlNode2 child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            writeDocument(out, child);
        }
    }

    private void writePair(OutputStream out, XmlNamespace n) throws IOException {
        writeString(out, n.getPrefix());
        writeString(out, n.getUri());
    }

    private void writeNode(OutputStream out, Attribute4 node) throws IOException {
        String prefix = node.getPrefix();

        if (prefix != null && prefix.length() > 0) {
            writeString(out, prefix + ':' + node.getName());
        } else {
            writeString(out, node.getName());
        }

        writeString(out, node.getNamespace());
        writeString(out, node.getValue());
    }

    /**
     * A null string and an empty string both encode as a lone zero length with no bytes after it,
     * so a reader cannot tell them apart.
     */
    private void writeString(OutputStream out, String str) throws IOException {
        if (str != null && str.length() != 0) {
            writeInt(out, str.length());

            byte[] b = ArrayUtils2.stringToBytes(str);
            out.write(b, 0, b.length);
        } else {
            writeInt(out, 0);
        }
    }

    private void writeInt(OutputStream out, int val) throws IOException {
        byte[] bytes = ArrayUtils2.intToBytes(val);
        out.write(bytes, 0, bytes.length);
    }
}
