package GardeZa;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA with the key of one certificate: encrypts a symmetric key with the public key (PKCS#1 v1.5
 * or OAEP) and decrypts it with the private key, and signs and verifies data (PKCS#1 v1.5 or PSS).
 * Hash codes are those of CodecUtil2.hashAlgorithmName: 0 SHA1, 1 SHA224, 2 SHA256, 3 SHA384,
 * 4 SHA512, 6 MD2, 7 MD5. The input is hashed with the chosen hash before signing unless it is
 * marked as already hashed; an already hashed input is signed as a PKCS#1 v1.5 DigestInfo.
 */
class KeyEncryptionCipher extends SecurityConfig
{
    private CertificateWrapper certificate = null;
    private ByteBuffer2 inputData = new ByteBuffer2();
    private ByteBuffer2 outputData = new ByteBuffer2();
    private ByteBuffer2 signatureData = new ByteBuffer2();
    private ByteBuffer2 oaepLabel = new ByteBuffer2();
    private String mgfHashAlgorithm = "SHA1";
    private int hashAlgorithm = 2;
    private boolean useOaep = false;
    private boolean usePss = false;
    private boolean hashedInput = false;

    public KeyEncryptionCipher(Object parent, Object config)
    {
        super(config);
    }

    /** The certificate whose public key encrypts and verifies, and whose private key decrypts and signs. */
    public void setCertificate(CertificateWrapper value)
    {
        this.certificate = value;
    }

    public void setSigningCertificate(CertificateWrapper value) { setCertificate(value); }

    public void setVerifyingCertificate(CertificateWrapper value) { setCertificate(value); }

    public void setVerifierCertificate(CertificateWrapper value) { setCertificate(value); }

    public void setKey(CertificateWrapper value) { setCertificate(value); }

    public void setHashAlgorithm(int value)
    {
        this.hashAlgorithm = value;
    }

    public void setAlgorithm(int value) { setHashAlgorithm(value); }

    public void setDigest(int value) { setHashAlgorithm(value); }

    public void setUseOaep(boolean value)
    {
        this.useOaep = value;
    }

    public void setOaep(boolean value) { setUseOaep(value); }

    public void setUsePss(boolean value)
    {
        this.usePss = value;
    }

    /** True when the input is already the digest of the data to sign or verify. */
    public void setHashedInput(boolean value)
    {
        this.hashedInput = value;
    }

    /** Name of the hash of the OAEP mask generation function, such as SHA1 or SHA256. */
    public void setMgfHashAlgorithm(String value)
    {
        this.mgfHashAlgorithm = value;
    }

    public void setMgfDigest(String value) { setMgfHashAlgorithm(value); }

    /** The OAEP label as hex text; empty means no label. */
    public void setOaepLabel(String value)
    {
        oaepLabel.clear();
        if (value != null && value.length() > 0)
            oaepLabel.setBytes(ByteUtil2.decode(ByteUtil2.FORMAT_HEX, ByteUtil2.toBytes(value)));
    }

    public void setLabel(String value) { setOaepLabel(value); }

    public void setInputData(byte[] value)
    {
        inputData.setBytes(value);
    }

    public void setInputBytes(byte[] value) { setInputData(value); }

    public void setInput(byte[] value) { setInputData(value); }

    public void setData(byte[] value) { setInputData(value); }

    public void setSignature(byte[] value)
    {
        signatureData.setBytes(value);
    }

    public byte[] getSignature()
    {
        return signatureData.getBytes();
    }

    public byte[] getOutputBytes()
    {
        return outputData.getBytes();
    }

    public byte[] getResult() { return getOutputBytes(); }

    /** Encrypts the input with the certificate's public key into the output. */
    public void encrypt()
    {
        PublicKey key = publicKey();
        try
        {
            Cipher cipher = createCipher();
            if (useOaep)
                cipher.init(Cipher.ENCRYPT_MODE, key, oaepParameters());
            else
                cipher.init(Cipher.ENCRYPT_MODE, key);
            outputData.setBytes(cipher.doFinal(inputData.getBytes()));
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException2(e, 106, "RSA encryption failed: " + CodedException2.messageOf(e));
        }
    }

    /** Decrypts the input with the certificate's private key into the output. */
    public void process()
    {
        PrivateKey key = privateKey();
        try
        {
            Cipher cipher = createCipher();
            if (useOaep)
                cipher.init(Cipher.DECRYPT_MODE, key, oaepParameters());
            else
                cipher.init(Cipher.DECRYPT_MODE, key);
            outputData.setBytes(cipher.doFinal(inputData.getBytes()));
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException2(e, 106, "RSA decryption failed: " + CodedException2.messageOf(e));
        }
    }

    /** Signs the input with the certificate's private key; the result is read with getSignature. */
    public void sign()
    {
        PrivateKey key = privateKey();
        try
        {
            Signature signer = createSignature();
            signer.initSign(key);
            signer.update(signedBytes());
            signatureData.setBytes(signer.sign());
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException2(e, 106, "RSA signing failed: " + CodedException2.messageOf(e));
        }
    }

    /** Verifies the signature set with setSignature over the input with the certificate's public key. */
    public boolean verify()
    {
        PublicKey key = publicKey();
        if (signatureData.length() <= 0)
            throw new CodedException2(124, "HashSignature must be specified.");
        try
        {
            Signature verifier = createSignature();
            verifier.initVerify(key);
            verifier.update(signedBytes());
            return verifier.verify(signatureData.getBytes());
        }
        catch (SignatureException e)
        {
            // A signature of the wrong form does not verify.
            return false;
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException2(e, 106, "RSA verification failed: " + CodedException2.messageOf(e));
        }
    }

    private PublicKey publicKey()
    {
        PublicKey key = (certificate == null) ? null : certificate.getPublicKey();
        if (key == null)
            throw new CodedException2(102, "No public key specified.");
        return key;
    }

    private PrivateKey privateKey()
    {
        PrivateKey key = (certificate == null) ? null : certificate.getPrivateKey();
        if (key == null)
            throw new CodedException2(102, "No Key specified.");
        return key;
    }

    private Cipher createCipher() throws GeneralSecurityException
    {
        return Cipher.getInstance(useOaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
    }

    private OAEPParameterSpec oaepParameters()
    {
        PSource label = (oaepLabel.length() > 0) ? new PSource.PSpecified(oaepLabel.getBytes()) : PSource.PSpecified.DEFAULT;
        return new OAEPParameterSpec(digestName(hashAlgorithm), "MGF1", new MGF1ParameterSpec(digestName(mgfHashAlgorithm)), label);
    }

    /**
     * PSS uses MGF1 with the signing hash and a salt as long as that hash. An already hashed input
     * is signed raw, wrapped in the DigestInfo of its hash.
     */
    private Signature createSignature() throws GeneralSecurityException
    {
        String digest = digestName(hashAlgorithm);
        if (hashedInput)
        {
            if (usePss)
                throw new CodedException2(106, "PSS signatures need the input before hashing.");
            return Signature.getInstance("NONEwithRSA");
        }
        if (usePss)
        {
            Signature pss = Signature.getInstance("RSASSA-PSS");
            int saltLength = MessageDigest.getInstance(digest).getDigestLength();
            pss.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), saltLength, 1));
            return pss;
        }
        return Signature.getInstance(digest.replace("-", "") + "withRSA");
    }

    private byte[] signedBytes()
    {
        byte[] data = inputData.getBytes();
        if (!hashedInput)
            return data;
        byte[] prefix = digestInfoPrefix(hashAlgorithm);
        byte[] result = new byte[prefix.length + data.length];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(data, 0, result, prefix.length, data.length);
        return result;
    }

    private static String digestName(int hash)
    {
        switch (hash)
        {
        case 0: return "SHA-1";
        case 1: return "SHA-224";
        case 2: return "SHA-256";
        case 3: return "SHA-384";
        case 4: return "SHA-512";
        case 6: return "MD2";
        case 7: return "MD5";
        }
        throw new CodedException2(106, "Unsupported hash algorithm: " + hash);
    }

    /** Accepts SHA1, SHA-1, sha256 and the like. */
    private static String digestName(String name)
    {
        String n = (name == null) ? "" : name.toUpperCase().replace("-", "");
        if (n.length() == 0 || n.equals("SHA1")) return "SHA-1";
        if (n.equals("SHA224")) return "SHA-224";
        if (n.equals("SHA256")) return "SHA-256";
        if (n.equals("SHA384")) return "SHA-384";
        if (n.equals("SHA512")) return "SHA-512";
        if (n.equals("MD5")) return "MD5";
        throw new CodedException2(106, "Unsupported hash algorithm: " + name);
    }

    /** DER DigestInfo header (RFC 8017 section 9.2) that precedes a digest of each hash. */
    private static byte[] digestInfoPrefix(int hash)
    {
        switch (hash)
        {
        case 0: return new byte[] {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
        case 1: return new byte[] {48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
        case 2: return new byte[] {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
        case 3: return new byte[] {48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
        case 4: return new byte[] {48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
        case 6: return new byte[] {48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
        case 7: return new byte[] {48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
        }
        throw new CodedException2(106, "Unsupported hash algorithm: " + hash);
    }
}
