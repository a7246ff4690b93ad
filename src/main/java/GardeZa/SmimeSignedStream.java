package GardeZa;

import java.io.IOException;
import java.io.InputStream;

public class SmimeSignedStream extends InputStream{

    //////////////////////////
    //This class converts an input stream into an InputStream that includes
	//MIME headers and a PKCS#7 attachment.
    /////////////////////////

    private MimeContentStream source = null;
    private int hashAlgorithm = 0;
    private boolean binaryEncoding;
    private boolean includeAttributes;
    private boolean includeCertificates;
    private boolean usePss;
    private boolean wrapSigned = true;
    private boolean includeExtras = true;
    private boolean includeCrl = false;

    private int bufferLength = 0;
    private byte[] buffer = null;
    private int bufferPos = 0;
    private String boundary = "";
    private int state = 0;
    private CertificateWrapper signerCert  = null;
    private CertificateWrapper extraCert = null;

    SmimeSignedStream(MimeContentStream source, String boundary, boolean binaryEncoding,
    		boolean includeAttributes, boolean includeCertificates,
    		boolean wrapSigned, int hashAlgorithm, CertificateWrapper cert1,
    		CertificateWrapper cert2, boolean usePss, boolean includeExtras,
    		boolean includeCrl) {

    	this.source = source;
    	this.boundary = "--" + boundary;
    	this.binaryEncoding = binaryEncoding;
    	this.includeAttributes = includeAttributes;
    	this.includeCertificates = includeCertificates;
    	this.wrapSigned = wrapSigned;
    	this.hashAlgorithm = hashAlgorithm;
    	this.signerCert = cert1;
    	this.extraCert = cert2;
    	this.usePss = usePss;
    	this.includeExtras = includeExtras;
    	this.includeCrl = includeCrl;
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an int in the range 0 to 255. If no byte is available
     * because the end of the stream has been reached, the value -1 is
     * returned.
     *
     * @return  the next byte of data, or -1 if the end of the
     *          stream is reached.
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int read() throws IOException{
      // When the buffer is used up, the next chunk is produced; a fill that yields zero bytes
      // means the state machine has reached its end state.
      if (bufferPos >= bufferLength){
        fillBuffer();

        if (bufferLength == 0) return -1;
      }

      // The mask turns a signed byte such as -1 into 255, so a data byte is never confused with
      // the end-of-stream value -1.
      return buffer[bufferPos++] & 0xFF;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into
     * the buffer array b. The number of bytes actually read is returned as an
     * integer. This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.
     *
     * @param  b  the buffer into which the data is read.
     *
     * @return the total number of bytes read into the buffer, or
     *          -1 is there is no more data because the end of
     *          the stream has been reached.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int read(byte[] b) throws IOException{
		return read(b, 0, b.length);
    }

    /**
     * Reads up to len bytes of data from the input stream into an array of
     * bytes.  An attempt is made to read as many as len bytes, but a smaller
     * number may be read, possibly zero. The number of bytes actually read is
     * returned as an integer.
     *
     * @param  b  the buffer into which the data is read.
     * @param off  the start offset of the data.
     * @param len  the maximum number of bytes read.
     *
     * @return  the total number of bytes read into the buffer, or
     *          -1 if there is no more data because the end of
     *          the stream has been reached.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException{

      int index = 0;
      int copyLen = 0;

      while (index < len){
        if (bufferPos >= bufferLength) fillBuffer();

        // A source read can return -1, which leaves bufferLength negative. The check is <= 0 so
        // that case also stops the loop and no negative length reaches arraycopy.
        if (bufferLength <= 0) break;

        copyLen = Math.min(len - index, bufferLength - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off+index, copyLen);
        index += copyLen;
        bufferPos += copyLen;
      }

      // Zero bytes copied for a nonzero request means end of stream. A request with len 0 returns
      // 0 rather than -1, as the InputStream contract requires.
      return (index == 0 && len > 0) ? -1 : index;
    }

    /**
     * <p>
     * Returns the number of buffered bytes plus the bytes available from the
     * underlying source.
     * </p>
     *
     * @return  The number of bytes available, never less than 0.
     */
    @Override
    public int available() throws IOException{
      // This counts only buffered bytes and source bytes. It leaves out the signature part that is
      // generated once the source ends, so the real remaining length can be larger.
      int ret = bufferLength - bufferPos + source.available();
      return (ret > 0) ? ret : 0;
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close() throws IOException{
    	this.source.close();
    }

    /**
     * Fills the internal buffer with data that should be returned to
     * read()/read(b) calls.
     */
    private void fillBuffer() throws IOException{

      // Resetting position and length first means an unknown state (for example 4, after the
      // signature) yields an empty buffer, which read() reports as end of stream.
      bufferPos = 0;
      bufferLength = 0;

      switch (state){

        // State 0 emits the opening boundary line once. The boundary already carries the leading
        // "--" added in the constructor.
        case 0:
        	buffer = ByteUtil2.toBytes(this.boundary + "\r\n");
        	bufferLength = buffer.length;

        	state = 1;
          	break;

        case 1:
        	// A new 64 KiB buffer is allocated on each fill. The bytes pass through the source,
        	// which also accumulates the hash used for the signature.
        	buffer = new byte[65536];
	        bufferLength = source.read(buffer);

          	if (bufferLength > 0){
              break;
          	}

          	//The source is exhausted; fall through to append the signature.
          	state = 3;


        case 3:
            ByteBuilder bb1 = new ByteBuilder();
            bb1.append(SecurityConfig.crlfBytes);
            bb1.append(boundary);
            bb1.append(SecurityConfig.crlfBytes);
            bb1.append("Content-Type: application/pkcs7-signature;  " +
                "\tname=\"smime.p7s\"\r\n");
            bb1.append(
                "Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");

            if (this.binaryEncoding){
                bb1.append("Content-Transfer-Encoding: binary\r\n\r\n");
            }
            else{
                bb1.append("Content-Transfer-Encoding: base64\r\n\r\n");
            }

	        byte[] hash = null;

	        // With hashAlgorithm 0 the hash stays null and sign() receives null. toDigestAlgorithm
	        // would then reject 0 with error 194.
	        if (this.hashAlgorithm != 0){
	        	hash = this.source.getHash();
	        }

	        //Sign the stream and add the signature to the current content. Also
	        //append a boundary line.
	        byte[] sig = this.sign(hash);
	        // Binary mode puts the raw DER bytes in the part; otherwise they are base64-encoded,
	        // with the true flag passed to the encoder.
	        bb1.append(this.binaryEncoding ? sig :
	            ByteUtil2.encodeBase64(sig, 0, sig.length, true));

            bb1.append(SecurityConfig.doubleCrlfBytes);
            // The closing delimiter is the boundary followed by "--", which ends the multipart
            // body.
            bb1.append(boundary + "--");
            bb1.append(SecurityConfig.crlfBytes);

	        this.buffer = bb1.toByteArray();
	        this.bufferLength = this.buffer.length;
	        // State 4 has no case, so every later fill is empty and reads return end of stream.
	        this.state = 4;
	        break;

        default:
    		break;
    	}
    }

	/////////////////////////// Static Methods ///////////////////////////


	public byte[] sign(byte[] hash) throws CodedException2{

		return createSignedData(hash, signerCert, hashAlgorithm,
				includeAttributes, includeCertificates, wrapSigned,
				extraCert, usePss, includeExtras, includeCrl);
	}

	/**
	 * This builds a DER-encoded PKCS#7 ContentInfo of type signedData. It holds one SignerInfo, or
	 * two when extraCert is given, and all signers share the same digest algorithm and hash.
	 */
	public static byte[] createSignedData(byte[] hash, CertificateWrapper signerCert,
			int hashAlgorithm, boolean includeAttributes,
		boolean includeCertificates, boolean wrapSigned, CertificateWrapper extraCert,
		boolean usePss, boolean includeExtras, boolean includeCrl) throws CodedException2{

		//Create a SignaturePacket. If the extra certificate is specified,
		//create a signer information for each signer. If attributes
		//are included, the data must also be hashed using the specified
		//algorithm.

		try{

			//Get signer ids for the two certificates.
			SequenceCodec sid = toIssuerAndSerial(signerCert);
		    SequenceCodec sid2 = (extraCert == null) ? null :
		        toIssuerAndSerial(extraCert);

		    //Extract digest algorithm identifier.
		    EmptyCommand aid = toDigestAlgorithm(hashAlgorithm);

		    //Sign the data with the specified certificates.
		    MetadataRow si = createSignerInfo(hash, aid,
		        includeAttributes, sid, signerCert, usePss, includeExtras, includeCrl);
		    MetadataRow si2 = (extraCert == null) ? null :
		        createSignerInfo(hash, aid, includeAttributes,
		            sid2, extraCert, usePss, includeExtras, includeCrl);

		    //Create the signed data structure.
		    SignaturePacket sd = new SignaturePacket();
		    sd.versionField.value = (includeAttributes) ? 1 : 1;
		    sd.lengthField.add(aid);
		    // The encapsulated content type is id-data, and its content is marked absent. This
		    // makes it a detached signature: the signed body travels in the first MIME part.
		    sd.keyField.info.oid = "1.2.840.113549.1.7.1";
		    sd.keyField.handlers.inner = new AsnNullType();
		    sd.keyField.handlers.setActive(false);

		    if (includeCertificates){
		    	//Place certificates in the signed data structure.
		    	ExtendedCertificates certs = new ExtendedCertificates();
		    	addCertificates(certs, signerCert, sid, wrapSigned);
		    	if (extraCert != null) addCertificates(certs, extraCert, sid2, wrapSigned);
		        sd.compressField = certs;
		    }

		    // This also runs when includeCertificates is false. It then marks whatever
		    // compressField holds by default as absent.
		    sd.compressField.setPresent(includeCertificates);
		    sd.trailerField.add(si);
		    if (extraCert != null) sd.trailerField.add(si2);

		    //Create the content info.
		    ValueParser ci = new ValueParser();
		    ci.info.oid = "1.2.840.113549.1.7.2";
		    ci.handlers.inner = sd;

	        //The PKCS7 is DER coded.
	        byte[] pkcs7 = ci.getEncoded();

	        return pkcs7;
	    }
		catch (Exception ex){
			// A CodedException2 is rethrown unchanged. Any other exception is wrapped with code
			// 220 so callers only ever see CodedException2.
			if (ex instanceof CodedException2) throw (CodedException2)ex;

			throw new CodedException2(220,
				"Unable to prepare signature: " + CodedException2.messageOf(ex));
	    }
	}

	/**
	 * Create a MetadataRow for a certificate.
	 * @param hash The raw bytes to be signed.
	 * @param aid The hash algorithm identifier to use.
	 * @param includeAttributes <code>true</code> if attributes should be included
	 * 		with the signed data; <code>false</code> otherwise
	 * @param sid The signer ID.
	 * @param cert The certificate.
	 * @return A signer information structure.
	 */
	public static MetadataRow createSignerInfo(byte[] hash,
		EmptyCommand aid, boolean includeAttributes,
		SequenceCodec sid, CertificateWrapper cert,
        boolean usePss, boolean includeExtras, boolean includeCrl){

	    MetadataRow ret = new MetadataRow();
	    // Without attributes the signature covers the content hash directly. With attributes it
	    // covers a digest of the encoded attribute set.
	    byte[] toSign = hash;

        //Include attributes if specifief.
        if (includeAttributes){

        	ret.signedAttributes.setPresent(true);

            //Specify the content-type attribute.
            CompositeValueCodec dla1 = new CompositeValueCodec();
            dla1.first.oid = "1.2.840.113549.1.9.3";
            OidDecoder pid1 = new OidDecoder();
            pid1.oid = "1.2.840.113549.1.7.1";
            dla1.second.add(pid1);
            ret.signedAttributes.add(dla1);

            //Specify the signing time.
            CompositeValueCodec dla2 = new CompositeValueCodec();
            dla2.first.oid = "1.2.840.113549.1.9.5";
            UtcTimeValue atu1 = new UtcTimeValue();
            atu1.refresh();
            dla2.second.add(atu1);
            ret.signedAttributes.add(dla2);

            // specify the message digest attribute.
            CompositeValueCodec dla = new CompositeValueCodec();
            dla.first.oid = "1.2.840.113549.1.9.4";
            ByteArrayPacket ss1 = new ByteArrayPacket();
            // The messageDigest attribute carries the content hash, which binds the signed
            // attributes to the body.
            ss1.bytes = hash;
            dla.second.add(ss1);
            ret.signedAttributes.add(dla);

            //Now sign the data.
            byte[] encAttribs = ret.signedAttributes.getEncoded();

            //Make it look like an explicit set for verification (SET tag 0x31).
            encAttribs[0] = 49;

            toSign = computeDigest(encAttribs, aid.tagDecoder.oid);
        }

        //Sign the data.
        byte[] sig = null;
        // keyUsage stays -1. It is passed both to signDataFull and to the PSS parameters.
        int keyUsage = -1;
        // includeExtras without includeCrl selects raw RSA signing of the given bytes. Any other
        // combination goes through signDataFull.
        if (includeExtras && !includeCrl){

            byte[] toSign1 = toSign;

            //Create a DigestInfo.
            if (usePss){
                ContainerCodec dgi = new ContainerCodec();
                dgi.headerCodec.tagDecoder = aid.tagDecoder;
                dgi.bodyCodec.bytes = toSign;
                toSign1 = dgi.getEncoded();
            }

            sig = ArrayUtils2.signRaw(toSign1, cert.getModulus2(),
            		cert.getPrivateExponent2(), true);
        }
        else{

            EncryptedKeyParts usr = new EncryptedKeyParts();
            usr.modulus = cert.getModulus2();
            usr.privateExponent = cert.getPrivateExponent2();

            try{
                String al = OidUtils.hashNameFromOid(aid.tagDecoder.oid);
                sig = BinaryCodec.signDataFull(usr, toSign, al,
                	includeCrl, al, keyUsage, false, usePss);
            }
            catch (CryptoException ex){
                throw new CodedException2(ex, 220,
                	"Unable to sign data");
            }
        }

	    //Create the SignerInfo.
	    ret.version.value = 1;
	    IssuerAndSerialNumber signerId = new IssuerAndSerialNumber();
	    signerId.issuer = sid.firstStage.elementReader;
	    signerId.serialNumber = sid.firstStage.statusReader;
	    ret.issuerAndSerial = signerId;
	    ret.digestAlgorithm = aid;

        // includeCrl selects the RSASSA-PSS algorithm id with PSS parameters; otherwise
        // rsaEncryption is recorded. The choice here has to match the signing branch above.
        if (includeCrl){
        	ret.signatureAlgorithmId.tagDecoder.oid = "1.2.840.113549.1.1.10";

        	//Initialize the PSS parameters.
        	PssParamsDecoder pss = new PssParamsDecoder(
        		aid.tagDecoder.oid, aid.tagDecoder.oid, keyUsage);
        	ret.signatureAlgorithmId.contentDecoder = pss;
        }
        else ret.signatureAlgorithmId.tagDecoder.oid = "1.2.840.113549.1.1.1";

	    ret.signatureValue.content = sig;
	    return ret;
	}

	/**
	 * Convert a hash algorithm constant to a digest algorithm identifier.
	 * @param hashAlgorithm A hash algorithm constant value.
	 * @return A digest algorithm identifier.
	 */
	public static EmptyCommand toDigestAlgorithm(int hashAlgorithm){

	    EmptyCommand ret = new EmptyCommand();

	    // The hash codes map to OIDs as follows: 1 SHA-1, 2 MD5, 3 SHA-224, 4 SHA-256, 5 SHA-384,
	    // 6 SHA-512. Any other value, 0 included, throws.
	    if (hashAlgorithm ==
	    	1) ret.tagDecoder.oid =
		    "1.3.14.3.2.26";
	    else if (hashAlgorithm ==
	    	2) ret.tagDecoder.oid =
	    	"1.2.840.113549.2.5";
	    else if (hashAlgorithm ==
	    	4) ret.tagDecoder.oid =
	    	"2.16.840.1.101.3.4.2.1";
	    else if (hashAlgorithm ==
	    	5) ret.tagDecoder.oid =
	    	"2.16.840.1.101.3.4.2.2";
	    else if (hashAlgorithm ==
	    	6) ret.tagDecoder.oid =
	    	"2.16.840.1.101.3.4.2.3";
	    else if (hashAlgorithm ==
	    	3) ret.tagDecoder.oid =
	    	"2.16.840.1.101.3.4.2.4";
	    else throw new CodedException2(
	    	194,
	    		"Unrecognized hash algorithm.");

	    return ret;
    }

    /**
	 * Convert a certificate to an issuer and serial number identifier.
	 * @param cert The certificate.
	 * @return An SID specifying an issuer and serial number.
	 */
	public static SequenceCodec toIssuerAndSerial(CertificateWrapper cert){

	    SequenceCodec ret = new SequenceCodec();

	    //Decode the ASN structure.
	    try{
	        byte[] asnData = cert.getRawCertificate();
	        // The raw DER certificate bytes are decoded into the structure here; load() parses the
	        // input.
	        ret.load(asnData);
	    }
	    catch (Exception ex){
	        throw new CodedException2(10280,
	        	"Unable to parse certificate." + "(Issuer=" + cert.getFingerprint() +
	        		", SerialNum=" + cert.getSerialNumber() + ")");
	    }

	    return ret;
	}

	public static void addCertificates(ExtendedCertificates certs,
		CertificateWrapper cert, SequenceCodec sid, boolean wrapSigned){

	    //Add the subject certificate.
	    CertificateChoice2 gr1 = new CertificateChoice2();
	    gr1.certificate = sid;
	    certs.add(gr1);

	    //Add chain certificates.
	    CertificateWrapper[] cs = (wrapSigned) ? cert.getChain() : null;
	    if (cs != null){
	        // The loop starts at index 1 and skips chain entry 0, which is treated as the signer
	        // certificate already added above.
	        for (int i = 1;i < cs.length;i++){
	            CertificateChoice2 gr2 = new CertificateChoice2();
	            gr2.certificate = toIssuerAndSerial(cs[i]);
	            certs.add(gr2);
	        }
	    }
	}

	/**
	 * Compute the message digest for data.
	 * @param data The data being digested.
	 * @param algorithm The algorithm identifier.
	 * @return The resulting digest.
	 */
	private static byte[] computeDigest(byte[] data, String algorithm)
		throws CodedException2{

	    //Try to compute a message digest.
	    String algId = "";

	    // This is the reverse of toDigestAlgorithm's OID table. A new algorithm has to be added in
	    // both places.
	    if (algorithm.equals("1.2.840.113549.2.5"))
	    	algId = "md5";
	    else if (algorithm.equals("1.3.14.3.2.26"))
	    	algId = "sha1";
	    else if (algorithm.equals("2.16.840.1.101.3.4.2.1"))
	    	algId = "sha-256";
	    else if (algorithm.equals("2.16.840.1.101.3.4.2.2"))
	    	algId = "sha-384";
	    else if (algorithm.equals("2.16.840.1.101.3.4.2.3"))
	    	algId = "sha-512";
	    else if (algorithm.equals("2.16.840.1.101.3.4.2.4"))
	    	algId = "sha-224";
	    else {
	        throw new CodedException2(220,
	        	"Unable to compute message digest.");
	    }

	    try{
	    	return MessageDigestHelper.computeDigest(algId, data);
	    }
	    catch (CryptoException ex){
	        throw new CodedException2(ex);
	    }
	}


}
