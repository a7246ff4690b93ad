package GardeZa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a file or of bytes held in memory, as a Content-MD5 value is made from. Format 0
 * gives the digest as hex text; any other format gives the raw digest bytes.
 */
class Md5Calculator
{
    private String inputFile = null;
    private byte[] inputBytes = null;
    private int format = 0;
    private byte[] result = new byte[0];

    /** The owner and its lock are those of the transfer the digest is made for; neither is used here. */
    public Md5Calculator(Object owner, Object lock)
    {
    }

    /** The file is read by compute; it replaces bytes set before. */
    public void setInputFile(String fileName)
    {
        this.inputFile = fileName;
        this.inputBytes = null;
    }

    public void setInputBytes(byte[] data)
    {
        this.inputBytes = data;
        this.inputFile = null;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }

    public void compute()
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (inputFile != null)
            {
                InputStream in = new FileInputStream(inputFile);
                try
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        md5.update(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
            }
            else if (inputBytes != null)
            {
                md5.update(inputBytes);
            }
            byte[] digest = md5.digest();
            result = (format == 0) ? CipherDecoder.toHex(digest, false) : digest;
        }
        catch (IOException ex)
        {
            throw new ApiException(ex, "Could not read \"" + inputFile + "\".");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new ApiException(ex, ex.getMessage());
        }
    }

    public byte[] getResult()
    {
        return result;
    }
}
