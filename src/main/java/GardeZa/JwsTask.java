/*
 * Signs, verifies and deserializes JWS messages in compact form. Each of sign, verify and
 * deserialize first opens streams (a caller stream, a named input or output file, or an in-memory
 * buffer), then reads the whole input into the shared token. Signing builds header, payload and
 * signature into a dotted string and writes it out. Verifying and deserializing split that string,
 * load header values into the token's algorithm, the headers vector and possibly the certificate,
 * and write back only the payload. Verify also checks the signature. The finally step closes owned
 * streams and copies in-memory output into the bytes returned by getOutputBytes.
 */
package GardeZa;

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
 * The <b>JWS</b> task signs, verifies and deserializes JWS messages in
 * compact serialization.
 * <p>
 * Configuration options
 * <ul>
 * <li><b>SerializationMethod</b> indicates the serialization format
 * (only compact serialization is supported.)</li>
 * <li><b>StrictValidation</b> indicates whether to fail verification if the
 * algorithm of the message differs from the configured Algorithm.</li>
 * <li><b>ValidateCertChain</b> indicates whether to check the chain of the
 * certificate found in the x5c header.</li>
 * <li><b>RawHeader</b> returns the JWS header.</li>
 * <li><b>CloseInputStreamAfterProcess</b> indicates whether to close the input
 * stream.</li>
 * <li><b>CloseOutputStreamAfterProcess</b> indicates whether to close the
 * output stream.</li>
 * <li><b>KeyEncoding</b> specifies how the value of the Key property should
 * be interpreted.</li>
 * <li><b>AddRootCertificate</b> adds a root certificate.</li>
 * </ul>
 */
public class JwsTask extends SecurityConfig {

    /**
     * Holds the algorithm/header object, the raw payload and the signature bytes for the message
     * being processed; it is reused across calls and cleared by resetState.
     */
    private JwsToken token = new JwsToken();

    /**
     * inputBytes feeds an in-memory input stream when no stream or input file is set; outputBytes
     * receives what an in-memory output stream held once streams are closed.
     */
    private ByteBuffer2 inputBytes = new ByteBuffer2();
    private ByteBuffer2 outputBytes = new ByteBuffer2();
    /**
     * A non-empty inputFile or outputFile makes openStreams use a file instead of memory; key
     * holds the HMAC key still in the encoding chosen by keyEncoding.
     */
    private ByteBuffer2 inputFile = new ByteBuffer2();
    private ByteBuffer2 outputFile = new ByteBuffer2();
    private ByteBuffer2 key = new ByteBuffer2();

    /**
     * When detached is true, openStreams skips the check that refuses an existing output file.
     */
    private boolean detached;
    /**
     * The algorithm id set by the caller, kept apart from the token because parseHeaders resets
     * the token's algorithm to the one named in the message; verifySignature compares the two.
     */
    private int algorithm;

    //per gestire i certificati...
    private CertificateWrapper certificate = null;
    /**
     * True only while certificate was created from an x5c header, so that the next parsed message
     * drops it instead of reusing it.
     */
    private boolean certificateFromHeader = false;
    /**
     * Headers to add when signing; after parsing it instead holds every header entry read from the
     * message.
     */
    private Vector headers = new Vector();

    /**
     * inputLength is set from available() and is -1 if that call fails; bytesRead is only zeroed
     * here.
     */
    private long inputLength;
    private long bytesRead;
    /**
     * Whether closeStreams may close the stream; it is true for streams built here, otherwise it
     * follows the matching close-after-process option.
     */
    private boolean ownsInput = false;
    private boolean ownsOutput = false;
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Both are read only when a caller supplies its own stream.
     */
    private boolean closeInputAfterProcess = true;
    private boolean closeOutputAfterProcess = true;

    /**
     * Receives error, status and detail events; null when the constructor got an object that is
     * not a JwsListener, in which case events are dropped.
     */
    protected JwsListener listener = null;

    /**
     * keyEncoding chooses how the key bytes are decoded; serializationMethod 0 means compact, and
     * writeCompact rejects any other value.
     */
    private int keyEncoding;
    private int serializationMethod;
    private boolean strictValidation;
    private boolean validateCertChain;


    /**
     * Creates a new <code>JwsTask</code> object.
     *
     * @param listener Object that implements JwsListener to receive error
     *  and status notifications.
     * @param config configuration object passed to the base class.
     */
    public JwsTask(Object listener, Object config) {
        // The base class gets the config object before any field defaults are applied here.
        super(config);
        if (listener instanceof JwsListener)
            this.listener = (JwsListener) listener;
        // resetState runs before the option defaults are set, and it never touches those options.
        resetState();
        this.serializationMethod = 0;
        this.keyEncoding = 0;
        this.strictValidation = false;
        this.validateCertChain = true;
    }

    /**
     * The bytes are stored in a ByteBuffer2; openStreams reads them only if no input stream and no
     * input file name are set.
     */
    public void setInputBytes(byte[] bytes) { this.inputBytes.setBytes(bytes); }
    public byte[] getInputBytes() { return this.inputBytes.getBytes(); }

    public String getInputFile() { return this.inputFile.getString(); }
    public void setInputFile(String value) { this.inputFile.setString(value); }

    public String getOutputFile() { return this.outputFile.getString(); }
    public void setOutputFile(String value) { this.outputFile.setString(value); }

    /**
     * Filled by closeStreams, and only when output went to a ByteArrayOutputStream owned by this
     * object.
     */
    public byte[] getOutputBytes() { return this.outputBytes.getBytes(); }

    /**
     * Reads and writes the key id of the token's algorithm, not an entry of the headers vector.
     */
    public String getHeader() { return this.token.algorithm.getKeyId(); }
    public void setHeader(String value) { this.token.algorithm.setKeyId(value); }

    /**
     * Returns the token's id, so after verify or deserialize it gives the message's algorithm
     * rather than the value last set.
     */
    public int getAlgorithm() { return this.token.algorithm.getAlgorithmId(); }
    /**
     * Sets both the field and the token. The field survives parseHeaders, which lets strict
     * validation and the none case compare against it.
     */
    public void setAlgorithm(int value) {
        this.algorithm = value;
        this.token.algorithm.setAlgorithmId(value);
    }

    public byte[] getKey() { return this.key.getBytes(); }
    public void setKey(byte[] value) { this.key.setBytes(value); }

    public boolean isDetached() { return this.detached; }
    public void setDetached(boolean value) { this.detached = value; }

    public boolean isValidateCertChain() { return this.validateCertChain; }
    public void setValidateCertChain(boolean value) {
        this.validateCertChain = value;
    }

    /**
     * The live vector is returned, so caller changes are seen by the next sign.
     */
    public Vector getHeaders() { return this.headers; }

    /**
     * Passes the value to the token's algorithm as a trusted certificate; AddRootCertificate
     * routes here as well.
     */
    public void setRootCertificate(String value) {
        this.token.algorithm.addTrustedCertificate(value);
    }
    /**
     * Clearing the header flag stops parseHeaders from discarding a certificate the caller
     * supplied.
     */
    public void setCertificate(CertificateWrapper value) {
        this.certificate = value;
        this.certificateFromHeader = false;
    }
    public CertificateWrapper getCertificate() { return this.certificate; }

    /**
     * Resets the current object state.
     */
    public void reset() { resetState(); }

    /**
     * Digitally signs a message.
     */
    public void sign() { doSign(); }

    /**
     * Verifies a message's digital signature.
     */
    public void verify() { doVerify(); }

    /**
     * Deserializes a signed message.
     */
    public void deserialize() { doDeserialize(); }

    /**
     * Appends a JWS header parameter.
     *
     * @param name header parameter to be added.
     * @param value value to be used for the specified attribute.
     * @param valueType value type.
     */
    public void addHeader(String name, String value, int valueType) {
        // Entries go into the headers vector, which applySignature hands to the algorithm at sign
        // time; parsing a message clears them.
        HeaderBase.addHeaderEntry(
                this.headers, name, value, valueType);
    }

    /**
     * Initializes the input stream from which to read original data bytes.
     */
    public void setInput(InputStream value) { this.input = value; }

    /**
     * Initializes the output stream to which data bytes are written.
     */
    public void setOutput(OutputStream value) { this.output = value; }

    /**
     * Inherited method.
     * @param option the current option to be handled.
     */
    @Override
    protected String handleConfigProperty(KeyValueOption option)
            throws CodedException2 {
        // Each recognised option returns its current value as text on a query and returns "" after
        // a set; unrecognised names go to the base class.
        if (option.nameIs("SerializationMethod")) {
            if (option.isQuery())
                return ""+this.serializationMethod;
            this.serializationMethod = option.getInt();
        }
        else if (option.nameIs("StrictValidation")) {
            if (option.isQuery())
                return ""+this.strictValidation;
            this.strictValidation = option.getBoolean();
        }
        else if (option.nameIs("ValidateCertChain")) {
            if (option.isQuery())
                return ""+this.isValidateCertChain();
            this.setValidateCertChain(option.getBoolean());
        }
        else if (option.nameIs("RawHeader") && option.isQuery()) {
            // RawHeader is query-only; an attempt to set it does not match here and falls to the
            // base class.
            return ""+token.algorithm.toString();
        }
        else if (option.nameIs("CloseInputStreamAfterProcess")) {
            if (option.isQuery())
                return ""+closeInputAfterProcess;
            this.closeInputAfterProcess = option.getBoolean();
        }
        else if (option.nameIs("CloseOutputStreamAfterProcess")) {
            if (option.isQuery())
                return ""+closeOutputAfterProcess;
            this.closeOutputAfterProcess = option.getBoolean();
        }
        else if (option.nameIs("KeyEncoding")) {
            if (option.isQuery())
                return ""+keyEncoding;
            this.keyEncoding = option.getInt();
        }
        else if (!option.isQuery() && option.nameIs("AddRootCertificate")) {
            this.setRootCertificate(option.getString());
        }
        else
             return super.handleConfigProperty(option);
        return "";
    }

    /**
     * Clears buffers, token, headers and per-run counters. It does not touch the stream fields,
     * the close-after-process flags, certificateFromHeader or the configured options.
     */
    private void resetState() throws CodedException2 {
        inputBytes.clear();
        outputBytes.clear();
        inputFile.clear();
        outputFile.clear();
        token.reset();
        key.clear();
        headers.clear();

        algorithm = 0;
        detached = false;
        inputLength = 0;
        bytesRead = 0;
        ownsInput = false;
        ownsOutput = false;
        certificate = null;
    }

    /**
     * Must run before any read or write, since the process methods use input and output without
     * null checks.
     */
    private void openStreams() {
        bytesRead = 0;
        inputLength = 0;
        // The output file is refused if it already exists, but only when output would go to that
        // file and detached is false; this check fails with code 207 before any stream is opened.
        if (output == null && outputFile.length() > 0 && !detached) {
            if (CodecUtil2.fileExists(outputFile.getString()))
                throw new CodedException2(207, "OutputFile already exists"
                        + " and Overwrite is False.");
        }

        // Ownership is worked out again on every call, because streams from an earlier run may
        // still be held in the fields.
        ownsOutput = false;
        ownsInput = false;

        if (input == null) {
            ownsInput = true;
            // A file name takes precedence over inputBytes; an empty name falls back to the byte
            // array, which may be empty.
            if(inputFile.length() > 0 ) {
                try {
                      input = new FileInputStream(inputFile.getString());
                }
                catch (FileNotFoundException e) {
                    throw new CodedException2(305, "An I/O exception has occurred: "
                            + CodedException2.messageOf(e));
                }
            }
            else {
                input = new ByteArrayInputStream(inputBytes.getBytes());
            }
        }
        else {
            // A caller's stream is closed afterwards only if CloseInputStreamAfterProcess is true.
            ownsInput = closeInputAfterProcess;
        }

        try {
            // available() is a hint and not the full length; an IOException is kept as -1 instead
            // of failing the run.
            inputLength = input.available();
        }
        catch (IOException e) {
            inputLength = -1;
        }

        if (output == null) {
            ownsOutput = true;
            if (outputFile.length() > 0)
            {
                try {
                    output = new FileOutputStream(outputFile.getString());
                }
                catch (FileNotFoundException e) {
                    // The input is already open at this point, so it is closed before the
                    // exception leaves this method.
                    closeStreams();
                    throw new CodedException2(306, "An I/O exception has occurred: "
                            + CodedException2.messageOf(e));
                }
            }
            else
            {
                output = new ByteArrayOutputStream();
            }
        }
        else {
            // A caller's output stream is closed only if CloseOutputStreamAfterProcess is true.
            ownsOutput = closeOutputAfterProcess;
        }

    }

    /**
     * Owned streams are set to null so the next run creates new ones; streams not owned stay in
     * the fields and are reused by later calls.
     */
    private void closeStreams() {
        try {
            if (ownsInput && input != null) {
                input.close();
                input = null;
            }
            if (ownsOutput && output != null) {
                // The bytes are copied before close, so getOutputBytes has the result even though
                // the stream is dropped.
                if (output instanceof ByteArrayOutputStream) {
                    outputBytes.setBytes(((ByteArrayOutputStream) output).toByteArray());
                }
                output.close();
                output = null;
            }
        }
        catch (IOException e) {
            // Any close failure, on input or output, is reported as code 304.
            throw new CodedException2(304, "Error writing data.");
        }
    }

    /**
     * The whole input becomes the payload; the signature is computed over it, and then header,
     * payload and signature are written. closeStreams runs even if signing throws.
     */
    private void doSign() {
        openStreams();
        try {

            // The payload is cleared first because readAll appends to the buffer.
            token.payload.clear();
            EncryptionWriter.readAll(this.input, token.payload);
            applySignature(token);
            writeCompact(token); //and signed...

        }
        finally {
            closeStreams();
        }
    }

    /**
     * The input must hold the serialized token as text; only the payload is written, and only
     * after the signature check passes.
     */
    private void doVerify() {
        openStreams();
        try {

            ByteBuffer2 buf = new ByteBuffer2();
            EncryptionWriter.readAll(this.input, buf);
            parseCompact(buf.getString(), token);
            verifySignature(token);
            writeOutput();

        }
        finally {
            closeStreams();
        }
    }

    /**
     * Same as doVerify except there is no signature check, so the payload of an unverified message
     * is written out.
     */
    private void doDeserialize() {
        openStreams();
        try {

            ByteBuffer2 buf = new ByteBuffer2();
            EncryptionWriter.readAll(this.input, buf);
            parseCompact(buf.getString(), token);
            writeOutput();

        }
        finally {
            closeStreams();
        }
    }

    /**
     * Chooses the signing path from the algorithm's family; for none, no signature is computed.
     */
    private void applySignature(JwsToken token)
    {
        // Extra headers are attached before any signing input is built, so the signature covers
        // them.
        token.algorithm.setExtraHeaders(headers);

        //perform signature here
        if (token.algorithm.isHmac()) {
            // The key is decoded per KeyEncoding into a fresh buffer, and setHmacSignature then
            // enforces a minimum length.
            if (key.length() <= 0)
                throw new CodedException2(203, "Key must be specified.");
            ByteBuffer2 keyBuff = new ByteBuffer2();
            CodecUtil2.transcodeDecode(key, keyEncoding, keyBuff);
            setHmacSignature(keyBuff.getBytes(), token);
        }
        else if (token.algorithm.isEcdsa()) {
            // With false, loadCertificate throws 205 when the loaded key has no private part.
            EccParameters ecdsa = loadCertificate(certificate, false);
            if (ecdsa.lacksPrivateKey())
                throw new CodedException2(205, "Certificate must be specified.");
            signEcdsa(ecdsa, token);
        }
        else if (token.algorithm.isRsa()) {
            // RSA signs with the certificate itself, which must be set and have a private key.
            if (certificate == null || !certificate.hasPrivateKey())
                throw new CodedException2(205, "Certificate must be specified.");
            signRsa(certificate, token);
        }
        else if (!token.algorithm.isNone()) {
            throw new CodedException2(206, "Unsupported JWS algorithm.");
        }
    }

    /**
     * Throws code 202 unless the signature checks out; it returns normally only on success.
     */
    private void verifySignature(JwsToken token)
    {
        // StrictValidation rejects a message whose algorithm differs from the one set through
        // setAlgorithm, whatever its signature.
        if (strictValidation && token.algorithm.getAlgorithmId() != algorithm)
            throw new CodedException2(202, "Failed to verify signature: invalid Algorithm.");

        boolean verified = false;
        if (token.algorithm.isHmac()) {
            if (key.length() <= 0)
                throw new CodedException2(203, "Key must be specified.");
            ByteBuffer2 keyBuff = new ByteBuffer2();
            CodecUtil2.transcodeDecode(key, keyEncoding, keyBuff);
            verified = verifyHmac(keyBuff.getBytes(), token);
        }
        else if (token.algorithm.isEcdsa()) {
            // The certificate may have come from the message's own x5c header if the caller did
            // not set one.
            if (!hasCertificate())
                throw new CodedException2(205, "Certificate (or SignerCert) must be specified.");
            // With true, loadCertificate skips its private-key check, so a certificate holding
            // only a public key works here.
            verified = verifyEcdsa(loadCertificate(
                    certificate, true), token);
        }
        else if (token.algorithm.isRsa()) {
            if (!hasCertificate())
                throw new CodedException2(205, "Certificate (or SignerCert) must be specified.");
            verified = verifyRsa(certificate, token);
        }
        else if (token.algorithm.isNone()) {
            // An unsigned message passes only if none was also the configured algorithm.
            verified = (token.algorithm.getAlgorithmId() == algorithm);
        }
        else {
            throw new CodedException2(206, "Unsupported JWS algorithm.");
        }

        if (!verified)
            throw new CodedException2(202, "Failed to verify signature.");

    }

    /**
     * Writes header, '.', encoded payload, '.', encoded signature as one write call; its first two
     * parts match what appendSigningInput signs.
     */
    private void writeCompact(JwsToken token) {
        ByteBuffer2 buf = new ByteBuffer2();
        if (serializationMethod == 0) { //compact
            /*BASE64URL(UTF8(JWS Protected Header)) || '.' ||
                    BASE64URL(JWS Payload) || '.' ||
                    BASE64URL(JWS Signature)*/
            token.algorithm.serializeTo(buf);
            buf.appendChar('.');
            CodecUtil2.writeCompressedRange(token.payload.getBytes(), 0,
                    token.payload.length(), buf);
            buf.appendChar('.');
            CodecUtil2.writeCompressedRange(token.signature.getBytes(), 0,
                    token.signature.length(), buf);
            try {
                output.write(buf.getBytes(), 0, buf.length());
            }
            catch (IOException e) {
                throw new CodedException2(e, 208, "Error writing data.");
            }
        }
        else {
            // This also happens after a failed JSON parse, because parseCompact sets
            // serializationMethod to 1 and that value stays set.
            throw new CodedException2(206, "JSON Serialization is not supported.");
        }
    }

    /**
     * Splits the text on its compact separators. Two or three parts fill the token, and any other
     * count is tried as JSON, which ends in an exception either way.
     */
    private void parseCompact(String txt, JwsToken token) {

        // Input whose safeLength is zero or less is rejected with 201 before splitting.
        if ( safeLength(txt) <= 0)
            throw new CodedException2(201, "Invalid serialized JWS value.");

        StringList compactParts = new StringList();
        EncryptionWriter.splitCompact(txt, compactParts);
        // With two parts the signature stays empty. Example: "h.p" gives a header h, a payload
        // decoded from p and no signature, which verify can accept only for the none algorithm.
        if (compactParts.size() == 2 || compactParts.size() == 3) {
            //compact serialization (signature part is optional)
            serializationMethod = 0;
            parseHeaders(compactParts.get(0), token.algorithm);
            token.payload.clear();
            CodecUtil2.writeCompressedString(compactParts.get(1), token.payload);
            token.signature.clear();
            if (compactParts.size() == 3) {
                CodecUtil2.writeCompressedString(compactParts.get(2), token.signature);
            }
        }
        else {
            //may be either general or flattened JWS json value
            JsonStreamWriter jsonReader = new JsonStreamWriter(this, this);
            jsonReader.setCacheContent(true);
            jsonReader.setPropertyName(txt);
            try {
                jsonReader.readInputFile();
            }
            catch (CodedException2 e) {
                throw new CodedException2(201, "Invalid serialized JWS value.");
            }
            serializationMethod = 1;
            //JSON Serialization is currently not supported
            throw new CodedException2(206, "JSON deserialize is not supported.");
        }
    }

    /**
     * Rebuilds the token's algorithm and the headers vector from the encoded header, one top-level
     * JSON member at a time, giving each member to the listener and to the matching algorithm
     * setter.
     */
    private void parseHeaders(String header, JwtAlgorithm alg) {

        ByteBuffer2 buf = new ByteBuffer2();
        // Entries from an earlier message or from addHeader are cleared, so afterwards getHeaders
        // shows only this message's header.
        headers.clear();
        // A certificate taken from an earlier message's x5c is dropped; one set by the caller is
        // kept.
        if (certificateFromHeader) {
            certificate = null;
            certificateFromHeader = false;
        }
        alg.reset();
        // The algorithm is reset before the encoded header is stored on it, so no field from a
        // previous message survives.
        alg.setPayload(header);

        // The header part is decoded into JSON text before the reader parses it.
        CodecUtil2.writeCompressedString(header, buf); //header -> JSON text
        int i = 1;
        ByteBuffer2 path = new ByteBuffer2();
        //buf should be a JsonObject...
        JsonStreamWriter reader = new JsonStreamWriter(null, new Object());
        reader.setPropertyName(buf.getString());
        reader.setCacheContent(true);
        reader.setDepth(1);
        reader.setFireEvents(true);
        reader.readInputFile();
        // Members are visited by index: the first is at "/json/[1]" and later ones at "../[i]".
        // Example: with two members, [1] and [2] are handled, [3] is not found and the loop stops.
        path.setString("/json/[1]");
        while (reader.hasOption(path.getString())) {
            //build header from json value
            ByteBuffer2 name = new ByteBuffer2();
            // The member name comes from getCurrentPath, the value from getErrorMessage and the
            // type code from getStackDepth.
            name.setString(reader.getCurrentPath());
            String value = reader.getErrorMessage();
            int dataType = reader.getStackDepth();
            HeaderBase.addHeaderEntry(headers, name.getString(), value, dataType);
            notifyDetail(name.getString(), value, dataType);

            //and pass also to JWS object
            if (name.textEquals("alg")) {
                alg.setAlgorithmName(value);
                // An alg the algorithm object cannot map stops parsing with 206, naming the value.
                if (alg.isInvalid()) {
                    ByteBuffer2 err = new ByteBuffer2();
                    err.append("Unsupported algorithm ");
                    err.append(value);
                    throw new CodedException2(206, err.getString());
                }
            }
            else if (name.textEquals("cty")) {
                alg.setContentType(value);
            }
            else if (name.textEquals("crit")) {
                alg.setCritical(value);
            }
            else if (name.textEquals("jwk")) {
                alg.setJwk(value);
            }
            else if (name.textEquals("jku")) {
                alg.setJku(value);
            }
            else if (name.textEquals("kid")) {
                alg.setKeyId(value);
            }
            else if (name.textEquals("typ")) {
                alg.setType(value);
            }
            else if (name.textEquals("x5c")) {
                // The chain is parsed from the reader at its current position, with chain checking
                // as ValidateCertChain says.
                alg.parseCertificateChain(reader,
                        validateCertChain);
                alg.setX5c(value);
                String xcert = alg.getCertificateChain().get(0);
                // The first chain entry is used only when no certificate is set, and it is flagged
                // so the next parse discards it.
                if ( safeLength(xcert) > 0 && certificate == null) {
                    certificate = new CertificateWrapper(
                            7,
                            xcert,
                            "", "*");
                    certificateFromHeader = true;
                }
            }
            else if (name.textEquals("x5t")) {
                alg.setX5t(value);
            }
            else if (name.textEquals("x5t#S256")) {
                alg.setX5tS256(value);
            }
            else if (name.textEquals("x5u")) {
                alg.setX5u(value);
            }
            else {
                //pass to implementers
                alg.addHeader(name.getString(), value, dataType);
            }
            i++;
            //set path to indexer for next option
            path.setString("../[");
            path.appendInt(i);
            path.appendChar(']');
        }

        // After the loop the listener gets the key id and the algorithm name.
        this.notifyStatus(alg.getKeyId(),
                alg.getAlgorithmName());

    }

    /**
     * Writes only the raw payload bytes, with no header or signature.
     */
    private void writeOutput() {
        try {
            output.write(token.payload.getBytes(), 0, token.payload.length());
        }
        catch (IOException e) {
            throw new CodedException2(e, 208, "Error writing data.");
        }
    }

    /**
     * Returns true if a certificate has been set.
     */
    private boolean hasCertificate() {
        return (certificate != null);
    }

    /**
     * Builds the signed input: the serialized header, a '.', then the encoded payload. Signing and
     * verifying both use this, so they cover the same bytes.
     */
    private static void appendSigningInput(JwsToken token, ByteBuffer2 result) {
        token.algorithm.serializeTo(result);
        result.appendChar('.');
        CodecUtil2.writeCompressedRange(token.payload.getBytes(), 0,
                token.payload.length(), result);
    }

    /**
     * Example: id 1 sets the hasher to 14. Id 0 maps to 13, and any other id maps to 15. With
     * output disabled, the result comes back from processData instead of going to a stream.
     */
    private static byte[] computeHmac(JwsToken token, byte[] mac) {

        ByteBuffer2 baInput = new ByteBuffer2();
        appendSigningInput(token, baInput);

        byte[] hmac = null;
        int weAlgorithm = token.algorithm.getAlgorithmId();

        AesCbcCipher hasher = new AesCbcCipher(null, new Object());
        if (weAlgorithm == 0)
            hasher.setAlgorithm(13);
        else
        if (weAlgorithm == 1)
            hasher.setAlgorithm(14);
        else
            hasher.setAlgorithm(15);

        hasher.setOutputEnabled(false);
        hasher.setKey(mac);
        hmac = hasher.processData(baInput.getBytes(), true);

        return hmac;
    }

    private static void setHmacSignature(byte[] key, JwsToken token) {

        //check hmac length according to alg:
        //HS256-HS384-HS512 require at least 32-48-64 bytes
        int hashlen = 256;
        // Example: id 1 gives 384 bits, so the key needs at least 48 bytes; a 40-byte key fails
        // with 204. Any id other than 0 or 1 needs 64 bytes.
        int weAlgorithm = token.algorithm.getAlgorithmId();
        if (weAlgorithm == 0)
            hashlen = 256;
        else if (weAlgorithm == 1)
            hashlen = 384;
        else
            hashlen = 512;

        if (key.length < hashlen / 8) {
            ByteBuffer2 err = new ByteBuffer2();
            err.append("The Key length must be at least ");
            err.appendInt(hashlen);
            err.append(" bits.");
            throw new CodedException2(204, err.getString());
        }

        // The computed MAC becomes the token's signature, and writeCompact later encodes it as the
        // third part.
        byte[] mac = computeHmac(token, key);
        token.signature.setBytes(mac);

    }

    private static boolean verifyHmac(byte[] key, JwsToken t) {

        // A message with a critical header this code does not support fails verification without
        // computing anything.
        if (!t.algorithm.hasSupportedCriticalNames())
            return false;

        byte[] calculatedSig;
        boolean verified = false;

        //compute HMAC with same algo and compare here...
        calculatedSig = computeHmac(t, key);
        // The MAC is computed again over the received header and payload and compared byte for
        // byte with the received signature.
        verified = t.signature.bytesEqual(calculatedSig);

        return verified;

    }

    /**
     * Ids 3, 4 and 5 use plain signing with hash settings 2, 3 and 4; ids 9, 10 and 11 use PSS
     * with the same three settings. Any other id throws 206.
     */
    private static void configureRsa(KeyEncryptionCipher rsa, int weAlgorithm) {
        rsa.setHashedInput(false);
        if (weAlgorithm == 3)
        {
            rsa.setUsePss(false);
            rsa.setHashAlgorithm(2);
        }
        else if (weAlgorithm == 4)
        {
            rsa.setUsePss(false);
            rsa.setHashAlgorithm(3);
        }
        else if (weAlgorithm == 5)
        {
            rsa.setUsePss(false);
            rsa.setHashAlgorithm(4);
        }
        //RSASSA-PSS variants
        else if (weAlgorithm == 9)
        {
            rsa.setUsePss(true);
            rsa.setHashAlgorithm(2);
        }
        else if (weAlgorithm == 10)
        {
            rsa.setUsePss(true);
            rsa.setHashAlgorithm(3);
        }
        else if (weAlgorithm == 11)
        {
            rsa.setUsePss(true);
            rsa.setHashAlgorithm(4);
        }
        else {
            throw new CodedException2(206, "Unsupported Algorithm. Should not happen.");
        }
    }

    /**
     * Signs the signing input with the certificate's key using the padding and hash chosen for the
     * token's algorithm id.
     */
    private static void signRsa(CertificateWrapper cert, JwsToken token) {

        ByteBuffer2 baInput = new ByteBuffer2();
        appendSigningInput(token, baInput);

        KeyEncryptionCipher rsa = new KeyEncryptionCipher(null, new Object());
        rsa.setSigningCertificate(cert);
        configureRsa(rsa, token.algorithm.getAlgorithmId());
        rsa.setInputData(baInput.getBytes());
        rsa.sign();

        token.signature.setBytes(rsa.getSignature());

    }

    /**
     * Checks the received signature against the signing input using the certificate's public key.
     */
    private static boolean verifyRsa(CertificateWrapper cert, JwsToken t) {

        if (!t.algorithm.hasSupportedCriticalNames())
            return false;

        boolean verified = false;

        ByteBuffer2 baInput = new ByteBuffer2();
        appendSigningInput(t, baInput);

        KeyEncryptionCipher rsa = new KeyEncryptionCipher(null, new Object());
        rsa.setVerifyingCertificate(cert);
        configureRsa(rsa, t.algorithm.getAlgorithmId());

        rsa.setInputData(baInput.getBytes());
        rsa.setSignature(t.signature.getBytes());
        verified = rsa.verify();

        return verified;
    }

    /**
     * Load errors are rethrown as 205. When hasPrivKey is false, a key without a private part is
     * also rejected; when it is true, that check is skipped.
     */
    private static EccParameters loadCertificate(CertificateWrapper cert, boolean hasPrivKey) {

        EccParameters ecdsa = null;
        boolean getPrivKey = hasPrivKey;
        try {
            ecdsa = EncryptionWriter.loadKey(cert);
        }
        catch (CodedException2 e) {
            throw new CodedException2(205, "Missing or invalid certificate.");
        }
        if (!getPrivKey && ecdsa.lacksPrivateKey())
            throw new CodedException2(205, "Certificate must have private key.");

        return ecdsa;
    }

    /**
     * Ids 6, 7 and 8 map to curve 0 with hash 2, curve 1 with hash 3 and curve 2 with hash 4. Any
     * other id throws 206.
     */
    private static void configureEcdsa(EcdsaSigner ecdsa, int weAlgorithm) {
        ecdsa.setHashedInput(false);
        if (weAlgorithm == 6) {
            ecdsa.setCurve(0);
            ecdsa.setHashAlgorithm(2);
        }
        else
        if (weAlgorithm == 7) {
            ecdsa.setCurve(1);
            ecdsa.setHashAlgorithm(3);
        }
        else
        if (weAlgorithm == 8) {
            ecdsa.setCurve(2);
            ecdsa.setHashAlgorithm(4);
        }
        else {
            throw new CodedException2(206, "Unsupported Algorithm. Should not happen.");
        }
    }

    /**
     * The loaded key signs the same signing input that verifyEcdsa rebuilds later.
     */
    private static void signEcdsa(EccParameters cert, JwsToken token) {

        ByteBuffer2 baInput = new ByteBuffer2();
        appendSigningInput(token, baInput);

        EcdsaSigner ecdsa = new EcdsaSigner(null, new Object());
        configureEcdsa(ecdsa, token.algorithm.getAlgorithmId());
        ecdsa.setSigningKey(cert);
        ecdsa.setInputData(baInput.getBytes());
        ecdsa.sign();

        token.signature.setBytes(ecdsa.getSignature());

    }

    /**
     * As with RSA, an unsupported critical header gives false before the key is used.
     */
    private static boolean verifyEcdsa(EccParameters ecdsa, JwsToken t) {

        if (!t.algorithm.hasSupportedCriticalNames())
            return false;

        boolean verified = false;

        ByteBuffer2 baInput = new ByteBuffer2();
        appendSigningInput(t, baInput);

        EcdsaSigner verifier = new EcdsaSigner(null, new Object());
        configureEcdsa(verifier, t.algorithm.getAlgorithmId());
        verifier.setVerifyingKey(ecdsa);

        verifier.setInputData(baInput.getBytes());
        verifier.setSignature(t.signature.getBytes());
        verified = verifier.verify();

        return verified;

    }

    /**
     * Overrides the base class's reporting so codes reach the listener's onError; with no listener
     * they are dropped.
     */
    @Override
    public void reportCode(int code, String message) {
        if (this.listener != null)
            this.listener.onError(code, message);
    }

    /**
     * Called by parseHeaders with the key id and the algorithm name; nothing happens without a
     * listener.
     */
    public void notifyStatus(String status, String message) {
        if (this.listener != null) {
            listener.notifyStatus(status, message);
        }
    }

    /**
     * Called once for each header member with its name, value and type code.
     */
    public void notifyDetail(String messageType, String message, int iStatus) {
        if (this.listener != null) {
            listener.notifyDetail(messageType, message, iStatus);
        }
    }

}
