/*
 * HMAC with a 64-byte block over any `MessageDigest`; `normalizeKey` turns a key into exactly 64
 * bytes, which `hmac` needs.
 */
package GardeZa;

import java.security.MessageDigest;

class HmacUtil {
	static byte[] hmac(MessageDigest digest, byte[] kb, byte[] d) {
		byte[] k = kb;
		// prepare key pads
		byte[] a = new byte[64];
		// `k` must hold at least 64 bytes or this throws; pass the output of `normalizeKey`.
		for (int i = 0; i < 64; i++) {
			a[i] = (byte)(k[i] ^ 0x36); // ipad
		}

		byte[] p = new byte[64];
		for (int i = 0; i < 64; i++) {
			p[i] = (byte)(k[i] ^ 0x5c); // opad
		}

		byte[] m = new byte[64 + d.length];
		System.arraycopy(a, 0, m, 0, 64);
		System.arraycopy(d, 0, m, 64, d.length);
		// Inner hash of ipad key followed by data; the outer hash below covers opad key followed
		// by this result.
		byte[] s = digest.digest(m);

		byte[] m2 = new byte[64 + s.length];
		System.arraycopy(p, 0, m2, 0, 64);
		System.arraycopy(s, 0, m2, 64, s.length);
		return digest.digest(m2);
	}

	static byte[] normalizeKey(MessageDigest digest, byte[] k_orig)
			throws ProtocolException {
		byte[] k_norm;
		// Keys longer than 64 bytes are hashed first. For example, a 100-byte key with SHA-256
		// becomes 32 bytes and is then zero-padded to 64.
		if (k_orig.length > 64) {
			k_norm = digest.digest(k_orig);
		} else {
			k_norm = k_orig;
		}
		// normalize length (pad with zeros)
		byte[] k_res = new byte[64];
		System.arraycopy(k_norm, 0, k_res, 0, Math.min(64, k_norm.length));
		return k_res;
	}
}
