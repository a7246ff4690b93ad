package LanneTro;

/**
 * Represents a cached key/value pair.
 */
public class CacheEntry {

	private byte[] keyBytes;
	private byte[] valueBytes;
	private String tag;
	private long createdAt;
	
	public CacheEntry(byte[] keyBytes, byte[] valueBytes) {
		this.keyBytes = keyBytes;
		this.valueBytes = valueBytes;
		// Creation time drives both isFresh and isOlderThan.
		this.createdAt = System.currentTimeMillis();
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	public byte[] getValueBytes() {
		return valueBytes;
	}
	/**
	 * Associate a tag with the cached key/value.
	 */
	public void setTag(String t) {
		tag = t;
	}
	/**
	 * Determine if a given tag is associated with the cached item.
	 */
	public boolean matchesTag(String t) {
		// A null tag never matches, even when no tag was set.
		if (t != null) {
			return t.equals(tag);
		} else {
			return false;
		}
	}
	/**
	 * Return the key bytes as a hexadecimal string. 
	 */
	public String toHexString() {
		return toHex(keyBytes);
	}
	
	/**
	 * Determines if an entry is fresh (younger than 10 hours and has a key).
	 */
	public boolean isFresh() {
		
		if ((keyBytes == null) || (keyBytes.length == 0)) {
			return false;
		} else {		
			// 10 h = 10 * 60 * 60 * 1000 = 36,000,000 ms; the long suffix keeps the sum in long
			// arithmetic.
			return System.currentTimeMillis() < (createdAt + 10 * 60 * 60 * 1000L);
		}
	}
	
	/**
	 * Determine if this entry is older than another.
	 */
	public boolean isOlderThan(CacheEntry other) {
		// Any entry counts as older than a missing one.
		if (other == null) {
			return true;
		} else {
			return createdAt < other.createdAt;
		}
	}

	public static String toHex(byte[] bytes) {
		
		return StringUtil.toHex(bytes, true);
	}
	
	/**
	 * Compare entry key with another key.
	 */
	public boolean matchesKey(byte[] a_key) {
		
		// A null argument or a null stored key throws here rather than returning false.
		if (a_key.length != keyBytes.length) {
			return false;
		} else {
			
			for (int i=0; i < a_key.length; i++) {
				if (a_key[i] != keyBytes[i]) {
					return false;
				}
			}
		}
		
		return true;
	}  // end of matchesKey()
}
