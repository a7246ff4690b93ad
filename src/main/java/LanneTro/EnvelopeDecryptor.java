package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads PKCS#7 enveloped data only as far as its recipient infos, and passes each recipient to the
 * sink.
 */
class EnvelopeDecryptor
{
  private PartHandler sink = null;
  private SignedDataParser pkcs7Parser = null;
  private byte[] pending = new byte[0];
  protected Hashtable oidNames = new Hashtable();

  EnvelopeDecryptor(PartHandler paramPartHandler)
  {
    this.sink = paramPartHandler;
    this.pkcs7Parser = new SignedDataParser();
    // Short display names for issuer name OIDs. OIDs not listed here are shown as dotted strings.
    ArrayUtil2.put(this.oidNames, "1.2.840.113549.1.9.1", "E");
    ArrayUtil2.put(this.oidNames, "2.5.4.3", "CN");
    ArrayUtil2.put(this.oidNames, "2.5.4.6", "C");
    ArrayUtil2.put(this.oidNames, "2.5.4.7", "L");
    ArrayUtil2.put(this.oidNames, "2.5.4.8", "S");
    ArrayUtil2.put(this.oidNames, "2.5.4.9", "STREET");
    ArrayUtil2.put(this.oidNames, "2.5.4.10", "O");
    ArrayUtil2.put(this.oidNames, "2.5.4.11", "OU");
    ArrayUtil2.put(this.oidNames, "2.5.4.12", "T");
    ArrayUtil2.put(this.oidNames, "2.5.4.17", "PostalCode");
  }

  /**
   * The stream may be base64 text or binary. Only the first chunk is checked to decide which.
   */
  public void decryptStream(String paramString, InputStream paramInputStream)
  {
    int i = 1;
    Base64Encoder localBase64Encoder = null;
    byte[] arrayOfByte = new byte[4096];
    try
    {
      // Feed the parser until the recipient infos of the enveloped data are complete
      while (true)
      {
        int j = paramInputStream.read(arrayOfByte);
        // A read of zero or less before the recipient infos are complete is an error.
        if (j <= 0)
          throw new PgpException(192, "Unexpected end of stream before RecipientInfos were complete.");
        if (i != 0)
        {
          i = 0;
          if (Detector.isAsciiText(arrayOfByte, 0, j))
            localBase64Encoder = new Base64Encoder();
        }
        byte[] chunk = arrayOfByte;
        if (localBase64Encoder != null)
        {
          // Each chunk is decoded on its own into its own array, so the read buffer keeps its size.
          chunk = localBase64Encoder.decode(arrayOfByte, 0, j);
          j = chunk.length;
        }
        bufferChunk(chunk, 0, j);
        if (((this.pkcs7Parser.contentInfo.next instanceof CompositeFilter)) && (((CompositeFilter)this.pkcs7Parser.contentInfo.next).bodyCodec.complete))
          break;
      }
    }
    catch (IOException localIOException)
    {
      throw new PgpException(localIOException);
    }
    processRecipients();
  }

  private void processRecipients()
  {
    try
    {
      CompositeFilter localCompositeFilter = (CompositeFilter)this.pkcs7Parser.contentInfo.next;
      // Only the id-data content type is accepted inside the envelope.
      if (!localCompositeFilter.trailerCodec.contentType.oid.equals("1.2.840.113549.1.7.1"))
        throw new PgpException(193, "Unrecognized encrypted content type.");
      if (localCompositeFilter.bodyCodec.count() == 0)
        throw new PgpException(192, "No RecipientInfos specified!");
      for (int i = 0; i < localCompositeFilter.bodyCodec.count(); i++)
      {
        byte[] arrayOfByte = ((PacketSection)localCompositeFilter.bodyCodec.item(i)).zeroLengthField.serialNumber.content;
        // The serial number bytes are read as an unsigned number and written in hex, so leading
        // zero bytes are dropped.
        String str1 = new BigInteger(1, arrayOfByte).toString(16);
        Vector localVector1 = ((PacketSection)localCompositeFilter.bodyCodec.item(i)).zeroLengthField.issuer.children;
        // Issuer name as "key=value" lines, later entries first
        String str2 = "";
        for (int j = 0; j < localVector1.size(); j++)
        {
          Vector localVector2 = ((Attribute2)localVector1.get(j)).children;
          for (int k = 0; k < localVector2.size(); k++)
          {
            Attribute32 localAttribute32 = (Attribute32)localVector2.get(k);
            String str3 = localAttribute32.key.oid;
            String str4 = "";
            // Tag 30 is the ASN.1 BMPString, which is decoded as UTF-16BE.
            if (localAttribute32.value.expectedTag == 30)
              str4 = ByteUtils.decodeBytes(localAttribute32.value.content, "UTF-16BE");
            else
              str4 = ByteUtils.decodeText(localAttribute32.value.content);
            if (ArrayUtil2.get(this.oidNames, str3) != null)
              str3 = (String)ArrayUtil2.get(this.oidNames, str3);
            str2 = str3 + "=" + str4 + (str2.length() > 0 ? "\r\n" + str2 : str2);
          }
        }
        this.sink.onRecipient(str2, str1, localCompositeFilter.trailerCodec.algorithm.algorithmOid.oid);
      }
    }
    catch (Exception localException)
    {
      String str5 = "Unable to decrypt message: get recipient info - " + PgpException.describe(localException);
      if ((localException instanceof PgpException))
        str5 = str5 + " (Code " + ((PgpException)localException).getCode() + ")";
      // Every failure, including PgpException, is rethrown as code 192 with the original code
      // added to the message.
      throw new CodedException(192, str5);
    }
  }

  /**
   * Joins the unparsed leftover bytes with the new chunk, parses what it can, and keeps the rest
   * for the next call. It returns the count of bytes consumed.
   */
  private int bufferChunk(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte = new byte[this.pending.length + paramInt2];
    System.arraycopy(this.pending, 0, arrayOfByte, 0, this.pending.length);
    System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte, this.pending.length, paramInt2);
    int i = this.pkcs7Parser.parse(arrayOfByte, 0);
    this.pending = new byte[arrayOfByte.length - i];
    System.arraycopy(arrayOfByte, i, this.pending, 0, arrayOfByte.length - i);
    return i;
  }
}
