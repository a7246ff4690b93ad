/*
 * Holds the credentials, the request line and body, and the per-challenge session values as shared
 * state. parseChallenge must run before buildHeader. It resets the session, reads the challenge
 * parameters, chooses the qop and makes a fresh cnonce. buildHeader then increments the nonce
 * count and calls computeResponse with that count. Without a username or a nonce, no header is
 * produced.
 */
package GardeZa;

// Implements digest access authentication: parses the WWW-Authenticate
// information and builds the Authorization header.
class DigestAuth
{
	private String realm = "";
	private String qop = "";
	private String nonce = "";
	private String opaque = "";
	private String algorithm = "";
	private String cnonce = "";
	private int nonceCount = 0;
	private String username = "";
	private String password = "";
	private String uri = "";
	private String method = "";
	private byte[] entityBody = new byte[0];
	
	public void resetSession()
	{
		realm = "";
		qop = "";
		nonce = "";
		opaque = "";
		// A fresh instance also starts with MD5, because the constructor reaches this method
		// through clear.
		algorithm = "MD5";
		cnonce = "";
		nonceCount = 0;
	}
	
	public void clear()
	{
		resetSession();
		username = "";
		password = "";
		uri = "";
		method = "";
		entityBody = new byte[0];
	}
	
	public DigestAuth()
	{
		clear();
	}
	
	public void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public void setRequest(String method, String uri, byte[] entityBody)
	{
		this.method = method;
		this.uri = uri;
		this.entityBody = entityBody;
		if (this.entityBody == null)
			this.entityBody = new byte[0];
	}
	
	public void parseChallenge(String challenge)
	{
		resetSession();
		qop = extractParam(challenge, "qop");
		algorithm = extractParam(challenge, "algorithm");
		
		if (algorithm.length() == 0)
			algorithm = "MD5";
		realm = extractParam(challenge, "realm");
		nonce = extractParam(challenge, "nonce");
		opaque = extractParam(challenge, "opaque");
		
		if (qop.length() > 0)
		{
			// Only the first auth or auth-int in the offered list is kept, and any other value
			// leaves qop empty; for "auth,auth-int" the choice is "auth".
			String[] names = StringUtil4.split(qop, ",", true);
			qop = "";
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equals("auth") || names[i].equals("auth-int"))
				{
					qop = names[i];
					break;
				}
			}
		}
		
		if (qop.length() > 0 && cnonce.startsWith("*") == false)
		{
			// The cnonce is derived from the challenge values plus the current time and hashed
			// with code 6. The count restarts at zero for the new nonce.
			cnonce = qop + algorithm + realm + nonce + opaque +
					String.valueOf(System.currentTimeMillis());
			cnonce = hashHex(6, cnonce);
			nonceCount = 0;
		}
	}
	
	public String computeResponse()
	{
		int algo = -1;
		
		String cnonceValue = cnonce;
		if (cnonceValue.startsWith("*"))
			cnonceValue = cnonceValue.substring(1);
		
		String A1 = "";
		if (algorithm.startsWith("MD5"))
		{
			// Code 6 is the hash code chosen for algorithm names starting with MD5. For MD5-sess,
			// A1 becomes hash(A1):nonce:cnonce.
			algo = 6;
			A1 = username + ":" + realm + ":" + password;
			if (algorithm.equals("MD5-sess"))
				A1 = hashHex(algo, A1) + ":" + nonce + ":" + cnonceValue;
		}
		
		String A2 = method + ":" + uri;
		if (qop.equalsIgnoreCase("auth-int"))
			A2 += ":" + hashHex(algo, StringUtil4.bytesToString(entityBody));
		
		String result = nonce + ":";
		if (qop.length() > 0)
		{
			// The count is turned into four bytes and then passed through transform code 8, giving
			// the same nc text that buildHeader sends.
			String ncHex = StringUtil4.bytesToString(StringUtil4.transform(8, StringUtil4.intToBytes(nonceCount, 4)));
			result += ncHex + ":" + cnonceValue + ":" + qop + ":";
		}
		
		result += hashHex(algo, A2);
		// The response is the hash of hash(A1), a colon, then nonce, the nc, cnonce and qop part
		// when qop is set, and hash(A2).
		result = hashHexPair(algo, hashHex(algo, A1), result);
		
		return result;
	}
	
	public String buildHeader()
	{
		if (username.length() == 0 || nonce.length() == 0)
			return "";
		
		StringBuffer buffer = new StringBuffer("Digest username=\"" + username + "\"");
		buffer.append(", realm=\"" + realm + "\"");
		if (qop.length() > 0)
			buffer.append(", qop=\"" + qop + "\"");
		
		buffer.append(", algorithm=\"" + algorithm + "\"");
		buffer.append(", uri=\"" + uri + "\"");
		buffer.append(", nonce=\"" + nonce + "\"");
		// The count is incremented before computeResponse runs below, so the nc in the header and
		// the one hashed into the response are the same value. The first header after a challenge
		// sends count 1.
		byte[] cnonceBytes = StringUtil4.transform(8, StringUtil4.intToBytes(++nonceCount, 4));
		buffer.append(", nc=" + StringUtil4.bytesToString(cnonceBytes));
		
		String cnonceValue = cnonce;
		if (cnonceValue.startsWith("*"))
			cnonceValue = cnonceValue.substring(1);
		
		buffer.append(", cnonce=\"" + cnonceValue + "\"");
		buffer.append(", response=\"" + computeResponse() + "\"");
		
		if (opaque.length() > 0)
			buffer.append(", opaque=\"" + opaque + "\"");
		
		return buffer.toString();
	}
	
	private static String extractParam(String name, String targetName)
	{
		int length = -1;
		int quoteDepth = 0;
		int startIndex = 0; 
		
		int startPos = name.indexOf(targetName + "=");
		if (startPos == -1)
			return "";
		
		startPos += targetName.length() + 1;
		// For a quoted value the opening quote is skipped and quoteDepth becomes 1, so commas
		// inside the quotes do not end the value.
		if (name.charAt(startPos) == '"')
			startPos += ++quoteDepth;
		
		for (int i = startPos; length == -1 && i < name.length(); i++) 
		{
			switch (name.charAt(i)) 
			{
				case '\"':
					quoteDepth--;
					break;
					
				// For realm="a,b", nonce="x" the inner comma is passed at depth 1 and the closing
				// quote drops the depth to 0. The next comma then ends the value and its preceding
				// quote is trimmed, giving a,b.
				case ',':
					if (quoteDepth == 0)
						length = i;
					if (length > 0 && name.charAt(length - 1) == '"')
						length--;
					break;
			}
		}
		
		if (length == -1)
		{
			length = name.length();
			// Drop the closing quote of a quoted last value.
			if (length > startPos && name.charAt(length - 1) == '"')
				length--;
		}
		
		return name.substring(startIndex + startPos, length);
	}
	
	private static String hashHex(int algorithm, String text)
	{
		return StringUtil4.bytesToString(StringUtil4.transform(8, StringUtil4.transform(algorithm, StringUtil4.stringToBytes(text))));
	}
	
	private static String hashHexPair(int algorithm, String a, String b)
	{
		String AB = a + ":" + b;
		return hashHex(algorithm, AB);
	}
}
