package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSignatureAlgorithm extends AbstractAdapter
    {
    private static BigInteger TWO;
    private static BigInteger TWO_POW_160;
    private int counter = 0;
    private Algorithm algorithm = new DefaultAlgorithm();
    private BigInteger dsaP = null;
    private BigInteger dsaQ = null;
    private BigInteger dsaG = null;
    private BigInteger publicKey = null;
    private BigInteger privateKey = null;
    private BigInteger spareValue = null;
    private boolean strictMode = false;
    private int signatureFormat = 0;
    
    public DsaSignatureAlgorithm()
        {
        this(false);
        }
    
    public DsaSignatureAlgorithm(boolean strict)
        {
        this.strictMode = strict;
        LengthRange dsaKeySizes = new LengthRange(512, 4096, 64);
        this.keySizeRanges = new LengthRange[] { dsaKeySizes };
        this.keyBits = 1024;
        }
    
    public void setSignatureFormat(int format)
        {
        this.signatureFormat = format;
        }
    
    public byte[] sign(byte rgbHash[])
            throws CryptoException3
        {
        if (rgbHash == null) {
            throw new NullParameterException3("rgbHash");
        }
        if (this.dsaG == null) {
            throw new CryptoException3("DSA parameters not set.");
        }
        if (this.privateKey == null) {
            throw new CryptoException3("Cannot sign without a private key.");
        }
        
        BigInteger hashVal;
        BigInteger k;
        BigInteger r;
        BigInteger s;
        byte rRawBytes[];
        byte sRawBytes[];
        int requiredByteLength = this.dsaQ.bitLength() / 8;
        do {
            byte[] kRawBytes = CryptoUtil.randomBytes(requiredByteLength);
            k = new BigInteger(1, kRawBytes);
        } while (k.equals(BigInteger.ZERO) || k.compareTo(this.dsaQ) >= 0);
        hashVal = this.hashToInteger(rgbHash);

        // Compute r and s:
        r = this.dsaG.modPow(k, this.dsaP).mod(this.dsaQ);
        s = k.modInverse(this.dsaQ)
        	.multiply(hashVal.add(this.privateKey.multiply(r)))
        	.mod(this.dsaQ);
        
        // Output their raw values:
        rRawBytes = CryptoUtil.toBytes(r);
        sRawBytes = CryptoUtil.toBytes(s);
        
        if (rRawBytes.length != requiredByteLength) return this.sign(rgbHash);
        if (sRawBytes.length != requiredByteLength) return this.sign(rgbHash);
        
        // Now encode the signature data in the proper format:
        byte signature[] = null;
        if (this.signatureFormat == 0)
            {
            int byteLen = rRawBytes.length + sRawBytes.length;
            signature = new byte[byteLen];
            System.arraycopy(rRawBytes, 0, signature, 0, rRawBytes.length);
            System.arraycopy(sRawBytes, 0, signature, rRawBytes.length, sRawBytes.length);
            }
        else if (this.signatureFormat == 1)
            {
            // DER integers are signed, so a value whose top bit is set gets a leading zero:
            rRawBytes = r.toByteArray();
            sRawBytes = s.toByteArray();
            int byteLen = (rRawBytes.length + sRawBytes.length) + 6;
            signature = new byte[byteLen];
            int byteIdx = 0;
            signature[byteIdx++] = 0x30;  // Start of "SEQUENCE" data.
            signature[byteIdx++] = (byte)((rRawBytes.length + sRawBytes.length + 4) & 0xff);
            signature[byteIdx++] = 0x02;  // Start of "INTEGER" data for 'R' value.
            signature[byteIdx++] = (byte)(rRawBytes.length & 0xff);
            System.arraycopy(rRawBytes, 0, signature, byteIdx, rRawBytes.length);
            byteIdx += rRawBytes.length;
            signature[byteIdx++] = 0x02;  // Start of "INTEGER" data for 'S' value.
            signature[byteIdx++] = (byte)(sRawBytes.length & 0xff);
            System.arraycopy(sRawBytes, 0, signature, byteIdx, sRawBytes.length);
            byteIdx += sRawBytes.length;
            }
        else
            {
            throw new CryptoException3("Unknown signature format");
            }
        return signature;
        }
    
    private void generateParameters()
        throws CryptoException3
        {
        final Random random = new SecureRandom();
        
        // Determine how big N should be based on our supported
        // key lengths:
        int qLength = 0;
        if (this.keyBits >= 512 && this.keyBits <= 4096 && (this.keyBits % 64) == 0)
            {
            if (this.keyBits < 2048) qLength = 160;
            else if (this.keyBits < 3072) qLength = 224;
            else qLength = 256;
            }
        
        // Create the BigInteger limits for Q and P:
        final BigInteger qMin = DsaSignatureAlgorithm.TWO.pow(qLength - 1);
        final BigInteger qMax = DsaSignatureAlgorithm.TWO.pow(qLength).subtract(BigInteger.ONE);
        final BigInteger pMin = DsaSignatureAlgorithm.TWO.pow(this.keyBits - 1);
        final BigInteger pMax = DsaSignatureAlgorithm.TWO.pow(this.keyBits).subtract(BigInteger.ONE);
        
        do
            {
            // Compute Q and P:
            this.dsaQ = CryptoUtil.randomPrime(qMin, qMax, BigInteger.ZERO, BigInteger.ONE, random);
            this.dsaP = CryptoUtil.randomPrime(pMin, pMax, BigInteger.ONE, this.dsaQ, random);
            }
        while (this.dsaP == null);
        
        //  Find a generator for Zp*:
        BigInteger h = DsaSignatureAlgorithm.TWO;
        final BigInteger power = this.dsaP.subtract(BigInteger.ONE)
        	.divide(this.dsaQ);
        while (h.compareTo(this.dsaP.subtract(BigInteger.ONE)) < 0)
            {
            this.dsaG = h.modPow(power, this.dsaP);
            if (this.dsaG.compareTo(BigInteger.ONE) > 0) break;
            h = h.add(BigInteger.ONE);
            }
        this.privateKey = new BigInteger(qLength, random);
        while (this.privateKey.compareTo(BigInteger.ZERO) <= 0 ||
                this.privateKey.compareTo(this.dsaQ) >= 0)
            {
            this.privateKey = new BigInteger(qLength, random);
            }
        this.publicKey = this.dsaG.modPow(this.privateKey, this.dsaP);
    }
    
    public DsaKeyData exportParameters(final boolean includePrivate)
        throws CryptoException3
        {
        if(this.dsaG == null) this.generateParameters();
        final DsaKeyData data = new DsaKeyData();
        data.p = CryptoUtil.toBytes(this.dsaP);
        data.q = CryptoUtil.toBytes(this.dsaQ);
        data.g = CryptoUtil.toBytes(this.dsaG);
        if (this.publicKey != null) data.y = CryptoUtil.toBytes(this.publicKey);
        if (includePrivate) data.x = CryptoUtil.toBytes(this.privateKey);
        return data;
    	}
    
    public void setParameters(final DsaKeyData dsaKeyData)
        throws CryptoException3
        {
        // Get the P parameter:
        BigInteger p = null;
        if (dsaKeyData.p != null)
            {
            p = new BigInteger(1, dsaKeyData.p);
            if (p.intValue() == 0) p = null;
            }
        
        // Get the Q parameter:
        BigInteger q = null;
        if (dsaKeyData.q != null)
            {
            q = new BigInteger(1, dsaKeyData.q);
            if (q.intValue() == 0) q = null;
            }
        
        // Get the G parameter:
        if (dsaKeyData.g == null) p = null;
        
        // Ensure we have the public or private key (but not necessarily both):
        if (dsaKeyData.y == null && dsaKeyData.x == null)
            {
            p = null;
            q = null;
            }
        
        // Make sure we got valid parameters:
        if (p == null || q == null) throw new CryptoException3("Specified DSA parameters are invalid.");
        if (this.strictMode && !CryptoUtil.isValidKeySize(this.keySizeRanges, p.bitLength())) {
            CryptoUtil.rejectKeySize(this.keySizeRanges);
        }
        this.keyBits = p.bitLength();
        
        // Update our parameters:
        this.dsaP = p;
        this.dsaQ = q;
        this.dsaG = new BigInteger(1, dsaKeyData.g);
        this.privateKey = dsaKeyData.x != null ? new BigInteger(1, dsaKeyData.x) : null;
        this.publicKey = dsaKeyData.y != null ? new BigInteger(1, dsaKeyData.y) : this.dsaG.modPow(this.privateKey, this.dsaP);
    	}
    
    public byte[] signWithHash(final byte rgbHash[], final String hashOID)
            throws CryptoException3
        {
        // Make sure we have a hash value:
        if (rgbHash == null) {
            throw new NullParameterException3("rgbHash");
        }
        
        // Only support the following hash OIDs:
        if(hashOID == null ||
                !hashOID.equals("SHA1") && !hashOID.equals("1.3.14.3.2.26") &&
                !hashOID.equals("SHA256") && !hashOID.equals("2.16.840.1.101.3.4.2.1") &&
                !hashOID.equals("SHA384") && !hashOID.equals("2.16.840.1.101.3.4.2.2") &&
                !hashOID.equals("SHA512") && !hashOID.equals("2.16.840.1.101.3.4.2.3") &&
                !hashOID.equals("SHA224") && !hashOID.equals("2.16.840.1.101.3.4.2.4") &&
                !hashOID.equals("RIPEMD160"))
            {
            throw new CryptoException3("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
            }
        
        return this.sign(rgbHash);
    	}
    
    public boolean verifyWithHash(final byte rgbHash[], final String hashOID, final byte rgbSignature[])
        throws CryptoException3
        {
        // Make sure we have a hash value:
        if (rgbHash == null) {
            throw new NullParameterException3("rgbHash");
        }
    
        // Only support the following hash OIDs:
        if(hashOID == null ||
            !hashOID.equals("SHA1") && !hashOID.equals("1.3.14.3.2.26") &&
            !hashOID.equals("SHA256") && !hashOID.equals("2.16.840.1.101.3.4.2.1") &&
            !hashOID.equals("SHA384") && !hashOID.equals("2.16.840.1.101.3.4.2.2") &&
            !hashOID.equals("SHA512") && !hashOID.equals("2.16.840.1.101.3.4.2.3") &&
            !hashOID.equals("SHA224") && !hashOID.equals("2.16.840.1.101.3.4.2.4") &&
            !hashOID.equals("RIPEMD160"))
            {
            throw new CryptoException3("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
            }
    
        return this.verify(rgbHash, rgbSignature);
    	}
    
    public boolean verify(final byte rgbHash[], final byte rgbSignature[])
            throws CryptoException3
        {
        if (rgbHash == null) {
            throw new NullParameterException3("rgbHash");
        }
        if (rgbSignature == null) {
            throw new NullParameterException3("rgbSignature");
        }
        if (this.dsaG == null) {
            throw new CryptoException3("DSA parameters not set.");
        }
        if (rgbSignature.length < this.dsaQ.bitLength() / 8) return false;
        
        BigInteger r;
        BigInteger s;
        byte rRawBytes[];
        byte sRawBytes[];
        if (hasDerHeader(rgbSignature))
            {
            // Start after the "SEQUENCE (0x30)" tag byte, its size and the first "INTEGER" tag:
            int idx = 3;
            
            // Get the rRawBytes:
            int rLength = rgbSignature[idx++] & 0xff;
            if (idx + rLength > rgbSignature.length) return false;
            rRawBytes = new byte[rLength];
            System.arraycopy(rgbSignature, idx, rRawBytes, 0, rRawBytes.length);
            idx += rRawBytes.length;
            
            // The next integer value start after the "INTEGER" tag and size
            idx++;
            if (idx >= rgbSignature.length) return false;
            int sLength = rgbSignature[idx++] & 0xff;
            if (sLength <= 0 || idx + sLength > rgbSignature.length) return false;
            
            // Get the sRawBytes:
            sRawBytes = new byte[sLength];
            System.arraycopy(rgbSignature, idx, sRawBytes, 0, sRawBytes.length);
    
            // Verify that sequence tag value is correct:
            if (rgbSignature[1] != rRawBytes.length + sRawBytes.length + 4) {
                return false;
            }
            }
        else
            {
            int rLen = this.dsaQ.bitLength() / 8;
            rRawBytes = new byte[rLen];
            System.arraycopy(rgbSignature, 0, rRawBytes, 0, rLen);
            sRawBytes = new byte[rgbSignature.length - rLen];
            if (rgbSignature.length - rLen <= 0) return false;
            System.arraycopy(rgbSignature, rLen, sRawBytes, 0, rgbSignature.length - rLen);
            }
        r = new BigInteger(1, rRawBytes);
        s = new BigInteger(1, sRawBytes);
        
        // Verify that r is in the range:
        if (BigInteger.ZERO.compareTo(r) >= 0 || this.dsaQ.compareTo(r) <= 0) {
            return false;
        }
        
        // Verify that s is in the range:
        if (BigInteger.ZERO.compareTo(s) >= 0 || this.dsaQ.compareTo(s) <= 0) {
            return false;
        }
        
        // Compute (w, u1, u2, g^u1 * y^u2):
        final BigInteger rawSignature = this.hashToInteger(rgbHash);
        final BigInteger w = s.modInverse(this.dsaQ);
        final BigInteger u1 = rawSignature.multiply(w).mod(this.dsaQ);
        final BigInteger u2 = r.multiply(w).mod(this.dsaQ);
        final BigInteger t1 = this.dsaG.modPow(u1, this.dsaP);
        final BigInteger t2 = this.publicKey.modPow(u2, this.dsaP);
        final BigInteger v = t1.multiply(t2).mod(this.dsaP).mod(this.dsaQ);
        return v.equals(r);
    	}
    
    private BigInteger hashToInteger(final byte rgbHash[])
        {
        BigInteger hashVal = new BigInteger(1, rgbHash);
        int excessBits = rgbHash.length * 8 - this.dsaQ.bitLength();
        if (excessBits > 0) hashVal = hashVal.shiftRight(excessBits);
        return hashVal;
        }
    
    private static boolean hasDerHeader(final byte rgbCheckHeader[]) {
        int index = 0;
        if (rgbCheckHeader != null && rgbCheckHeader.length >= 6) {
            if (rgbCheckHeader[index++] != 0x30) {
                return false;
            }
            if (index + (0xff & rgbCheckHeader[index++]) > rgbCheckHeader.length) {
                return false;
            }
            if (rgbCheckHeader[index++] != 0x02) {
                return false;
            }
            index += 1 + (0xff & rgbCheckHeader[index]);
            if (index + 1 >= rgbCheckHeader.length) {
                return false;
            }
            if (rgbCheckHeader[index++] != 0x02) {
                return false;
            }
            index += (0xff & rgbCheckHeader[index]);
            if (index >= rgbCheckHeader.length) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    static {
        DsaSignatureAlgorithm.TWO = BigInteger.valueOf(2L);
        DsaSignatureAlgorithm.TWO_POW_160 = DsaSignatureAlgorithm.TWO.pow(160);
    }
    }
