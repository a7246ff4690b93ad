package GardeZa;

/**
 * Extends an XML processor pipe so that the text for its last processor is hashed instead of
 * passed on. setProcessorInput feeds that text to a digest engine and counts its bytes.
 * resetProcessorInput finishes the digest and stores it as Base64 text in output. toAlgorithmCode
 * has to choose the algorithm before any input arrives. At log level 3 the last processor's text
 * is also kept, so dump can log it along with each processor's input.
 */
class HashingPipe extends XmlPipe
{
    private Buffer algorithmName;
    private Buffer outputBuffer;
    /**
     * The engine is used only as a hash: its output is disabled, and setAlgorithm chooses the
     * digest.
     */
    private AesCbcCipher digestEngine;
    /**
     * Total bytes hashed since construction or since the last setByteCount.
     */
    private long byteCount;
    
    public HashingPipe() {
        this.algorithmName = new Buffer();
        this.outputBuffer = new Buffer();
        (this.digestEngine = new AesCbcCipher(null, new Object())).setOutputEnabled(false);
        this.byteCount = 0L;
    }
    
    public void toAlgorithmCode(final String algorithm) {
        this.algorithmName.set(algorithm);
        // SHA1, SHA256 and SHA512 map to engine codes 0, 2 and 4. Any other name, including a
        // differently cased one if matches is exact, throws with code 602.
        if (this.algorithmName.matches("SHA1")) {
            this.digestEngine.setAlgorithm(0);
        }
        else if (this.algorithmName.matches("SHA256")) {
            this.digestEngine.setAlgorithm(2);
        }
        else {
            if (!this.algorithmName.matches("SHA512")) {
                final Buffer sb = new Buffer();
                sb.set("The hash algorithm '{0}' is not supported.");
                sb.replace("{0}", algorithm);
                throw new CryptoException4(602, sb.toText());
            }
            this.digestEngine.setAlgorithm(4);
        }
    }
    
    public void setByteCount(final long value) {
        this.byteCount = value;
    }
    
    public long getByteCount() {
        return this.byteCount;
    }
    
    @Override
    public void setProcessorInput(final int seq, final String xml) {
        // Only input for the last position is diverted into the digest. Earlier positions go
        // through the parent pipe unchanged.
        if (seq == this.size() - 1) {
            this.appendText(xml);
            final byte[] bytes = ByteUtil2.getBytes(xml);
            this.byteCount += bytes.length;
            this.digestEngine.processData(bytes, false);
        }
        else {
            super.setProcessorInput(seq, xml);
        }
    }
    
    @Override
    public void resetProcessorInput(final int seq) {
        if (seq == this.size() - 1) {
            // An empty final call closes the digest, and the resulting hash bytes are stored as
            // Base64 text in output.
            this.digestEngine.processData(new byte[0], true);
            this.output.set(ByteUtil2.bytesToString(ByteUtil2.encodeBase64(this.digestEngine.getResult(), false)));
        }
        else {
            super.resetProcessorInput(seq);
        }
    }
    
    @Override
    protected void dump() {
        if (this.getLog() == null) {
            return;
        }
        this.logInfo(this.formatText("The digest method of the pipe is {0}.", this.algorithmName.toText()));
        this.logInfo(this.formatNumber("There are {0} XML processors.", this.processors.size()));
        for (int i = 0; i < this.processors.size(); ++i) {
            final NamespaceStack writer = (NamespaceStack)this.processors.get(i);
            this.logInfo(this.formatNumber("Input for processor {0}:", i));
            this.logInfo(writer.getErrorFile());
            // Each processor's logged input is cleared after it is written, and outputBuffer is
            // cleared at the end, so the next dump shows only new text.
            writer.setErrorFile("");
        }
        this.logVerbose("Output for the last processor:");
        this.logVerbose(this.outputBuffer.toText());
        this.logInfo("The digest value of the pipe:");
        this.logInfo(this.output.toText());
        this.outputBuffer.clear();
    }
    
    private void appendText(final String xml) {
        // Text is kept only when a log exists and its level is 3. Otherwise outputBuffer stays
        // empty and dump logs nothing for it.
        if (this.getLog() == null || this.getLog().getLevel() != 3) {
            return;
        }
        this.outputBuffer.append(xml);
    }
}
