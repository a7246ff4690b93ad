/*
 * Static helpers that encrypt and decrypt byte arrays and streams with Triple DES in CBC mode with
 * PKCS5 padding through the JCE. Each call builds and initializes its own Cipher, so no cipher
 * state is shared between calls.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCbc {

	public static byte[] encrypt(byte[] data, byte[] key, byte[] keyIv) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");

		Cipher desCipher;

		// Create the cipher
		desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

		// Initialize the cipher for encryption
		desCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(keyIv));

		// Encrypt the data
		return desCipher.doFinal(data);
	}

    public static void encryptStream(byte[] prefix, InputStream source, OutputStream target, byte[] key, byte[] iv, HashAlgorithm[] hashes) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");        
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(iv));
        
        int blockSize = des.getBlockSize();        
        // The hashes array must not be null, but null entries are skipped. Each hash is reset and
        // fed the prefix, so it covers the prefix plus the source plaintext.
        for (int n=0; n<hashes.length; n++) {
			if (hashes[n] != null) {
				hashes[n].reset();
				hashes[n].transformBlock(prefix, 0, prefix.length, prefix, 0);
			}
		}
        
        // The prefix is encrypted ahead of the stream, so the ciphertext starts with it; update
        // may return null when less than one block is buffered.
        byte[] head = des.update(prefix);
        if (head != null) {
            target.write(head);
        }
        byte[] buffer = new byte[1024*1024];
        int r = 0;
        // Stops when read returns 0 or -1; each chunk is hashed as plaintext before it is
        // encrypted.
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
        
        // doFinal writes the last block with padding, so the total output is the next multiple of
        // 8 above prefix plus source length; e.g. 16 input bytes give 24 output bytes.
        target.write(des.doFinal());
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(iv));

        // doFinal also checks and removes the padding, throwing when it is malformed, which a
        // wrong key usually causes.
        return des.doFinal(data);
    }

    public static void decryptStream(InputStream source, OutputStream target, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");        
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(iv));

        byte[] buffer = new byte[1024*1024];
        int r = 0;
        while ((r = source.read(buffer)) > 0) {
            target.write(des.update(buffer, 0, r));
        }        
        target.write(des.doFinal());
    }

    public static int getBlockSize(byte[] key, byte[] iv) throws Exception {
        SecretKeySpec desKey = new SecretKeySpec(key, "DESede");        
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The cipher is initialized only to report its block size, which is 8 bytes for DESede.
        des.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(iv));        
        return des.getBlockSize();
    }
}
