/*
 * Collects the text of every XML-DSig Signature element in a document while parsing.
 * findSignatureElements resets state, runs the parser and copies the collected elements to the
 * caller's list. Each parse event reaches emitEvent, which switches to capture mode at a Signature
 * start tag. That start tag is rebuilt with its own namespace declarations, the inherited ones it
 * does not redeclare and its attributes. Raw text is then appended up to the matching end tag,
 * which completes one entry. The buffer, capture flag and found list are shared across events.
 */
package LanneTro;

class SignatureCanonicalizer extends NamespaceXmlParser {
    private StringList2 signatureNodes;
    private TextBuffer3 buffer;
    private boolean inSignature;

    public SignatureCanonicalizer() {
        super(null, new Object());

        signatureNodes = new StringList2();
        buffer = new TextBuffer3();
    }

    public void findSignatureElements(StringList2 signatures) {
        logInfo("Finding all signature elements.");

        // All capture state is cleared so a second call does not carry over a half-built element
        // or earlier results.
        buffer.clear();
        signatureNodes.clear();
        inSignature = false;
        signatures.clear();
        applyRegion(0, 0);

        process();

        applyRegion(100, 0);

        // signatureNodes holds one complete element string per Signature found.
        logInfo(formatMessage("{0} signature elements found.", signatureNodes.size()));

        int i = 0;
        while (i < signatureNodes.size()) {
            signatures.add(signatureNodes.get(i));
            logDebug(formatMessage("Signarue {0}:", i));
            logDebug(signatureNodes.get(i));
            i++;
        }

        logInfo("Finished finding signature elements.");
    }

    @Override
    protected void emitEvent(int type, String raw, String prefix, String localName, String uri) {
        long bytesRead = ByteUtils.toBytes(raw).length;

        // Moves on by the byte length of the raw event text before any capture decision.
        seekAndApply(bytesRead, 0);

        // The end check comes before the capture check, so the closing Signature tag is appended
        // and capture stops.
        if (type == 2
                && matchesNamespace(localName, "Signature", "http://www.w3.org/2000/09/xmldsig#")) {
            inSignature = false;
            buffer.append(raw);
            // The buffer now holds the rebuilt start tag, all inner raw text and the end tag.
            signatureNodes.add(buffer.toString());
            buffer.clear();
            return;
        }

        // While capturing, a nested Signature start tag is copied raw and not rebuilt.
        if (inSignature) {
            buffer.append(raw);
            return;
        }

        if (type == 1 && matchesNamespace(localName, "Signature", "http://www.w3.org/2000/09/xmldsig#")) {
            inSignature = true;
            TextBuffer3 sb = new TextBuffer3();
            logDebug("Found Signature element, starting to normalize");
            // The raw start tag is not used; the rebuilt tag takes its place, starting the buffer.
            normalizeSignature(localName, sb);

            buffer.append(sb.toString());
            logDebug("Normalize succeeded.");

            notifyWarning(formatOne("Signature value with ancestor namespace: {0}", sb.toString()));
        }
    }

    /**
     * Writes "<", the name, then name="value" pairs: the element's own namespace declarations, the
     * inherited ones, then attributes.
     */
    private void normalizeSignature(String qname, TextBuffer3 signature) {
        StringList2 attrNames = new StringList2();
        StringList2 attrValues = new StringList2();
        StringList2 nsPrefixes = new StringList2();
        StringList2 nsUris = new StringList2();
        StringList2 deletedPrefixes = new StringList2();
        StringList2 deletedUris = new StringList2();

        Element ei = handleCData();
        ei.getAttributeNames(attrNames);
        ei.getNamespaceNames(nsPrefixes);

        // Inherited namespace prefixes go into deletedPrefixes; each is resolved to its URI below.
        appendNamespaces(deletedPrefixes);

        for (int i = 0; i < deletedPrefixes.size(); i++) {
            deletedUris.add(resolveElement(deletedPrefixes.get(i), false));
            // An inherited prefix that the element declares itself is not written again.
            if (nsPrefixes.indexOf(deletedPrefixes.get(i)) >= 0) {
                // Blanking the prefix keeps both lists aligned by index, and appendAttributes
                // skips the blank entry.
                deletedPrefixes.set(i, "");
            }
        }

        TextBuffer3 sb = new TextBuffer3();
        for (int i = 0; i < attrNames.size(); i++) {
            sb.clear();
            if (ei.getAttribute(attrNames.get(i), sb)) {
                attrValues.add(sb.toString());
            } else {
                // An attribute with no readable value is written as an empty string so names and
                // values stay paired.
                attrValues.add("");
            }
        }
        for (int i = 0; i < nsPrefixes.size(); i++) {
            sb.clear();
            if (ei.getNamespace(nsPrefixes.get(i), sb)) {
                nsUris.add(sb.toString());
            } else {
                nsUris.add("");
            }
        }

        signature.append("<");
        signature.append(qname);

        appendAttributes(nsPrefixes, nsUris, signature);
        appendAttributes(deletedPrefixes, deletedUris, signature);
        appendAttributes(attrNames, attrValues, signature);

        signature.append(">");
    }

    private void appendAttributes(StringList2 names, StringList2 values, TextBuffer3 signature) {
        for (int i = 0; i < names.size(); i++) {
            // Empty names mark skipped entries.
            if (sameText(names.get(i), "")) {
                continue;
            }

            signature.append(" ");
            signature.append(names.get(i));
            signature.append("=\"");
            // Values are written as collected, between double quotes.
            signature.append(values.get(i));
            signature.append("\"");
        }
    }
}
