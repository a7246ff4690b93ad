package LanneTro;

import java.io.InputStream;
import java.util.Vector;

/**
 * Builds S/MIME streams with compression, signing and enveloping.
 */
class SmimeStreamBuilder extends MimeBase2
{
    /**
     * Passed to the multipart signing stream.
     */
    private boolean includeContent = false;

    /**
     * Whether to compress the data.
     */
    private boolean compressed = false;

    /**
     * Whether to produce a multipart signature.
     */
    private boolean multipart = true;

    /**
     * Whether to envelope the data.
     */
    private boolean enveloped = false;

    /**
     * For encryption with OAEP padding.
     */
    private boolean oaep = false;

    /**
     * Whether to include the signer certificates in the signature.
     */
    private boolean includeSignerCerts = true;

    /**
     * Whether to include CRLs in the signature.
     */
    private boolean includeCrls = true;

    /**
     * Whether to include the certificate chain in the signature.
     */
    private boolean includeChain = false;

    /**
     * Whether to sign the data.
     */
    private boolean hashRequested = false;

    /**
     * Whether to compress before signing.
     */
    private boolean compressFirst = false;

    /**
     * Perform signing with or without attributes.
     */
    private boolean signedAttrs = true;

    /**
     * Whether or not to include a signed timestamp.
     */
    private boolean includeTime = true;

    /**
     * The name of the hash algorithm used when enveloping.
     */
    private String digestAlgorithm = "sha256";

    /**
     * Parameters for encryption.
     */
    private String encryptionParams = "";

    /**
     * Extra parameters for enveloping.
     */
    private String extraParams = "";

    /**
     * Include signer info in the signature?
     */
    private boolean includeSignerInfo = false;

    /**
     * The MIME headers associated with the current stage.
     */
    private String mimeHeaders = "";

    /**
     * The name of the encryption algorithm.
     */
    private String cipherAlgorithm = "";

    /**
     * The key size of the encryption algorithm.
     */
    private int keySize = 0;

    /**
     * The name of the hash algorithm used in signing.
     */
    private String hashName = "";

    /**
     * The collection of recipients for the encrypted message.
     */
    private Vector recipients = new Vector();

    /**
     * The certificate used for signing.
     */
    private CertificateRecord signerCert = null;

    /**
     * The private key used for signing.
     */
    private CertificateRecord signerKey = null;

    /**
     * The base stream delivering the input data.
     */
    private DataSource3 baseStream = null;

    /**
     * Buffers the input, compression, signing, and encryption streams when
     * enabled.
     */
    private TraceSink tempFileFactory = null;

    /**
     * Creates an SmimeStreamBuilder.
     */
    SmimeStreamBuilder(Object ch)
    {
        super(ch);
    }

    /**
     * Sets the collection of X509 certificates as recipients for the message.
     * @param identifiers A vector of CertificateRecords representing the recipients.
     */
    public void setRecipients(Vector identifiers)
    {
        recipients = identifiers;
    }

    /**
     * Sets the private key used for signing.
     * @param key The private key used for signing.
     */
    public void setSignerKey(CertificateRecord key)
    {
        signerKey = key;
    }

    /**
     * Sets the certificate used for signing.
     * @param cert The certificate used for signing.
     */
    public void setSignerCert(CertificateRecord cert)
    {
        signerCert = cert;
    }

    /**
     * Sets the cipher to be used for encryption and its key size.
     */
    public void setCipher(String cipher)
    {
        // The name is upper-cased and normalized before the table below is matched.
        cipherAlgorithm = ByteUtils.normalize(cipher.toUpperCase());

        // Determine the key size from the cipher name or identifier.
        if (cipherAlgorithm.equals("RC2CBC40"))
        {
            keySize = 40;
        }
        else if (cipherAlgorithm.equals("RC2CBC64"))
        {
            keySize = 64;
        }
        else if (cipherAlgorithm.equals("RC2CBC128"))
        {
            keySize = 128;
        }
        else if (cipherAlgorithm.equals("AESCBC128") ||
                cipherAlgorithm.equals(
                "2.16.840.1.101.3.4.1.2"))
        {
            keySize = 128;
        }
        else if (cipherAlgorithm.equals("AESCBC192") ||
                cipherAlgorithm.equals(
                "2.16.840.1.101.3.4.1.22"))
        {
            keySize = 192;
        }
        else if (cipherAlgorithm.equals("AESCBC256") ||
                cipherAlgorithm.equals(
                "2.16.840.1.101.3.4.1.42"))
        {
            keySize = 256;
        }
        else
        {keySize = 0;}

        // Replaces the name with its OID; the size found above is kept.
        cipherAlgorithm = AlgorithmOids.lookupOid(
                                cipherAlgorithm);

        // A known OID with no size from the name falls back to 128.
        if (cipherAlgorithm.equals(
                "1.2.840.113549.3.2") ||
                cipherAlgorithm.equals(
                "2.16.840.1.101.3.4.1.2"))
            if (keySize == 0)
                keySize = 128;
    }

    /**
     * Sets whether or not to include OAEP padding.
     */
    public void setOaep(boolean enableOaep)
    {
        oaep = enableOaep;
    }

    /**
     * Sets an identifier or OID for a cryptographic hash algorithm used when
     * enveloping.
     */
    public void setDigestAlgorithm(String algorithm)
    { digestAlgorithm = algorithm; }

    /**
     * Sets encryption parameters for a specific encryption algorithm.
     */
    public void setEncryptionParams(String params)
    { encryptionParams = params; }

    /**
     * Sets extra parameters used when enveloping.
     */
    public void setExtraParams(String params)
    { extraParams = params; }

    /**
     * Sets the flag passed to the multipart signing stream.
     */
    public void setIncludeContent(boolean includeHeaders)
    { includeContent = includeHeaders; }

    /**
     * Sets the type of signature produced.
     * @param multipartSignature Whether to generate a multipart signature.
     * if false a Regular S/MIME signature is generated.
     */
    public void setMultipart(boolean multipartSignature)
    { multipart = multipartSignature; }

    /**
     * Sets whether or not to include the signer's certificate in the signature
     * envelope.
     */
    public void setIncludeSignerCerts(boolean include)
    {includeSignerCerts = include;}

    /**
     * Sets whether or not to include a list of CRLs in the signature envelope.
     */
    public void setIncludeCrls(boolean include)
    {includeCrls = include;}

    /**
     * Sets whether or not to include the full certificate chain in the
     * signature envelope.
     */
    public void setIncludeChain(boolean include)
    {includeChain = include;}

    /**
     * Sets the hash algorithm used in signing.
     * @param hash The name or OID of the hash algorithm.
     */
    public void setHashName(String hash)
    { hashName = hash; }

    /**
     * Gets the MIME headers of the last built stream.
     */
    public String getMimeHeaders()
    { return mimeHeaders; }

    /**
     * Gets whether the streams are buffered through the temp file factory.
     * @return Whether the streams are buffered.
     */
    public boolean usesTempFiles()
    {
        // A missing factory counts as disabled.
        return (tempFileFactory != null && tempFileFactory.isEnabled()) ? true : false;
    }

    /**
     * Sets whether or not to perform signing with or without attributes.
     * @param attributes Whether or not to perform signing with attributes.
     */
    public void setSignedAttrs(boolean attributes)
    {
        signedAttrs = attributes;
    }

    /**
     * Sets whether or not to include a S/MIME timstamp.
     * @param include Whether or not to include a S/MIME timestamp.
     */
    public void setIncludeTime(boolean include)
    { includeTime = include; }

    /**
     * Sets whether or not to include a signer info.
     * @param include Whether or not to include a signer info.
     */
    public void setIncludeSignerInfo(boolean include)
    { includeSignerInfo = include; }

    /**
     * Creates an S/MIME stream according to the information accumulated in,
     * this builder.
     * @parameter input The InputStream to be processed.
     * @parameter encrypting Whether or not to encrypt the content of the
     * stream.
     * @parameter compressing Whether or not to compress the content of
     * the stream.
     * @parameter hashing Whether or not to sign the content of the stream.
     */
    public InputStream createOutputStream(InputStream input, boolean encrypting,
                                   boolean compressing, boolean hashing,
                                   String contentType,
                                   boolean base64encoding, int hashAlgorithm)
    {
        enveloped      = encrypting;
        compressed    = compressing;
        hashRequested = hashing;

        int newHashAlgorithm = hashAlgorithm;
        // An id of 0 means the hash comes from hashName, which throws if it is not recognised.
        if (hashRequested && hashAlgorithm == 0)
        {
            newHashAlgorithm = hashIdFromName(hashName);
        }

        // Buffer the input data when enabled.
        if (usesTempFiles())
            input = new Compressor(input, tempFileFactory,
                                            ".input", contentType);

        baseStream = new DataSource3(input,
                                                contentType, newHashAlgorithm);

        InputStream sci = baseStream;

        // Compress before signing when requested.
        if (compressed && compressFirst)
        {
            // We're going to compress here, add a Content-Type header.
            sci = new CompressionStream(sci, mimeHeaders);

            // Base64 is applied here only if no later stage will wrap this output.
            boolean base64Encoded = base64encoding &&
                    !hashRequested && !enveloped;

            // By compressing, we force a new mime type for our data.
            mimeHeaders =     "Content-Type: application/pkcs7-mime; ";
            mimeHeaders = mimeHeaders + "smime-type=compressed-data; ";
            mimeHeaders = mimeHeaders + "name=\"smime.p7z\"\r\n";
            mimeHeaders = mimeHeaders + "Content-Disposition: attachment; ";
            mimeHeaders = mimeHeaders + "filename=smime.p7z\r\n";
            mimeHeaders = mimeHeaders + "Content-Transfer-Encoding: ";

            if (base64Encoded)
            {mimeHeaders = mimeHeaders + "base64\r\n\r\n";}
            else
            {mimeHeaders = mimeHeaders + "binary\r\n\r\n";}

            // Convert to base64 if base64 encoding is enabled.
            if (base64Encoded)
            {sci = new Base64EncodingStream(sci);}

            // Buffer the compressed data when enabled.
            if (usesTempFiles())
                sci = new Compressor(sci, tempFileFactory,
                                                ".compress",
                                                mimeHeaders);

            // The compressed data becomes the data to sign.
            baseStream = new DataSource3(sci,
                                                mimeHeaders, newHashAlgorithm);
        }

        if (hashRequested)
        {
            String micAlg = hashNameFromId(newHashAlgorithm);

            // Only when signing is the last stage: no enveloping, and no compression after it.
            boolean base64Encoded = base64encoding &&
                                !enveloped && (!compressed || compressFirst);

            // Sign the input data along with it's MIME headers.
            if (multipart)
            {
                String boundary = generateBoundary();

                sci = new CmsBuilder(baseStream,
                                                boundary,
                                                includeContent,
                                                includeSignerCerts,
                                                includeCrls,
                                                includeChain,
                                                newHashAlgorithm,
                                                signerCert,
                                                signerKey,
                                                signedAttrs,
                                                includeTime,
                                                includeSignerInfo);

                // Multipart signing keeps the content readable, so no base64 is applied at this
                // stage.
                mimeHeaders = "MIME-Version: 1.0\r\n";
                mimeHeaders = mimeHeaders + ("Content-Type: multipart/signed; " +
                        "protocol=\"application/pkcs7-signature\";" +
                        " micalg=" + micAlg + "; boundary=\"" +
                        boundary + "\"\r\n\r\n");
            }
            else
            {
                sci = new TlsStream(baseStream,
                                                includeSignerCerts,
                                                includeCrls,
                                                includeChain,
                                                newHashAlgorithm,
                                                signerCert,
                                                signerKey,
                                                signedAttrs,
                                                includeTime,
                                                includeSignerInfo);

                mimeHeaders =     "Mime-Version: 1.0\r\n";
                mimeHeaders = mimeHeaders + "Content-Type: application/pkcs7-mime; ";
                mimeHeaders = mimeHeaders + "smime-type=signed-data; ";
                mimeHeaders = mimeHeaders + "name=\"smime.p7m\"\r\n";

                if (base64Encoded)
                {mimeHeaders = mimeHeaders + "Content-Transfer-Encoding: base64\r\n";}

                mimeHeaders = mimeHeaders +
                                    "Content-Disposition: attachment; " +
                                    "filename=\"smime.p7m\"\r\n\r\n";

                // Convert to base64 if base64 encoding is enabled.
                if (base64Encoded)
                { sci = new Base64EncodingStream(sci); }
            }

            // Buffer the signed data when enabled.
            if (usesTempFiles())
                sci = new Compressor(sci, tempFileFactory,
                                            ".sign", mimeHeaders);
        }

        // Compress after signing, before encrypting.
        if (compressed && !compressFirst)
        {
            // We're going to compress here, add a Content-Type header.
            sci = new CompressionStream(sci, mimeHeaders);

            boolean base64Encoded = base64encoding && !enveloped;

            // By compressing, we force a new mime type for our data.
            mimeHeaders = "Content-Type: application/pkcs7-mime; ";
            mimeHeaders = mimeHeaders + "smime-type=compressed-data; ";
            mimeHeaders = mimeHeaders + "name=\"smime.p7z\"\r\n";
            mimeHeaders = mimeHeaders + "Content-Disposition: attachment; ";
            mimeHeaders = mimeHeaders + "filename=smime.p7z\r\n";
            mimeHeaders = mimeHeaders + "Content-Transfer-Encoding: ";

            if (base64Encoded)
            {mimeHeaders = mimeHeaders + "base64\r\n\r\n";}
            else
            {mimeHeaders = mimeHeaders + "binary\r\n\r\n";}

            // Convert to base64 if base64 encoding is enabled.
            if (base64Encoded)
            {sci = new Base64EncodingStream(sci);}

            // Buffer the compressed data when enabled.
            if (usesTempFiles())
                sci = new Compressor(sci, tempFileFactory,
                                                    ".compress",
                                                    mimeHeaders);
        }

        // Enveloping is always the outermost layer, so its base64 follows only the caller's flag.
        if (enveloped)
        {
            // Every element of recipients must be a CertificateRecord, or the cast throws.
            byte[][] certData = new byte[recipients.size()][];
            for (int c = 0; c < recipients.size(); c++)
                certData[c] =
                    ((CertificateRecord)recipients.elementAt(c)).getRawCertificate();

            // Enveloping does the encryption along with the wrapping of
            // encrypted data.
            sci = new EnvelopedDataStream(sci, mimeHeaders, certData,
                                    recipients.size(), cipherAlgorithm, keySize, oaep,
                                    includeTime, digestAlgorithm, encryptionParams,
                                    extraParams);

            mimeHeaders = "Mime-Version: 1.0\r\n";
            mimeHeaders = mimeHeaders + "Content-Type: application/pkcs7-mime; ";
            mimeHeaders = mimeHeaders + "smime-type=enveloped-data; ";
            mimeHeaders = mimeHeaders + "name=\"smime.p7m\"\r\n";

            if (base64encoding)
            {mimeHeaders = mimeHeaders + "Content-Transfer-Encoding: base64\r\n";}

            mimeHeaders = mimeHeaders + "Content-Disposition: attachment; " +
                                        "filename=\"smime.p7m\"\r\n\r\n";

            if (base64encoding)
            {sci = new Base64EncodingStream(sci);}

            // Buffer the enveloped data when enabled.
            if (usesTempFiles())
                sci = new Compressor(sci, tempFileFactory,
                                                    ".encrypt", mimeHeaders);
        }
        // Return our work.
        return sci;
    }

    /**
     * Converts a hash name to an internal numeric id.
     * @param name The hash name to convert.
     */
    private static int hashIdFromName(String name)
    {
        // Each name matches case-insensitively; each OID must match exactly.
        int result = 0;

        if (name.toLowerCase().equals("sha1") ||
            name.equals("1.3.14.3.2.26"))
            result = 1;
        else if (name.toLowerCase().equals("md5") ||
                 name.equals("1.2.840.113549.2.5"))
            result = 2;
        else if (name.toLowerCase().equals("sha-256") ||
                 name.equals("2.16.840.1.101.3.4.2.1"))
            result = 4;
        else if (name.toLowerCase().equals("sha-384") ||
                 name.equals("2.16.840.1.101.3.4.2.2"))
            result = 5;
        else if (name.toLowerCase().equals("sha-512") ||
                 name.equals("2.16.840.1.101.3.4.2.3"))
            result = 6;
        else if (name.toLowerCase().equals("sha-224") ||
                 name.equals("2.16.840.1.101.3.4.2.4"))
            result = 3;
        else throw new PgpException(194,
                                       "Unrecognized hash algorithm.");

        return result;
    }

    /**
     * Converts an internal numeric identifier to a hash name.
     * @param hashId The numeric id to convert.
     */
    private static String hashNameFromId(int hashId)
    {
        // An unknown id gives an empty name, which lands in the micalg header.
        String result = "";
        if (hashId == 1)
            result = "sha1";
        else if (hashId == 2)
            result = "md5";
        else if (hashId == 4)
            result = "sha-256";
        else if (hashId == 5)
            result = "sha-384";
        else if (hashId == 6)
            result = "sha-512";
        else if (hashId == 3)
            result = "sha-224";

        return result;
    }

    /**
     * Generates a boundary used for message parts.
     */
    private String generateBoundary()
    {
        // Derive the boundary from this object's hash code.
        byte[] responseNonce = ByteUtils.fromInt(hashCode());

        Pipeline responseCipher = new Pipeline(null,
            new Object());
        responseCipher.setData(responseNonce);
        byte[] boundaryNonce = null;

        try
        {
            responseCipher.setAlgorithm(1);
            responseCipher.setMode(2);
        }
        catch (PgpException ex)
        {/* ignore. */}

        boundaryNonce = responseCipher.getResult();

        return  "boundary" + ByteUtils.toText(boundaryNonce);
    }
}
