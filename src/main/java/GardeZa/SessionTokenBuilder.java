package GardeZa;

import java.security.SecureRandom;

class SessionTokenBuilder {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The len argument is the first scramble parameter, followed by a fixed second pass with 8.
	 */
	public static String generateToken(ProviderBase sender, int len) {
		long millis = System.currentTimeMillis();
		// a secure random part keeps the token unpredictable
		long salt1 = sender.hashCode() + millis + new Object().hashCode() + RANDOM.nextLong();
		byte[] buffer = StringUtil4.toBytes("" + sender.hashCode() + salt1);
		buffer = StringUtil4.scramble(len, buffer);
		buffer = StringUtil4.scramble(8, buffer);
		return StringUtil4.encode(buffer);
	}
	
	public static String appendDomain(String _userid, String _username) {
		
		String suffixStr, username = _username;
		
		// take the address between '<' and '>' if present
		int i1 = _username.indexOf("<");
		// Accepts '<' at any position, including a username that starts with '<'.
		if (i1 >= 0) {
			int i2 = _username.indexOf("<") + 1;
			if (i2 > 0) {
				int end = _username.indexOf(">", i2);
				if (end > i2)
					username = _username.substring(i2, end);
				else
					username = _username.substring(i2);
			}
		}
		
		// append user's host name if necessary
		if (_userid.indexOf("@") < 0) {
			int i3 = username.indexOf("@");
			// Without '@' the whole username becomes the domain, for example "bob" plus "host"
			// gives "bob@host".
			if (i3 > 0)
				suffixStr = username.substring(i3);
			else
				suffixStr = "@" + username;
			if (_userid.indexOf(suffixStr) < 0) {
				_userid = _userid + suffixStr;
			}
		}
		
		return _userid;
	}
	
}
