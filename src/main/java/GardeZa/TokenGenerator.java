package GardeZa;

/**
 * Helpers for generated tokens and sender addresses.
 */
class TokenGenerator
{
	public static String newToken(ByteDefaults cxt)
	{
		return newTokenOfLength(cxt, 6);
	}

	public static String newTokenOfLength(ByteDefaults cxt, int len)
	{
		// seed from the clock and hash codes
		long l = System.currentTimeMillis();
		// The clock plus two hash codes; the sum may overflow a long, which only wraps.
		l += (long) cxt.hashCode() + (new Object()).hashCode();
		byte buf[] = ByteUtil.stringToBytes("" + cxt.hashCode() + l);
		// Scrambled first to the requested length and then to 8, so the last call sets the result
		// size.
		buf = ByteUtil.scramble(len, buf);
		buf = ByteUtil.scramble(8, buf);
		return ByteUtil.bytesToString(buf);
	}

	/**
	 * parses allRecipients to look for either <address> or just email address
	 * and then appends the same domain name if this address does not exist in allRecipients
	 */
	public static String addDomainSuffix(String sender, String allRecipients)
	{
		// A '<' at any index is looked at, so "<a@b>" gives "a@b".
		if (allRecipients.indexOf("<") >= 0)
	{
			int j1 = allRecipients.indexOf("<") + 1;
			if (j1 > 0)
		{
				int j2 = allRecipients.indexOf(">", j1);
				if (j2 > j1)
					allRecipients = allRecipients.substring(j1, j2);
				else
					allRecipients = allRecipients.substring(j1);
			}
		}
		if (sender.indexOf("@") < 0)
	{
			String domain;
			int j1 = allRecipients.indexOf("@");
			if (j1 >= 0)
				domain = allRecipients.substring(j1);  // domain is specified
			else
				domain = "@" + allRecipients;
			// The suffix is appended only when the sender does not already contain it.
			if (sender.indexOf(domain) < 0)
				sender += domain;
		}
		return sender;
	}
}
