package LanneTro;

/**
 * Labels and helpers of the TLS handshake (RFC 5246, RFC 8446).
 */
public class TlsUtils
{
	// SSL 3.0 Finished sender codes "CLNT" and "SRVR"
	public static final byte[] clientLabel = {0x43, 0x4C, 0x4E, 0x54};
	public static final byte[] serverLabel = {0x53, 0x52, 0x56, 0x52};

	// TLS 1.0-1.2 Finished PRF labels
	public static final byte[] clientFinished = ByteUtils.getBytes("client finished");
	public static final byte[] serverFinished = ByteUtils.getBytes("server finished");

	// TLS 1.3 CertificateVerify context strings (RFC 8446 4.4.3)
	public static final byte[] clientCertificateVerifyContext = ByteUtils.getBytes("TLS 1.3, client CertificateVerify");
	public static final byte[] serverCertificateVerifyContext = ByteUtils.getBytes("TLS 1.3, server CertificateVerify");

	// TLS 1.2 and earlier PRF labels
	public static final byte[] LABEL_MASTER_SECRET = ByteUtils.getBytes("master secret");
	public static final byte[] LABEL_KEY_EXPANSION = ByteUtils.getBytes("key expansion");
	public static final byte[] LABEL_CLIENT_WRITE_KEY = ByteUtils.getBytes("client write key");
	public static final byte[] LABEL_SERVER_WRITE_KEY = ByteUtils.getBytes("server write key");
	public static final byte[] LABEL_IV_BLOCK = ByteUtils.getBytes("IV block");

	// TLS 1.3 label prefixes: the final one and the one of the early drafts
	public static final byte[] LABEL_PREFIX = ByteUtils.getBytes("tls13 ");
	public static final byte[] LABEL_PREFIX_DRAFT = ByteUtils.getBytes("TLS 1.3, ");

	public static final byte[] LABEL_DERIVED = ByteUtils.getBytes("derived");
	public static final byte[] LABEL_FINISHED = ByteUtils.getBytes("finished");
	public static final byte[] LABEL_EXP_MASTER = ByteUtils.getBytes("exp master");
	public static final byte[] LABEL_C_HS_TRAFFIC = ByteUtils.getBytes("c hs traffic");
	public static final byte[] LABEL_S_HS_TRAFFIC = ByteUtils.getBytes("s hs traffic");
	public static final byte[] LABEL_C_AP_TRAFFIC = ByteUtils.getBytes("c ap traffic");
	public static final byte[] LABEL_S_AP_TRAFFIC = ByteUtils.getBytes("s ap traffic");
	public static final byte[] LABEL_C_HS_TRAFFIC_DRAFT = ByteUtils.getBytes("client handshake traffic secret");
	public static final byte[] LABEL_S_HS_TRAFFIC_DRAFT = ByteUtils.getBytes("server handshake traffic secret");
	public static final byte[] LABEL_C_AP_TRAFFIC_DRAFT = ByteUtils.getBytes("client application traffic secret");
	public static final byte[] LABEL_S_AP_TRAFFIC_DRAFT = ByteUtils.getBytes("server application traffic secret");

	// Last 8 bytes of a TLS 1.3 server's random when it negotiates TLS 1.2 / TLS 1.1 or below
	public static final byte[] DOWNGRADE_TLS12 = {0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x01};
	public static final byte[] DOWNGRADE_TLS11 = {0x44, 0x4F, 0x57, 0x4E, 0x47, 0x52, 0x44, 0x00};

	// The random of a HelloRetryRequest: SHA-256 of "HelloRetryRequest" (RFC 8446 4.1.3)
	public static final byte[] HELLO_RETRY_RANDOM = {
		(byte) 0xCF, (byte) 0x21, (byte) 0xAD, (byte) 0x74, (byte) 0xE5, (byte) 0x9A, (byte) 0x61, (byte) 0x11,
		(byte) 0xBE, (byte) 0x1D, (byte) 0x8C, (byte) 0x02, (byte) 0x1E, (byte) 0x65, (byte) 0xB8, (byte) 0x91,
		(byte) 0xC2, (byte) 0xA2, (byte) 0x11, (byte) 0x16, (byte) 0x7A, (byte) 0xBB, (byte) 0x8C, (byte) 0x5E,
		(byte) 0x07, (byte) 0x9E, (byte) 0x09, (byte) 0xE2, (byte) 0xC8, (byte) 0xA8, (byte) 0x33, (byte) 0x9C};

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] concat(byte[] a, byte[] b, byte[] c)
	{
		return concat(concat(a, b), c);
	}

	public static byte[] append(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] concatPair(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] concat3(byte[] a, byte[] b, byte[] c) { return concat(a, b, c); }

	/**
	 * True for the record content types: change_cipher_spec, alert, handshake, application_data.
	 */
	public static boolean isRecordContentType(byte type)
	{
		return type >= 20 && type <= 23;
	}

	public static String alertName(byte alert, boolean tls13)
	{
		switch (alert)
		{
			case 0: return "close_notify";
			case 10: return "unexpected_message";
			case 20: return "bad_record_mac";
			case 22: return "record_overflow";
			case 40: return "handshake_failure";
			case 42: return "bad_certificate";
			case 43: return "unsupported_certificate";
			case 44: return "certificate_revoked";
			case 45: return "certificate_expired";
			case 46: return "certificate_unknown";
			case 47: return "illegal_parameter";
			case 48: return "unknown_ca";
			case 49: return "access_denied";
			case 50: return "decode_error";
			case 51: return "decrypt_error";
			case 70: return "protocol_version";
			case 71: return "insufficient_security";
			case 80: return "internal_error";
			case 86: return "inappropriate_fallback";
			case 90: return "user_canceled";
			case 110: return "unsupported_extension";
			case 112: return "unrecognized_name";
			case 113: return "bad_certificate_status_response";
			case 115: return "unknown_psk_identity";
			case 120: return "no_application_protocol";
		}

		if (tls13)
		{
			// alerts defined by TLS 1.3 only
			switch (alert)
			{
				case 109: return "missing_extension";
				case 116: return "certificate_required";
			}
		}
		else
		{
			// alerts TLS 1.3 no longer uses
			switch (alert)
			{
				case 21: return "decryption_failed";
				case 30: return "decompression_failure";
				case 41: return "no_certificate";
				case 60: return "export_restriction";
				case 100: return "no_renegotiation";
				case 111: return "certificate_unobtainable";
				case 114: return "bad_certificate_hash_value";
			}
		}

		return "unknown (" + (alert & 0xFF) + ")";
	}

	private static final String[] GROUP_NAMES = {"ecdhe_secp256r1", "ecdhe_secp384r1", "ecdhe_secp521r1",
			"ffdhe_2048", "ffdhe_3072", "ffdhe_4096", "ffdhe_6144", "ffdhe_8192"};
	private static final int[] GROUP_IDS = {23, 24, 25, 256, 257, 258, 259, 260};

	public static int ffdheKeyBits(int group) { return namedGroupKeyBits(group); }

	/**
	 * The TLS id of a named group, -1 when unknown.
	 */
	public static int groupId(String name)
	{
		for (int i = 0; i < GROUP_NAMES.length; i++)
		{
			if (GROUP_NAMES[i].equalsIgnoreCase(name))
				return GROUP_IDS[i];
		}
		return -1;
	}

	public static String groupName(int id)
	{
		for (int i = 0; i < GROUP_IDS.length; i++)
		{
			if (GROUP_IDS[i] == id)
				return GROUP_NAMES[i];
		}
		return "unknown (" + id + ")";
	}

	private static final String[] SCHEME_NAMES = {"rsa_pkcs1_sha1", "ecdsa_sha1",
			"rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512",
			"ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384", "ecdsa_secp521r1_sha512",
			"rsa_pss_sha256", "rsa_pss_sha384", "rsa_pss_sha512"};
	private static final int[] SCHEME_IDS = {0x0201, 0x0203,
			0x0401, 0x0501, 0x0601,
			0x0403, 0x0503, 0x0603,
			0x0804, 0x0805, 0x0806};

	/**
	 * The TLS 1.3 id of a signature scheme, -1 when unknown.
	 */
	public static int signatureSchemeId(String name)
	{
		for (int i = 0; i < SCHEME_NAMES.length; i++)
		{
			if (SCHEME_NAMES[i].equalsIgnoreCase(name))
				return SCHEME_IDS[i];
		}
		return -1;
	}

	public static String signatureSchemeName(int id)
	{
		for (int i = 0; i < SCHEME_IDS.length; i++)
		{
			if (SCHEME_IDS[i] == id)
				return SCHEME_NAMES[i];
		}
		return "unknown (" + id + ")";
	}

	/**
	 * True when the common name of a subject (the CN of a distinguished name, or the name
	 * itself) names the host; a leading "*." stands for one label.
	 */
	public static boolean matchesHostName(String subject, String host)
	{
		if (subject == null || host == null)
			return false;

		String name = subject.trim();
		int cn = name.toUpperCase().indexOf("CN=");
		if (cn >= 0)
		{
			name = name.substring(cn + 3);
			int end = name.indexOf(',');
			if (end >= 0)
				name = name.substring(0, end);
		}
		return matchesName(name.trim(), host.trim());
	}

	/**
	 * True when one of the subject alternative names, separated by ',', names the host; a
	 * type prefix like "DNS:" is skipped.
	 */
	public static boolean matchesAltName(String altNames, String host)
	{
		if (altNames == null || host == null)
			return false;

		String[] names = altNames.split(",");
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i].trim();
			if (name.matches("^[A-Za-z]+[:=].*"))
				name = name.substring(name.indexOf(name.matches("^[A-Za-z]+:.*") ? ':' : '=') + 1).trim();
			if (matchesName(name, host.trim()))
				return true;
		}
		return false;
	}

	private static boolean matchesName(String name, String host)
	{
		if (name.length() == 0)
			return false;
		if (name.startsWith("*."))
		{
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
		}
		return name.equalsIgnoreCase(host);
	}

	/**
	 * The name of the hash of a TLS signature scheme (RFC 8446 4.2.3): for the schemes 0x0201 to
	 * 0x0603 the high byte names the hash, and the RSA-PSS schemes 0x0804 to 0x080b use SHA-256,
	 * SHA-384 and SHA-512 in turn.
	 */
	public static String signatureSchemeHash(int scheme) throws ProcessingException
	{
		switch (scheme)
		{
			case 0x0804:
			case 0x0809:
				return "sha256";
			case 0x0805:
			case 0x080a:
				return "sha384";
			case 0x0806:
			case 0x080b:
				return "sha512";
		}
		switch ((scheme >> 8) & 0xff)
		{
			case 1: return "md5";
			case 2: return "sha1";
			case 3: return "sha224";
			case 4: return "sha256";
			case 5: return "sha384";
			case 6: return "sha512";
		}
		throw new ProcessingException("Unsupported signature scheme " + scheme + ".");
	}

	/**
	 * The key size in bits of a named group (RFC 8446 4.2.7); 0 for a group this code does not
	 * know, which leaves the caller's default group in place.
	 */
	public static int namedGroupKeyBits(int group)
	{
		switch (group)
		{
			case 23: return 256;   // secp256r1
			case 24: return 384;   // secp384r1
			case 25: return 521;   // secp521r1
			case 29: return 255;   // x25519
			case 30: return 448;   // x448
			case 256: return 2048; // ffdhe2048
			case 257: return 3072; // ffdhe3072
			case 258: return 4096; // ffdhe4096
			case 259: return 6144; // ffdhe6144
			case 260: return 8192; // ffdhe8192
		}
		return 0;
	}
}
