/*
 * Holds six text settings (base URI, reference URI, canonicalization method, digest method,
 * signature method, key info) and drives a DigestPipe from them. writeSignature resets the pipe
 * and passes it the canonicalization method. It then splits the signature method and key info on
 * commas into a transform list and parameters, adds a transform or processor for each entry, and
 * finally appends C14N. addReference feeds input to the pipe and may copy its output into the
 * digest method.
 */
package LanneTro;

/**
 * <code>XmlSignatureBuilder</code> is a helper class for creating the Resource digest.
 */
public class XmlSignatureBuilder implements Cloneable {
    private TextBuilder             baseUri;
    private TextBuilder             referenceUri;
    private TextBuilder             canonicalizationMethod;       //算法
    private TextBuilder             digestMethod;                 //摘要
    private TextBuilder             signatureMethod;              //签名
    private TextBuilder             keyInfo;
    /**
     * Each builder owns its own pipe. clone creates a new one instead of sharing it.
     */
    private DigestPipe         digestPipe;
    private boolean                    initialized;

    public void writeSignature(ProgressListener listener, boolean orderBySink, boolean autoDelete, boolean insertionOrder) {
        ArgumentList methods = new ArgumentList();
        ArgumentList params = new ArgumentList();
        // The pipe is reset and its byte count zeroed so transforms from an earlier call do not
        // carry over.
        digestPipe.reset();
        digestPipe.setListener(listener);
        digestPipe.setByteCount(0);
        digestPipe.algorithmCode(this.getCanonicalizationMethod());
        // params is indexed by the same i as methods, so the i-th key-info item is the parameter
        // for the i-th method.
        digestPipe.tokenizeInto(this.getSignatureMethod(), ",", methods);
        digestPipe.tokenizeKeepEmpty(this.getKeyInfo(), ",", params);
        boolean digestAdded = false;

        for (int i = 0; i < methods.size(); i++) {
            // An ENVELOPED entry adds no transform. It only adds a "Signature" processor with
            // argument 1, and only when orderBySink is true.
            if (AlgorithmUriMapper.contains("ENVELOPED", methods.getItem(i))) {
                if (orderBySink)
                    digestPipe.addProcessor("Signature", 1);
            } else {
                // Records that at least one non-enveloped transform was added.
                digestAdded = true;
                digestPipe.addTransform(
                    methods.getItem(i),
                    this.getBaseUri(), autoDelete, insertionOrder, params.getItem(i)
                );
            }
        }
        // A C14N transform with empty base URI and parameter is appended after all listed methods
        // on every call.
        digestPipe.addTransform("C14N", "", autoDelete, insertionOrder, "");
        // When every listed method was ENVELOPED, or the list was empty, the base URI is added as
        // a processor with argument 0 instead.
        if (!digestAdded)
            digestPipe.addProcessor(this.getBaseUri(), 0);
    }

    public XmlSignatureBuilder(final String baseUri, final String referenceUri,
            final String canonicalizationMethod, final String digestMethod, final String signatureMethod) {
        this.baseUri = new TextBuilder();
        this.referenceUri = new TextBuilder();
        this.canonicalizationMethod = new TextBuilder();
        this.digestMethod = new TextBuilder();
        this.signatureMethod = new TextBuilder();
        this.keyInfo = new TextBuilder();
        this.digestPipe = new DigestPipe();
        // reset fills in defaults first, then the arguments overwrite five settings. Key info
        // stays cleared.
        this.reset();
        this.baseUri.setText(baseUri);
        this.referenceUri.setText(referenceUri);
        this.canonicalizationMethod.setText(canonicalizationMethod);
        this.digestMethod.setText(digestMethod);
        this.signatureMethod.setText(signatureMethod);
    }

    public XmlSignatureBuilder() {
        this.baseUri = new TextBuilder();
        this.referenceUri = new TextBuilder();
        this.canonicalizationMethod = new TextBuilder();
        this.digestMethod = new TextBuilder();
        this.signatureMethod = new TextBuilder();
        this.keyInfo = new TextBuilder();
        this.digestPipe = new DigestPipe();
        this.reset();
    }

    public void reset() {
        // Defaults are base URI "/", canonicalization method "SHA1" and signature method "C14N";
        // the reference URI, digest method and key info are cleared.
        this.baseUri.setText("/");
        this.referenceUri.clear();
        this.canonicalizationMethod.setText("SHA1");
        this.digestMethod.clear();
        this.signatureMethod.setText("C14N");
        this.keyInfo.clear();
        this.initialized = false;
    }

    public void addReference(final String s, final boolean setDigest) {
        // Input always reaches the pipe. The digest method changes only when setDigest is true and
        // the pipe reports a positive byte count; otherwise it keeps its earlier value.
        digestPipe.setInput(s, setDigest);
        if (setDigest && digestPipe.getByteCount() > 0) {
            this.setDigestMethod(digestPipe.getOutput());
        }
    }

    public String getBaseUri() {
        return this.baseUri.getText();
    }

    public String getReferenceUri() {
        return this.referenceUri.getText();
    }

    public String getCanonicalizationMethod() {
        return this.canonicalizationMethod.getText();
    }

    public String getDigestMethod() {
        return this.digestMethod.getText();
    }

    public String getSignatureMethod() {
        return this.signatureMethod.getText();
    }

    public String getKeyInfo() {
        return this.keyInfo.getText();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setBaseUri(final String s) {
        this.baseUri.setText(s);
    }

    public void setReferenceUri(final String s) {
        this.referenceUri.setText(s);
    }

    public void setCanonicalizationMethod(final String s) {
        this.canonicalizationMethod.setText(s);
    }

    public void setDigestMethod(final String s) {
        this.digestMethod.setText(s);
    }

    public void setSignatureMethod(final String s) {
        this.signatureMethod.setText(s);
    }

    public void setKeyInfo(final String s) {
        this.keyInfo.setText(s);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets the six settings in its own TextBuilders and a fresh DigestPipe. Pipe
        // state and initialized (false after reset) are not carried over.
        XmlSignatureBuilder copied = new XmlSignatureBuilder(this.baseUri.getText(),
                this.referenceUri.getText(), this.canonicalizationMethod.getText(),
                this.digestMethod.getText(), this.signatureMethod.getText());

        copied.setKeyInfo(this.getKeyInfo());

        return copied;
    }

    /**
     * True when the reference URI names a scheme, as "http://host/doc" does; an element id, which
     * cannot hold a colon, is relative.
     */
    public boolean isAbsoluteUri() {
        // A colon at index 0 does not count, so ":abc" is relative, while any later colon, as in
        // "a/b:c", makes the URI absolute.
        return this.referenceUri.getText().indexOf(':') > 0;
    }
}
