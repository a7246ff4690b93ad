package GardeZa;

/**
 * A TLS session kept for resumption: its id, its master secret, the host it was made with and
 * the time it was made. ResponseCache holds these, keyed by the encoded session id.
 */
public class SessionEntry
{
	/**
	 * A session can be resumed for 10 hours after it was made.
	 */
	public static final long EXPIRY_MS = 36000000;

	private byte[] sessionId;
	private byte[] masterSecret;
	private String host;
	private long timestamp;

	public SessionEntry(byte[] sessionId, byte[] masterSecret)
	{
		this.sessionId = sessionId;
		this.masterSecret = masterSecret;
		this.timestamp = System.currentTimeMillis();
	}

	public byte[] getSessionId()
	{
		return sessionId;
	}

	public byte[] getMasterSecret()
	{
		return masterSecret;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * A null host never matches.
	 */
	public boolean matchesHost(String value)
	{
		if (value != null)
			return value.equals(host);
		return false;
	}

	/**
	 * True for a session with an id that is not older than 10 hours.
	 */
	public boolean isValid()
	{
		if (sessionId == null || sessionId.length == 0)
			return false;
		return System.currentTimeMillis() < timestamp + EXPIRY_MS;
	}

	public boolean isFresh() { return isValid(); }

	/**
	 * True when the other entry is null or was made after this one: the cache keeps the entry
	 * for which this holds as the oldest of its scan.
	 */
	public boolean isNewerThan(SessionEntry other)
	{
		if (other == null)
			return true;
		return timestamp < other.timestamp;
	}

	public boolean matchesSessionId(byte[] value)
	{
		if (value.length != sessionId.length)
			return false;
		for (int i = 0; i < value.length; i++)
		{
			if (value[i] != sessionId[i])
				return false;
		}
		return true;
	}

	/**
	 * The key of this entry in the cache: its session id, encoded.
	 */
	public String toEncodedDigest()
	{
		return encodeBytes(sessionId);
	}

	public static String encodeBytes(byte[] value)
	{
		return java.util.Base64.getEncoder().encodeToString(value);
	}
}
