package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCbc {

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(iv));

        return des.doFinal(data);
    }

    public static void encryptStream(byte[] prefix, InputStream source, OutputStream target, byte[] key, byte[] iv, Digest2[] hashes) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");        
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(iv));
        
        int blockSize = des.getBlockSize();        
        for (int n=0; n<hashes.length; n++) {
			if (hashes[n] != null) {
				hashes[n].reset();
				hashes[n].transformBlock(prefix, 0, prefix.length, prefix, 0);
			}
		}
        
        target.write(des.update(prefix));
        byte[] buffer = new byte[1024*1024];
        int r = 0;
        while ((r = source.read(buffer)) > 0) {
            for (int n=0; n<hashes.length; n++) {
    			if (hashes[n] != null) {
    				hashes[n].transformBlock(buffer, 0, r, buffer, 0);
    			}
    		}
            
            target.write(des.update(buffer, 0, r));
        }
		
		for (int n=0; n<hashes.length; n++) {
			if (hashes[n] != null) {
				hashes[n].processBytes(buffer, 0, 0);
			}
		}
        
        target.write(des.doFinal());
    }

}
