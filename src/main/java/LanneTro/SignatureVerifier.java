/*
 * Verifies XML signatures and, when the input object is a TokenSink, reports progress, log text
 * and results to it. verifySignature reads the input and lets SignatureFinder collect each
 * signature into references. For each signature, verifySignatureInfo loads it into the shared
 * XmlSignatureParser, fires the signature-info event, checks the reference digests with
 * DigestVerifier, and then checks the signature value over the canonicalized SignedInfo. reset
 * clears references, the HMAC key bytes and the parser state for reuse. Settings are read and
 * written by key through getConfigProperty.
 */
package LanneTro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Vector;

public class SignatureVerifier extends ProgressTransformBase
{
    private XmlSignatureParser context = new XmlSignatureParser();
    private ArgumentList references = new ArgumentList();
    private TextBuilder textBuilder = new TextBuilder();
    /**
     * Bytes used as the HMAC key when the signature method is HMAC-SHA1; when empty, there is no
     * key.
     */
    private ByteBufferWriter certificates = new ByteBufferWriter();
    /**
     * Set to 1 when verification starts and to 0 after it ends.
     */
    private int state;
    private int relationshipValue;
    /**
     * Replaced by the certificate of each signature that the parser reports as valid.
     */
    private CertificateInfo3 signerCert;
    private Vector events = new Vector();
    private boolean initialized;
    private TokenSink listener16 = null;

    public SignatureVerifier(Object in, Object out)
    {
        super(in, out);
        if (in instanceof TokenSink)
        {
            // Only a TokenSink input receives events; otherwise the event methods do nothing.
            listener16 = (TokenSink)in;
        }

        // A ConfigException from reset is discarded, so construction does not fail on it.
        try{
            reset();
        }catch(ConfigException e){}
        initialized = false;
    }

    public Vector getReferences()
    {
        return context.references;
    }

    public CertificateInfo3 getSignerCert()
    {
        return signerCert;
    }

    public void setSignerCert(CertificateInfo3 cert)
    {
        signerCert = cert;
    }

    @Override
    protected String getConfigProperty(ConfigEntry4 entry) throws ConfigException
    {
        // For each key, a key-only entry returns the current value, and an entry that carries a
        // value sets it. After a set, control falls through to return "".
        if (entry.matchesKey("SignatureID"))
        {
            if (entry.isKeyOnly())
                return getSignatureId();
            else
                setSignatureId(entry.getValue());
        }
        else if (entry.matchesKey("SignatureXML"))
        {
            if (entry.isKeyOnly())
                return getSignatureXml();
            else
                setSignatureXml(entry.getValue());
        }
        else if (entry.matchesKey("KeyInfoXML"))
        {
            if (entry.isKeyOnly())
                return context.verifier.keyInfoXml.getValue();
            else
                context.verifier.keyInfoXml.setValue(entry.getValue());
        }
        else if (entry.matchesKey("KeyName"))
        {
            if (entry.isKeyOnly())
                return context.verifier.keyName.getValue();
            else
                context.verifier.keyName.setValue(entry.getValue());
        }
        else if (entry.matchesKey("SignatureRelationship"))
        {
            if (entry.isKeyOnly())
                return relationshipValue + "";
            else
                relationshipValue = entry.getInt();
        }
        else if (entry.matchesKey("SignerCertCount") && entry.isKeyOnly())
        {
            return context.verifier.signerCerts.getCount() + "";
        }
        else if (entry.matchesKey("SignerCertEncoded") && entry.isKeyOnly())
        {
            int index = entry.getIndex();
            // An index outside 0 to count-1, such as 3 when two certificates are held, yields ""
            // rather than an error.
            if (index >= 0 && index < context.verifier.signerCerts.getCount())
                return context.verifier.signerCerts.getItem(index);
            else
                return "";
        }
        else
            return super.getConfigProperty(entry);

        return "";
    }

    @Override
    public void logEvent(int actual, String detail)
    {
        if (listener16 != null)
            listener16.onIndexedString(actual, detail);
    }

    public void flushToFile(String detail, boolean isValid)
    {
        if (listener16 != null)
        {
            listener16.onTextFlag(detail, isValid);
        }
    }

    @Override
    public void logMessage(String message)
    {
        if (listener16 != null)
            listener16.onText(message);
    }

    @Override
    public void reportProgress(long actual, int totalTime, int estimatedTime, boolean[] cancel)
    {
        if (listener16 != null)
        {
            listener16.onLongFlags(actual, totalTime, estimatedTime, cancel);
        }
    }

    public String getSignatureId()
    {
        return context.signatureId.getValue();
    }

    public String getSignatureXml()
    {
        return context.signatureNamespace.getValue();
    }

    public void setSignatureId(String value)
    {
        context.signatureId.setValue(value);
    }

    public void setSignatureXml(String value)
    {
        context.signatureNamespace.setValue(value);
    }

    @Override
    public void reset() throws ConfigException
    {
        super.reset();

        state = 1;
        relationshipValue = 0;
        // A helper field is still null if reset is reached from the superclass constructor before
        // the field initializers run, so each helper is created here when missing.
        if (context == null)
        {
            context = new XmlSignatureParser();
        }
        if (references == null)
        {
            references = new ArgumentList();
        }
        if (certificates == null)
        {
            certificates = new ByteBufferWriter();
        }
        if (textBuilder == null)
        {
            textBuilder = new TextBuilder();
        }
        references.clear();
        certificates.clear();
        setOutputMode(2);
        context.reset();
        context.setListener(this);
        textBuilder.setText("/");
    }

    public void verifySignature() throws ConfigException
    {
        state = 1;
        logInfo("Starting to verify signature(s).");
        logInputDetails();

        try
        {
            // The input text is loaded only when there is a stream or an input file, or when
            // readFromProgressEvent is set.
            if (inputStream != null || getXmlFiles().length() > 0 || readFromProgressEvent)
            {
                TextBuilder basePath = new TextBuilder();
                resolveBasePath(basePath);
                addOutputString(basePath.getText());
            }
            // Progress uses 0–45 for finding signatures and 50–95 for checking them.
            reportRangeFull(0, 100, 0, 0);
            verifyReferences();
            reportRangeFull(50, 95, 0, 0);

            for (int i = 0; i < references.size(); i++)
            {
                // Each signature gets an equal share of 50–95, computed with integer division.
                // With two signatures, the first gets 50–72 and the second 72–95.
                int startProgress = 50 + 45 * i / references.size();
                int endProgress = 50 + 45 * (i + 1) / references.size();

                logInfo(formatMessage("Verifying signature {0}:", i));
                setStartProgress(startProgress);
                setEndProgress(endProgress);
                verifySignatureInfo(references.getItem(i));
            }
            reportRangeFull(50, 95, 100, 0);
            reportRangeFull(0, 100, 100, 0);
        }
        finally
        {
            // Runs on failure too, so state returns to 0 and the collected log becomes the output
            // text.
            logInfo("Finished verify signature(s).");
            state = 0;
            setOutputText(getOutputLog());
            addOutputString("");
        }
    }

    private void verifyReferences()
    {
        SignatureFinder finder = new SignatureFinder();

        setStartProgress(5);
        setEndProgress(45);
        finder.setListener(this);
        finder.copyFrom(this);
        finder.findSignatureElements(references);
        // Finding no signature is error 606, which ends verifySignature before any signature is
        // checked.
        if (references.size() == 0)
        {
            throw new ConfigException(606, "Cannot find a valid signature in the XML document.");
        }
    }

    private void verifySignatureInfo(String reference)
    {
        // The caller's progress range is saved here and restored before the signature value check.
        int startProgress = getStartProgress(), endProgress = getEndProgress();
        boolean isValid;

        if (signerCert == null)
        {
            signerCert = new CertificateInfo3();
        }
        CertificateInfo3 cert = new CertificateInfo3();

        context.resetState(true);
        setOutputText("");
        context.signatureNamespace.setValue(reference);
        reportProgress(10, 0);
        context.verify(this, cert);
        reportProgress(30, 0);
        // signerCert keeps its earlier value when this signature is not valid. The value check
        // below therefore uses the certificate from the last valid signature.
        isValid = context.verifier.valid;
        if (isValid)
            signerCert = cert;

        logDebug("Firing SignatureInfo event.");
        flushToFile(getSignatureId(), isValid);
        logDebug("SignatureInfo event has returned. The current references are:");
        context.logReferences();

        // Digest checking gets the 35%–65% slice of this signature's range. For 50–72 that is
        // 57–64, because 22*35/100 is 7 and 22*65/100 is 14.
        setStartProgress(startProgress + (endProgress - startProgress) * 35 / 100);
        setEndProgress(startProgress + (endProgress - startProgress) * 65 / 100);
        verifyDigests();
        setStartProgress(startProgress);
        setEndProgress(endProgress);
        verifySignatureValue();
    }

    private void verifyDigests()
    {
        logInfo("Verifying digest value for all references.");
        DigestVerifier verifier = new DigestVerifier();
        verifier.setListener(this);
        verifier.copyFrom(this);
        verifier.verifyDigests(context, getPreserveWhitespace(), getNormalizeLineEndings());
        logInfo("Finished verifying digest value for all references.");
    }

    private void verifySignatureValue()
    {
        logInfo("Starting to verify signature value.");
        RsaVerifier rsaSigner = new RsaVerifier(null, new Object());
        DsaSignerStream dsaSigner = new DsaSignerStream(null, new Object());
        HashEngine macEncoder = new HashEngine(null, new Object());
        byte[] inBytes;
        byte[] sigBytes;
        TextBuilder builder = new TextBuilder();
        TransformPipe proc = new TransformPipe();
        int signatureAlgorithm; //0=RSA, 1=DSA, 2=HMAC
        int state = -1;

        reportProgress(70, 0);
        proc.setListener(this);
        // The signed bytes are the SignedInfo element after the canonicalization method named in
        // the signature is applied.
        proc.addTransform(context.canonicalizationMethod.getValue(), "SignedInfo", getPreserveWhitespace(), getNormalizeLineEndings(), context.inclusiveNamespaces.getValue());
        proc.process(context.signatureNamespace.getValue(), true);
        builder.setText(proc.getOutput());
        // The method is matched by substring. Anything other than RSA-SHA256, RSA-SHA1, DSA-SHA1
        // or HMAC-SHA1 is rejected with error 602.
        if (contains(context.signatureMethod.getValue(), "RSA-SHA256"))
        {
            rsaSigner.setHashAlgorithm(2); // SHA256
            signatureAlgorithm = 0;
        }
        else if (contains(context.signatureMethod.getValue(), "RSA-SHA1"))
        {
            rsaSigner.setHashAlgorithm(0); //SHA1
            signatureAlgorithm = 0;
        }
        else if (contains(context.signatureMethod.getValue(), "DSA-SHA1"))
        {
            dsaSigner.setHashAlgorithm(0); //SHA1
            signatureAlgorithm = 1;
        }
        else if (contains(context.signatureMethod.getValue(), "HMAC-SHA1"))
        {
            signatureAlgorithm = 2;
        }
        else
            throw new ConfigException(602, formatMessage("Signature algorithm '{0}' is not supported.", context.signatureMethod.getValue()));

        inBytes = StringUtil3.getBytes(builder.getText());
        sigBytes = StringUtil3.decodeBase64(context.signatureValue.getValue());
        // RSA and DSA need a signer certificate with content, while HMAC uses the key bytes in
        // certificates instead.
        if ((signatureAlgorithm == 0 || signatureAlgorithm == 1) && !hasAnyContent(signerCert)) //RSA, DSA
        {
            throw new ConfigException(611, "Failed to parse certificate: KeyInfo does not contain X509Data " +
                "or KeyValue.");
        }
        if (signatureAlgorithm == 0) //RSA
        {
            rsaSigner.setCertificate(signerCert);
            rsaSigner.setSignature(sigBytes);
            rsaSigner.setData(inBytes);
            if (!rsaSigner.verify())
                throw new ConfigException(604, "Failed to verify signature using SignerCert.");
        }
        else if (signatureAlgorithm == 1)//DSA
        {
            dsaSigner.setCertificate(signerCert);
            dsaSigner.setSignature(sigBytes);
            dsaSigner.setData(inBytes);
            if (!dsaSigner.verify())
                throw new ConfigException(604, "Failed to verify signature using SignerCert.");
        }
        else //HMAC
        {
            macEncoder.setFinalizing(false);
            macEncoder.setAlgorithm(11); //SHA1
            macEncoder.addData(inBytes);
            if (certificates.size() > 0)
            {
                byte[] newBytes = certificates.toByteArray();
                macEncoder.addKey(newBytes);
            }
            else
                throw new ConfigException(604, "Failed to verify signature: no HMAC key is available.");
            // The MAC over the canonical SignedInfo bytes is compared with the decoded
            // SignatureValue by MessageDigest.isEqual, whose run time does not depend on where the
            // bytes differ.
            macEncoder.hashStream();
            inBytes = macEncoder.digest();
            if (!MessageDigest.isEqual(inBytes, sigBytes))
            {
                throw new ConfigException(604, "Failed to verify signature.");
            }
        }
        logInfo("Finished verifying signature value.");
        reportProgress(90, 0);
    }

    /**
     * Reads the whole input, from the stream or else the input file, into out, so that each pass
     * over the document can parse it again as text.
     */
    private void resolveBasePath(TextBuilder out)
    {
        InputStream in = null;
        try
        {
            if (inputStream != null)
                in = inputStream;
            else if (getXmlFiles().length() > 0)
                in = new FileInputStream(getXmlFiles());
            // With neither a stream nor an input file, out is left unchanged.
            if (in != null)
                out.setText(new String(in.readAllBytes(), getEncoding()));
        }
        catch (IOException e)
        {
            throw new ConfigException(e, 303, "Could not read XML input: " + ConfigException.messageOf(e));
        }
        finally
        {
            // Only the file opened here is closed; the caller's stream stays open.
            if (in != null && in != inputStream)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
