package GardeZa;

import java.util.StringTokenizer;

/**
 * Base of the XML signature and encryption handlers: the incremental parser, with the maps
 * between algorithm URIs and short names, text helpers, and the channel that takes log messages
 * and progress and trades input and output text with the caller.
 */
class AbstractSignature extends XmlParser {

    /**
     * Scratch buffer the subclasses reuse for lookups; its text is valid until the next use.
     */
    protected ByteBuffer2 scratchBuffer = new ByteBuffer2();

    /**
     * Optional log, progress and text channel; every log and progress call does nothing when it is
     * null.
     */
    protected ChannelState channel = null;

    public AbstractSignature() {
        this(null, new Object());
    }

    public AbstractSignature(Object callback, Object state) {
        super(callback, state);
    }

    // ---------------------------------------------------------------- parser

    /**
     * Brings a new instance to its reset state.
     */
    public void init() {
        reset();
    }

    /**
     * Lexes a block of characters; state carries over to the next block.
     */
    public void parse(char[] chars, int offset, int length) {
        feedChars(chars, offset, length);
    }

    /**
     * Ends the input: pending text is flushed and the end state is checked.
     */
    public void finishInput() {
        finish();
    }

    /**
     * The raw text of the token being reported.
     */
    public String getCurrentPath() {
        return getRawText();
    }

    /**
     * Throws an error a callback left pending.
     */
    public void processPending() {
        throwDeferredErrors();
    }

    public void setEventsEnabled(boolean value) {
        setExpandEntities(value);
    }

    public void setTextEnabled(boolean value) {
        setPreserveWhitespace(value);
    }

    // ---------------------------------------------------------------- channel, log and progress

    public ChannelState getChannel() {
        return channel;
    }

    public void setChannel(ChannelState value) {
        channel = value;
    }

    public ChannelState getLogger() { return getChannel(); }

    public void setLogger(ChannelState value) { setChannel(value); }

    public ChannelState getLogSettings() { return getChannel(); }

    public ChannelState getConfig() { return getChannel(); }

    public ChannelState getLog() { return getChannel(); }

    public void setConfig(ChannelState value) { setChannel(value); }

    public ChannelState getLogConfig() { return getChannel(); }

    public void setLogSettings(ChannelState value) { setChannel(value); }

    /**
     * Passes a message to the channel with its level: 1 basic, 2 detail, 3 verbose.
     */
    public void logMessage(String text, int level) {
        if (channel != null) {
            channel.putEntry(text, level);
        }
    }

    public void logInfo(String text) { logMessage(text, 1); }

    public void log(String text) { logMessage(text, 2); }

    public void debug(String text) { log(text); }

    public void logError(String text) { log(text); }

    public void logVerbose(String text) { logMessage(text, 3); }

    public void logDetail(String text) { logVerbose(text); }

    public void logDebug(String text) { logVerbose(text); }

    /**
     * Reports the percent reached within the channel's current range (its length is the range's
     * start and its capacity the range's end), at the channel's own offset; the flags are an
     * output slot the channel may set.
     */
    public void reportProgress(int percent, int kind) {
        if (channel != null) {
            boolean[] flags = new boolean[2];
            flags[0] = false;
            channel.copyRange(channel.getOffset(), channel.getLength(), channel.getCapacity(), percent, kind, flags);
        }
    }

    public void setProgress(int percent, int kind) { reportProgress(percent, kind); }

    public void fireProgress(int percent, int kind) { reportProgress(percent, kind); }

    public void updateProgress(int percent, int kind) { reportProgress(percent, kind); }

    /**
     * Reports the percent reached within the range min..max.
     */
    public void reportProgress(int min, int max, int percent, int kind) {
        if (channel != null) {
            boolean[] flags = new boolean[2];
            flags[0] = false;
            channel.copyRange(channel.getOffset(), min, max, percent, kind, flags);
        }
    }

    /**
     * Moves the channel's offset on by the bytes processed and reports the new offset.
     */
    public void addProcessedBytes(long bytes, int type) {
        if (channel != null) {
            boolean[] flags = new boolean[2];
            flags[0] = false;
            channel.setOffset(channel.getOffset() + bytes);
            channel.scanRange(channel.getOffset(), type, flags);
        }
    }

    public void addProgress(long bytes, int type) { addProcessedBytes(bytes, type); }

    public void addProgressBytes(long bytes, int type) { addProcessedBytes(bytes, type); }

    public void countBytes(long bytes, int type) { addProcessedBytes(bytes, type); }

    // ---------------------------------------------------------------- text

    /**
     * Fills the {0} placeholder of the pattern.
     */
    public String format(String pattern, String value) {
        return pattern.replace("{0}", value);
    }

    public String formatMessage(String pattern, String value) { return format(pattern, value); }

    public String formatPattern(String pattern, String value) { return format(pattern, value); }

    public String formatValue(String pattern, String value) { return format(pattern, value); }

    public String formatWithArg(String pattern, String value) { return format(pattern, value); }

    public String formatWithText(String pattern, String value) { return format(pattern, value); }

    public String formatText(String pattern, String value) { return format(pattern, value); }

    /**
     * Fills {0} and then {1}, so a {1} inside the first value is filled too.
     */
    public String format(String pattern, String value0, String value1) {
        return format(pattern, value0).replace("{1}", value1);
    }

    public String formatPattern(String pattern, String value0, String value1) { return format(pattern, value0, value1); }

    public String formatWith(String pattern, String value0, String value1) { return format(pattern, value0, value1); }

    public String formatWithArgs(String pattern, String value0, String value1) { return format(pattern, value0, value1); }

    public String format(String pattern, String value0, String value1, int value2) {
        return format(pattern, value0, value1).replace("{2}", String.valueOf(value2));
    }

    public String format(String pattern, int value) {
        return format(pattern, String.valueOf(value));
    }

    public String formatMessage(String pattern, int value) { return format(pattern, value); }

    public String formatCount(String pattern, int value) { return format(pattern, value); }

    public String formatIndex(String pattern, int value) { return format(pattern, value); }

    public String formatIndexed(String pattern, int value) { return format(pattern, value); }

    public String formatWithNumber(String pattern, int value) { return format(pattern, value); }

    public String formatNumber(String pattern, int value) { return format(pattern, value); }

    public String concatText(String text, String tail) {
        return text + tail;
    }

    public int lengthOf(String text) {
        return getCharCount(text);
    }

    public int uriLength(String text) { return lengthOf(text); }

    /**
     * Equal text, ignoring case.
     */
    public static boolean sameText(String text, String other) {
        ByteBuffer2 buffer = new ByteBuffer2();
        buffer.setText(text);
        return buffer.matches(other);
    }

    public boolean sameName(String text, String other) { return sameText(text, other); }

    public boolean textEquals(String text, String other) { return sameText(text, other); }

    public boolean matchesUri(String text, String other) { return sameText(text, other); }

    public boolean stringsEqual(String text, String other) { return sameText(text, other); }

    public int compareText(String text, String other) {
        return text.compareTo(other);
    }

    public int compareAlgorithm(String text, String other) { return compareText(text, other); }

    public boolean hasPrefix(String text, String prefix) {
        return text.startsWith(prefix);
    }

    /**
     * Splits the text at the delimiters into trimmed tokens, leaving out empty ones.
     */
    public void split(String text, String delimiters, StringList result) {
        result.clear();
        StringTokenizer tokens = new StringTokenizer(text, delimiters);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if (token.length() > 0) {
                result.add(token);
            }
        }
    }

    public void splitTransformNames(String text, String delimiters, StringList result) { split(text, delimiters, result); }

    /**
     * Splits the text at the delimiters into trimmed tokens, keeping empty ones, so "a,,b" gives
     * three entries.
     */
    public void splitAll(String text, String delimiters, StringList result) {
        result.clear();
        StringTokenizer tokens = new StringTokenizer(text, delimiters, true);
        String token = "";
        while (tokens.hasMoreTokens()) {
            String part = tokens.nextToken();
            if (part.length() == 1 && delimiters.indexOf(part.charAt(0)) >= 0) {
                result.add(token.trim());
                token = "";
            } else {
                token = part;
            }
        }
        result.add(token.trim());
    }

    public void splitPrefixLists(String text, String delimiters, StringList result) { splitAll(text, delimiters, result); }

    /**
     * Splits "ds:Signature" into prefix "ds" and local name "Signature"; without a colon the
     * prefix is empty, and a leading colon is dropped with an empty prefix.
     */
    public void splitQName(String name, ByteBuffer2 prefix, ByteBuffer2 localName) {
        int index = name.indexOf(':');
        if (index > 0) {
            prefix.setText(name.substring(0, index));
            localName.setText(name.substring(index + 1));
        } else if (index == 0) {
            prefix.clear();
            localName.setText(name.substring(1));
        } else {
            prefix.clear();
            localName.setText(name);
        }
    }

    // ---------------------------------------------------------------- algorithm URIs and names

    /**
     * An unknown URI is copied through unchanged.
     */
    public void transformUriToName(String uri, ByteBuffer2 dest) {
        if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            dest.setText("ENVELOPED");
        } else if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#base64")) {
            dest.setText("BASE64");
        } else if (sameText(uri, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            dest.setText("C14N");
        } else if (sameText(uri, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            dest.setText("C14N_COMMENTS");
        } else if (sameText(uri, "http://www.w3.org/2006/12/xml-c14n11")) {
            dest.setText("C14N11");
        } else if (sameText(uri, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            dest.setText("C14N11_COMMENTS");
        } else if (sameText(uri, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            dest.setText("EXC_C14N");
        } else if (sameText(uri, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            dest.setText("EXC_C14N_COMMENTS");
        } else {
            dest.setText(uri);
        }
    }

    public void normalizeTransform(String uri, ByteBuffer2 dest) { transformUriToName(uri, dest); }

    /**
     * An unknown name is copied through as if it were already a URI.
     */
    public void transformNameToUri(String name, ByteBuffer2 dest) {
        if (sameText(name, "ENVELOPED")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        } else if (sameText(name, "BASE64")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#base64");
        } else if (sameText(name, "C14N")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        } else if (sameText(name, "C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        } else if (sameText(name, "C14N11")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11");
        } else if (sameText(name, "C14N11_COMMENTS")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11#WithComments");
        } else if (sameText(name, "EXC_C14N")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#");
        } else if (sameText(name, "EXC_C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        } else {
            dest.setText(name);
        }
    }

    public void convertAlgorithm(String name, ByteBuffer2 dest) { transformNameToUri(name, dest); }

    public void appendNormalizedName(String name, ByteBuffer2 dest) { transformNameToUri(name, dest); }

    /**
     * An unknown URI leaves dest as it was.
     */
    public void digestUriToName(String uri, ByteBuffer2 dest) {
        if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#sha1")) {
            dest.setText("SHA1");
        } else if (sameText(uri, "http://www.w3.org/2001/04/xmldsig-more#sha224")) {
            dest.setText("SHA224");
        } else if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#sha256")) {
            dest.setText("SHA256");
        } else if (sameText(uri, "http://www.w3.org/2001/04/xmldsig-more#sha384")) {
            dest.setText("SHA384");
        } else if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#sha512")) {
            dest.setText("SHA512");
        }
    }

    public void normalizeDigest(String uri, ByteBuffer2 dest) { digestUriToName(uri, dest); }

    public void copyAlgorithmInto(String uri, ByteBuffer2 dest) { digestUriToName(uri, dest); }

    public void digestNameToUri(String name, ByteBuffer2 dest) {
        if (sameText(name, "SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#sha1");
        } else if (sameText(name, "SHA224")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#sha224");
        } else if (sameText(name, "SHA256")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#sha256");
        } else if (sameText(name, "SHA384")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#sha384");
        } else if (sameText(name, "SHA512")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#sha512");
        } else if (sameText(name, "MD5")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#md5");
        }
    }

    public void appendDigestName(String name, ByteBuffer2 dest) { digestNameToUri(name, dest); }

    /**
     * The digest name of an MGF1 URI; an unknown URI leaves dest as it was.
     */
    public void mgfUriToDigestName(String uri, ByteBuffer2 dest) {
        if (sameText(uri, "http://www.w3.org/2009/xmlenc11#mgf1sha1")) {
            dest.setText("SHA1");
        } else if (sameText(uri, "http://www.w3.org/2009/xmlenc11#mgf1sha224")) {
            dest.setText("SHA224");
        } else if (sameText(uri, "http://www.w3.org/2009/xmlenc11#mgf1sha256")) {
            dest.setText("SHA256");
        } else if (sameText(uri, "http://www.w3.org/2009/xmlenc11#mgf1sha384")) {
            dest.setText("SHA384");
        } else if (sameText(uri, "http://www.w3.org/2009/xmlenc11#mgf1sha512")) {
            dest.setText("SHA512");
        }
    }

    public void copyMgfInto(String uri, ByteBuffer2 dest) { mgfUriToDigestName(uri, dest); }

    /**
     * An unknown URI leaves dest as it was.
     */
    public void canonicalizationUriToName(String uri, ByteBuffer2 dest) {
        if (sameText(uri, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            dest.setText("C14N");
        } else if (sameText(uri, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            dest.setText("C14N_COMMENTS");
        } else if (sameText(uri, "http://www.w3.org/2006/12/xml-c14n11")) {
            dest.setText("C14N11");
        } else if (sameText(uri, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            dest.setText("C14N11_COMMENTS");
        } else if (sameText(uri, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            dest.setText("EXC_C14N");
        } else if (sameText(uri, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            dest.setText("EXC_C14N_COMMENTS");
        }
    }

    public void readCanonicalization(String uri, ByteBuffer2 dest) { canonicalizationUriToName(uri, dest); }

    public void canonicalizationNameToUri(String name, ByteBuffer2 dest) {
        if (sameText(name, "C14N")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        } else if (sameText(name, "C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        } else if (sameText(name, "C14N11")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11");
        } else if (sameText(name, "C14N11_COMMENTS")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11#WithComments");
        } else if (sameText(name, "EXC_C14N")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#");
        } else if (sameText(name, "EXC_C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        }
    }

    public void appendCanonicalization(String name, ByteBuffer2 dest) { canonicalizationNameToUri(name, dest); }

    /**
     * C14N 0, C14N_COMMENTS 1, C14N11 2, C14N11_COMMENTS 3, EXC_C14N 4, EXC_C14N_COMMENTS 5; an
     * unknown name gives 0, as C14N does.
     */
    public int canonicalizationNameToIndex(String name) {
        if (sameText(name, "C14N")) return 0;
        if (sameText(name, "C14N_COMMENTS")) return 1;
        if (sameText(name, "C14N11")) return 2;
        if (sameText(name, "C14N11_COMMENTS")) return 3;
        if (sameText(name, "EXC_C14N")) return 4;
        if (sameText(name, "EXC_C14N_COMMENTS")) return 5;
        return 0;
    }

    public int toCanonicalizationCode(String name) { return canonicalizationNameToIndex(name); }

    /**
     * The name of a canonicalization index; an index out of range gives C14N.
     */
    public void canonicalizationIndexToName(int index, ByteBuffer2 dest) {
        if (index == 1) {
            dest.setText("C14N_COMMENTS");
        } else if (index == 2) {
            dest.setText("C14N11");
        } else if (index == 3) {
            dest.setText("C14N11_COMMENTS");
        } else if (index == 4) {
            dest.setText("EXC_C14N");
        } else if (index == 5) {
            dest.setText("EXC_C14N_COMMENTS");
        } else {
            dest.setText("C14N");
        }
    }

    public void toCanonicalizationName(int index, ByteBuffer2 dest) { canonicalizationIndexToName(index, dest); }

    /**
     * An unknown URI leaves dest as it was.
     */
    public void signatureUriToName(String uri, ByteBuffer2 dest) {
        if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            dest.setText("RSA-SHA1");
        } else if (sameText(uri, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            dest.setText("RSA-SHA256");
        } else if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
            dest.setText("DSA-SHA1");
        } else if (sameText(uri, "http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
            dest.setText("HMAC-SHA1");
        }
    }

    public void readSignatureMethod(String uri, ByteBuffer2 dest) { signatureUriToName(uri, dest); }

    public void signatureNameToUri(String name, ByteBuffer2 dest) {
        if (sameText(name, "RSA-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        } else if (sameText(name, "RSA-SHA256")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        } else if (sameText(name, "DSA-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        } else if (sameText(name, "HMAC-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#hmac-sha1");
        }
    }

    public void appendSignatureMethod(String name, ByteBuffer2 dest) { signatureNameToUri(name, dest); }

    /**
     * Unknown URIs give 3DES.
     */
    public String encryptionUriToName(String uri) {
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) return "3DES";
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#aes128-cbc")) return "AES128";
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#aes192-cbc")) return "AES192";
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#aes256-cbc")) return "AES256";
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#des-cbc")) return "DES";
        if (sameText(uri, "http://www.w3.org/2009/xmlenc11#aes128-gcm")) return "AES128GCM";
        if (sameText(uri, "http://www.w3.org/2009/xmlenc11#aes192-gcm")) return "AES192GCM";
        if (sameText(uri, "http://www.w3.org/2009/xmlenc11#aes256-gcm")) return "AES256GCM";
        return "3DES";
    }

    public String normalizeAlgorithm(String uri) { return encryptionUriToName(uri); }

    /**
     * Element gives 0 and Content 1; an unknown type URI counts as Element.
     */
    public int encryptionTypeUriToIndex(String uri) {
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#Element")) return 0;
        if (sameText(uri, "http://www.w3.org/2001/04/xmlenc#Content")) return 1;
        return 0;
    }

    public int decodeValue(String uri) { return encryptionTypeUriToIndex(uri); }

    /**
     * The digest's index: SHA1 0, SHA224 1, SHA256 2, SHA384 3, SHA512 4, MD5 7; an unknown name
     * gives 0.
     */
    public int digestNameToIndex(String name) {
        if (sameText(name, "SHA1")) return 0;
        if (sameText(name, "SHA224")) return 1;
        if (sameText(name, "SHA384")) return 3;
        if (sameText(name, "SHA256")) return 2;
        if (sameText(name, "SHA512")) return 4;
        if (sameText(name, "MD5")) return 7;
        return 0;
    }

    public int digestFor(String name) { return digestNameToIndex(name); }

    // ---------------------------------------------------------------- reading a parsed document

    /**
     * When the document has the path, selects it and copies the attribute's value into dest;
     * otherwise dest keeps its value. The document stays on the selected node.
     */
    public void readAttribute(XmlParser doc, String path, String name, ByteBuffer2 dest) {
        if (doc.hasXPath(path)) {
            doc.select(path);
            dest.setText(doc.getAttribute(name));
        }
    }

    public void setXmlValue(XmlParser doc, String path, String name, ByteBuffer2 dest) { readAttribute(doc, path, name, dest); }

    /**
     * When the document has the path, selects it and copies the node's text into dest.
     */
    public void readText(XmlParser doc, String path, ByteBuffer2 dest) {
        if (doc.hasXPath(path)) {
            doc.select(path);
            dest.setText(doc.getNodeBuffer());
        }
    }

    public void setXmlValue(XmlParser doc, String path, ByteBuffer2 dest) { readText(doc, path, dest); }

    /**
     * When the document has the path, selects it and copies the markup between the node's start
     * and end tags into dest.
     */
    public void readInnerXml(XmlParser doc, String path, ByteBuffer2 dest) {
        if (doc.hasXPath(path)) {
            doc.select(path);
            dest.setText(doc.getNodeContent());
        }
    }

    // ---------------------------------------------------------------- buffers

    /**
     * Drops the first count bytes a caller has taken from the buffer; taking them all clears it.
     */
    public void removeBytes(ByteBuffer2 buffer, int count) {
        if (buffer.length() == count) {
            buffer.clear();
        } else {
            buffer.removeFirst(count);
        }
    }

    public void consume(ByteBuffer2 buffer, int count) { removeBytes(buffer, count); }

    /**
     * True when the certificate has an alias, encoded bytes or a public key.
     */
    public boolean hasCertificate(CertificateWrapper certificate) {
        return certificate.getAlias().length() > 0
            || certificate.getEncoded().length > 0
            || certificate.getPublicKeyPem().length() > 0;
    }
}
