/*
 * Computes digests for the references of a parsed XML signature by streaming the document through
 * the NamespaceStack parser. Each reference writes itself into the channel, process drives
 * parsing, and every text event is fed to each reference still collecting. calculateDigests then
 * checks the results against the digest values the references held before. verifyDigests only
 * checks that each digest was produced. Both store signedInfo for the event handlers to read.
 */
package GardeZa;

class ReferenceDigester extends NamespaceStack
{
    private XmlSignatureParser signedInfo;
    private StringList digestBuffer;
    
    public ReferenceDigester() {
        super(null, new Object());
        this.digestBuffer = new StringList();
    }
    
    public void calculateDigests(final XmlSignatureParser signedInfo, final boolean canonical, final boolean andStore) {
        this.signedInfo = signedInfo;
        // Cleared first so that entry j holds the old digest of reference j for this call only.
        this.digestBuffer.clear();
        for (int i = 0; i < this.signedInfo.references.size(); ++i) {
            final SignatureReference reference = this.signedInfo.references.get(i);
            this.digestBuffer.add(reference.getDigestValue());
            // The value is emptied before parsing, so an empty value afterwards means no matching
            // input reached the reference.
            reference.setDigestValue("");
            reference.writeSignature(this.getChannel(), true, canonical, andStore);
        }
        this.setProgress(0, 0);
        this.process();
        this.setProgress(100, 0);
        final ByteBuffer2 expected = new ByteBuffer2();
        for (int j = 0; j < this.signedInfo.references.size(); ++j) {
            final SignatureReference reference = this.signedInfo.references.get(j);
            // References reporting isReady are skipped and never compared.
            if (!reference.isReady()) {
                expected.setText(this.digestBuffer.get(j));
                if (!expected.textEquals(reference.getDigestValue())) {
                    final ByteBuffer2 message = new ByteBuffer2();
                    // An empty computed digest is reported as the element not being found; any
                    // other difference is reported as a mismatch showing both values.
                    if (this.lengthOf(reference.getDigestValue()) == 0) {
                        message.setText("Cannot find XMLElement \"{1}\" with URI \"{0}\".");
                        message.replace("{0}", reference.getId());
                        message.replace("{1}", reference.getUri());
                    }
                    else {
                        message.setText("Failed to match digest value for the reference with URI \"{0}\": Expected \"{1}\" but was \"{2}\".");
                        message.replace("{0}", reference.getId());
                        message.replace("{1}", expected.getText());
                        message.replace("{2}", reference.getDigestValue());
                    }
                    this.logError(this.formatMessage("Error matching digest {0} value:", j));
                    this.logError(message.getText());
                    // Both messages are logged before the error is thrown with code 603.
                    throw new CodedException2(603, message.getText());
                }
            }
        }
    }
    
    public void verifyDigests(final XmlSignatureParser signedInfo, final boolean canonical, final boolean andStore) {
        this.signedInfo = signedInfo;
        for (int i = 0; i < this.signedInfo.references.size(); ++i) {
            final SignatureReference reference = this.signedInfo.references.get(i);
            reference.setDigestValue("");
            // Passes false where calculateDigests passes true.
            reference.writeSignature(this.getChannel(), false, canonical, andStore);
        }
        this.setProgress(0, 0);
        this.process();
        this.setProgress(100, 0);
        final ByteBuffer2 empty = new ByteBuffer2();
        for (int j = 0; j < this.signedInfo.references.size(); ++j) {
            final SignatureReference reference = this.signedInfo.references.get(j);
            // Only references still not ready whose digest is still empty fail; no earlier value
            // is compared here.
            if (!reference.isReady() && empty.textEquals(reference.getDigestValue())) {
                final ByteBuffer2 message = new ByteBuffer2();
                message.setText("Failed to calculate digest value: Cannot find XMLElement \"{1}\" with URI \"{0}\".");
                message.replace("{0}", reference.getId());
                message.replace("{1}", reference.getUri());
                throw new CodedException2(603, message.getText());
            }
        }
    }
    
    @Override
    protected void handleEvent(final int n, final String s, final String s2, final String s3, final String s4) {
        final byte[] bytes = ByteUtil2.toBytes(s);
        // Progress grows by the byte length of each event's text, as given by ByteUtil2.toBytes.
        this.addProgress((long) bytes.length, 0);
        for (int i = 0; i < this.signedInfo.references.size(); ++i) {
            final SignatureReference reference = this.signedInfo.references.get(i);
            if (!reference.isReady()) {
                reference.addReference(s, false);
            }
        }
    }
    
    @Override
    protected void finishParsing() {
        for (int i = 0; i < this.signedInfo.references.size(); ++i) {
            final SignatureReference reference = this.signedInfo.references.get(i);
            if (!reference.isReady()) {
                // Each unfinished reference receives a last empty chunk with the flag set to true
                // before the base class finishes.
                reference.addReference("", true);
            }
        }
        super.finishParsing();
    }
}
