package GardeZa;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher3 {
	
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		byte[] resultBytes = null;
		
		SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		
		cipher.init(1, skeySpec);
		resultBytes = cipher.doFinal(data);
		
		return resultBytes;
	}
	
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		byte[] resultBytes = null;
		
		SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		
		cipher.init(2, skeySpec);
		resultBytes = cipher.doFinal(data);
		
		return resultBytes;
	}
}
