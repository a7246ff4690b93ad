/*
 * Decrypts S/MIME enveloped data as it streams in and passes the plaintext to a ByteHandler.
 * feedHeader takes the encoded input, collects the first 512 bytes to detect and decompress
 * chunked input, and runs cmsParser, which is built with this object as its sink; bytes it does
 * not consume are kept for the next call. write takes content bytes and, on its first call,
 * creates the cipher in initDecryption from the parsed envelope and the recipient certificates. It
 * then decrypts the bytes in batches through decryptBlock, which always keeps the last block back.
 * finish flushes the rest and decrypts that block with doFinal, and the optional StatusReporter
 * receives recipient details and error reports.
 */
package GardeZa;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

class EnvelopedDataDecryptor implements ByteSink3 {

    /**
     * Adds another candidate certificate; initDecryption tries each certificate's serial and
     * subject key id against the message recipients.
     */
    public void addRecipient(CertificateWrapper c) {
        recipients.add(c);
    }

    public String getContentAlgorithm() {
        return contentAlgorithm;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * In lenient mode, if decryption of a PKCS#1 encrypted content key fails,
     * a random content key is used instead.
     *
     * @param lenient whether to fall back to a random content key
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
        // Changing the mode also clears the flag that records use of a random fallback key.
        fallbackUsed = false;
    }

    /**
     * True once a failed PKCS#1 key decryption was replaced by a random key in lenient mode; the
     * decrypted output then comes from that random key.
     */
    public boolean isFallbackUsed() {
        return fallbackUsed;
    }

    /**
     * If OAEP is required, the input is required to be OAEP padded.
     * If it is not required, the input may or may not be OAEP padded, the implementation
     * will check and use OAEP padding parameters if they exist.
     *
     * @param require whether OAEP padding is required.
     */
    public void setRequireOaep(boolean require) {
        this.oaepRequired = require;
    }

    /**
     * Returns how many bytes of the combined pending-plus-new input the parser consumed, or 0
     * while the first 512 bytes are still being collected; unconsumed bytes stay in pendingBytes
     * and are parsed again ahead of the next call's input.
     */
    public int feedHeader(byte[] b, int off, int len) {
        if (firstCall) {
            if (headerBuffer != null) {
                headerBuffer.append(b, off, len);
                // The header is buffered until it reaches 512 bytes so that chunk detection sees
                // enough data; finish feeds a shorter header itself.
                if (headerBuffer.length() < 512)
                    return 0;
                b = headerBuffer.toByteArray();
                off = 0;
                len = b.length;
                headerBuffer = null;
            }
            // Chunk detection runs only once, on the first data seen; when it matches, every later
            // block is decompressed before parsing.
            if (ChunkedDetector.isChunked(b, off, len))
                decompressor = new StreamDecompressor();
            firstCall = false;
        }

        if (decompressor != null) {
            b = decompressor.decompress(b, off, len);
            off = 0;
            len = b.length;
        }

        // Example: with 10 pending bytes and 100 new ones, the parser sees 110; if it consumes 90,
        // the last 20 become the new pendingBytes.
        byte[] temp = new byte[pendingBytes.length + len];
        System.arraycopy(pendingBytes, 0, temp, 0, pendingBytes.length);
        System.arraycopy(b, off, temp, pendingBytes.length, len);

        int consumedBytes = cmsParser.parse(temp, 0);

        // Bytes the parser did not consume are kept for the next call.
        pendingBytes = new byte[temp.length - consumedBytes];
        System.arraycopy(temp, consumedBytes, pendingBytes, 0, temp.length - consumedBytes);

        return consumedBytes;
    }

    /**
     * Builds the cipher on the first call and collects content in a 64 KiB buffer; once the
     * buffered length plus the new length reaches the buffer size, both are joined and decrypted
     * together.
     */
    public void write(byte[] b, int off, int len) {
        if (cipher == null)
            initDecryption();

        // Example: 65000 buffered plus 600 new is 65600, which is at least 65536, so all 65600
        // bytes go to decryptBlock and the buffer empties.
        if (bufferedCount + len >= buffer.length) {
            byte[] temp = new byte[bufferedCount + len];
            System.arraycopy(buffer, 0, temp, 0, bufferedCount);
            System.arraycopy(b, off, temp, bufferedCount, len);
            decryptBlock(temp, 0, temp.length);
            bufferedCount = 0;
        } else {
            System.arraycopy(b, off, buffer, bufferedCount, len);
            bufferedCount += len;
        }
    }

    /**
     * The recipients list starts with only the given certificate, which must have a private key;
     * oidNames gets the short labels used when describing issuer names.
     */
    EnvelopedDataDecryptor(
            StatusReporter listener,
            ByteHandler out,
            CertificateWrapper c,
            String recipientSerialNumber,
            String recipientIssuer,
            boolean useDirectRsa) {


        this.listener = listener;
        this.output = out;
        recipients.clear();
        recipients.add(c);
        cmsParser = new ValueParser(this);
        this.recipientSerial = recipientSerialNumber;
        this.recipientSubject = recipientIssuer;
        this.useDirectRsa = useDirectRsa;
        lenient = true;
        this.fallbackUsed = false;
        ArrayUtil.put(oidNames, "1.2.840.113549.1.9.1", "E");
        ArrayUtil.put(oidNames, "2.5.4.3", "CN");
        ArrayUtil.put(oidNames, "2.5.4.6", "C");
        ArrayUtil.put(oidNames, "2.5.4.7", "L");
        ArrayUtil.put(oidNames, "2.5.4.8", "S");
        ArrayUtil.put(oidNames, "2.5.4.9", "STREET");
        ArrayUtil.put(oidNames, "2.5.4.10", "O");
        ArrayUtil.put(oidNames, "2.5.4.11", "OU");
        ArrayUtil.put(oidNames, "2.5.4.12", "T");
        ArrayUtil.put(oidNames, "2.5.4.17", "PostalCode");

        // A missing certificate or private key fails with error 222 after the fields above are
        // already set.
        if (c == null || !c.hasPrivateKey())
            throw new CodedException2(222, "No digital id was specified.");

        String certSerial = c.getSerialNumber();

        // At least one of the configured serial, the configured subject or the certificate's
        // serial must be non-empty; otherwise error 201 is raised.
        if ((recipientSerial == null || recipientSerial.length() == 0) &&
                (recipientSubject == null || recipientSubject.length() == 0) &&
                (certSerial == null || certSerial.length() == 0))
            throw new CodedException2(201,
                    "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
    }

    /**
     * Walks the issuer's RDNs. An RDN with attributes counts as matching when every one of its
     * attribute values occurs as a substring of recipientSubject, and the result is true if any
     * RDN matches. Each attribute is also prepended to details[0] as label=value, with the label
     * taken from oidNames or else the raw OID; for example, an issuer of C=US then CN=Test yields
     * CN=Test, C=US.
     */
    private static boolean matchRecipient(String recipientSubject, IssuerAndSerialNumber recipientInfo, Hashtable oidNames, String[] details) {
        boolean match = false;

        // Try RecipientIdentifier.Issuer
        Vector rdns = recipientInfo.issuer.name.elements;
        for (int n = 0; n < rdns.size(); n++) {
            Vector rdn = ((DnComponent) rdns.get(n)).attributes;
            boolean mismatch = rdn.size() > 0;
            for (int i = 0; i < rdn.size(); i++) {
                SequenceEncoder pair = (SequenceEncoder) rdn.get(i);
                String oid = pair.inner.oid;
                String value = "";
                // Values with tag 30 are decoded as UTF-16BE text; all others go through toText.
                if (pair.outer.tag == 30)
                    value = ByteUtil2.decode(pair.outer.value, "UTF-16BE");
                else
                    value = ByteUtil2.toText(pair.outer.value);
                if (recipientSubject.indexOf(value) == -1)
                    mismatch = false;
                if (ArrayUtil.get(oidNames, oid) != null)
                    oid = (String) ArrayUtil.get(oidNames, oid);
                details[0] = oid + "=" + value + (details[0].length() > 0 ? ", " + details[0] : details[0]);
            }
            match |= mismatch;
        }
        return match;
    }

    /**
     * Builds the cipher from the parsed envelope. It chooses what to match recipients by, checks
     * the content type, algorithm and IV, picks a RecipientInfo, recovers the content key with the
     * matching certificate and creates the decryptor. Any failure is rethrown as error 192
     * carrying the original message and code.
     */
    private void initDecryption() {
        String recipientIssuerOrCN = "";

        BigInteger recipientSerialNumber = null;
        byte[] recipientSki = null;

        try {
            // An explicit serial takes precedence over an explicit subject; either one is resolved
            // to a certificate whose issuer, hexadecimal serial and subject key id then drive the
            // match.
            if (recipientSerial != null && recipientSerial.length() > 0) {
                CertificateWrapper certFromSerial = new CertificateWrapper(7, recipientSerial, "", "*");
                recipientIssuerOrCN = certFromSerial.getIssuer();
                recipientSerialNumber = new BigInteger(certFromSerial.getSerialNumber(), 16);
                recipientSki = certFromSerial.getSubjectKeyId();
            } else if (recipientSubject != null && recipientSubject.length() > 0) {
                CertificateWrapper certFromSerial = new CertificateWrapper(6, recipientSubject, "", "*");
                recipientIssuerOrCN = certFromSerial.getIssuer();
                recipientSerialNumber = new BigInteger(certFromSerial.getSerialNumber(), 16);
                recipientSki = certFromSerial.getSubjectKeyId();
            } else {
                // With neither configured, at least one recipient certificate needs a serial or a
                // subject key id; each flag stays true only while every certificate checked so far
                // lacks that value.
                boolean noSerial = true, noSki = true;
                for (int i = 0; i < recipients.size(); i++) {
                    CertificateWrapper c = (CertificateWrapper) recipients.get(i);
                    if (noSerial) {
                        noSerial = ByteUtil2.isNullOrEmpty(c.getSerialNumber());
                    }
                    if (noSki) {
                        noSki = c.getSubjectKeyId() == null || c.getSubjectKeyId().length == 0;
                    }
                }
                if (noSerial && noSki)
                    throw new CodedException2(201, "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
            }

            if (!(cmsParser.handlers.inner instanceof ChainedCodec3))
                throw new CodedException2(193, "Data is not encrypted data!");
            ChainedCodec3 encData = (ChainedCodec3) cmsParser.handlers.inner;
            if (!encData.thirdStage.firstElement.oid.equals("1.2.840.113549.1.7.1"))
                throw new CodedException2(193, "Unrecognized encrypted content type.");
            contentAlgorithm = encData.thirdStage.secondElement.tagDecoder.oid;
            // Only the seven listed content algorithm OIDs are accepted; they are the same ones
            // that the cipher selection below maps to 3des, rc2, des, rc4 and aes.
            if (!contentAlgorithm.equals("1.2.840.113549.3.7") &&
                    !contentAlgorithm.equals("1.2.840.113549.3.2") &&
                    !contentAlgorithm.equals("1.2.840.113549.3.4") &&
                    !contentAlgorithm.equals("1.3.14.3.2.7") &&
                    !contentAlgorithm.equals("2.16.840.1.101.3.4.1.2") &&
                    !contentAlgorithm.equals("2.16.840.1.101.3.4.1.22") &&
                    !contentAlgorithm.equals("2.16.840.1.101.3.4.1.42"))
                throw new CodedException2(194, "Unrecognized encryption algorithm.");
            ByteFilter2 algParams = encData.thirdStage.secondElement.contentDecoder;
            byte[] iv = null;
            int effectiveKeyBits = 0;
            // The IV is the raw parameter value for 3des, des and aes; for rc2 it is decoded from
            // the RC2 parameter structure; for rc4 it stays null.
            if (contentAlgorithm.equals("1.2.840.113549.3.7") || contentAlgorithm.equals("1.3.14.3.2.7") || contentAlgorithm.startsWith("2.16.840.1.101.3.4.1")) {
                iv = algParams.value;
            } else if (contentAlgorithm.equals("1.2.840.113549.3.2")) {
                byte[] encoded = algParams.getEncoded();
                Rc2CipherParams rc2Params = new Rc2CipherParams();
                rc2Params.decode(encoded);
                iv = rc2Params.blockMode.value;
                rc2Params.getKeySize();
            }
            // Aes IVs must be 16 bytes; IVs for every other algorithm except rc4 must be 8 bytes.
            if (contentAlgorithm.startsWith("2.16.840.1.101.3.4.1") && iv.length != 16)
                throw new CodedException2(192, "Length of initialization vector must be 16.");
            if (!contentAlgorithm.equals("1.2.840.113549.3.4") && !contentAlgorithm.startsWith("2.16.840.1.101.3.4.1") && iv.length != 8)
                throw new CodedException2(192, "Length of initialization vector must be 8.");

            if (encData.secondStage.getCount() == 0)
                throw new CodedException2(192, "No RecipientInfos specified!");

            RecipientInfo selfAuthenticatedRecipient = null;
            int matchingRecipientInfoIndex = -1;
            int matchingRecipientCertIndex = -1;
            String recipientIssuerFound = "";
            for (int i = 0; i < encData.secondStage.getCount(); i++) {
                RecipientInfo thisRecipient = (RecipientInfo) encData.secondStage.get(i);
                byte[] currentSerialNumberBytes = thisRecipient.issuerAndSerialNumber.serialNumber.value;
                byte[] currentSki = thisRecipient.subjectKeyId.value;
                // Serials are compared in BigInteger form, so leading zero bytes don't matter: the
                // bytes 00 8F and the configured hex 8F both become the bytes 00 8F of the value
                // 143.
                byte[] recipientSerialNumberBytes = new BigInteger(1, currentSerialNumberBytes).toByteArray();
                String recipientSerialNumberFound = new BigInteger(1, currentSerialNumberBytes).toString(16).toUpperCase();
                // The reported hex serial is padded to an even length; for example, 8F3 becomes
                // 08F3.
                if (recipientSerialNumberFound.length() % 2 == 1) recipientSerialNumberFound = "0" + recipientSerialNumberFound;
                String[] details = new String[]{""};
                boolean skiMatch = false;
                boolean serialMatch = false;
                boolean issuerMatch = false;
                // Matching order for each RecipientInfo: the configured serial (which also checks
                // the issuer), then the configured subject key id, and otherwise each recipient
                // certificate's serial and subject key id in list order. The two configured cases
                // point at the last certificate in recipients.
                if (recipientSerialNumber != null && equalBytes(recipientSerialNumberBytes, recipientSerialNumber.toByteArray())) {
                    serialMatch = true;
                    issuerMatch = matchRecipient(recipientIssuerOrCN, ((RecipientInfo) encData.secondStage.get(i)).issuerAndSerialNumber, oidNames, details);
                    matchingRecipientInfoIndex = i;
                    matchingRecipientCertIndex = recipients.size() - 1;
                } else if (recipientSki != null && recipientSki.length > 0 && equalBytes(currentSki, recipientSki)) {
                    skiMatch = true;
                    matchingRecipientInfoIndex = i;
                    matchingRecipientCertIndex = recipients.size() - 1;
                } else {
                    for (int j = 0; j < recipients.size(); j++) {
                        CertificateWrapper c = (CertificateWrapper) recipients.get(j);
                        String certSerial = c.getSerialNumber();
                        if (!ByteUtil2.isNullOrEmpty(certSerial)) {
                            recipientSerialNumber = new BigInteger(certSerial, 16);
                            if (equalBytes(recipientSerialNumberBytes, recipientSerialNumber.toByteArray())) {
                                serialMatch = true;
                                matchingRecipientInfoIndex = i;
                                matchingRecipientCertIndex = j;
                                recipientIssuerOrCN = c.getIssuer();
                                issuerMatch = matchRecipient(recipientIssuerOrCN, ((RecipientInfo) encData.secondStage.get(i)).issuerAndSerialNumber, oidNames, details);
                                // A serial match without an issuer match keeps scanning, and the
                                // indices already recorded stay unless a later certificate
                                // matches.
                                if (issuerMatch) {
                                    break;
                                }
                            }
                        }

                        byte[] certSki = c.getSubjectKeyId();
                        if (certSki != null && certSki.length > 0 && equalBytes(currentSki, certSki)) {
                            skiMatch = true;
                            matchingRecipientInfoIndex = i;
                            matchingRecipientCertIndex = j;
                            recipientIssuerOrCN = c.getIssuer();
                            break;
                        }
                    }
                }
                // Issuer details are filled in for reporting even when no serial matched.
                if (ByteUtil2.isNullOrEmpty(details[0])) {
                    issuerMatch = matchRecipient(recipientIssuerOrCN, ((RecipientInfo) encData.secondStage.get(i)).issuerAndSerialNumber, oidNames, details);
                }
                if (listener != null) {
                    listener.reportDetails(details[0], recipientSerialNumberFound, contentAlgorithm);
                }

                // A serial with a matching issuer, or a subject key id match, accepts this
                // RecipientInfo at once; otherwise its serial and issuer are added to the error
                // text.
                if (serialMatch && issuerMatch || skiMatch) {
                    selfAuthenticatedRecipient = (RecipientInfo) encData.secondStage.get(i);
                    break;
                }

                recipientIssuerFound += "\r\nRecipient SerialNumber: " + recipientSerialNumberFound + ";  ";
                recipientIssuerFound += "Recipient Issuer: " + details[0] + "";
            }
            // Without a full match, the last RecipientInfo whose serial matched but whose issuer
            // did not is used.
            if (selfAuthenticatedRecipient == null && matchingRecipientInfoIndex != -1) {
                selfAuthenticatedRecipient = (RecipientInfo) encData.secondStage.get(matchingRecipientInfoIndex);
            }

            // If there is no candidate at all, the full recipient list goes to the listener as
            // code 201 and a shorter 201 error is thrown.
            if (selfAuthenticatedRecipient == null) {
                String details = "This certificate cannot be used to decrypt this message. The message can be decrypted with one of the following certificates:" + recipientIssuerFound;
                if (listener != null) {
                    listener.reportCode(201, details);
                }
                throw new CodedException2(201, "This certificate cannot be used to decrypt this message. Check the error event for more detailed information.");
            }

            byte[] encryptedKey = selfAuthenticatedRecipient.encryptedKey.value;
            CertificateWrapper recipient = (CertificateWrapper) recipients.get(matchingRecipientCertIndex);
            byte[] unencryptedKey = null;

            keyAlgorithm = OidUtils.keyWrapNameFromOid(selfAuthenticatedRecipient.keyEncryptionAlgorithm.tagDecoder.oid);

            boolean isOaep = false;
            // The first OID selects non-OAEP (PKCS#1) padding and the second selects OAEP; any
            // other key encryption algorithm is rejected.
            if (selfAuthenticatedRecipient.keyEncryptionAlgorithm.tagDecoder.oid.equals("1.2.840.113549.1.1.1")) {
                isOaep = false;
            } else if (selfAuthenticatedRecipient.keyEncryptionAlgorithm.tagDecoder.oid.equals("1.2.840.113549.1.1.7")) {
                isOaep = true;
            } else {
                throw new CodedException2(194, "Unrecognized secret key encryption algorithm (OID: " + selfAuthenticatedRecipient.keyEncryptionAlgorithm.tagDecoder.oid + "). Please use RSA.");
            }

            // Direct RSA decrypts PKCS#1 keys with the certificate's key handle and container;
            // OAEP keys, or any key when direct RSA is off, go through decryptPublic with the key
            // bean.
            if (useDirectRsa && !isOaep) {
                if (oaepRequired) {
                    // We require OAEP and this is PKCS#1 padded. Exception.
                    throw new CodedException2(192, "S/MIME message was not encrypted with RSAES-OAEP.");
                }
                try {
                    unencryptedKey = ArrayUtils2.rsaDecrypt(encryptedKey, recipient.getKeyHandle(), recipient.getKeyContainer());
                } catch (Exception e) {
                    if (isOaep || !lenient)
                        throw e;
                    // In lenient mode, a failed PKCS#1 decryption gets a random key sized from the
                    // content algorithm; for example, 128 bits gives 16 bytes. A negative size
                    // rethrows the original error.
                    final int keyLen = OidUtils.cipherKeySizeFromOid(contentAlgorithm);
                    // Sanity check this request
                    if (keyLen < 0)
                        throw e;
                    unencryptedKey = new byte[keyLen / 8];
                    BinaryCodec.fillRandom(unencryptedKey);
                    this.fallbackUsed = true;
                }
            } else {
                EncryptedKeyParts keyInfo = (EncryptedKeyParts) KeyUtil.toKeyBean(recipient);
                byte[] label = null;
                String digestAlgorithmName = null;
                String mgfAlgorithmName = null;

                // The OAEP parameters supply the hash name, the mask-generation hash name and a
                // label; each stays null when absent, and the label also stays null when empty.
                if (isOaep) {
                    DigestInfoSequence rsaOaepParams = (DigestInfoSequence) selfAuthenticatedRecipient.keyEncryptionAlgorithm.contentDecoder;
                    if (rsaOaepParams != null) {
                        if (rsaOaepParams.hashAlgorithm != null) {
                            String oid = rsaOaepParams.hashAlgorithm.tagDecoder.oid;
                            digestAlgorithmName = OidUtils.hashNameFromOid(oid);
                        }
                        if (rsaOaepParams.signatureAlgorithm != null) {
                            String oid = rsaOaepParams.signatureAlgorithm.params.tagDecoder.oid;
                            mgfAlgorithmName = OidUtils.hashNameFromOid(oid);
                        }
                        if (rsaOaepParams.parameters != null &&
                                rsaOaepParams.parameters.contentDecoder != null &&
                                rsaOaepParams.parameters.contentDecoder.value != null &&
                                rsaOaepParams.parameters.contentDecoder.value.length > 0) {
                            label = rsaOaepParams.parameters.contentDecoder.value;
                        }
                    }
                } else if (oaepRequired) {
                    throw new CodedException2(192, "S/MIME message was not encrypted with RSAES-OAEP.");
                }

                try {
                    unencryptedKey = BinaryCodec.decryptPublic(keyInfo, encryptedKey, isOaep, label, digestAlgorithmName, mgfAlgorithmName);
                } catch (Exception e) {
                    if (isOaep || !lenient)
                        throw e;
                    final int keyLen = OidUtils.cipherKeySizeFromOid(contentAlgorithm);
                    // Sanity check this request
                    if (keyLen < 0)
                        throw e;
                    unencryptedKey = new byte[keyLen / 8];
                    BinaryCodec.fillRandom(unencryptedKey);
                    this.fallbackUsed = true;
                }
            }

            BlockCipher2 decryptor = null;
            if (contentAlgorithm.equals("1.2.840.113549.3.7")) {
                decryptor = BinaryCodec.getSymmetricCipher("3des");
            } else if (contentAlgorithm.equals("1.2.840.113549.3.2")) {
                decryptor = BinaryCodec.getSymmetricCipher("rc2");
            } else if (contentAlgorithm.equals("1.3.14.3.2.7")) {
                decryptor = BinaryCodec.getSymmetricCipher("des");
            } else if (contentAlgorithm.equals("1.2.840.113549.3.4")) {
                decryptor = BinaryCodec.getSymmetricCipher("rc4");
            } else if (contentAlgorithm.startsWith("2.16.840.1.101.3.4.1")) {
                decryptor = BinaryCodec.getSymmetricCipher("aes");
            }
            BinaryCodec.setPadding(decryptor, 2);
            cipher = decryptor.createDecryptor(unencryptedKey, iv);

            // lastBlock is sized to one cipher block; decryptBlock and finish use it to carry the
            // held-back tail.
            lastBlock = new byte[cipher.getBlockSize()];
        } catch (Exception e) {
            String msg = "Unable to decrypt message: " + CodedException2.messageOf(e);
            if (e instanceof CodedException2)
                msg += " (Code " + ((CodedException2) e).getErrorCode() + ")";
            throw new CodedException2(192, msg);
        }
    }

    /**
     * Completes decryption. A header still under 512 bytes is parsed now and buffered content is
     * decrypted. The parser must then report completion, or error 447 is raised. Finally the
     * held-back block goes through doFinal and out with the final flag set.
     */
    public void finish() {
        if (firstCall && headerBuffer != null && headerBuffer.length() > 0) {
            byte[] data = headerBuffer.toByteArray();
            // headerBuffer is cleared first so that feedHeader goes straight to chunk detection
            // instead of buffering the same bytes again.
            headerBuffer = null;
            feedHeader(data, 0, data.length);
        }
        if (bufferedCount > 0)
            decryptBlock(buffer, 0, bufferedCount);
        if (!cmsParser.complete)
            throw new CodedException2(447, "No more data.");

        byte[] decrypted = SecurityConfig.emptyBytes;
        try {
            decrypted = cipher.doFinal(lastBlock, 0, blockLength);
        } catch (Exception e) {
            // A doFinal failure is ignored only when a random fallback key was used; the initial
            // SecurityConfig.emptyBytes is then sent as the last piece.
            if (!fallbackUsed)
                throw new CodedException2(192, "Could not decode message.");
        }
        output.handleHeader(decrypted, 0, decrypted.length, true);
    }

    /**
     * Prepends the previously held tail and keeps back the last partial block, or one full block
     * when the length is an exact multiple; the rest is decrypted. Example with 16-byte blocks: 16
     * held plus 40 new is 56, so 8 are kept and 48 decrypted; with 48 new the total is 64, so 16
     * are kept and 48 decrypted.
     */
    private void decryptBlock(byte[] data, int off, int len) {
        blockBuffer.reset();
        blockBuffer.append(lastBlock, 0, blockLength);
        blockBuffer.append(data, off, off + len);
        // The last (possibly padded) block is held back for finish().
        blockLength = blockBuffer.length() % cipher.getBlockSize();
        blockLength = blockLength > 0 ? blockLength : cipher.getBlockSize();
        len = blockBuffer.length() - blockLength;
        System.arraycopy(blockBuffer.toByteArray(), len, lastBlock, 0, blockLength);
        byte[] decrypted = new byte[len];
        int decryptedLength = 0;
        try {
            decryptedLength = cipher.update(blockBuffer.toByteArray(), 0, len, decrypted, 0);
        } catch (Exception e) {
            throw new CodedException2(220, "Unknown crypto error: " + CodedException2.messageOf(e));
        }
        output.handleHeader(decrypted, 0, decryptedLength, false);
    }

    /**
     * Two nulls count as equal, and a single null does not; otherwise the lengths and every byte
     * must agree.
     */
    public static boolean equalBytes(byte[] a, byte[] b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        if (a.length != b.length)
            return false;


        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Candidate certificates; initDecryption reads their serials and subject key ids, and the
     * chosen certificate supplies the key.
     */
    private Vector recipients = new Vector();
    private ByteHandler output = null;
    private ValueParser cmsParser = null;
    private BlockTransform2 cipher = null;
    protected Hashtable oidNames = new Hashtable();
    /**
     * The first blockLength bytes of lastBlock are the held-back tail that has not yet been passed
     * to the cipher.
     */
    private int blockLength = 0;
    private byte[] lastBlock = null;
    /**
     * Input bytes the parser has not yet consumed.
     */
    private byte[] pendingBytes = new byte[0];
    private int bufferedCount = 0;
    /**
     * Content collected by write until 65536 bytes accumulate.
     */
    private byte[] buffer = new byte[65536];
    /**
     * firstCall and headerBuffer control the one-time 512-byte header collection in feedHeader;
     * headerBuffer is null once that collection is done.
     */
    private boolean firstCall = true;
    private ByteBuilder headerBuffer = new ByteBuilder();
    private StreamDecompressor decompressor = null;

    private String contentAlgorithm;
    private String recipientSerial;
    private String keyAlgorithm;
    private String recipientSubject = "";

    private boolean useDirectRsa = true;
    private boolean lenient = true;
    /**
     * Set when a random key replaced a failed key decryption; it lets finish accept a doFinal
     * failure.
     */
    private boolean fallbackUsed = false;
    private boolean oaepRequired = false;

    private StatusReporter listener;
    /**
     * Scratch space reused by decryptBlock for the held tail plus the new data.
     */
    private ByteBuilder blockBuffer = new ByteBuilder();
}
