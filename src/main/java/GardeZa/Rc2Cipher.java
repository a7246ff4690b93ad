/*
 * Provides RC2 in two ways. One is a configurable cipher object that generates random keys and IVs
 * and builds separate encryptor and decryptor transforms. The other is a set of static helpers
 * that run the platform's RC2/CBC/PKCS5Padding cipher over arrays or streams. Each static helper
 * builds and initializes its own Cipher, so calls share no state. encryptStream also feeds the
 * same plaintext to optional hash algorithms as it encrypts.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rc2Cipher extends BlockCipher2
{
    // RC2 takes keys of 40 to 1024 bits, 128 by default, with 64-bit blocks and IV.
    public Rc2Cipher() {
        // Keys range from 40 to 1024 bits in steps of 8, and the IV is fixed at 64 bits, one
        // block.
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(40, 1024, 8) };
        ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        blockSize = 64;
        ivLength = 64;
        keyBits = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException3 {
        // Bits become bytes, so the default 128-bit key gives 16 random bytes.
        setKey(CryptoFactory.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException3 {
        // The 64-bit IV length gives 8 random bytes.
        setIv(CryptoFactory.randomBytes(ivLength / 8));
    }

    @Override
    public BlockTransform2 createEncryptor(final byte[] key, final byte[] iv) throws CryptoException3 {
        return new Rc2BlockEncryptor(key, iv, mode, padding);
    }

    @Override
    public BlockTransform2 createDecryptor(final byte[] key, final byte[] iv) throws CryptoException3 {
        // The decryptor is built from a different engine class than the encryptor and gets an
        // extra true flag.
        return new Rc2BlockEngine(key, iv, mode, padding, true);
    }

    public static byte[] encrypt(final byte[] array, final byte[] key, final byte[] iv, final int effectiveKeyBits) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC2");
        final Cipher instance = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE. effectiveKeyBits sets RC2's effective key length
        // separately from the key's byte length.
        instance.init(1, spec, new RC2ParameterSpec(effectiveKeyBits, iv));
        return instance.doFinal(array);
    }
    
    public static byte[] decrypt(final byte[] input, final byte[] key, final byte[] iv, final int effectiveKeyBits) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC2");
        final Cipher instance = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE, and doFinal removes the PKCS5 padding and throws if it is
        // malformed.
        instance.init(2, spec, new RC2ParameterSpec(effectiveKeyBits, iv));
        return instance.doFinal(input);
    }
    
    public static void encryptStream(final byte[] array, final InputStream inputStream, final OutputStream outputStream, final byte[] key, final byte[] iv, final int effectiveKeyBits, final HashAlgorithm[] array2) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC2");
        final Cipher instance = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        instance.init(1, spec, new RC2ParameterSpec(effectiveKeyBits, iv));
        // The leading array is encrypted before the stream, so it opens the same CBC chain. update
        // may return null when the input does not fill a block, for example a 5-byte head; those
        // bytes are carried into the next update.
        final byte[] head = instance.update(array);
        if (head != null) {
            outputStream.write(head);
        }
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] != null) {
                // Each non-null hash is reset and then fed the leading array, so it sees the
                // header before the stream content.
                array2[i].reset();
                array2[i].transformBlock(array, 0, array.length, array, 0);
            }
        }
        // The stream is read in 1 MiB chunks, and only the first n bytes of the buffer are used.
        // Each chunk is encrypted and then passed to every non-null hash.
        final byte[] input = new byte[1048576];
        int n = 0;
        while ((n = inputStream.read(input)) > 0) {
            outputStream.write(instance.update(input, 0, n));
            for (int j = 0; j < array2.length; ++j) {
                if (array2[j] != null) {
                    array2[j].transformBlock(input, 0, n, input, 0);
                }
            }
        }
        // doFinal flushes the last partial block with padding. Each non-null hash then gets a
        // zero-length processBytes call.
        outputStream.write(instance.doFinal());
        for (int k = 0; k < array2.length; ++k) {
            if (array2[k] != null) {
                array2[k].processBytes(input, 0, 0);
            }
        }
    }
    
    public static void decryptStream(final InputStream inputStream, final OutputStream outputStream, final byte[] key, final byte[] iv, final int effectiveKeyBits) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC2");
        final Cipher instance = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        instance.init(2, spec, new RC2ParameterSpec(effectiveKeyBits, iv));
        final byte[] input = new byte[1048576];
        int n = 0;
        // Reads until read returns zero or less, decrypting each chunk as it arrives.
        while ((n = inputStream.read(input)) > 0) {
            outputStream.write(instance.update(input, 0, n));
        }
        outputStream.write(instance.doFinal());
    }
    
    public static int blockSize(final byte[] key, final byte[] iv, final int effectiveKeyBits) throws Exception {
        final SecretKeySpec spec = new SecretKeySpec(key, "RC2");
        final Cipher instance = Cipher.getInstance("RC2/CBC/PKCS5Padding");
        instance.init(1, spec, new RC2ParameterSpec(effectiveKeyBits, iv));
        // Builds and initializes a full cipher only to ask its block size, which for RC2 is 8
        // bytes.
        return instance.getBlockSize();
    }
}
