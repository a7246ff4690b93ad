/*
 * Signs, verifies or parses a compact JSON Web Signature. Input comes from a caller stream, a file
 * or the in-memory content, and output goes to a caller stream, a file or the in-memory output.
 * Each public operation opens the streams, reads the whole input, works on the shared ComponentSet
 * (header, payload and trailer) and closes the streams in a finally block. Signing encodes the
 * header and payload into a signing input, fills the trailer by HMAC, RSA or ECDSA according to
 * the header's algorithm id, and writes header, payload and trailer joined by dots. Verifying and
 * parsing split the text into parts, rebuild the header from its JSON members and write the
 * decoded payload; verifying also checks the trailer first. Reset clears the per-run data and
 * credentials but keeps the caller's stream references and the configuration properties.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * JWS task.
 *
 *
 * @see MimeConstants
 */
public class JwsTask extends MimeConstants {
    /**
     * Holds the header, payload and trailer that sign, verify and parse all fill in place; reset
     * empties it through resetAll.
     */
    private ComponentSet jws = new ComponentSet();
    /**
     * Used as input only when neither an input stream nor an input file is set.
     */
    private TextBuffer3 content = new TextBuffer3();
    /**
     * Filled by closeStreams from an internally created ByteArrayOutputStream, so getOutput has
     * data only after a run that wrote to memory.
     */
    private TextBuffer3 output = new TextBuffer3();
    private TextBuffer3 inputFile = new TextBuffer3();
    private TextBuffer3 outputFile = new TextBuffer3();
    /**
     * Raw key as the caller gave it; before use, sign and verify pass it through
     * CodecUtil.applyEncoding with keyEncoding, and the length check applies to the encoded
     * result.
     */
    private TextBuffer key = new TextBuffer();
    private boolean overwrite;
    /**
     * The caller's expected algorithm id, kept apart from the header so verification can compare
     * it with what parsing wrote into the header.
     */
    private int algorithm;
    private CertificateRecord certificate = null;
    /**
     * Extra headers added by addHeader are attached to the header before signing; parseHeader
     * clears this vector and refills it with the members it reads.
     */
    private Vector headers = new Vector();
    private long inputLength;
    private long processedLength;
    /**
     * Decide for the current run whether closeStreams closes each stream. They are true for
     * streams this class opened, and otherwise copied from the matching After flag.
     */
    private boolean closeInput = false;
    private boolean closeOutput = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Apply only to streams the caller supplied; both default to true.
     */
    private boolean closeInputAfter = true;
    private boolean closeOutputAfter = true;
    protected MessageLogger listener = null;
    private int keyEncoding;
    private int serializationMethod;
    private boolean strictValidation;

    /**
     * Creates JwsTask object.
     */
    public JwsTask(Object value1, Object value2) {
        // value2 goes to the MimeConstants base. value1 is kept as the logger only if it
        // implements MessageLogger; otherwise every logging method does nothing.
        super(value2);
        if (value1 instanceof MessageLogger) {
            this.listener = (MessageLogger)value1;
        }
        // resetState leaves serializationMethod, keyEncoding and strictValidation untouched, so
        // their defaults are set separately after it.
        resetState();
        this.serializationMethod = 0;
        this.keyEncoding = 0;
        this.strictValidation = false;
    }

    /**
     * Sets Raw binary or text content.
     *
     * @param data byte array of input data.
     */
    public void setContent(byte[] data) {
        this.content.assignBytes(data);
    }

    /**
     * Gets Raw binary or text content.
     *
     * @return byte array of content data.
     */
    public byte[] getContent() {
        return this.content.toBytes();
    }

    /**
     * Gets the input file path.
     *
     * @return input file path.
     */
    public String getInputFile() {
        return inputFile.getText();
    }

    /**
     * Sets an input file path.
     *
     * @param value input file path.
     */
    public void setInputFile(String value) {
        this.inputFile.setText(value);
    }

    /**
     * Gets the output file path.
     *
     * @return output file path.
     */
    public String getOutputFile() {
        return this.outputFile.getText();
    }

    /**
     * Sets an output file path.
     *
     * @param value output file path.
     */
    public void setOutputFile(String value) {
        this.outputFile.setText(value);
    }

    /**
     * Gets the output data.
     *
     * @return output data.
     */
    public byte[] getOutput() {
        return this.output.toBytes();
    }


    /**
     * Gets the key ID ("kid") value of the JWS header.
     *
     * @return key ID header value.
     */
    public String getAlgorithmName() {
        return jws.header.getKid();
    }

    /**
     * Sets the key ID ("kid") value of the JWS header.
     *
     * @param value key ID header value.
     */
    public void setAlgorithmName(String value) {
        jws.header.setKid(value);
    }

    /**
     * Gets JWS algorithm id.
     *
     * @return JWS algorithm id.
     */
    public int getAlgorithmId() {
        return jws.header.getAlgorithmId();
    }

    /**
     * Sets JWS algorithm id.
     *
     * @param value JWS algorithm id.
     */
    public void setAlgorithmId(int value) {
        // Stored both here, for comparison during verification, and in the header, which signJws
        // reads to choose the algorithm.
        this.algorithm = value;
        jws.header.setAlgorithmId(value);
    }

    /**
     * Gets the key.
     *
     * @return key bytes.
     */
    public byte[] getKey() {
        return this.key.toBytes();
    }

    /**
     * Sets the key.
     *
     * @param value key bytes.
     */
    public void setKey(byte[] value) {
        this.key.assignBytes(value);
    }

    /**
     * Gets true is output file can be overwritten, otherwise false.
     *
     * @return emit overwrite output file.
     */
    public boolean isOverwrite() {
        return this.overwrite;
    }

    /**
     * Sets true is output file can be overwritten, otherwise false.
     *
     * @param value emit overwrite output file.
     */
    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    /**
     * Gets the header collection.
     *
     * @return header collection.
     */
    public Vector getHeaders() {
        // Returns the live vector, so caller changes affect the next sign; parsing a header
        // replaces its contents.
        return this.headers;
    }

    /**
     *sets the signer certificate for RSA, ECDSA.
     *
     * @param value sender certificate.
     */
    public void setCertificate(CertificateRecord value) {
        this.certificate = value;
    }

    /**
     *gets the signer certificate for RSA, ECDSA.
     *
     * @return sender certificate.
     */
    public CertificateRecord getCertificate() {
        return this.certificate;
    }

    /**
     * Reset JwsTask state.
     */
    public void reset() {
        resetState();
    }

    /**
     * sign JWS data.
     */
    public void sign() {
        signData();
    }

    /**
     * Verifies JWS data.
     */
    public void verify() {
        verifyData();
    }

    /**
     * Parses JWS data.
     */
    public void parse() {
        parseData();
    }

    /**
     * Adds a header.
     *
     * @param name header name.
     * @param value header value.
     * @param type header type.
     */
    public void addHeader(String name, String value, int type) {
        JoseHeader2.addHeader(headers, name, value, type);
    }

    /**
     * Sets the InputStream of raw data.
     *
     * @param target the InputStream.
     */
    public void setInputStream(InputStream target) {
        this.inputStream = target;
    }

    /**
     * Sets the OutputStream of raw data.
     *
     * @param target the OutputStream.
     */
    public void setOutputStream(OutputStream target) {
        this.outputStream = target;
    }

    /**
     * Get/Set JWS task configuration property.
     * <p>Properties handled here:
     * <ul>
     * <li>SerializationMethod - serialized format of the JWS object, 0 is compact (default 0). </li>
     * <li>StrictValidation - when True, verification fails if the algorithm in the header differs from the AlgorithmId property (default False). </li>
     * <li>RawHeader - current raw header (read only). </li>
     * <li>CloseInputStreamAfterProcess - specifies whether the input stream is closed after processing (default True). </li>
     * <li>CloseOutputStreamAfterProcess - specifies whether the output stream is closed after processing (default True). </li>
     * <li>KeyEncoding - encoding of the symmetric HMAC key (Key property) (default 0). </li>
     * </ul>
     * Other entries are passed to the base class.
     *
     * @param entry the configuration identifier.
     *
     * @return property value
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 entry) throws PgpException {

        // For each handled key, a valueless entry reads the property as text. An entry with a
        // value stores it and then falls through to return an empty string.
        if (entry.matchesKey("SerializationMethod")) {
            if (entry.isValueless())
                return "" + serializationMethod;

            serializationMethod = entry.asInt();
        } else if (entry.matchesKey("StrictValidation")) {
            if (entry.isValueless())
                return "" + strictValidation;

            strictValidation = entry.asBoolean();
        } else if (entry.matchesKey("RawHeader") && entry.isValueless()) {
            return "" + jws.header.toString();
        } else if (entry.matchesKey("CloseInputStreamAfterProcess")) {
            if (entry.isValueless())
                return "" + this.closeInputAfter;

            this.closeInputAfter = entry.asBoolean();
        } else if (entry.matchesKey("CloseOutputStreamAfterProcess")) {
            if (entry.isValueless())
                return "" + this.closeOutputAfter;

            this.closeOutputAfter = entry.asBoolean();
        } else if (entry.matchesKey("KeyEncoding")) {
            if (entry.isValueless())
                return "" + this.keyEncoding;

            this.keyEncoding = entry.asInt();


        }else {
            // Keys not handled here, including RawHeader with a value, are resolved by the
            // MimeConstants base.
            return super.getConfigProperty(entry);
        }
        return "";
    }

    /**
     * Clears per-run data, key, certificate and headers. It keeps inputStream, outputStream, both
     * After flags, keyEncoding, serializationMethod and strictValidation.
     */
    private void resetState() throws PgpException {
        content.clear();
        output.clear();
        inputFile.clear();
        outputFile.clear();
        jws.resetAll();
        key.clear();
        headers.clear();
        algorithm = 0;
        overwrite = false;
        inputLength = 0;
        processedLength = 0;
        closeInput = false;
        closeOutput = false;
        certificate = null;
    }

    private void openStreams() {
        this.processedLength = 0;
        this.inputLength = 0;

        // Checked before any stream is opened, so a refused run leaves nothing open. It applies
        // only when this class would create the output file itself; a caller-supplied output
        // stream skips the check.
        if ((outputStream == null) && (outputFile.length() > 0) && !this.overwrite && CodecUtil.fileExists(outputFile.getText()))
            throw new PgpException(207, "OutputFile already exists and Overwrite is False.");

        this.closeOutput = false;
        this.closeInput = false;

        // A stream opened here is always closed after the run, while a caller's stream is closed
        // only when closeInputAfter is true.
        if (inputStream == null) {
            closeInput = true;
            if (inputFile.length() > 0) {
                try {
                    inputStream = new FileInputStream(inputFile.getText());
                } catch (FileNotFoundException ex) {
                    throw new PgpException(305, "An I/O exception has occurred: " + PgpException.describe(ex));
                }
            }
            else {
                // With no input file, the in-memory content is read; empty content yields an empty
                // stream.
                inputStream = new ByteArrayInputStream(content.toBytes());
            }
        }
        else {
            this.closeInput = this.closeInputAfter;
        }

        try {
            // available() gives only the bytes readable without blocking; -1 records that it
            // failed.
            inputLength = inputStream.available();
        } catch (IOException ex) {
            this.inputLength = -1;
        }

        if (outputStream == null) {
            this.closeOutput = true;


            if (outputFile.length() > 0) {
                try {
                    outputStream = new FileOutputStream(outputFile.getText());
                } catch (FileNotFoundException ex) {
                    // The input stream may already be open at this point, so it is closed before
                    // the error is thrown.
                    closeStreams();
                    throw new PgpException(306, "An I/O exception has occurred: " + PgpException.describe(ex));
                }

            }
            else {
                outputStream = new ByteArrayOutputStream();
            }
        }
        else {
            this.closeOutput = this.closeOutputAfter;
        }

    }

    /**
     * Each stream it closes is set to null. A stream left open stays set, and the next openStreams
     * treats it as a caller-supplied stream.
     */
    private void closeStreams() {
        try {
            if (closeInput && (inputStream != null)) {
                inputStream.close();
                inputStream = null;
            }

            if (closeOutput && (outputStream != null)) {
                // Only a memory stream feeds getOutput; file and caller streams leave output as it
                // was.
                if (outputStream instanceof ByteArrayOutputStream)
                    output.assignBytes(((ByteArrayOutputStream)outputStream).toByteArray());

                outputStream.close();
                outputStream = null;
            }
        } catch (IOException ex) {
            throw new PgpException(304, "Error writing data.");
        }
    }


    //region ProcessData

    private void signData() {
        this.openStreams();
        try {
            // Cleared first so that no payload bytes from an earlier run remain before the new
            // input is pumped in.
            jws.payload.clear();
            StreamUtil.pumpStream(this.inputStream, jws.payload);

            // Must run before serialize, which writes the trailer that signing fills.
            this.signJws(jws);
            this.serialize(jws);
        } finally {
            this.closeStreams();
        }
    }

    private void verifyData() {
        this.openStreams();
        try {
            // The whole serialized value is read into memory as text before any parsing starts.
            TextBuffer3 buffer = new TextBuffer3();
            StreamUtil.pumpStream(this.inputStream, buffer);

            deserialize(buffer.getText(), jws);

            verifySignature(jws);

            // Reached only if verifySignature did not throw, so the payload is written only after
            // a successful check.
            writeOutput();
        } finally {
            this.closeStreams();
        }
    }


    private void parseData() {
        this.openStreams();
        try {
            TextBuffer3 buffer = new TextBuffer3();
            StreamUtil.pumpStream(this.inputStream, buffer);

            deserialize(buffer.getText(), jws);

            // Parsing writes the payload without checking any signature.
            writeOutput();
        } finally {
            this.closeStreams();
        }
    }

    //endregion

    //region Sign

    private void signJws(ComponentSet jws) {
        // Set before any branch encodes the header into the signing input.
        jws.header.setExtraHeaders(headers);

        if (jws.header.isHmac()) {
            // An empty key throws 203. The minimum length is checked later in setHmacKey on the
            // bytes after applyEncoding.
            if (key.length() <= 0) {
                throw new PgpException(203, "Key must be specified.");
            }

            TextBuffer result = new TextBuffer();
            CodecUtil.applyEncoding(key, keyEncoding, result);

            setHmacKey(result.toBytes(), jws);
        }
        else if (jws.header.isEcdsa()) {
            // With publicKey false, loadCertificate throws 205 both when the certificate cannot be
            // copied and when isComplete reports true.
            EccKeyParams2 signer = loadCertificate(certificate, false);
            if (signer.isComplete()) {
                throw new PgpException(205, "Certificate must be specified.");
            }

            signEcdsa(signer, jws);
        }
        else if (jws.header.isRsa()) {
            // RSA signing needs a certificate that reports a private key; a null certificate also
            // throws 205.
            if ((certificate == null) || !certificate.hasPrivateKey()) {
                throw new PgpException(205, "Certificate must be specified.");
            }

            signRsa(certificate, jws);
        }
        else if (!jws.header.isNone()) {
            throw new PgpException(206, "Unsupported JWS algorithm.");
        }
    }

    //endregion

    //region Verify

    private void verifySignature(ComponentSet jws) {

        int alg = 0;
        boolean verified;

        // With StrictValidation on, a mismatch throws 202 before any key or certificate is
        // examined. For example, a header id of 1 with a caller algorithm of 0 fails here.
        if (strictValidation && (jws.header.getAlgorithmId() != algorithm))
            throw new PgpException(202, "Failed to verify signature: invalid Algorithm.");

        if (jws.header.isHmac()) {
            if (key.length() > 0) {
                TextBuffer result = new TextBuffer();
                CodecUtil.applyEncoding(key, keyEncoding, result);

                verified = verifyHmac(result.toBytes(), jws);
            }
            else {
                throw new PgpException(203, "Key must be specified.");
            }
        }
        else if (jws.header.isEcdsa()) {
            // Verification needs only a non-null certificate. loadCertificate is called with
            // publicKey true, so isComplete is not checked.
            if (hasCertificate()) {

                EccKeyParams2 key = loadCertificate(certificate, true);
                verified = verifyEcdsa(key, jws);
            }
            else {
                throw new PgpException(205, "Certificate (or SignerCert) must be specified.");
            }

        }
        else if (jws.header.isRsa()) {
            if (hasCertificate()) {
                verified = verifyRsa(certificate, jws);
            }
            else {
                throw new PgpException(205, "Certificate (or SignerCert) must be specified.");
            }
        }
        else if (jws.header.isNone()) {
            // For none, success rests only on the parsed id equalling the caller's algorithm id;
            // there is no cryptographic check.
            verified = (jws.header.getAlgorithmId() == algorithm);
        }
        else {
            throw new PgpException(206, "Unsupported JWS algorithm.");
        }

        if (!verified)
            throw new PgpException(202, "Failed to verify signature.");

    }

    //endregion

    //region Serialize / Deserialize

    private void serialize(ComponentSet jws) {
        TextBuffer3 temp = new TextBuffer3();
        // Only method 0 writes output: the encoded header, the encoded payload and the encoded
        // trailer, joined by dots. Any other method throws 206 before anything is written.
        if (serializationMethod == 0) {
            jws.header.encodeTo(temp);

            temp.append('.');
            CodecUtil.compressTo(jws.payload.toBytes(), 0, jws.payload.length(), temp);

            temp.append('.');
            CodecUtil.compressTo(jws.trailer.toBytes(), 0, jws.trailer.length(), temp);

            try {
                outputStream.write(temp.toBytes(), 0, temp.length());
            } catch (IOException ex) {
                throw new PgpException(ex, 208, "Error writing data.");
            }
        }
        else {
            throw new PgpException(206, "JSON Serialization is not supported.");
        }
    }

    private void deserialize(String input, ComponentSet jws) {

        // Input whose measured length is zero or less is rejected with 201 before it is split.
        if (measureLength(input) <= 0) {
            throw new PgpException(201, "Invalid serialized JWS value.");
        }

        DataList list = new DataList();
        StreamUtil.forEachToken(input, list);
        int parts = list.count();

        // Two or three parts select the compact form. The trailer is cleared in both cases and
        // filled only from a third part, so for "h.p" the trailer stays empty.
        if ((parts == 2) || (parts == 3)) {
            this.serializationMethod = 0;
            this.parseHeader(list.get(0), jws.header);

            jws.payload.clear();
            CodecUtil.decompressStringTo(list.get(1), jws.payload);

            jws.trailer.clear();
            if (list.count() == 3) {
                CodecUtil.decompressStringTo(list.get(2), jws.trailer);
            }
        }
        else {
            // Any other part count is tried as strict JSON. A parse failure becomes 201, and valid
            // JSON still ends in 206 after the method is recorded as 1.
            StreamingJsonWriter parser = new StreamingJsonWriter(this, this);
            parser.setStrict(true);
            parser.setText(input);

            try {
                parser.processInput();
            } catch (PgpException ex) {
                throw new PgpException(201, "Invalid serialized JWS value.");
            }

            this.serializationMethod = 1;
            throw new PgpException(206, "JSON deserialize is not supported.");
        }
    }

    private void parseHeader(String compactHeader, SigningAlgorithm header) {
        TextBuffer3 buffer = new TextBuffer3();

        // Cleared so headers lists only the members of this header.
        this.headers.clear();
        header.reset();
        header.setPayload(compactHeader);

        CodecUtil.decompressStringTo(compactHeader, buffer);

        // Members are walked by 1-based index: /json/[1] selects the first, then ../[n] moves to
        // the next sibling until isValid returns false.
        int rindex = 1;
        TextBuffer3 path = new TextBuffer3();

        StreamingJsonWriter writer = new StreamingJsonWriter(null, new Object());
        writer.setText(buffer.getText());
        writer.setStrict(true);
        writer.setOptions(1);
        writer.setShowComplex(true);
        writer.processInput();

        path.setText("/json/[1]");

        boolean isValid = writer.isValid(path.getText());
        while (isValid) {
            TextBuffer3 name = new TextBuffer3();
            // At the current path, getCurrentValue supplies the member name and getErrorText its
            // value.
            name.setText(writer.getCurrentValue());
            String value = writer.getErrorText();
            int level = writer.getLevel();

            // Every member is recorded and reported to the listener before its name is matched,
            // including an alg member that then throws.
            JoseHeader2.addHeader(this.headers, name.getText(), value, level);
            notifyDetail(name.getText(), value, level);

            if (name.equalsText("alg")) {
                header.setAlgorithmName(value);

                // An alg value that leaves isNone true throws 206, with that value in the message.
                if (header.isNone()) {
                    TextBuffer3 msg = new TextBuffer3();
                    msg.append("Unsupported algorithm ");
                    msg.append(value);

                    throw new PgpException(206, msg.getText());
                }
            } else if (name.equalsText("cty")) {
                header.setContentType(value);
            } else if (name.equalsText("crit")) {
                header.setCritical(value);
            } else if (name.equalsText("jwk")) {
                header.setJwk(value);
            } else if (name.equalsText("jku")) {
                header.setJku(value);
            } else if (name.equalsText("kid")) {
                header.setKid(value);
            } else if (name.equalsText("typ")) {
                header.setType(value);
            } else if (name.equalsText("x5c")) {
                header.setX5c(value);
            } else if (name.equalsText("x5t")) {
                header.setX5t(value);
            } else if (name.equalsText("x5t#S256")) {
                header.setX5tS256(value);
            } else if (name.equalsText("x5u")) {
                header.setX5u(value);
            } else {
                // Names not matched above are kept in the header's own extra list together with
                // their level.
                header.addHeader(name.getText(), value, level);
            }

            rindex++;
            path.setText("../[");
            path.append(rindex);
            path.append(']');
            isValid = writer.isValid(path.getText());
        }

        // After all members are read, reports the header's kid and algorithm name to the listener.
        notifyMessage(header.getKid(), header.getAlgorithmName());
    }

    private void writeOutput() {
        try {
            // Writes the payload decoded by deserialize, not the serialized input.
            outputStream.write(jws.payload.toBytes(), 0, jws.payload.length());
        } catch (IOException ex) {
            throw new PgpException(ex, 208, "Error writing data.");
        }
    }

    //endregion

    private boolean hasCertificate() {
        return (this.certificate != null);

    }





    //region JWS Operations

    private static void appendSigningInput(ComponentSet jws, TextBuffer3 output) {
        // Produces the encoded header, a dot and the encoded payload. HMAC, RSA and ECDSA all sign
        // and verify exactly these bytes.
        jws.header.encodeTo(output);
        output.append('.');
        CodecUtil.compressTo(jws.payload.toBytes(), 0, jws.payload.length(), output);
    }


    //region HMAC_SHA

    private static byte[] computeHmac(ComponentSet jws, byte[] key) {
        TextBuffer3 temp = new TextBuffer3();
        appendSigningInput(jws, temp);

        // algorithm ids 0 and 1 select the 256- and 384-bit variants, any other the 512-bit one
        int alg = jws.header.getAlgorithmId();
        HashEngine2 hash = new HashEngine2(null, new Object());
        if (alg == 0) {
            hash.setAlgorithm(13);
        } else if (alg == 1) {
            hash.setAlgorithm(14);
        } else {
            hash.setAlgorithm(15);
        }

        hash.setCompleted(false);
        hash.setInput(key);
        return hash.update(temp.toBytes(), true);
    }


    private static void setHmacKey(byte[] key, ComponentSet jws) {
        int minLength;

        // Id 0 needs 32 bytes and id 1 needs 48; any other id needs 64. For example, a 40-byte key
        // with id 1 throws 204 with "at least 384 bits".
        int alg = jws.header.getAlgorithmId();

        if (alg == 0) {
            minLength = 32;
        } else if (alg == 1) {
            minLength = 48;
        } else {
            minLength = 64;
        }

        if (key.length < minLength) {
            TextBuffer3 error = new TextBuffer3();
            error.append("The Key length must be at least ");
            error.append(minLength * 8);
            error.append(" bits.");

            throw new PgpException(204, error.getText());
        }

        // The trailer is set only after the length check passes.
        byte[] mac = computeHmac(jws, key);
        jws.trailer.assignBytes(mac);
    }

    private static boolean verifyHmac(byte[] key, ComponentSet jws) {
        // If the header has critical members it does not understand, verification fails before any
        // MAC is computed; the RSA and ECDSA paths do the same.
        if (!jws.header.criticalHeadersUnderstood()) {
            return false;
        }

        byte[] mac = computeHmac(jws, key);
        // Succeeds only when the stored trailer equals the recomputed MAC byte for byte.
        return jws.trailer.equalsBytes(mac);
    }

    //endregion


    // Sets padding mode and hash for the RSA-based algorithm ids 3-5 and 9-11.
    private static void configureRsa(RsaVerifier rsa, int algorithm) {

        rsa.setPrehashed(false);

        // Ids 3-5 and 9-11 use hash ids 2, 3 and 4 in the same order and differ only in the PSS
        // flag; any other id throws 206.
        switch (algorithm) {
            case 3:
                rsa.setUsePss(false);
                rsa.setHashAlgorithm(2);
                break;
            case 4:
                rsa.setUsePss(false);
                rsa.setHashAlgorithm(3);
                break;
            case 5:
                rsa.setUsePss(false);
                rsa.setHashAlgorithm(4);
                break;
            case 9:
                rsa.setUsePss(true);
                rsa.setHashAlgorithm(2);
                break;
            case 10:
                rsa.setUsePss(true);
                rsa.setHashAlgorithm(3);
                break;
            case 11:
                rsa.setUsePss(true);
                rsa.setHashAlgorithm(4);
                break;
            default:
                throw new PgpException(206, "Unsupported Algorithm. Should not happen.");
        }
    }

    private static void signRsa(CertificateRecord sender, ComponentSet jws) {
        TextBuffer3 temp = new TextBuffer3();
        appendSigningInput(jws, temp);

        RsaVerifier rsa = new RsaVerifier(null, new Object());

        rsa.setSigningCertificate(sender);
        configureRsa(rsa, jws.header.getAlgorithmId());
        rsa.setInputData(temp.toBytes());

        // Signing uses the private key of the signing certificate; the resulting signature becomes
        // the trailer.
        rsa.sign();

        jws.trailer.assignBytes(rsa.getSignature());
    }

    private static boolean verifyRsa(CertificateRecord signer, ComponentSet jws) {
        if (!jws.header.criticalHeadersUnderstood()) {
            return false;
        }

        TextBuffer3 temp = new TextBuffer3();
        appendSigningInput(jws, temp);

        RsaVerifier rsa = new RsaVerifier(null, new Object());

        rsa.setVerifyingCertificate(signer);
        configureRsa(rsa, jws.header.getAlgorithmId());
        rsa.setInputData(temp.toBytes());
        // The trailer parsed from the third part is the signature checked; a two-part input leaves
        // it empty.
        rsa.setSignature(jws.trailer.toBytes());

        return rsa.verify();
    }

    private static EccKeyParams2 loadCertificate(CertificateRecord sender, boolean publicKey) {

        EccKeyParams2 key = null;

        try {
            // Any PgpException while copying becomes a uniform 205; other exception types pass
            // through unchanged.
            key = StreamUtil.copyToBuffer(sender);
        } catch (PgpException ex) {
            throw new PgpException(205, "Missing or invalid certificate.");
        }

        if (!publicKey && key.isComplete()) {
            throw new PgpException(205, "Certificate must have private key.");
        }

        return key;
    }

    private static void configureEcdsa(EcOperation ec, int algorithm) {

        ec.setPrehashed(false);

        // Ids 6, 7 and 8 pair curve indexes 0, 1 and 2 with hash ids 2, 3 and 4.
        switch (algorithm) {
            case 6:
                ec.setCurveIndex(0);
                ec.setHashId(2);
                break;
            case 7:
                ec.setCurveIndex(1);
                ec.setHashId(3);
                break;
            case 8:
                ec.setCurveIndex(2);
                ec.setHashId(4);
                break;
            default:
                throw new PgpException(206, "Unsupported Algorithm. Should not happen.");
        }
    }

    private static void signEcdsa(EccKeyParams2 sender, ComponentSet jws) {


        TextBuffer3 temp = new TextBuffer3();
        appendSigningInput(jws, temp);

        EcOperation ec = new EcOperation(null, new Object());

        configureEcdsa(ec, jws.header.getAlgorithmId());

        // Signing uses the key parameters that loadCertificate produced with publicKey false.
        ec.setSenderKey(sender);
        ec.setInputData(temp.toBytes());
        ec.signData();

        jws.trailer.assignBytes(ec.getSignature());
    }

    private static boolean verifyEcdsa(EccKeyParams2 signer, ComponentSet jws) {
        if (!jws.header.criticalHeadersUnderstood()) {
            return false;
        }

        TextBuffer3 temp = new TextBuffer3();
        appendSigningInput(jws, temp);

        EcOperation ec = new EcOperation(null, new Object());

        configureEcdsa(ec, jws.header.getAlgorithmId());

        ec.setSignerKey(signer);
        ec.setInputData(temp.toBytes());

        ec.setSignature(jws.trailer.toBytes());

        return ec.verifySignature();
    }

    //endregion

    //region Log

    @Override
    public void logEvent(int id, String text) {
        // Event codes reach the listener only when the constructor was given a MessageLogger;
        // otherwise they are dropped.
        if (this.listener != null) {
            this.listener.logCode(id, text);
        }
    }

    public void notifyMessage(String name, String value) {
        if (listener != null) {
            // Called by parseHeader with the kid and the algorithm name once every member has been
            // read.
            listener.logInfo(name, value);
        }
    }

    public void notifyDetail(String name, String value, int level) {
        if (listener != null) {
            // Called once for each header member, with its name, value and nesting level.
            listener.logAt(name, value, level);
        }
    }

    //endregion

    /**
     * Set by the wrapper while it applies its defaults.
     */
    public boolean initializing = false;

    /**
     * StrictValidation: when true, verification fails if the algorithm in the header differs from
     * the AlgorithmId property.
     */
    public void setStrict(boolean value) {
        // Writes the same field as the StrictValidation property, so either route changes the
        // check made in verifySignature.
        this.strictValidation = value;
    }
}
