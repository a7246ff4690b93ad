package LanneTro;

/** Normalization and low-level text/digest utilities for address/domain values. */
class TextUtils {
	private static final java.security.SecureRandom TOKEN_RANDOM = new java.security.SecureRandom();
	/**
	 * The length is passed to mix; the securityManager parameter is not read.
	 */
	public static String createToken(SecurityProviderBase securityManager, int length) {
		byte[] seed = new byte[32];
		TOKEN_RANDOM.nextBytes(seed);
		return StringUtil5.toHex(StringUtil5.mix(8, StringUtil5.mix(length, seed)));
	}
	public static String appendDomain(String rawValue, String stripChars) {
		// Strip off the text after ">" signs and only use what is between the
		// "<" and ">" signs.
		if (stripChars.indexOf("<") >= 0) {
			int start = stripChars.indexOf("<") + 1;
			// This check is always true here, because indexOf already returned a value of 0 or
			// more.
			if (start > 0) {
				int end = stripChars.indexOf(">", start);
				if (end > start) {
					stripChars = stripChars.substring(start, end);
				} else {
					// If there is no closing ">", the text after "<" is kept up to the end.
					stripChars = stripChars.substring(start);
				}

			}
		}

		if (rawValue.indexOf("@") < 0) {
			String domain;
			int pos = stripChars.indexOf("@");
			// pos >= 0 also covers a leading "@", so the domain is taken as it is and no second
			// "@" is prepended.
			if (pos >= 0) {
				domain = stripChars.substring(pos);
			} else {
				domain = "@" + stripChars;
			}

			// This prevents the domain from being appended twice when rawValue already contains
			// it.
			if (rawValue.indexOf(domain) < 0) {
				rawValue += domain;
			}
		}

		return rawValue;
	}

	public static boolean isNullOrEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

	/** Encodes the XML special characters, quotes included. */
	public static String escapeXml(String s) { return StringUtil.xmlEncode(s, true); }

	public static String[] split(String s, String separator, boolean trim) { return StringUtil.split(s, trim, separator); }

	public static long toLong(String s, long dflt) { return StringUtil.toLong(s, dflt); }

	public static boolean toBoolean(String s, boolean dflt) { return StringUtil.toBoolean(s, dflt); }

	/** A host setting as the listener takes it: spaces round it go. */
	public static String parseHost(String host) { return StringUtil5.normalize(host); }

}
