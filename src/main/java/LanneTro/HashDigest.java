/*
 * Computes message digests either in one call through the static digest method, or incrementally
 * by creating an instance for an algorithm, feeding it with update calls and finishing with
 * doFinal. In the instance methods, checked crypto failures are rethrown as the unchecked
 * PgpException.
 */
package LanneTro;

public class HashDigest {

    Digest engine = null;

    public static byte[] digest(String algName, byte[] data) throws CryptoException2 {
        // A null or empty algorithm name yields null rather than an exception.
        if (algName == null || algName.length() <= 0)
            return null;
        // Upper-casing lets the MD prefix check below match names given in any case, so "md5" is
        // refused in FIPS mode too.
        algName = algName.toUpperCase();
        if (BaseOptions.useFipsCompliant && algName.startsWith("MD")) {
            throw new CryptoException2("Hash algorithm \"" + algName + "\" is not supported in FIPS compliance mode.");
        }
        return CryptoUtils3.digest(algName, data);
    }

    public HashDigest(String algName) throws CryptoException2 {
        engine = CryptoUtils3.getDigest(algName);
        reset();
    }

    public void reset() {
        try {
            engine.reset();
        } catch (CryptoException2 ce) {
            throw new PgpException(ce);
        }
    }

    public void update(byte[] data) {
        try {
            engine.process(data, 0, data.length, data, 0);
        } catch (CryptoException2 ce) {
            throw new PgpException(ce);
        }
    }

    public void update(byte[] data, int n, int len) {
        try {
            engine.process(data, n, len, data, 0);
        } catch (CryptoException2 ce) {
            throw new PgpException(ce);
        }
    }

    public byte[] doFinal() {
        try {
            byte[] b = new byte[0];
            engine.update(b, 0, 0);
            return engine.digest();
        } catch (CryptoException2 ce) {
            throw new PgpException(ce);
        }
    }
}
