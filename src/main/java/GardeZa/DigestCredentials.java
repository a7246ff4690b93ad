package GardeZa;

/**
* HTTP digest authentication: parses a challenge and builds the Authorization header value.
*/

class DigestCredentials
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

	public void resetState()
	{
		this.realm = "";
		this.qop = "";
		this.nonce = "";
		this.opaque = "";
		// After a reset the algorithm is MD5, not empty as set at field declaration.
		this.algorithm = "MD5";
		this.cnonce = "";
		this.nonceCount = 0;
	}

	public void clear()
	{
		resetState();
		this.username = "";
		this.password = "";
		this.uri = "";
		this.method = "";
		this.entityBody = new byte[0];
	}

	public DigestCredentials()
	{
		this.clear();
	}

	/**
	* Sets the user credentials.
	*/
	public void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	* Sets the request method, URI and body used in the digest.
	*/
	public void setRequest(String method, String uri, byte[] body)
	{
		this.method = method;
		this.uri = uri;
		// A null body is stored as empty so auth-int hashing always has input.
		this.entityBody = body;

		if (this.entityBody == null)
		{
			this.entityBody = new byte[0];
		}
	}

	/**
	* Parses a digest auth challenge header, e.g., www-authenticate.
	*/
	public void parseChallenge(String value)
	{
		// Every challenge starts from clean state, so values from an earlier one never leak
		// through.
		resetState();

		qop = extractParam(value, "qop");
		algorithm = extractParam(value, "algorithm");

		if (algorithm.length() == 0)
		{
			this.algorithm = "MD5";
		}

		realm = extractParam(value, "realm");
		nonce = extractParam(value, "nonce");
		opaque = extractParam(value, "opaque");

		// qop elements split into n strings, find the first acceptable
		if (qop.length() > 0)
		{
			// Only "auth" or "auth-int" qop values are accepted; the first match wins, else qop
			// stays empty.
			String[] segs = ByteUtil.split(qop, ",", true);
			qop = "";
			for (int i = 0; i < segs.length; i++)
			{
				if (segs[i].equals("auth") || segs[i].equals("auth-int"))
				{
					qop = segs[i];
					break;
				}
			}
		}

		// prepare a new client nonce unless one was fixed with a leading '*'

		if (qop.length() > 0 && cnonce.startsWith("*") == false)
		{
			// prepare new cnonce

			cnonce = qop + algorithm + realm + nonce + opaque
					+ System.currentTimeMillis();

			// hash it into the client nonce

			cnonce = hashHex(6, cnonce);
			// A fresh client nonce restarts the nonce count, so the next header sends 1.
			nonceCount = 0;
		}
	}

	/**
	* Computes the digest response value.
	*/

	public String computeResponse()
	{
		int hashLength = -1;

		String cnonce = this.cnonce;

		// a leading '*' marks a fixed client nonce

		if (cnonce.startsWith("*"))
		{
			cnonce = cnonce.substring(1);
		}

		String a1 = "";

		// Only MD5 variants set a hash length; other algorithms leave it at -1.
		if (algorithm.startsWith("MD5"))
		{
			hashLength = 6;
			a1 = username + ":" + realm + ":" + password;
			if (algorithm.equals("MD5-sess"))
			{
				a1 = hashHex(hashLength, a1);
				a1 += ":" + nonce + ":" + cnonce;
			}
		}

		String a2 = this.method + ":" + uri;

		if (qop.equalsIgnoreCase("auth-int"))
		{
			a2 += ":" + hashHex(hashLength, ByteUtil.bytesToString(this.entityBody));
		}

		// Without qop the response covers nonce and A2 alone, in the older digest form.
		String tail = nonce + ":";

		if (qop.length() > 0)
		{
			// The nonce count is written as 8 hex digits, e.g. 1 becomes 00000001.
			String hexNonce = ByteUtil.bytesToString(ByteUtil.transform(8,
					ByteUtil.intToBytes(nonceCount, 4)));
			tail = tail + hexNonce + ":" + cnonce + ":" + qop + ":";
		}

		tail += hashHex(hashLength, a2);

		return hashTriple(hashLength, hashHex(hashLength, a1), tail);
	}

	/**
	* Builds the Authorization header value; empty without a username or nonce.
	*/
	public String toHeader()
	{
		if (username.length() == 0 || nonce.length() == 0)
		{
			return "";
		}

		StringBuffer header = new StringBuffer("Digest username=\"" + username + "\"");
		header.append(", realm=\"" + this.realm + "\"");

		if (qop.length() > 0)
		{
			header.append(", qop=\"" + qop + "\"");
		}

		header.append(", algorithm=\"" + this.algorithm + "\"");
		header.append(", uri=\"" + uri + "\"");
		header.append(", nonce=\"" + this.nonce + "\"");

		// The count rises before computeResponse runs, so nc in the header matches the hashed
		// value.
		byte[] ncEncoded = ByteUtil.transform(8, ByteUtil.intToBytes(++nonceCount, 4));
		String nc = ByteUtil.bytesToString(ncEncoded);
		header.append(", nc=" + nc);

		String cnonce = this.cnonce;

		if (cnonce.startsWith("*"))
		{
			cnonce = cnonce.substring(1);
		}

		header.append(", cnonce=\"" + cnonce + "\"");
		header.append(", response=\"" + computeResponse() + "\"");

		if (opaque.length() > 0)
		{
			header.append(", opaque=\"" + opaque + "\"");
		}

		return header.toString();

	}

	/**
	* Extracts a param value from a digest auth request params.
	*/
	private static String extractParam(String text, String key)
	{
		int instances = 0;
		// Matches the first occurrence, so a key inside another name, as "nonce=" in "cnonce=",
		// can be matched.
		int equals = text.indexOf(key + "=");
		if (equals == -1)
		{
			return "";
		}

		int start = equals + (key.length() + 1) + instances;
		// A quoted value starts after the quote; the counter tracks it so commas inside it are
		// skipped.
		if (text.charAt(start) == '"')
		{
			instances++;

			start += instances;
		}

		char c;
		int end = -1;
		for (int i = start; end == -1 && i < text.length(); i++)
		{
			c = text.charAt(i);
			switch (c)
			{
			case '"':
				instances--;
				break;

			case ',':
				if (instances == 0)
				{
					end = i;
				}
				// Steps back over a closing quote just before the comma.
				if (end > 0 && text.charAt(end - 1) == '"')
				{
					end--;
				}
				break;
			}
		}

		if (end == -1)
		{
			// last parameter: drop only a closing quote
			end = text.length();
			if (end > start && text.charAt(end - 1) == '"')
			{
				end--;
			}
		}

		return text.substring(start, end);
	}

	private static String hashHex(int hashLength, String value)
	{
		return ByteUtil.bytesToString(ByteUtil.transform(8,
				ByteUtil.transform(hashLength, ByteUtil.stringToBytes(value))));
	}

	private static String hashTriple(int hashLength, String a, String b)
	{
		return hashHex(hashLength, a + ":" + b);
	}

}
