package LanneTro;

import java.io.File;

/**
 * Base class providing XML signature/encryption algorithm URI mapping,
 * string buffer helpers and progress listener integration.
 */
public class AlgorithmUriMapper extends XmlNode3 {

    // Reusable buffers
    private TextBuilder buffer = new TextBuilder();
    protected TextBuilder scratchBuffer = new TextBuilder();
    protected TextBuilder outputBuffer = new TextBuilder();

    // Progress listener
    protected ProgressListener listener = null;

    /**
     * Passes a null DOM and a fresh placeholder root to the base document.
     */
    public AlgorithmUriMapper() {
        super(null, new Object());
    }

    public AlgorithmUriMapper(Object dom, Object root) {
        super(dom, root);
    }

    // =====================================================================
    // ALGORITHM URI MAPPING — short names ↔ W3C/XMLDSIG URIs
    // =====================================================================

    /**
     * Shorten known transform URIs to their symbolic names.
     */
    public void shortenTransformUri(String sURI, TextBuilder out) {
        // Branches are tried top to bottom and the first match wins, so the order of these checks
        // decides which name a URI gets.
        if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            out.set("ENVELOPED");
        } else if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#base64")) {
            out.set("BASE64");
        } else if (contains(sURI, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            out.set("C14N");
        } else if (contains(sURI, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            out.set("C14N_COMMENTS");
        } else if (contains(sURI, "http://www.w3.org/2006/12/xml-c14n11")) {
            out.set("C14N11");
        } else if (contains(sURI, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            out.set("C14N11_COMMENTS");
        } else if (contains(sURI, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            out.set("EXC_C14N");
        } else if (contains(sURI, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            out.set("EXC_C14N_COMMENTS");
        } else {
            // A URI that matches no branch is copied through unchanged, so out is always written.
            out.set(sURI);
        }
    }

    /**
     * Map digest URIs to symbolic names.
     */
    public void digestUriToName(String sURI, TextBuilder out) {
        // No branch writes out when nothing matches, so out keeps whatever value the caller put in
        // it.
        if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#sha1")) {
            out.set("SHA1");
        } else if (contains(sURI, "http://www.w3.org/2001/04/xmldsig-more#sha224")) {
            out.set("SHA224");
        } else if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#sha256")) {
            out.set("SHA256");
        } else if (contains(sURI, "http://www.w3.org/2001/04/xmldsig-more#sha384")) {
            out.set("SHA384");
        } else if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#sha512")) {
            out.set("SHA512");
        }
    }

    /**
     * Map MGF (Mask Generation Function) URIs to symbolic names.
     */
    public void maskGenUriToName(String sURI, TextBuilder out) {
        // No branch writes out when nothing matches, so out keeps its previous value.
        if (contains(sURI, "http://www.w3.org/2009/xmlenc11#mgf1sha1")) {
            out.set("SHA1");
        } else if (contains(sURI, "http://www.w3.org/2009/xmlenc11#mgf1sha224")) {
            out.set("SHA224");
        } else if (contains(sURI, "http://www.w3.org/2009/xmlenc11#mgf1sha256")) {
            out.set("SHA256");
        } else if (contains(sURI, "http://www.w3.org/2009/xmlenc11#mgf1sha384")) {
            out.set("SHA384");
        } else if (contains(sURI, "http://www.w3.org/2009/xmlenc11#mgf1sha512")) {
            out.set("SHA512");
        }
    }

    /**
     * Map canonicalization URIs to symbolic names.
     */
    public void canonicalUriToName(String sURI, TextBuilder out) {
        // The first matching branch wins, and out is left untouched when nothing matches.
        if (contains(sURI, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
            out.set("C14N");
        } else if (contains(sURI, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
            out.set("C14N_COMMENTS");
        } else if (contains(sURI, "http://www.w3.org/2006/12/xml-c14n11")) {
            out.set("C14N11");
        } else if (contains(sURI, "http://www.w3.org/2006/12/xml-c14n11#WithComments")) {
            out.set("C14N11_COMMENTS");
        } else if (contains(sURI, "http://www.w3.org/2001/10/xml-exc-c14n#")) {
            out.set("EXC_C14N");
        } else if (contains(sURI, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
            out.set("EXC_C14N_COMMENTS");
        }
    }

    /**
     * Map signature algorithm URIs to symbolic names.
     */
    public void signatureUriToName(String sURI, TextBuilder out) {
        // Only these four signature URIs are recognised; any other URI leaves out unchanged.
        if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            out.set("RSA-SHA1");
        } else if (contains(sURI, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            out.set("RSA-SHA256");
        } else if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
            out.set("DSA-SHA1");
        } else if (contains(sURI, "http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
            out.set("HMAC-SHA1");
        }
    }

    /**
     * Expand symbolic transform names back to W3C URIs.
     */
    public void expandTransformUri(String sName, TextBuilder out) {
        // The first matching name wins, so moving a check changes which URI a name expands to. A
        // name that matches nothing is copied through as is.
        if (contains(sName, "ENVELOPED")) {
            out.set("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        } else if (contains(sName, "BASE64")) {
            out.set("http://www.w3.org/2000/09/xmldsig#base64");
        } else if (contains(sName, "C14N")) {
            out.set("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        } else if (contains(sName, "C14N_COMMENTS")) {
            out.set("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        } else if (contains(sName, "C14N11")) {
            out.set("http://www.w3.org/2006/12/xml-c14n11");
        } else if (contains(sName, "C14N11_COMMENTS")) {
            out.set("http://www.w3.org/2006/12/xml-c14n11#WithComments");
        } else if (contains(sName, "EXC_C14N")) {
            out.set("http://www.w3.org/2001/10/xml-exc-c14n#");
        } else if (contains(sName, "EXC_C14N_COMMENTS")) {
            out.set("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        } else {
            out.set(sName);
        }
    }

    /**
     * Map encryption method URIs to symbolic names.
     */
    public String encryptionUriToName(String sURI) {
        // Each check returns at once, so the first match wins.
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) return "3DES";
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#aes128-cbc")) return "AES128";
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#aes192-cbc")) return "AES192";
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#aes256-cbc")) return "AES256";
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#des-cbc")) return "DES";
        if (contains(sURI, "http://www.w3.org/2009/xmlenc11#aes128-gcm")) return "AES128GCM";
        if (contains(sURI, "http://www.w3.org/2009/xmlenc11#aes192-gcm")) return "AES192GCM";
        if (contains(sURI, "http://www.w3.org/2009/xmlenc11#aes256-gcm")) return "AES256GCM";
        // Any URI that matches none of the checks, including an empty one, is reported as 3DES.
        return "3DES"; // default
    }

    /**
     * Map encrypted data type URI (Element/Content) to integer.
     */
    public int keyTypeUriToInt(String sURI) {
        // Element gives 0 and Content gives 1. Anything else also gives 0, so it cannot be told
        // apart from Element.
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#Element")) return 0;
        if (contains(sURI, "http://www.w3.org/2001/04/xmlenc#Content")) return 1;
        return 0;
    }

    /**
     * Map digest algorithm name to integer ID.
     */
    public int digestNameToId(String sAlgo) {
        // The IDs are not in line order: SHA256 is 2 and SHA384 is 3, and the SHA384 check runs
        // before SHA256. MD5 is 7. An unrecognised name returns 0, the same ID as SHA1.
        if (contains(sAlgo, "SHA1")) return 0;
        if (contains(sAlgo, "SHA224")) return 1;
        if (contains(sAlgo, "SHA384")) return 3;
        if (contains(sAlgo, "SHA256")) return 2;
        if (contains(sAlgo, "SHA512")) return 4;
        if (contains(sAlgo, "MD5")) return 7;
        return 0;
    }

    // =====================================================================
    // XML UTILITY METHODS
    // =====================================================================

    /**
     * Split a qualified XML name into prefix and local name.
     */
    public void splitQualifiedName(String sName, TextBuilder prefix, TextBuilder local) {
        // Both buffers start as the full name and are then cut down. For example, "ds:Signature"
        // gives prefix "ds" and local "Signature".
        local.set(sName);
        prefix.set(sName);

        int idx = local.indexOf(":");
        // A colon after the first character splits the name: everything before the colon is the
        // prefix, and everything after it is the local name.
        if (idx > 0) {
            local.dropFirst(idx + 1);
            prefix.keepRange(0, idx);
        } else if (idx == 0) {
            // A leading colon gives an empty prefix, and the local name loses only that colon. For
            // example, ":a" gives local "a".
            local.dropFirst(1);
            prefix.clear();
        } else {
            // With no colon, the whole name is the local name and the prefix is empty.
            prefix.clear();
        }
    }

    /**
     * Tokenize a string by delimiter and add the non-empty trimmed tokens to the ArgumentList.
     */
    public void tokenizeInto(String sInput, String sDelim, ArgumentList out) {
        TextBuilder temp = new TextBuilder();
        DelimiterTokenizer tok = new DelimiterTokenizer();
        // The list is cleared first, so it holds only tokens from this call.
        out.clear();
        tok.init(sInput, sDelim);
        while (tok.hasMoreTokens()) {
            temp.set(tok.nextToken());
            temp.trim();
            // Tokens that are empty after trimming are dropped. For example, "a, ,b" split on ","
            // gives "a" and "b".
            if (temp.length() > 0) {
                out.addItem(temp.getValue());
            }
        }
    }

    /**
     * Tokenize a string by delimiter, keeping empty tokens.
     */
    public void tokenizeKeepEmpty(String sInput, String sDelim, ArgumentList out) {
        TextBuilder temp = new TextBuilder();
        DelimiterTokenizer tok = new DelimiterTokenizer();
        out.clear();
        tok.init(sInput, sDelim);
        // Delimiters are not skipped, so empty fields between them are returned as tokens and kept
        // in the list after trimming.
        tok.setSkipDelims(false);
        while (tok.hasMoreTokens()) {
            temp.set(tok.nextToken());
            temp.trim();
            out.addItem(temp.getValue());
        }
    }

    /**
     * Static match check of sText against sFind.
     */
    public static boolean contains(String sText, String sFind) {
        // Uses a fresh buffer on each call, so this static check shares no state with the
        // instance.
        TextBuilder tb = new TextBuilder();
        tb.set(sText);
        return tb.matches(sFind);
    }

    /**
     * Check if string starts with given prefix.
     */
    public boolean matchesPrefix(String sHaystack, String sNeedle) {
        TextBuilder tb = new TextBuilder();
        tb.set(sHaystack);
        return tb.startsWith(sNeedle);
    }

    /**
     * Suffix check using the shared buffer.
     */
    public boolean endsWithValue(String sText, String sSuffix) {
        // Overwrites the shared buffer, so any earlier value held there is lost.
        buffer.set(sText);
        return buffer.endsWith(sSuffix);
    }

    // =====================================================================
    // STRING MANIPULATION UTILITIES
    // =====================================================================

    /**
     * Fill one {0} placeholder in a replacement pattern with a string value.
     */
    public String fillPlaceholder(String sTemplate, String sValue) {
        // Overwrites the shared buffer. The returned String is read out after the replace.
        buffer.set(sTemplate);
        buffer.replace("{0}", sValue);
        return buffer.getValue();
    }

    /**
     * Fill two {0} and {1} placeholders in a replacement pattern.
     */
    public String fillTwoPlaceholders(String sTemplate, String sVal0, String sVal1) {
        // The {0} replacement runs before {1}, so {1} text that appears inside sVal0 is also
        // replaced by sVal1.
        buffer.set(sTemplate);
        buffer.replace("{0}", sVal0);
        buffer.replace("{1}", sVal1);
        return buffer.getValue();
    }

    /**
     * Fill three {0}, {1}, {2} placeholders in a replacement pattern.
     */
    public String fillThreePlaceholders(String sTemplate, String sVal0, String sVal1, int iNum2) {
        // The int is turned into text in a separate builder so that the shared buffer holds only
        // the template.
        TextBuilder tmp = new TextBuilder();
        tmp.appendInt(iNum2);
        buffer.set(sTemplate);
        buffer.replace("{0}", sVal0);
        buffer.replace("{1}", sVal1);
        buffer.replace("{2}", tmp.getValue());
        return buffer.getValue();
    }

    /**
     * Load the template into the shared buffer, append sReplace and return the result.
     */
    public String concatText(String sTemplate, String sReplace) {
        // No placeholder is searched for: sReplace is simply appended after the
        // template.
        buffer.set(sTemplate);
        buffer.append(sReplace);
        return buffer.getValue();
    }

    /**
     * Return the input without its first iIndex characters, or an empty string
     * if iIndex reaches its length.
     */
    public String truncateAt(String sInput, int iIndex) {
        buffer.set(sInput);
        // An index at or past the end gives an empty string. For example, "abc" with index 3 gives
        // "".
        if (iIndex >= buffer.length()) {
            buffer.clear();
            return buffer.getValue();
        }
        // Drops the first iIndex characters. For example, "abcdef" with 2 gives "cdef".
        buffer.dropFirst(iIndex);
        return buffer.getValue();
    }

    /**
     * Extract substring between two indices.
     */
    public String substringRange(String sInput, int iFrom, int iTo) {
        buffer.set(sInput);
        // Bounds are passed to keepRange unchecked; how it treats out-of-range indices is up to
        // TextBuilder.
        buffer.keepRange(iFrom, iTo);
        return buffer.getValue();
    }

    /**
     * Format int as string for placeholder replacement.
     */
    public String fillPlaceholderWithInt(String sTemplate, int iValue) {
        TextBuilder tmp = new TextBuilder();
        tmp.appendInt(iValue);
        // Reuses fillPlaceholder, so this also overwrites the shared buffer.
        return fillPlaceholder(sTemplate, tmp.getValue());
    }

    /**
     * Search for a substring after a given index.
     */
    public int indexOfFrom(String sInput, String sSearch, int iFrom) {
        buffer.set(sInput);
        return buffer.indexOfFrom(sSearch, iFrom);
    }

    // =====================================================================
    // PROGRESS LISTENER
    // =====================================================================

    public ProgressListener getListener() {
        return listener;
    }

    public void setListener(ProgressListener pl) {
        this.listener = pl;
    }

    /**
     * All notify and fire methods do nothing when no listener is set.
     */
    public void notifyEvent(String message, int code) {
        if (listener != null) {
            listener.onMessage(message, code);
        }
    }

    public void notifyInfo(String message) {
        // Codes used here: 1 for info, 2 for warning, 3 for error.
        notifyEvent(message, 1);
    }

    public void notifyWarning(String message) {
        notifyEvent(message, 2);
    }

    public void notifyError(String message) {
        notifyEvent(message, 3);
    }

    public void fireStart(int iLengthType) {
        if (listener != null) {
            listener.onStart(iLengthType);
        }
    }

    public void fireEnd(int iContext) {
        if (listener != null) {
            listener.onEnd(iContext);
        }
    }

    /**
     * Returns 0 when no listener is set, the same as a real zero position.
     */
    public int getCurrent() {
        if (listener != null) {
            return listener.getCurrent();
        }
        return 0;
    }

    public int getMaximum() {
        if (listener != null) {
            return listener.getMaximum();
        }
        return 0;
    }

    public void reportRange(int start, int end) {
        if (listener != null) {
            // A fresh two-element flag array is passed on every call, with the first element set
            // to false. The listener's own position, current and maximum values fill the leading
            // arguments.
            boolean[] bArgs = new boolean[2];
            bArgs[0] = false;
            listener.reportRange(listener.getPosition(), listener.getCurrent(), listener.getMaximum(), start, end, bArgs);
        }
    }

    public void reportRangeFull(int inst, int current, int max, int diff) {
        if (listener != null) {
            boolean[] bArgs = new boolean[2];
            bArgs[0] = false;
            // Passes the caller's values instead of the listener's current and maximum, but still
            // uses the listener's position.
            listener.reportRange(listener.getPosition(), inst, current, max, diff, bArgs);
        }
    }

    public void reportAdvance(long bytes, int type) {
        if (listener != null) {
            boolean[] bArgs = new boolean[2];
            bArgs[0] = false;
            // The position must move forward before reportStep, so the step is reported at the new
            // position. For example, a position of 100 with 20 bytes reports 120.
            listener.setPosition(listener.getPosition() + bytes);
            listener.reportStep(listener.getPosition(), type, bArgs);
        }
    }

    // =====================================================================
    // MISC UTILITY METHODS
    // =====================================================================

    /**
     * If srcDoc has srcKey, select it and copy its destKey attribute into sv.
     */
    public void copyPropertyIfPresent(XmlNode3 srcDoc, String srcKey,
                                       String destKey, TextBuilder sv) {
        // select changes srcDoc's current node, so callers see srcDoc moved to srcKey afterwards.
        // When the key is absent, sv is left unchanged.
        if (srcDoc.exists(srcKey)) {
            srcDoc.select(srcKey);
            sv.set(srcDoc.findAttribute(destKey, true));
        }
    }

    /**
     * If srcDoc has destKey, select it and copy its text into sv.
     */
    public void copyTypeIfPresent(XmlNode3 srcDoc, String destKey, TextBuilder sv) {
        // Moves srcDoc's selection to destKey. sv is written only when the key exists.
        if (srcDoc.exists(destKey)) {
            srcDoc.select(destKey);
            sv.set(srcDoc.getNodePath());
        }
    }

    /**
     * If srcDoc has destKey, select it and copy its content into sv.
     */
    public void copyNameIfPresent(XmlNode3 srcDoc, String destKey, TextBuilder sv) {
        // Moves srcDoc's selection to destKey. sv is written only when the key exists.
        if (srcDoc.exists(destKey)) {
            srcDoc.select(destKey);
            sv.set(srcDoc.getContent());
        }
    }

    /**
     * Cut the writer to its first iFlag bytes: a size equal to the whole length clears it.
     */
    public void toggleFlag(ByteBufferWriter binWriter, int iFlag) {
        if (binWriter.length() == iFlag) {
            binWriter.clear();
        } else {
            binWriter.setLeft(iFlag);
        }
    }

    /**
     * True if the friendly name, encoded data or OpenSSH public key is non-empty.
     */
    public boolean hasAnyContent(CertificateInfo3 ki) {
        // Evaluation stops at the first non-empty field, so the later getters are not called once
        // a match is found.
        return ki.getFriendlyName().length() > 0 ||
                ki.getEncodedData().length > 0 ||
                ki.getOpenSshPublicKey().length() > 0;
    }

    /**
     * Delete a temporary file and return its path.
     */
    public void getTempFilePathAndDelete(TextBuilder out) {
        // A temp file is created only to get a unique path, then deleted, so the caller receives a
        // path to a file that no longer exists.
        File f = BaseControl.getInstance().createTempFile();
        String sTmpPath = f.getAbsolutePath();
        f.delete();
        out.set(sTmpPath);
    }

    /**
     * Delete a file by path.
     */
    public void deleteFile(String imagePath) {
        try {
            // Null or empty paths are skipped, and any exception during deletion is swallowed.
            if (imagePath != null && imagePath.length() != 0) {
                File localPath = new File(imagePath);
                localPath.delete();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // =====================================================================
    // PARSER STATE
    // =====================================================================

    /**
     * Clears the parser's input and state, so the next document starts fresh. Subclasses clear
     * their own settings and call this first.
     */
    public void reset() {
        reset2();
    }

    /**
     * Brings a new instance to its reset state.
     */
    public void initialize() {
        reset();
    }

    /**
     * Streamed input is lexed block by block and not kept whole in the buffer.
     */
    public void setStreaming(boolean streaming) {
        setCacheContent(!streaming);
    }

    public int lengthOf(String sText) {
        return measureLength(sText);
    }

    public void logInfo(String message) {
        notifyInfo(message);
    }

    // Names other callers use for the members above. Log levels: 1 basic, 2 detail, 3 verbose.

    public void log(String message) { notifyInfo(message); }

    public void logDebug(String message) { notifyWarning(message); }

    public void logDetail(String message) { notifyWarning(message); }

    public void logVerbose(String message) { notifyError(message); }

    public ProgressListener getLogger() { return getListener(); }

    public String formatInt(String sTemplate, int iValue) { return fillPlaceholderWithInt(sTemplate, iValue); }

    public String formatMessage(String sTemplate, int iValue) { return fillPlaceholderWithInt(sTemplate, iValue); }

    public String formatMessage(String sTemplate, String sValue) { return fillPlaceholder(sTemplate, sValue); }

    public String formatText(String sTemplate, String sValue) { return fillPlaceholder(sTemplate, sValue); }

    public void reportProgress(int start, int end) { reportRange(start, end); }

    public void advanceProgress(long bytes, int type) { reportAdvance(bytes, type); }

    public boolean isSameText(String sText, String sFind) { return contains(sText, sFind); }

    public int textLength(String sText) { return measureLength(sText); }

    public int compareText(String a, String b) { return compareStrings(a, b); }

    public String toAlgorithmName(String sURI) { return encryptionUriToName(sURI); }

    public void toDigestName(String sURI, TextBuilder out) { digestUriToName(sURI, out); }

    public void toMgfName(String sURI, TextBuilder out) { maskGenUriToName(sURI, out); }

    public int toDataType(String sURI) { return keyTypeUriToInt(sURI); }

    public int toHashAlgorithm(String sAlgo) { return digestNameToId(sAlgo); }

    public ProgressListener getContext() { return getListener(); }
}
