/*
 * Loads a report from a binary file into an RsbParser as a tree of Element objects. After a
 * two-byte signature check, readItem reads one element at a time, recursing into its children.
 * Each element is a qualified name, a namespace URI, text content, an attribute count with each
 * attribute's name, URI and value, and then a child count followed by that many children. Every
 * string is a four-byte length followed by that many bytes. Any failure is wrapped in ErrorUtil,
 * and the file is closed in every case.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// ****************************************************************
// ReportReader
// Used to read a report file
// ****************************************************************

class ReportReader {
    /**
     * Size in bytes of every length and count field.
     */
    static final int INT_LENGTH = 4;

    private static final int CHUNK_LENGTH = 8192;

    /**
     * Scratch space reused by every readInt call on this reader.
     */
    private byte[] buffer = new byte[INT_LENGTH];

    /**
     * Shared by every element of a load. It is never cleared, so a reader used for a second file
     * keeps the first file's entries.
     */
    private Vector namespaces = new Vector();

    public void loadFile(RsbParser rle, String sFile) throws ErrorUtil {
        InputStream in = null;

        try {
            in = new FileInputStream(new File(sFile));

            // Check that the report file signature is valid.

            checkSignature(in);

            // Read the root element.

            rle.clear();
            // The parser is cleared and marked loaded before the tree is read. If reading fails
            // part way, it stays loaded and no root from this file is assigned.
            rle.setLoaded(true);
            rle.root = readItem(in, rle, null);
        } catch (Exception e) {
            throw new ErrorUtil(e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
                // do nothing
            }
        }
    }

    private void checkSignature(InputStream in) throws IOException {
        byte[] sig = new byte[2];

        // A short read counts as an invalid signature, the same as wrong bytes.
        boolean bValid = (in.read(sig, 0, sig.length) == sig.length);

        if (bValid) bValid = ((sig[0] == 7) && (sig[1] == 2));

        if (!bValid) throw new ErrorUtil(
                204,
                "Invalid signature found in file");
    }

    private Element readItem(
            InputStream in,
            RsbParser rle,
            Element parentEl) throws IOException {
        ResourcePath rme = resolveName(rle, readString(in), readString(in));
        String sContent = readString(in);
        Vector attributes = readAttributes(in, rle);
        Element reportElement = new Element(
                parentEl,
                rme,
                attributes,
                this.namespaces,
                0,
                0,
                rle,
                -1);
        reportElement.text.append(sContent);

        // A negative child count reads no children instead of failing, unlike the attribute and
        // string lengths.
        int iLength = readInt(in);
        // Recurse into child elements

        for (int i = 0; i < iLength; i++) {
            reportElement.addChild(readItem(in, rle, reportElement));
        }
        return reportElement;
    }

    private Vector readAttributes(InputStream in, RsbParser rle)
            throws IOException {
        int iLength = readInt(in);
        if (iLength < 0) throw new ErrorUtil(
                204,
                "Invalid attribute count found in file");
        Vector atts = new Vector();
        for (int i = 0; i < iLength; i++)
            atts.add(readAttribute(in, rle));
        return atts;
    }

    private XmlAttribute readAttribute(InputStream in, RsbParser rle)
            throws IOException {
        ResourcePath rme = resolveName(rle, readString(in), readString(in));
        String sValue = readString(in);
        XmlAttribute att = new XmlAttribute(
                rme.name,
                rme.folder,
                rme.prefix,
                sValue);
        return att;
    }

    private String readString(InputStream in) throws IOException {
        String s = "";
        int iLength = readInt(in);
        // A zero length returns an empty string without reading. Buffers are capped at 8192 bytes,
        // so a large declared length is not allocated up front. If the stream ends early, the
        // bytes read so far are decoded.
        if (iLength == 0) return s;
        if (iLength < 0) throw new ErrorUtil(
                204,
                "Invalid string length found in file");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                Math.min(iLength, CHUNK_LENGTH));
        byte[] chunk = new byte[Math.min(iLength, CHUNK_LENGTH)];
        int iRemaining = iLength;
        while (iRemaining > 0) {
            int iRead = in.read(chunk, 0, Math.min(iRemaining, chunk.length));
            if (iRead < 0) break;
            bytes.write(chunk, 0, iRead);
            iRemaining -= iRead;
        }

        byte[] bValues = bytes.toByteArray();
        s = ByteUtil.decodeString(bValues, 0, bValues.length);
        return s;
    }

    private ResourcePath resolveName(
            RsbParser rle,
            String fullName,
            String uri) throws IOException {
        String namePart = fullName;
        String prefixPart = "";
        int pos = namePart.indexOf(':');
        // Only a colon after the first character splits the name. "rsb:info" gives prefix "rsb"
        // and name "info", while ":x" or "x" keep the whole name with an empty prefix.
        if (pos > 0) {
            prefixPart = namePart.substring(0, pos);
            namePart = namePart.substring(pos + 1);
        }

        registerNamespace(prefixPart, uri);
        return rle.createPath(fullName, prefixPart, namePart, uri);
    }

    private void registerNamespace(String prefix, String uri) {
        // A pair is added only when no entry matches both prefix and URI, so one prefix used with
        // two URIs gives two entries.
        for (int i = 0; i < namespaces.size(); i++) {
            NamespaceDecl ns = (NamespaceDecl) namespaces.get(i);
            if (!prefix.equals(ns.getPrefix())) continue;
            if (!uri.equals(ns.getUri())) continue;

            return;
        }

        namespaces.add(new NamespaceDecl(uri, prefix));
    }

    private int readInt(InputStream in) throws IOException {
        // Read an int value.

        int iOffset = 0;
        // Loops because read may return fewer bytes than asked. End of stream before four bytes is
        // an error.
        while (iOffset < INT_LENGTH) {
            int iRead = in.read(buffer, iOffset, INT_LENGTH - iOffset);
            if (iRead < 0) throw new ErrorUtil(
                    204,
                    "Unexpected end of file");
            iOffset += iRead;
        }

        return ByteUtil.toInt(buffer, 0, INT_LENGTH);
    }
}
