package GardeZa;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes the Base64 CipherValue text of one EncryptedData element, decrypts it with the symmetric
 * key and algorithm delivered for it, and hands the plain XML to the decryptor's output in the
 * EncryptedData element's place.
 * The IV comes first in the cipher data (XML Encryption); CBC data carries the XML Encryption
 * padding, whose last byte is the padding length.
 */
class DecryptionSink
{
    private EncryptedDataDecryptor decryptor;
    private byte[] key;
    private String algorithm;
    private ByteBuffer2 cipherText = new ByteBuffer2();

    public void deliver(EncryptedDataDecryptor decryptor, ByteBuffer2 key, String algorithm)
    {
        this.decryptor = decryptor;
        this.key = key.getBytes();
        this.algorithm = (algorithm == null) ? "" : algorithm;
        this.cipherText.clear();
    }

    public void appendText(String text)
    {
        cipherText.append(text);
    }

    public void finish()
    {
        byte[] data = Base64.getMimeDecoder().decode(cipherText.getText());
        cipherText.clear();

        String plain = new String(decrypt(data), StandardCharsets.UTF_8);
        decryptor.writeEvent(0, plain);
    }

    private byte[] decrypt(byte[] data)
    {
        String name = algorithm.toUpperCase();
        try
        {
            if (name.indexOf("GCM") >= 0)
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
                return cipher.doFinal(data, 12, data.length - 12);
            }

            String transform;
            String keyType;
            int blockSize;
            if (name.indexOf("AES") >= 0)
            {
                transform = "AES/CBC/NoPadding";
                keyType = "AES";
                blockSize = 16;
            }
            else if (name.indexOf("3DES") >= 0 || name.indexOf("TRIPLEDES") >= 0 || name.indexOf("DESEDE") >= 0)
            {
                transform = "DESede/CBC/NoPadding";
                keyType = "DESede";
                blockSize = 8;
            }
            else if (name.indexOf("DES") >= 0)
            {
                transform = "DES/CBC/NoPadding";
                keyType = "DES";
                blockSize = 8;
            }
            else
                throw new CodedException2(201, "Unsupported encryption algorithm: " + algorithm);

            Cipher cipher = Cipher.getInstance(transform);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyType), new IvParameterSpec(data, 0, blockSize));
            byte[] plain = cipher.doFinal(data, blockSize, data.length - blockSize);

            int pad = (plain.length > 0) ? (plain[plain.length - 1] & 0xFF) : 0;
            if (pad < 1 || pad > blockSize || pad > plain.length)
                throw new CodedException2(201, "Invalid padding in decrypted data.");
            return Arrays.copyOf(plain, plain.length - pad);
        }
        catch (GeneralSecurityException e)
        {
            throw new CodedException2(e, 201, "Failed to decrypt data: " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            throw new CodedException2(e, 201, "Failed to decrypt data: " + e.getMessage());
        }
    }
}
