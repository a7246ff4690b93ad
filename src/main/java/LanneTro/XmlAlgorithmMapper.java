/*
 * Maps between algorithm URIs and short names for XML signatures and encryption, and to and from
 * small integer indices. It also offers string helpers built on TextBuffer3 and forwards progress
 * events to an optional StreamCursor handler. It reads XPath-selected values from an XmlNode3 as
 * well. Several helpers share the scratch field buffer, so each of those calls replaces its text
 * before reading the result back.
 */
package LanneTro;

import java.io.File;

public class XmlAlgorithmMapper extends XmlNode3
{
    /**
     * Shared scratch text for contains, formatMessage, concat, substringFrom, substring and
     * indexOf. Each of them sets its text first, so no value survives from one call to the next.
     */
    private TextBuffer3 buffer;
    protected TextBuffer3 outputBuffer;
    protected TextBuffer3 tempBuffer;
    /**
     * Optional event target. While it is null, the report and notify calls do nothing, the getters
     * give 0 and the region calls skip their work.
     */
    protected StreamCursor handler2;

    /**
     * Passes null and a fresh Object on to the two-argument constructor.
     */
    public XmlAlgorithmMapper()
    {
        this(null, new Object());
    }

    public XmlAlgorithmMapper(Object namespaceMap, Object parserConfig)
    {
        super(namespaceMap, parserConfig);
        buffer = new TextBuffer3();
        outputBuffer = new TextBuffer3();
        tempBuffer = new TextBuffer3();
        handler2 = null;
    }

    /**
     * Compares with sameText against the enveloped-signature, base64 and six canonicalization
     * URIs. An unrecognised URI is copied into dest unchanged, so dest is always overwritten.
     */
    public void transformUriToName(String types, TextBuffer3 dest)
    {
        if (sameText(types, "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            dest.setText("ENVELOPED");
        }
        else if (sameText(types, "http://www.w3.org/2000/09/xmldsig#base64")) {
            dest.setText("BASE64");
        }
        else if (sameText(types, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            dest.setText("C14N");
        }
        else if (sameText(types, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            dest.setText("C14N_COMMENTS");
        }
        else if (sameText(types, "http://www.w3.org/2006/12/xml-c14n11")) {
            dest.setText("C14N11");
        }
        else if (sameText(types, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            dest.setText("C14N11_COMMENTS");
        }
        else if (sameText(types, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            dest.setText("EXC_C14N");
        }
        else if (sameText(types, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            dest.setText("EXC_C14N_COMMENTS");
        }
        else {
            dest.setText(types);
        }
    }

    /**
     * Unlike transformUriToName, an unknown URI leaves dest untouched, so the caller keeps
     * whatever text dest held before. There is no MD5 case here, although digestNameToUri produces
     * one.
     */
    public void digestUriToName(String types, TextBuffer3 dest)
    {
        if (sameText(types, "http://www.w3.org/2000/09/xmldsig#sha1")) {
            dest.setText("SHA1");
        }
        else if (sameText(types, "http://www.w3.org/2001/04/xmldsig-more#sha224")) {
            dest.setText("SHA224");
        }
        else if (sameText(types, "http://www.w3.org/2001/04/xmlenc#sha256")) {
            dest.setText("SHA256");
        }
        else if (sameText(types, "http://www.w3.org/2001/04/xmldsig-more#sha384")) {
            dest.setText("SHA384");
        }
        else if (sameText(types, "http://www.w3.org/2001/04/xmlenc#sha512")) {
            dest.setText("SHA512");
        }
    }

    /**
     * Turns each mgf1 URI into the bare digest name it names. Other URIs leave dest unchanged.
     */
    public void mgfUriToDigestName(String types, TextBuffer3 dest)
    {
        if (sameText(types, "http://www.w3.org/2009/xmlenc11#mgf1sha1")) {
            dest.setText("SHA1");
        }
        else if (sameText(types, "http://www.w3.org/2009/xmlenc11#mgf1sha224")) {
            dest.setText("SHA224");
        }
        else if (sameText(types, "http://www.w3.org/2009/xmlenc11#mgf1sha256")) {
            dest.setText("SHA256");
        }
        else if (sameText(types, "http://www.w3.org/2009/xmlenc11#mgf1sha384")) {
            dest.setText("SHA384");
        }
        else if (sameText(types, "http://www.w3.org/2009/xmlenc11#mgf1sha512")) {
            dest.setText("SHA512");
        }
    }

    /**
     * The same six canonicalization mappings as transformUriToName, but without the pass-through.
     * A non-canonicalization URI leaves dest unchanged.
     */
    public void canonicalizationUriToName(String types, TextBuffer3 dest)
    {
        if (sameText(types, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            dest.setText("C14N");
        }
        else if (sameText(types, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            dest.setText("C14N_COMMENTS");
        }
        else if (sameText(types, "http://www.w3.org/2006/12/xml-c14n11")) {
            dest.setText("C14N11");
        }
        else if (sameText(types, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            dest.setText("C14N11_COMMENTS");
        }
        else if (sameText(types, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            dest.setText("EXC_C14N");
        }
        else if (sameText(types, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            dest.setText("EXC_C14N_COMMENTS");
        }
    }

    /**
     * Only these four signature URIs are known. Anything else leaves dest as it was.
     */
    public void signatureUriToName(String types, TextBuffer3 dest)
    {
        if (sameText(types, "http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            dest.setText("RSA-SHA1");
        }
        else if (sameText(types, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            dest.setText("RSA-SHA256");
        }
        else if (sameText(types, "http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
            dest.setText("DSA-SHA1");
        }
        else if (sameText(types, "http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
            dest.setText("HMAC-SHA1");
        }
    }

    /**
     * The inverse of transformUriToName, again copying unknown names straight into dest. Example:
     * "EXC_C14N" becomes the exclusive canonicalization URI, and "FOO" stays "FOO".
     */
    public void transformNameToUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "ENVELOPED")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        }
        else if (sameText(types, "BASE64")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#base64");
        }
        else if (sameText(types, "C14N")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        }
        else if (sameText(types, "C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        }
        else if (sameText(types, "C14N11")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11");
        }
        else if (sameText(types, "C14N11_COMMENTS")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11#WithComments");
        }
        else if (sameText(types, "EXC_C14N")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#");
        }
        else if (sameText(types, "EXC_C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        }
        else {
            dest.setText(types);
        }
    }

    /**
     * Unknown names leave dest unchanged. MD5 maps to a URI that digestUriToName does not map
     * back.
     */
    public void digestNameToUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#sha1");
        }
        else if (sameText(types, "SHA224")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#sha224");
        }
        else if (sameText(types, "SHA256")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#sha256");
        }
        else if (sameText(types, "SHA384")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#sha384");
        }
        else if (sameText(types, "SHA512")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#sha512");
        }
        else if (sameText(types, "MD5")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#md5");
        }
    }

    /**
     * Unrecognised names leave dest unchanged.
     */
    public void canonicalizationNameToUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "C14N")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        }
        else if (sameText(types, "C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        }
        else if (sameText(types, "C14N11")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11");
        }
        else if (sameText(types, "C14N11_COMMENTS")) {
            dest.setText("http://www.w3.org/2006/12/xml-c14n11#WithComments");
        }
        else if (sameText(types, "EXC_C14N")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#");
        }
        else if (sameText(types, "EXC_C14N_COMMENTS")) {
            dest.setText("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        }
    }

    public void signatureNameToUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "RSA-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        }
        else if (sameText(types, "RSA-SHA256")) {
            dest.setText("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        }
        else if (sameText(types, "DSA-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        }
        else if (sameText(types, "HMAC-SHA1")) {
            dest.setText("http://www.w3.org/2000/09/xmldsig#hmac-sha1");
        }
    }

    /**
     * Indices 0 to 5 follow the order below and match canonicalizationIndexToName. An unknown name
     * also gives 0, so it cannot be told apart from "C14N".
     */
    public int canonicalizationNameToIndex(String types)
    {
        if (sameText(types, "C14N")) {
            return 0;
        }
        if (sameText(types, "C14N_COMMENTS")) {
            return 1;
        }
        if (sameText(types, "C14N11")) {
            return 2;
        }
        if (sameText(types, "C14N11_COMMENTS")) {
            return 3;
        }
        if (sameText(types, "EXC_C14N")) {
            return 4;
        }
        if (sameText(types, "EXC_C14N_COMMENTS")) {
            return 5;
        }
        return 0;
    }

    /**
     * Any id outside 0 to 5, including negative ones, gives "C14N". This mirrors the 0 default of
     * canonicalizationNameToIndex.
     */
    public void canonicalizationIndexToName(int typeId, TextBuffer3 dest)
    {
        if (typeId == 0) {
            dest.setText("C14N");
        }
        else if (typeId == 1) {
            dest.setText("C14N_COMMENTS");
        }
        else if (typeId == 2) {
            dest.setText("C14N11");
        }
        else if (typeId == 3) {
            dest.setText("C14N11_COMMENTS");
        }
        else if (typeId == 4) {
            dest.setText("EXC_C14N");
        }
        else if (typeId == 5) {
            dest.setText("EXC_C14N_COMMENTS");
        }
        else {
            dest.setText("C14N");
        }
    }

    /**
     * Static so it can be called without an instance; sameText is static for the same reason.
     * "SHA1" and any unknown name both fall to the final branch and get the sha1 mgf1 URI.
     */
    public static void digestNameToMgfUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "SHA224")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#mgf1sha224");
        }
        else if (sameText(types, "SHA256")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#mgf1sha256");
        }
        else if (sameText(types, "SHA384")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#mgf1sha384");
        }
        else if (sameText(types, "SHA512")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#mgf1sha512");
        }
        else {
            dest.setText("http://www.w3.org/2009/xmlenc11#mgf1sha1");
        }
    }

    /**
     * Gives the name as a return value instead of through a buffer. An unmatched URI gives "3DES",
     * the same as the tripledes-cbc URI.
     */
    public String encryptionUriToName(String types)
    {
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
            return "3DES";
        }
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
            return "AES128";
        }
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
            return "AES192";
        }
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#aes256-cbc")) {
            return "AES256";
        }
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#des-cbc")) {
            return "DES";
        }
        if (sameText(types, "http://www.w3.org/2009/xmlenc11#aes128-gcm")) {
            return "AES128GCM";
        }
        if (sameText(types, "http://www.w3.org/2009/xmlenc11#aes192-gcm")) {
            return "AES192GCM";
        }
        if (sameText(types, "http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
            return "AES256GCM";
        }
        return "3DES";
    }

    /**
     * Unknown names leave dest unchanged.
     */
    public void encryptionNameToUri(String types, TextBuffer3 dest)
    {
        if (sameText(types, "3DES")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
        }
        else if (sameText(types, "AES128")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        }
        else if (sameText(types, "AES192")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#aes192-cbc");
        }
        else if (sameText(types, "AES256")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        }
        else if (sameText(types, "AES128GCM")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#aes128-gcm");
        }
        else if (sameText(types, "AES192GCM")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#aes192-gcm");
        }
        else if (sameText(types, "AES256GCM")) {
            dest.setText("http://www.w3.org/2009/xmlenc11#aes256-gcm");
        }
        else if (sameText(types, "DES")) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#des-cbc");
        }
    }

    /**
     * The Element URI and any unrecognised URI both give 0, and only the Content URI gives 1.
     */
    public int encryptionTypeUriToIndex(String types)
    {
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#Element")) {
            return 0;
        }
        if (sameText(types, "http://www.w3.org/2001/04/xmlenc#Content")) {
            return 1;
        }
        return 0;
    }

    /**
     * Ids other than 0 and 1 leave dest unchanged.
     */
    public void encryptionTypeIndexToUri(int typeId, TextBuffer3 dest)
    {
        if (typeId == 0) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#Element");
        }
        else if (typeId == 1) {
            dest.setText("http://www.w3.org/2001/04/xmlenc#Content");
        }
    }

    /**
     * Gives 0, 1, 2, 3, 4 or 7; 5 and 6 are never produced. An unknown name gives 0, the same as
     * "SHA1".
     */
    public int digestNameToIndex(String types)
    {
        if (sameText(types, "SHA1")) {
            return 0;
        }
        if (sameText(types, "SHA224")) {
            return 1;
        }
        if (sameText(types, "SHA384")) {
            return 3;
        }
        if (sameText(types, "SHA256")) {
            return 2;
        }
        if (sameText(types, "SHA512")) {
            return 4;
        }
        if (sameText(types, "MD5")) {
            return 7;
        }
        return 0;
    }

    /**
     * The colon is found in outLocalName after both buffers are loaded with the whole name.
     * Example: for "ds:Signature" the colon is at 2, so outLocalName moves past it to position 3
     * and outPrefix keeps the first 2 characters.
     */
    public void splitQualifiedName(String tagName, TextBuffer3 outPrefix, TextBuffer3 outLocalName)
    {
        int index;
        outLocalName.setText(tagName);
        outPrefix.setText(tagName);
        index = outLocalName.indexOf(":");
        if (index > 0) {
            outLocalName.skipTo(index + 1);
            outPrefix.substring(0, index);
        }
        else if (index == 0) {
            outLocalName.skipTo(1);
            outPrefix.clear();
        }
        else {
            // With no colon the whole name is the local name.
            outPrefix.clear();
        }
    }

    // Splits the text into trimmed tokens, leaving out empty ones.
    public void splitTokens(String binaryData, String delimiters, StringList2 resultList)
    {
        TextBuffer3 tokenBuffer = new TextBuffer3();
        DelimitedTokenizer2 strTok = new DelimitedTokenizer2();
        // Cleared first, so the list holds only this call's tokens.
        resultList.clear();
        strTok.setInput(binaryData, delimiters);
        while (strTok.hasMoreTokens()) {
            tokenBuffer.setText(strTok.nextToken());
            tokenBuffer.trim();
            // Checked after trimming, so tokens made only of whitespace are dropped too.
            if (tokenBuffer.length() > 0) {
                resultList.add(tokenBuffer.getText());
            }
        }
    }

    // Splits the text into trimmed tokens, keeping empty ones.
    public void splitAllTokens(String binOutput, String delimiters, StringList2 resultList)
    {
        TextBuffer3 tokenBuffer = new TextBuffer3();
        DelimitedTokenizer2 strTok = new DelimitedTokenizer2();
        resultList.clear();
        strTok.setInput(binOutput, delimiters);
        strTok.setSkipDelims(false);
        while (strTok.hasMoreTokens()) {
            tokenBuffer.setText(strTok.nextToken());
            tokenBuffer.trim();
            // With no length check, a whitespace-only or empty field is added as an empty string,
            // so positions in the list line up with fields in the input.
            resultList.add(tokenBuffer.getText());
        }
    }

    /**
     * Uses a fresh TextBuffer3 instead of the shared field, so the static mapping methods can call
     * it. It also never disturbs text another helper has just placed in buffer.
     */
    public static boolean sameText(String value1, String value2)
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.setText(value1);
        return buffer.matchesText(value2);
    }

    public boolean endsWith(String left, String right)
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.setText(left);
        return buffer.endsWithText(right);
    }

    /**
     * Uses the shared buffer, unlike endsWith and startsWith, which build their own.
     */
    public boolean contains(String value, String filterText)
    {
        buffer.setText(value);
        return buffer.containsText(filterText);
    }

    /**
     * Replaces the "{0}" placeholder in the shared buffer and reads the text out before any other
     * helper can reuse the buffer.
     */
    public String formatMessage(String message, String param)
    {
        buffer.setText(message);
        buffer.replacePlaceholder("{0}", param);
        return buffer.getText();
    }

    public String formatMessage(String message, String param1, String param2)
    {
        buffer.setText(message);
        buffer.replacePlaceholder("{0}", param1);
        buffer.replacePlaceholder("{1}", param2);
        return buffer.getText();
    }

    public String formatMessage(String message, String param1, String param2, int nParam3)
    {
        // The number goes into a separate buffer, because writing it into the shared one would
        // wipe the message being formatted.
        TextBuffer3 paramBuf = new TextBuffer3();
        paramBuf.appendInt(nParam3);
        buffer.setText(message);
        buffer.replacePlaceholder("{0}", param1);
        buffer.replacePlaceholder("{1}", param2);
        buffer.replacePlaceholder("{2}", paramBuf.getText());
        return buffer.getText();
    }

    public String concat(String message, String text)
    {
        buffer.setText(message);
        buffer.appendText(text);
        return buffer.getText();
    }

    /**
     * A start at or past the end gives empty text without calling skipTo. Example: for "abc", a
     * start of 3 or 5 gives "".
     */
    public String substringFrom(String value, int startPos)
    {
        buffer.setText(value);
        if (startPos >= buffer.length()) {
            buffer.clear();
            return buffer.getText();
        }
        buffer.skipTo(startPos);
        return buffer.getText();
    }

    /**
     * startPos and length go straight to TextBuffer3.substring; no range check is made here.
     */
    public String substring(String value, int startPos, int length)
    {
        buffer.setText(value);
        buffer.substring(startPos, length);
        return buffer.getText();
    }

    public String formatMessage(String message, int value)
    {
        TextBuffer3 paramBuf = new TextBuffer3();
        paramBuf.appendInt(value);
        // The number's text is read out of paramBuf before the shared buffer is loaded with the
        // message.
        return formatMessage(message, paramBuf.getText());
    }

    public int indexOf(String searchText, String filterText, int startPos)
    {
        buffer.setText(searchText);
        return buffer.indexOfFrom(filterText, startPos);
    }

    public StreamCursor getHandler()
    {
        return handler2;
    }

    public void setHandler(StreamCursor newHandler)
    {
        handler2 = newHandler;
    }

    /**
     * Levels 1, 2 and 3 come from reportBasic, reportDetail and reportVerbose. Without a handler
     * the text is dropped.
     */
    public void reportEvent(String text, int operation)
    {
        if (handler2 != null) {
            handler2.onEvent(text, operation);
        }
    }

    public void reportBasic(String text)
    {
        reportEvent(text, 1);
    }

    public void reportDetail(String text)
    {
        reportEvent(text, 2);
    }

    public void reportVerbose(String text)
    {
        reportEvent(text, 3);
    }

    public void notifyLength(int endPosition)
    {
        if (handler2 != null) {
            handler2.onLength(endPosition);
        }
    }

    public void notifyOffset(int startPosition)
    {
        if (handler2 != null) {
            handler2.onOffset(startPosition);
        }
    }

    /**
     * 0 when no handler is set, the same as getHandlerCapacity.
     */
    public int getHandlerPosition()
    {
        if (handler2 != null) {
            return handler2.getPosition();
        }
        return 0;
    }

    public int getHandlerCapacity()
    {
        if (handler2 != null) {
            return handler2.getCapacity();
        }
        return 0;
    }

    public void applyRegion(int nLimit, int nStartPos)
    {
        // A new two-flag array is made for each call with its first flag false. Whatever the
        // handler writes into it is never read here.
        boolean[] eofFlag = new boolean[2];
        if (handler2 != null) {
            eofFlag[0] = false;
            // The handler's own offset, position and capacity are passed back to it, along with
            // the caller's limit and start.
            handler2.applyRegion(handler2.getOffset(),
                handler2.getPosition(),
                handler2.getCapacity(),
                nLimit, nStartPos, eofFlag);
        }
    }

    public void applyRegion(int startPos, int endPos, int errPos, int status)
    {
        boolean[] eofFlag = new boolean[2];
        if (handler2 != null) {
            eofFlag[0] = false;
            // Here the caller gives everything except the offset, which still comes from the
            // handler.
            handler2.applyRegion(handler2.getOffset(),
                startPos, endPos, errPos, status, eofFlag);
        }
    }

    public void seekAndApply(long pos, int size)
    {
        boolean[] eofFlag = new boolean[2];
        if (handler2 != null) {
            eofFlag[0] = false;
            // pos is relative: the handler moves to its current offset plus pos. Example: offset
            // 100 and pos 20 seek to 120.
            handler2.seekTo(handler2.getOffset() + pos);
            // The offset is read again after the seek, so applyPosition gets whatever offset the
            // handler reports after the move.
            handler2.applyPosition(handler2.getOffset(), size, eofFlag);
        }
    }

    public void readAttribute(XmlNode3 doc, String xpath, String name, TextBuffer3 dest)
    {
        // dest is written only when the path exists. Otherwise it keeps its earlier text, and the
        // same holds for readNodePath and readContents.
        if (doc.hasXPath(xpath)) {
            // The path is checked on doc before the lookup, so findAttribute, getNodePath and
            // getXContents read from doc after that check.
            doc.checkXPath(xpath);
            dest.setText(doc.findAttribute(name, true));
        }
    }

    public void readNodePath(XmlNode3 doc, String xpath, TextBuffer3 dest)
    {
        if (doc.hasXPath(xpath)) {
            doc.checkXPath(xpath);
            dest.setText(doc.getNodePath());
        }
    }

    public void readContents(XmlNode3 doc, String xpath, TextBuffer3 dest)
    {
        if (doc.hasXPath(xpath)) {
            doc.checkXPath(xpath);
            dest.setText(doc.getXContents());
        }
    }

    /**
     * A buffer whose length equals size is cleared; for any other length, keepFirst(size) decides
     * what remains.
     */
    public void trimBuffer(TextBuffer buf, int size)
    {
        if (buf.length() == size) {
            buf.clear();
        }
        else {
            buf.keepFirst(size);
        }
    }

    public boolean hasCertificateData(CertificateRecord rec)
    {
        // True as soon as any one of the alias, the encoded bytes or the PEM text is non-empty.
        // Each getter must give a non-null value for the length checks to run.
        return rec.getCertAlias().length() > 0 ||
            rec.getEncoded().length > 0 ||
            rec.getPublicKeyPem().length() > 0;
    }

    // Reserves a unique temporary file path; the created file itself is removed again.
    public void reserveTempFileName(TextBuffer3 dest)
    {
        File newFile = BaseControl.getInstance().createTempFile();
        // The path is taken before the delete, so dest gets a name with no file behind it whenever
        // the delete succeeds. delete's result is not checked.
        String strName = newFile.getAbsolutePath();
        newFile.delete();
        dest.setText(strName);
    }

    public void deleteFile(String databaseName)
    {
        // A null or empty name does nothing.
        if (databaseName == null ||
            databaseName.length() == 0) {
            return;
        }
        try {
            File mdf = new File(databaseName);
            // delete's boolean result is ignored and any exception is swallowed, so callers get no
            // sign of failure.
            mdf.delete();
        }
        catch (Exception ex) {}
    }

    // Names other callers use for the members above.

    public String formatOne(String message, String param) { return formatMessage(message, param); }

    public String formatTwo(String message, String param1, String param2) { return formatMessage(message, param1, param2); }

    public String formatThree(String message, String param1, String param2, int nParam3) { return formatMessage(message, param1, param2, nParam3); }

    public String formatInt(String message, int value) { return formatMessage(message, value); }

    /**
     * Gives the raw handler, unlike getLogger, which wraps it.
     */
    public StreamCursor getListener() { return getHandler(); }
    /**
     * The handler seen as a progress listener, for the first copy's processors; null when no
     * handler is set.
     */
    public ProgressListener getLogger()
    {
        // The handler is read once into a final local. A later setHandler does not change a
        // listener already handed out, and each call builds a new one.
        final StreamCursor cursor = getHandler();
        if (cursor == null) {
            return null;
        }
        // Each listener method calls exactly one cursor method with its arguments unchanged; for
        // example, onStart goes to onLength and onEnd to onOffset.
        return new ProgressListener() {
            public void onMessage(String message, int code) { cursor.onEvent(message, code); }
            public void onStart(int type) { cursor.onLength(type); }
            public void onEnd(int context) { cursor.onOffset(context); }
            public int getCurrent() { return cursor.getPosition(); }
            public int getMaximum() { return cursor.getCapacity(); }
            public long getPosition() { return cursor.getOffset(); }
            public void setPosition(long position) { cursor.seekTo(position); }
            // All six arguments, including the flag array, pass straight to applyRegion, so the
            // flags the cursor sets reach the listener's caller.
            public void reportRange(long position, int current, int maximum, int start, int end, boolean[] flags) { cursor.applyRegion(position, current, maximum, start, end, flags); }
            public void reportStep(long position, int type, boolean[] flags) { cursor.applyPosition(position, type, flags); }
            public boolean hasInput() { return cursor.isActive(); }
            public boolean isInputDone() { return cursor.isDone(); }
            public void setInputDone(boolean done) { cursor.setClosed(done); }
            public String getInputText() { return cursor.readNext(); }
            public void setInputText(String text) { cursor.setSource(text); }
            public boolean hasOutput() { return cursor.isOpen(); }
            public boolean isOutputActive() { return cursor.isFinal(); }
            public void setOutputActive(boolean active) { cursor.setFlushed(active); }
            public void setOutputText(String text) { cursor.pushText(text); }
            public void fireEvent(int id, int kind, boolean[] flags) { cursor.advance(id, kind, flags); }
            public int getLevel() { return cursor.getLevel(); }
        };
    }
    public boolean startsWith(String text, String prefix)
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.setText(text);
        return buffer.startsWith(prefix);
    }

    /** Null counts as empty text. */
    public int lengthOf(String text)
    {
        return text == null ? 0 : text.length();
    }

    // Names other callers use for the members above.

    public void logInfo(String text) { reportBasic(text); }

    public void logDebug(String text) { reportDetail(text); }

    /**
     * Warnings go out at detail level 2, the same as logDebug, so the handler cannot tell the two
     * apart by level.
     */
    public void notifyWarning(String text) { reportDetail(text); }
}
