/*
 * Produces a CMS EnvelopedData encoding of the source stream as it is read. The constructor parses
 * each recipient certificate and wraps one random content-encryption key with each recipient's RSA
 * key. It then encodes the structure split at the content position into a header and a trailer.
 * Reads drive fillBuffer as a state machine: first the header, then the encrypted source data as
 * OCTET STRING chunks, then the trailer, then end of stream. One encryptor created in the
 * constructor is advanced by every chunk, so chunks are produced strictly in order.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/** This implements InputStream to provide encryption of data
 * while reading from another InputStream.
 * The stream is a CMS enveloped and encrypted stream.
 *
 */
public class EncryptingInputStream extends InputStream {

    private BlockTransform2 cipher = null;
    private InputStream source = null;
    private byte[] buffer = null;
    /**
     * Bytes carried into the next chunk: first the prefix text, later the held-back tail of the
     * previous read. They are always placed before the new source bytes.
     */
    private byte[] pending = new byte[0];
    private int readPos = 0;
    private int bufferLength = 0;
    /**
     * Encoded structure bytes before the split point, emitted by state 0.
     */
    private byte[] encrypted = null;
    /**
     * Encoded structure bytes after the split point, emitted by state 2.
     */
    private byte[] trailer = null;
    /**
     * 0 means the header comes next, 1 content chunks, 2 the trailer next, and 3 finished; in
     * state 3 fillBuffer leaves the buffer empty.
     */
    private int state = 0;
    private String prefix = "";

    EncryptingInputStream(InputStream source, String prefix, byte[][] certificateBytes,
    		  		      int recipientCount, String symmetricEncryptionAlgorithm,
    		  		      int rc2KeySize, boolean forceHeader, boolean legacy,
    		  		      String oaepHash, String oaepMgf1Hash, String oaepLabel) {
        this.source = source;
        this.prefix = prefix;

        SequenceCodec[] recipientCerts = new SequenceCodec[recipientCount];
        PairEncoder[] recipientKeys = new PairEncoder[recipientCount];
        for (int i = 0; i < recipientCount; i++)
        {
            // Certificates are checked in order, and the message uses a 1-based position, so a
            // null third entry reports "Certificate 3".
            if (certificateBytes[i] == null || certificateBytes[i].length == 0) {
                throw new CryptoException4(202, "Certificate " +
                		(i + 1) + " was null.");
            }

            recipientCerts[i] = new SequenceCodec();
            recipientCerts[i].parse(certificateBytes[i]);

            // The public key's algorithm OID is compared case-insensitively, and the DSA
            // identifier is rejected with error 199 before any key is generated.
            if (recipientCerts[i].firstStage.publicKeyReader.algorithm.tagDecoder.oid.equalsIgnoreCase
                ("1.2.840.10040.4.1")) {
                throw new CryptoException4(199,
                    "The encryption certificate is a DSA certificate and " +
                    "cannot be used for encryption. Please specify an RSA " +
                    "certificate.");
            }

            // The key is cast to PairEncoder; its left and right parts are later used as the RSA
            // modulus and public exponent.
            recipientKeys[i] =
                (PairEncoder) recipientCerts[i].firstStage.publicKeyReader.publicKey;
        }

        // The prefix covers every AES key size, so each AES variant gets a 16-byte IV.
        int blockSize = symmetricEncryptionAlgorithm.startsWith
            ("2.16.840.1.101.3.4.1")
            ? 16
            : 8; // AES uses 16 byte blocks, everything else uses 8.

        byte[] iv = new byte[blockSize];
        byte[][] wrappedKeys = new byte[recipientCount][];

        // Algorithms with a fixed key length override the requested key size.
        if (symmetricEncryptionAlgorithm.equals
            ("1.2.840.113549.3.7")) {
            rc2KeySize = 192;
        }
        else
        if (symmetricEncryptionAlgorithm.equals
            ("1.3.14.3.2.7")) {
            rc2KeySize = 64;
        }
        else
        if (symmetricEncryptionAlgorithm.equals
            ("1.2.840.113549.3.4")) {
            rc2KeySize = 128;
        }

        // Checked after the overrides, so only a caller-supplied size can fail here. For example,
        // 100 bits is rejected, while 128 bits gives a 16-byte key.
        if (rc2KeySize % 8 != 0) {
            throw new CryptoException4(194,
                "Illegal encryption key size.");
        }

        byte[] key = new byte[rc2KeySize / 8];

        // Generate IV and key.
        SecureRandomWrapper rand = new SecureRandomWrapper();
        rand.nextBytes(iv);
        rand.nextBytes(key);

        // Default OAEP label.
        byte[] label = ByteArrays3.emptyBytes;

        // With forceHeader, the key is wrapped with OAEP. Without it, and when legacy is false,
        // encryptPublic is still used with forceHeader false. In legacy mode,
        // ArrayUtils2.encryptBlock wraps the key with the raw modulus and exponent.
        if (forceHeader || !legacy) {
            for (int i = 0; i < recipientCount; i++)
            {
                EncryptedKeyParts wrappedKey = new EncryptedKeyParts();
                wrappedKey.modulus = recipientKeys[i].leftEncoder.data;
                wrappedKey.publicExponent = recipientKeys[i].rightEncoder.data;

                try {
                	if (forceHeader && !ByteUtil2.isNullOrEmpty(oaepLabel))
                		label = ByteUtil2.transcode(8, ByteUtil2.toBytes(oaepLabel));

                	// The defaults are written back to the parameters, so the OAEP parameters
                	// encoded later name the same hash and MGF1 hash that the wrapping used.
                	if (ByteUtil2.isNullOrEmpty(oaepHash))
                		oaepHash = "sha1";

                	if (ByteUtil2.isNullOrEmpty(oaepMgf1Hash))
                		oaepMgf1Hash = oaepHash;

                    wrappedKeys[i] =
                        BinaryCodec.encryptPublic(wrappedKey, key,
                            forceHeader,
                            label,
                            oaepHash,
                            oaepMgf1Hash);
                } catch (CryptoException sg_ex) {
                    throw new CryptoException4(sg_ex, 220, "Unable to encrypt data");
                }
            }
        }
        else
        {
            for (int i = 0; i < recipientCount; i++) {
                wrappedKeys[i] =
                    ArrayUtils2.encryptBlock(key,
                        recipientKeys[i].leftEncoder.data,
                        recipientKeys[i].rightEncoder.data, false);
            }
        }

        // The content type is the CMS EnvelopedData OID. The EnvelopedData version and each
        // RecipientInfo version are written as 0.
        ValueParser ci = new ValueParser();
        ci.info.oid =
            "1.2.840.113549.1.7.3";

        ChainedCodec3 ed = new ChainedCodec3();
        ed.firstStage.value = 0;

        for (int i = 0; i < recipientCount; i++) {
            RecipientInfo ri = new RecipientInfo();

            ri.encryptedKey.data = wrappedKeys[i];
            ri.version.value = 0;

            // Identify the recipient by issuer and serial number.
            ri.recipientId.issuer = recipientCerts[i].firstStage.elementReader;
            ri.recipientId.serialNumber = recipientCerts[i].firstStage.statusReader;
            // The OID is RSAES-OAEP when forceHeader is set and plain rsaEncryption otherwise. In
            // the OAEP case, the NULL parameters set next are replaced below.
            ri.keyEncryptionAlgorithm.tagDecoder.oid = (forceHeader ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1");
            ri.keyEncryptionAlgorithm.contentDecoder = new AsnNullType();

            // OAEP parameters name the hash, the MGF1 hash and a pSpecified label source
            // (1.2.840.113549.1.1.9). That source carries the same label bytes used when wrapping.
            if (forceHeader) {
            	DigestInfoSequence rp_params = new DigestInfoSequence();

            	rp_params.hashAlgorithm = new IndefiniteLengthDecoder();
            	rp_params.hashAlgorithm.tagDecoder.oid = OidUtils.oidFromHashName(oaepHash);

            	rp_params.signatureAlgorithm = new DigestAlgorithmId();
            	rp_params.signatureAlgorithm.params.tagDecoder.oid = OidUtils.oidFromHashName(ByteUtil2.isNullOrEmpty(oaepMgf1Hash) ? oaepHash : oaepMgf1Hash);      // MGF1 algo

            	rp_params.parameters = new IndefiniteLengthDecoder();
            	rp_params.parameters.tagDecoder.oid = "1.2.840.113549.1.1.9";

            	ByteArrayPacket pLabel = new ByteArrayPacket();
            	pLabel.data = label;
            	rp_params.parameters.contentDecoder = pLabel;

            	ri.keyEncryptionAlgorithm.contentDecoder = rp_params;
            }

            ri.version.value = 0;
            ed.secondStage.add(ri);
        }

        ed.thirdStage.firstElement.oid =
            "1.2.840.113549.1.7.1";
        ed.thirdStage.secondElement.tagDecoder.oid =
            symmetricEncryptionAlgorithm;

        // RC2 carries the IV together with its key size, and other algorithms carry the IV as an
        // OCTET STRING. For RC4 the parameters are marked absent.
        ByteFilter2 params = null;
        if (symmetricEncryptionAlgorithm.equals
            ("1.2.840.113549.3.2")) {
            Rc2CipherParams temp = new Rc2CipherParams();
            temp.blockMode.data = iv;
            temp.setKeySize(rc2KeySize);
            params = temp;
        }
        else {
            params = new ByteArrayPacket(iv);
        }

        if (symmetricEncryptionAlgorithm.equals("1.2.840.113549.3.4")) {
            ed.thirdStage.secondElement.contentDecoder.setPresent(false);
        }
        else {
            ed.thirdStage.secondElement.contentDecoder = params;
        }

        ci.handlers.inner = ed;

        // Split the encoding into the part before the content and the trailer after it.
        ByteBuffer2 partial = ci.encodeSplit();
        // The split offset divides the encoding: bytes before it become the header, and the rest
        // become the trailer.
        encrypted = ByteUtil2.copyOfRange(partial.bytes, 0, partial.offset);
        trailer = ByteUtil2.copyOfRange(partial.bytes, partial.offset, partial.bytes.length - partial.offset);

        BlockCipher2 c = null;
        try {
            // The OID chosen earlier decides the cipher. An OID outside this list fails here with
            // error 194, after the recipient keys were already wrapped.
            if (symmetricEncryptionAlgorithm.equals
                ("1.2.840.113549.3.7")) {
                c = BinaryCodec.getSymmetricCipher("3des");
            }
            else
            if (symmetricEncryptionAlgorithm.equals
                ("1.2.840.113549.3.2")) {
                c = BinaryCodec.getSymmetricCipher("rc2");
            }
            else
            if (symmetricEncryptionAlgorithm.equals
                ("1.3.14.3.2.7")) {
                c = BinaryCodec.getSymmetricCipher("des");
            }
            else
            if (symmetricEncryptionAlgorithm.equals
                ("1.2.840.113549.3.4")) {
                c = BinaryCodec.getSymmetricCipher("rc4");
            }
            else
            if (symmetricEncryptionAlgorithm.startsWith
                ("2.16.840.1.101.3.4.1")) {
                c = BinaryCodec.getSymmetricCipher("aes");
            }
            else {
                throw new CryptoException4(194,
                    "Unsupported encryption algorithm \"" +
                    symmetricEncryptionAlgorithm + "\".");
            }

	        BinaryCodec.setPadding(c, 2);
            // This single encryptor serves the whole stream: fillBuffer feeds it each content
            // chunk and finishes it once.
            cipher = c.createEncryptor(key, iv);
        } catch (CryptoException3 sg_ex) {
            throw new CryptoException4(220, "Unable to encrypt data");
        }
    }

    @Override
    public int read() throws IOException {
        // Refills only when every buffered byte is used; a refill that yields no bytes means end
        // of stream.
        if (readPos >= bufferLength) {
            fillBuffer();
            if (bufferLength <= 0)
                return -1;
        }

        return buffer[readPos++] & 0xFF;
    }

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

    /**
     * Keeps filling until len bytes are copied or a refill yields nothing, so one call can span
     * the header, several chunks and the trailer.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
    	int offs = 0;

    	while (offs < len) {
	        if (readPos >= bufferLength)
	            fillBuffer();

	        if (bufferLength <= 0)
	        	break;

	        // Copies the smaller of what the caller still wants and what is left in the buffer.
	        int copyLen = len - offs > bufferLength - readPos ?
	        			  bufferLength - readPos : len - offs;

	        System.arraycopy(buffer, readPos, b, off + offs, copyLen);

	        offs += copyLen;
	        readPos += copyLen;
    	}

        // Returns -1 only when nothing was copied for a non-zero request; a zero-length request
        // returns 0.
        return offs == 0 && len > 0 ? -1 : offs;
    }

    @Override
    public int available() throws IOException {
    	// Adds the buffered bytes to the source's own estimate, which does not account for
    	// encryption, chunk headers or the trailer.
    	int ret = bufferLength - readPos + source.available();
    	return ret > 0 ? ret : 0;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Replaces the buffer with the next piece of output for the current state and advances the
     * state. In state 3 it leaves bufferLength at 0, which both read methods treat as end of
     * stream.
     */
    private void fillBuffer() throws IOException {
    	readPos = 0;
    	bufferLength = 0;

    	switch (state) {
    		case 0:
    			buffer = ByteUtil2.copy(encrypted);
    			bufferLength = buffer.length;
    			state = 1;

    			// Save off the prefix for processing at the right time.
    			if (prefix.length() > 0) {
	                // The prefix becomes the first plaintext bytes, encrypted ahead of any source
	                // data.
	                pending = ByteUtil2.toBytes(prefix);
    			}
    			break;
    		case 1:
        		// Each chunk holds up to 65536 bytes: the pending bytes go first and the source
        		// fills the rest.
        		byte[] readBuf = new byte[65536];

        		System.arraycopy(pending, 0, readBuf, 0, pending.length);

	    		bufferLength = source.read(readBuf, pending.length, readBuf.length - pending.length);
	    		if (bufferLength > 0) {
	    			// Hold back the trailing partial block (or one whole block)
	    			// for the final transform.
	    			bufferLength += pending.length;
	    			// Example with a 16-byte block and 100 bytes in hand: rem is 4, so 96 bytes
	    			// are encrypted and 4 held back. With 96 bytes in hand, rem is 0, so 80 bytes
	    			// are encrypted and a whole block is held back, keeping pending non-empty for
	    			// the final call.
	    			int rem = bufferLength % cipher.getBlockSize();
	    			int offs = rem == 0 ? cipher.getBlockSize() : rem;
	    			bufferLength -= offs;
	    			pending = ByteUtil2.copyOfRange(readBuf, bufferLength, offs);

	    			byte[] toEncrypt = new byte[bufferLength];
	    			try {
	    				bufferLength = cipher.transformBlock(readBuf, 0, bufferLength, toEncrypt, 0);
	    			}
	    			catch (Exception ex) {
			            throw new CryptoIOException(220, "Unknown crypto error: " + CryptoException4.messageOf(ex));
	    			}

	    			// The six spare bytes fit the longest header writeLength writes: tag,
	    			// length-of-length and four length bytes.
	    			buffer = new byte[bufferLength + 6];
	    			int l = writeLength(buffer, bufferLength);
	    			System.arraycopy(toEncrypt, 0, buffer, l, bufferLength);

	                bufferLength += l;
	    		}
	    		else {
	    			try {
	    			    // Once the source is exhausted, the held-back bytes go through
	    			    // processBytes, the closing call on the encryptor, and the result forms
	    			    // the last chunk.
	    			    byte[] e_final = cipher.processBytes(pending, 0, pending.length);

		    			buffer = new byte[e_final.length + 6];
		    			int l = writeLength(buffer, e_final.length);
		    			System.arraycopy(e_final, 0, buffer, l, e_final.length);
		                bufferLength = l + e_final.length;

		                state = 2;
	    			}
	    			catch (Exception ex) {
	    				throw new CryptoIOException(192, "Could not decode message.");
	    			}
    			}

    			break;
    		case 2:
    			buffer = ByteUtil2.copy(trailer);
    			bufferLength = buffer.length;
    			state = 3;
    			break;
    	}
    }

    // Writes an OCTET STRING header with the given length; returns the header size.
    private static int writeLength(byte[] dst, int length) {
    	// Example: length 300 (0x012C) has two significant bytes, so the header is 04 82 01 2C and
    	// 4 is returned. Length 100 gives 04 64 and returns 2.
    	int i = 0;

        dst[i++] = 4;

        if (length < 128) {
            dst[i++] = (byte) length;
        } else
        {
            int bytes = 0;
            // Keeps the highest byte position holding any set bit, which gives the minimal
            // long-form byte count.
            for (int j = 0; j < 4; j++) {
                if ((length >>> (8 * j)) != 0) {
                    bytes = j + 1;
                }
            }
            dst[i++] = (byte) (bytes | 0x80);
            for (int j = bytes; j > 0; j--) {
                dst[i++] = (byte) ((length >>> (8 * j - 8)) & 0xFF);
            }
        }

        return i;
    }


}
