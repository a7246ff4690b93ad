package GardeZa;

import java.io.ByteArrayOutputStream;

/**
 * A user the MySQL server accepts: the host it may connect from, the user name, and the password
 * hash as toDigestString gives it.
 */
public class StringTriple {
	
	public String host;
	public String user;
	public String passwordHash;
	
	public StringTriple(String val1, String val2, String val3) {
		host = StringUtil.valueOrDefault(val1, "");
		user = StringUtil.valueOrDefault(val2, "");
		passwordHash = StringUtil.valueOrDefault(val3, "");
	}

	/**
	 * Character 0 is skipped, so "x0AFF" gives {0x0A, 0xFF}. A trailing odd digit or a non-hex
	 * pair is silently dropped. Empty or null input gives null.
	 */
	public static byte[] hexToBytes(String source) {
	    if (source != null) {
		if (source.length() > 0) {
		    ByteArrayOutputStream ret = new ByteArrayOutputStream();
		    // skips the leading character
		    for (int i=1; i<source.length(); i+=2) {
			  try {
			      Integer val = Integer.valueOf(source.substring(i, i+2), 16);
			      byte[] buffer = new byte[] { (byte)val.intValue() };
			      ret.write(buffer);
			  } catch (Exception err) {
			  }
		    }
		    return ret.toByteArray();
		} else return null;
	    } else return null;
	}
	
    /*
     * Returns "*" followed by the hex form of the twice digested value.
     */
    public static String toDigestString(String value) {
    	
		try {
		    if (value == null)
		    	return value;
		    HashAlgorithm digester = HashAlgorithm.getDefault();
		    // Message data needs to be twice digested
		    byte[] input = digester.digest(digester.digest(StringUtil.getBytes(value, "US-ASCII")));
		    if (input == null)
		    	return null;
		    StringBuilder output = new StringBuilder();
		    output.append("*");
		    for (int i = 0; i < input.length; i++) {
		    	// Setting the high bits forces an 8-character hex string, so the last two
		    	// characters are the zero-padded byte; 0x05 becomes "05".
		    	int k = (input[i]) & 0xff | 0xFFFFFF00;
		    	String hex = Integer.toHexString(k);
		    	output.append(hex.substring(6));
		    }
		    return output.toString();
		    
		} catch (Exception err) {
		}
		// Reached only when digesting throws; the input is then returned as is.
		return value;
    }	

   @Override
   public StringTriple clone() {
	   // A fresh copy with the same strings; this does not call super.clone.
	   return new StringTriple(host, user, passwordHash);
   }

}
