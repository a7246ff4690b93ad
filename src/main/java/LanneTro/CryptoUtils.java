/*
 * Static helpers that sit between callers and a SecurityProvider. They look up ciphers, hashes,
 * MACs, signers and asymmetric engines by name, from the shared default provider or from one built
 * with createDefault(sealed). Signing, verification and public-key encryption choose an engine
 * from the runtime type of the key object: AttributeBag for RSA, DsaKeyData2 for DSA, and
 * CryptoParams2 for ECDSA or EdDSA. Other helpers fill buffers with random bytes, encode and parse
 * DER signatures holding two integers, check key sizes against ranges, and search for primes in an
 * arithmetic progression.
 */
package LanneTro;

import java.math.BigInteger;
import java.util.Random;

public class CryptoUtils {
    /**
     * Group 1 captures the base algorithm name. The optional size, arcfour and -ede suffixes
     * follow it, and group 4 holds the cbc or ecb mode; for "aes256-cbc", group 1 is "aes".
     */
    private static RegexMatcher2 SYMMETRIC_PATTERN = new RegexMatcher2("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

    /**
     * These one-line wrappers map onto differently named accessors. The mode value sets rounds,
     * the flag sets iterations and the output getter returns the IV. The param setter and the
     * block-size getter use the key size, and the output-size getter returns the block size.
     */
    public static void setCipherMode(BlockCipherSpec3 cc, int pm) {
        cc.setRounds(pm);
    }

    public static void setCipherFlag(BlockCipherSpec3 cc, int flag) {
        cc.setIterations(flag);
    }

    /**
     * An AbstractSession takes its key through its own setKey, every other cipher through
     * BlockCipherSpec3.setKey; setCipherIv splits the same way.
     */
    public static void setCipherKey(BlockCipherSpec3 cc, byte[] key) throws ProcessingException {
        if (cc instanceof AbstractSession)
            ((AbstractSession)cc).setKey(key);
        else
            cc.setKey(key);
    }

    public static void setCipherIv(BlockCipherSpec3 cc, byte[] iv) throws ProcessingException {
        if (cc instanceof AbstractSession)
            ((AbstractSession)cc).setIv(iv);
        else
            cc.setIv(iv);
    }

    public static byte[] getCipherOutput(BlockCipherSpec3 cc) throws ProcessingException {
        return cc.getIv();
    }

    public static void setCipherParam(BlockCipherSpec3 cc, int block) throws ProcessingException {
        cc.setKeySize(block);
    }

    public static int getCipherBlockSize(BlockCipherSpec3 cc) throws ProcessingException {
        return cc.getKeySize();
    }

    public static int getCipherOutputSize(BlockCipherSpec3 cc) {
        return cc.getBlockSize();
    }

    public static void setAsymKeySize(ConnectionBase e, int dw) throws ProcessingException {
        e.setLength(dw);
    }

    public static int getAsymKeySize(ConnectionBase e) throws ProcessingException {
        return e.getLength();
    }

    /**
     * mp is passed unchanged to the export call that matches the engine type: open for RSA,
     * getParameters for the DSA signer or key generator, and exportParameters for EC. Any other
     * engine raises ProcessingException.
     */
    public static Object processAsymmetric(ConnectionBase e, boolean mp) throws ProcessingException {
        if (e instanceof RsaEngine2)
            return ((RsaEngine2)e).open(mp);
        else if (e instanceof DsaSigner5)
            return ((DsaSigner5)e).getParameters(mp);
        else if (e instanceof DsaKeyPairGenerator)
            return ((DsaKeyPairGenerator)e).getParameters(mp);
        else if (e instanceof EcCryptoKey)
            return ((EcCryptoKey)e).exportParameters(mp);

        throw new ProcessingException("Invalid asymmetric algorithm");
    }

    public static int getMinValue(BlockTransform e) {
        return e.getOutputSize();
    }

    public static int getMaxValue(BlockTransform e) {
        return e.getInputSize();
    }

    public static int getParamSize(HashAlgorithm e) {
        return e.getPosition();
    }

    public static byte[] getParamBytes(HashAlgorithm e) {
        return e.getDigest();
    }

    public static void setVerifyInput(AbstractBufferedMessage e, byte[] data) throws ProcessingException {
        e.setBuffer(data);
    }

    public static int getMacBits(AbstractBufferedMessage e) {
        return e.digestBits;
    }

    public static byte[] finish(AbstractBufferedMessage e) throws ProcessingException {
        return e.doFinal();
    }

    public static boolean isSameAlgorithm(String a, String b) {
        return a.equalsIgnoreCase(b);
    }

    /**
     * Only the base name from group 1 reaches the provider, so for "3des-ede-cbc" createRandom
     * receives "3des". A name the pattern rejects raises ProcessingException with the name quoted.
     */
    public static BlockCipherSpec3 getSymmetricCipher(String name) throws ProcessingException {
        PatternMatch m = SYMMETRIC_PATTERN.matcher(name);
        if (m.isMatch()) {
            BlockCipherSpec3 cc = SecurityProvider.getDefault().createRandom(m.group(1));
            return cc;
        }
        else
            throw new ProcessingException("Symmetric algorithm \"" + name + "\" is not supported.");
    }

    /**
     * Same as the one-argument form, but the cipher comes from the provider built by
     * createDefault(sealed).
     */
    public static BlockCipherSpec3 getSymmetricCipher(String privateAlg, boolean sealed) throws ProcessingException {
        PatternMatch m = SYMMETRIC_PATTERN.matcher(privateAlg);
        if (m.isMatch()) {
            BlockCipherSpec3 cc = SecurityProvider.createDefault(sealed).createRandom(m.group(1));
            return cc;
        }
        else
            throw new ProcessingException("Symmetric algorithm \"" + privateAlg + "\" is not supported.");
    }

    public static ByteTransform getAsymmetricCipher(String name) throws ProcessingException {
        ByteTransform cc = SecurityProvider.getDefault().createKeyAgreement(name);
        return cc;
    }

    /**
     * Returns null instead of throwing when the provider rejects the name; the buffer-only
     * fillRandom overloads look up "RNG" through this on every call.
     */
    public static ByteTransform findAsymmetricCipher(String name) {
        ByteTransform cc = null;
        try {
            cc = SecurityProvider.getDefault().createKeyAgreement(name);
        }
        catch (ProcessingException ex) {
        }

        return cc;
    }

    public static HashAlgorithm getDigestEngine(String name) throws ProcessingException {
        HashAlgorithm e = SecurityProvider.getDefault().createHash(name);
        return e;
    }

    public static HashAlgorithm getMacEngine(String name) throws ProcessingException {
        return SecurityProvider.getDefault().createMac(name);
    }

    public static AbstractBufferedMessage getRandomEngine(String caption) throws ProcessingException {
        return SecurityProvider.getDefault().createSigner(caption);
    }

    public static AbstractBufferedMessage getRandomEngine(String caption, boolean sealed) throws ProcessingException {
        return SecurityProvider.createDefault(sealed).createSigner(caption);
    }

    public static ConnectionBase getAsymmetricEngine(String alg) throws ProcessingException {
        return SecurityProvider.getDefault().createCipher(alg);
    }

    public static byte[] generateRandomBytes(int len) {
        byte[] b = new byte[len];
        fillRandom(b, 0, len);
        return b;
    }

    public static byte[] generateRandomBytes(ByteTransform transform, int len) {
        byte[] b = new byte[len];
        fillRandom(transform, b, 0, len);
        return b;
    }

    public static void fillRandom(byte[] buffer) {
        fillRandom(buffer, 0, buffer.length);
    }

    public static void fillRandom(ByteTransform transform, byte[] buffer) {
        fillRandom(transform, buffer, 0, buffer.length);
    }

    public static void fillRandom(byte[] buffer, int offset, int length) {
        fillRandom(findAsymmetricCipher("RNG"), buffer, offset, length);
    }

    /**
     * Clamps the count to the space left after offset, passes a fresh array of that size to
     * transform.decode, and copies it into place. With a 10-byte buffer, offset 4 and length 8, n
     * is 6 and bytes 4 to 9 are written.
     */
    public static void fillRandom(ByteTransform transform, byte[] buffer, int offset, int length) {
        int n = Math.min(length, buffer.length - offset);
        byte[] b = new byte[n];
        transform.decode(b);
        System.arraycopy(b, 0, buffer, offset, b.length);
    }

    /**
     * A CryptoParams2 EdDSA key whose hashAlg passes StringUtil3.isPure signs the whole message,
     * with pre-hashing and CNG off. Every other case hashes data with hashAlg and signs the digest
     * through the four-argument overload. That overload uses sealed false, hashAlg for MGF, rsapp
     * -1, raw format and prehashed true.
     */
    public static byte[] signData(Object key, byte[] data, String hashAlg) throws ProcessingException {
        if (key instanceof CryptoParams2) {
            CryptoParams2 p = (CryptoParams2)key;
            if (EcCryptoKey.isEdDsaParams(p) && StringUtil3.isPure(hashAlg)) {
                EcCryptoKey e = (EcCryptoKey)getAsymmetricEngine("EdDSA");
                e.setPreHashed(false);
                e.setUseCng(false);
                e.importParameters(p);
                return e.signMessage(data);
            }
        }
        byte[] hash = getDigestEngine(hashAlg).digest(data);
        return signDataWithDefault(key, hash, hashAlg);
    }

    public static byte[] signDataWithDefault(Object key, byte[] data, String hashAlg) throws ProcessingException {
        return signData(key, data, hashAlg, false);
    }

    public static byte[] signData(Object key, byte[] data, String hashAlg, boolean sealed) throws ProcessingException {
        return signData(key, data, hashAlg, sealed, hashAlg, -1, false, true);
    }

    public static byte[] signData(Object key, byte[] data, String hashAlg, boolean sealed, String mgfHashAlg, int rsapp, boolean derFormat) throws ProcessingException {
        return signData(key, data, hashAlg, sealed, mgfHashAlg, rsapp, derFormat, true);
    }

    /**
     * Dispatches on the key's class. For RSA, prehashed true calls sign with hashAlg and false
     * calls signDigest without it. DSA signs with hashAlg, and derFormat switches it to format 1.
     * EC keys use EdDSA in pre-hashed mode when isEdDsaParams says so, and ECDSA otherwise;
     * derFormat turns off IEEE P1363 output. The EC path reads none of hashAlg, sealed,
     * mgfHashAlg, rsapp or prehashed, and any other key type raises ProcessingException.
     */
    public static byte[] signData(Object key, byte[] data, String hashAlg, boolean sealed, String mgfHashAlg, int rsapp, boolean derFormat, boolean prehashed) throws ProcessingException {
        if (key instanceof AttributeBag) {
            RsaEngine2 e = (RsaEngine2)getAsymmetricEngine("RSA");
            AttributeBag p = (AttributeBag)key;
            e.importKeyParameters(p);
            if (prehashed)
                return e.sign(data, hashAlg, sealed, mgfHashAlg, rsapp);
            else
                return e.signDigest(data, sealed, mgfHashAlg, rsapp);
        }
        else if (key instanceof DsaKeyData2) {
            DsaSigner5 e = (DsaSigner5)getAsymmetricEngine("DSA");
            DsaKeyData2 p = (DsaKeyData2)key;
            e.setParameters(p);
            if (derFormat)
                e.setFormat(1);

            return e.signWithHash(data, hashAlg);
        }
        else if (key instanceof CryptoParams2) {
            CryptoParams2 p = (CryptoParams2)key;
            EcCryptoKey e;
            if (EcCryptoKey.isEdDsaParams(p)) {
                e = (EcCryptoKey)getAsymmetricEngine("EdDSA");
                e.setPreHashed(true);
            }
            else
                e = (EcCryptoKey)getAsymmetricEngine("ECDSA");

            e.importParameters(p);
            if (derFormat)
                e.setIeeeP1363Format(false);

            return e.signHash(data);
        }
        else
            throw new ProcessingException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
    }

    /**
     * Pure EdDSA verifies the message directly, as in signing. Any ProcessingException, including
     * one for an unknown algorithm name, yields false instead of propagating.
     */
    public static boolean verifyData(Object key, byte[] data, byte[] signature, String hashAlg) {
        try {
            if (key instanceof CryptoParams2) {
                CryptoParams2 p = (CryptoParams2)key;
                if (EcCryptoKey.isEdDsaParams(p) && StringUtil3.isPure(hashAlg)) {
                    EcCryptoKey e = (EcCryptoKey)getAsymmetricEngine("EdDSA");
                    e.setPreHashed(false);
                    e.setUseCng(false);
                    e.importParameters(p);
                    return e.verifyMessage(signature, data);
                }
            }

            byte[] hash = getDigestEngine(hashAlg).digest(signature);
            return verifyData2(key, data, hash, hashAlg);
        }
        catch (ProcessingException ex) {
            return false;
        }
    }

    public static boolean verifyData2(Object key, byte[] data, byte[] signature, String hashAlg) {
        return verifyData(key, data, signature, hashAlg, false, hashAlg, -1, true);
    }

    public static boolean verifyData(Object key, byte[] data, byte[] signature, String hashAlg, boolean sealed, String mgfHashAlg, int rsapp) {
        return verifyData(key, data, signature, hashAlg, sealed, mgfHashAlg, rsapp, true);
    }

    /**
     * RSA passes every option to verify. EC keys pick EdDSA in pre-hashed mode or ECDSA and use
     * only the signature and data. Every key that is neither AttributeBag nor CryptoParams2 is
     * taken as a DSA key, and a ProcessingException returns false.
     */
    public static boolean verifyData(Object key, byte[] data, byte[] signature, String hashAlg, boolean sealed, String mgfHashAlg, int rsapp, boolean prehashed) {
        try {
            if (key instanceof AttributeBag) {
                RsaEngine2 e = (RsaEngine2)getAsymmetricEngine("RSA");
                e.importKeyParameters((AttributeBag)key);
                return e.verify(signature, hashAlg, data, sealed, mgfHashAlg, rsapp, prehashed);
            }
            else if (key instanceof CryptoParams2) {
                CryptoParams2 p = (CryptoParams2)key;
                EcCryptoKey e;
                if (EcCryptoKey.isEdDsaParams(p)) {
                    e = (EcCryptoKey)getAsymmetricEngine("EdDSA");
                    e.setPreHashed(true);
                }
                else
                    e = (EcCryptoKey)getAsymmetricEngine("ECDSA");
                e.importParameters(p);
                return e.verifyHash(signature, data);
            }
            else {
                DsaSigner5 e = (DsaSigner5)getAsymmetricEngine("DSA");
                e.setParameters((DsaKeyData2)key);
                return e.verifyWithHash(signature, hashAlg, data);
            }
        }
        catch (ProcessingException ex) {
            return false;
        }
    }

    public static byte[] encryptData(Object key, byte[] block, boolean sealed) throws ProcessingException {
        return encryptData(key, block, sealed, null, null, null);
    }

    /**
     * Only AttributeBag (RSA) keys can encrypt; label, mgf and hashAlg go straight to the engine
     * and are null in the three-argument form. DSA keys are named in the error, and every other
     * type is reported as UNKNOWN; decryptData follows the same rules.
     */
    public static byte[] encryptData(Object key, byte[] block, boolean sealed, byte[] label, Object mgf, String hashAlg) throws ProcessingException {
        if (key instanceof AttributeBag) {
            RsaEngine2 e = (RsaEngine2)getAsymmetricEngine("RSA");
            AttributeBag p = (AttributeBag)key;
            e.importKeyParameters(p);
            return e.encrypt(block, sealed, label, mgf, hashAlg);
        }
        else {
            String algoName = "UNKNOWN";
            if (key instanceof DsaKeyData2)
                algoName = "DSA";

            throw new ProcessingException("Algorithm \"" + algoName + "\" cannot be used to for public-key data encryption.");
        }


    }

    public static byte[] decryptData(Object key, byte[] block, boolean sealed) throws ProcessingException {
        return decryptData(key, block, sealed, null, null, null);
    }

    public static byte[] decryptData(Object key, byte[] block, boolean sealed, byte[] label, Object mgf, String hashAlg) throws ProcessingException {
        if (key instanceof AttributeBag) {
            RsaEngine2 e = (RsaEngine2)getAsymmetricEngine("RSA");
            AttributeBag p = (AttributeBag)key;
            e.importKeyParameters(p);
            return e.decrypt(block, sealed, label, mgf, hashAlg);
        }
        else {
            String algoName = "UNKNOWN";
            if (key instanceof DsaKeyData2)
                algoName = "DSA";

            throw new ProcessingException("Algorithm \"" + algoName + "\" cannot be used to for public-key data decryption.");
        }


    }

    /**
     * BigInteger.toByteArray is two's-complement with a sign byte, so 255 gives {0x00, 0xFF} and
     * this returns {0xFF}.
     */
    public static byte[] toUnsignedBytes(BigInteger bi) {
        return stripLeadingZero(bi.toByteArray());
    }

    /**
     * Drops one leading zero byte only. The array must be non-empty, and {0x00} becomes an empty
     * array.
     */
    public static byte[] stripLeadingZero(byte[] data) {
        if (data[0] == 0) {
            byte[] dr = new byte[data.length - 1];
            System.arraycopy(data, 1, dr, 0, dr.length);
            return dr;
        }

        return data;
    }

    /**
     * Prepends a zero when the top bit is set so the bytes read as a positive value: {0x80}
     * becomes {0x00, 0x80}.
     */
    public static byte[] addLeadingZero(byte[] data) {
        if (data[0] < 0) {
            byte[] dr = new byte[data.length + 1];
            System.arraycopy(data, 0, dr, 1, data.length);
            dr[0] = 0;
            return dr;
        }

        return data;
    }

    public static int getMinKeySize(Entry ks) {
        return ks.getMinimum();
    }

    public static int getMaxKeySize(Entry ks) {
        return ks.getMaximum();
    }

    public static int getKeySizeStep(Entry ks) {
        return ks.getStep();
    }

    /**
     * A size is valid if any entry accepts it: it lies within min..max and on the step grid from
     * min, or equals min when the step is 0. With min 128, max 256 and step 64, 192 passes and 160
     * fails, since (160 - 128) % 64 = 32.
     */
    public static boolean isValidKeySize(Entry[] keySizes, int keySize) {
        for (int i = 0; i < keySizes.length; i++) {
            Entry ks = keySizes[i];
            if (keySize >= getMinKeySize(ks) && keySize <= getMaxKeySize(ks) && (getKeySizeStep(ks) == 0 ? keySize == getMinKeySize(ks) : (keySize - getMinKeySize(ks)) % getKeySizeStep(ks) == 0))
                return true;
        }

        return false;
    }

    /**
     * Always throws. The message uses the smallest minimum, the largest maximum and the first
     * non-zero step in array order; a zero minimum or maximum counts as unset and is replaced by
     * the next entry's value.
     */
    public static void throwInvalidKeySize(Entry[] kss) throws ProcessingException {
        int minKeySize = 0;
        int maxKeySize = 0;
        int keySizeStep = 0;
        for (int i = 0; i < kss.length; i++) {
            Entry ks = kss[i];
            if (minKeySize == 0 || getMinKeySize(ks) < minKeySize)
                minKeySize = getMinKeySize(ks);
            if (maxKeySize == 0 || getMaxKeySize(ks) > maxKeySize)
                maxKeySize = getMaxKeySize(ks);
            if (keySizeStep == 0)
                keySizeStep = getKeySizeStep(ks);
        }

        throw new ProcessingException("Invalid key size: must be a multiple of " + keySizeStep + " bits between " + minKeySize + " and " + maxKeySize + ".");
    }

    /**
     * Looks for a prime p in [A, B] with p ≡ R (mod M) and returns null when none is found.
     */
    private static BigInteger findPrimeInRange(BigInteger A, BigInteger B, BigInteger R, BigInteger M) throws ProcessingException {
        // If gcd(R, M) = D > 1, every member of the progression is a multiple of D, so D is the
        // only candidate. It is returned when inside [A, B], with no primality test.
        BigInteger D = R.gcd(M);
        BigInteger two = BigInteger.valueOf(2L);
        if (!D.equals(BigInteger.ONE)) {
            if (A.compareTo(D) <= 0 && D.compareTo(B) <= 0)
                return D;
            else
                return null;
        }
        else if (M.testBit(0)) {
            return findPrimeInRange(A, B, BigInteger.ONE.subtract(R).mod(two).multiply(M).add(R), M.multiply(two));
        }
        else {
            // firstMatch is the smallest value at or above A congruent to R. BigInteger.mod is
            // never negative, so A = 10, R = 7, M = 6 gives (7 - 10) mod 6 = 3 and firstMatch 13.
            BigInteger part1 = R.subtract(A).mod(M);
            BigInteger firstMatch = part1.add(A);
            if (firstMatch.compareTo(B) == 1)
                return null;

            PrimeSieveRange solver = new PrimeSieveRange(firstMatch, B, M);
            for (BigInteger m = solver.next(); m != null; m = solver.next()) {
                // Each sieve candidate is tested with isProbablePrime at certainty 20, so a
                // composite passes with probability at most 2^-20.
                if (m.isProbablePrime(20))
                    return m;
            }

            return null;
        }
    }

    /**
     * Retries random windows of the progression until one holds a prime. On the 16th trial only,
     * it first searches the whole range from A: finding no prime returns null. The prime found is
     * returned only if a second search starting from it yields null.
     */
    public static BigInteger generatePrimeInRange(BigInteger A, BigInteger B, BigInteger R, BigInteger M, Random rand) throws ProcessingException {
        int trials = 0;

        do {
            ++trials;
            if (trials == 16) {
                BigInteger p = findPrimeInRange(A, B, R, M);
                if (p == null)
                    return null;

                if (findPrimeInRange(p, B, R, M) == null)
                    return p;
            }

            BigInteger n = B.subtract(A);
            BigInteger m;
            // Draws as many bits as B - A has and redraws values above it; for B - A = 1000, draws
            // lie in 0..1023 and 1001..1023 are redrawn.
            do {
                m = new BigInteger(n.bitLength(), rand);
            } while (m.compareTo(n) > 0);

            BigInteger AA = m.add(A);
            // The window spans M times the bit length of B, capped at B. With A = 1000, B = 2000,
            // M = 6 and m = 300, bitLength(2000) = 11 gives 1300..1366.
            BigInteger BB = AA.add(M.multiply(BigInteger.valueOf(B.bitLength())));
            if (BB.compareTo(B) > 0)
                BB = B;

            BigInteger p = findPrimeInRange(AA, BB, R, M);
            if (p != null)
                return p;
        }
        while (true);
    }

    /**
     * Reads a DER SEQUENCE (tag 0x30) holding two INTEGERs (tag 0x02) into der.first and
     * der.second, returning false on any tag or length mismatch. Each field is written as soon as
     * its integer is read, so der can be partly filled when false comes back.
     */
    public static boolean parseDerSignature(byte[] bytes, ByteArrayPair der) {
        int cbBytes = bytes == null ? 0 : bytes.length;
        // Six bytes is the least that holds the sequence header and two integer headers.
        if (cbBytes < 6)
            return false;

        int i = 0;
        int cbData = 0;
        if (bytes[i++] != 48)
            return false;

        int cbLenByte = bytes[i++] & 0xFF;
        // In the long form, the low seven bits give the count of length bytes, at most 4, read
        // big-endian; 0x81 0x88 gives 136. A short-form byte is the length itself.
        if ((cbLenByte & 128) > 0) {
            int cbLen = cbLenByte & -129;
            if (cbLen > 4)
                return false;

            for (int k = 0; k < cbLen; ++k) {
                if (i >= cbBytes)
                    return false;

                cbData = cbData << 8 | bytes[i++] & 0xFF;
            }
        }
        else
            cbData = cbLenByte;

        // The sequence length must fit in the input before the first INTEGER tag is read.
        if (i + cbData > cbBytes)
            return false;
        else if (i + 2 > cbBytes || bytes[i++] != 2)
            return false;

        // Integer lengths are read as one short-form byte.
        cbData = bytes[i++] & 0xFF;
        if (i + cbData > cbBytes)
            return false;

        der.first = new byte[cbData];
        System.arraycopy(bytes, i, der.first, 0, cbData);
        i += cbData;

        if (i + 2 > cbBytes)
            return false;
        else if (bytes[i++] != 2)
            return false;

        cbData = bytes[i++] & 0xFF;
        if (i + cbData > cbBytes)
            return false;

        der.second = new byte[cbData];
        System.arraycopy(bytes, i, der.second, 0, cbData);
        return true;
    }

    /**
     * Adjusts big-endian integer bytes for DER. A set top bit gets a zero prefix so the value
     * stays positive: {0x80, 0x01} becomes {0x00, 0x80, 0x01}. An unneeded zero prefix is removed
     * once: {0x00, 0x12, 0x34} becomes {0x12, 0x34}. One-byte arrays are returned unchanged, and
     * two-byte arrays are never shortened.
     */
    public static byte[] normalizeInteger(byte[] bytes) {
        byte[] newBytes = bytes;
        int cb = bytes.length;
        boolean addZero = cb > 1 && (bytes[0] & 0xFF) >= 128;
        if (addZero) {
            newBytes = new byte[cb + 1];
            System.arraycopy(bytes, 0, newBytes, 1, cb);
            return newBytes;
        }

        boolean removeZero = cb > 2 && bytes[0] == 0 && (bytes[1] & 0xFF) < 128;
        if (removeZero) {
            newBytes = new byte[cb - 1];
            System.arraycopy(bytes, 1, newBytes, 0, newBytes.length);
            return newBytes;
        }

        return newBytes;
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s } after normalizing both. The body is both integers
     * plus a tag byte and a length byte for each, hence the +4.
     */
    public static byte[] encodeDerSignature(byte[] r, byte[] s) {
        byte[] der = null;
        int i = 0;
        r = normalizeInteger(r);
        s = normalizeInteger(s);

        int cbData = r.length + s.length + 4;
        // A body length with bit 7 set needs the long form 0x81 plus one length byte. 66-byte r
        // and s give 136, encoded 0x30 0x81 0x88; 32-byte values with clear top bits give 68,
        // encoded 0x30 0x44.
        if ((cbData & 128) > 0) {
            der = new byte[cbData + 3];
            der[i++] = 48;
            der[i++] = -127;
        }
        else {
            der = new byte[cbData + 2];
            der[i++] = 48;
        }

        der[i++] = (byte)(cbData & 0xFF);
        der[i++] = 2;
        der[i++] = (byte)(r.length & 0xFF);
        System.arraycopy(r, 0, der, i, r.length);
        i += r.length;

        der[i++] = 2;
        der[i++] = (byte)(s.length & 0xFF);
        System.arraycopy(s, 0, der, i, s.length);
        return der;
    }

    /**
     * Gathers an EdDSA key pair for certificate creation, as CertUtil.toEdKeyHolder does: the
     * private seed in data, the public key bytes in key and the curve in iterations.
     */
    public static Object toEdKeyStruct(EdDsaPrivateKey2 privateKey, EdDsaPublicKey6 publicKey) {
        if (privateKey == null && publicKey == null)
            return null;

        CryptoParams k = new CryptoParams();
        int curveSize = -1;

        // The curve comes from the private key when present. The public key's point supplies it
        // only when the private key is absent or reports -1.
        if (privateKey != null) {
            curveSize = privateKey.getKeyParams().getCurve();
            k.data = privateKey.getSeed();
        }

        if (publicKey != null) {
            if (curveSize == -1)
                curveSize = publicKey.getPoint().getCurve();
            k.key = publicKey.getKeyBytes();
        }

        if (curveSize == -1)
            throw new PgpException(280, "Error decoding key: unsupported EdDSA curve.");

        k.iterations = curveSize;
        return k;
    }
}
