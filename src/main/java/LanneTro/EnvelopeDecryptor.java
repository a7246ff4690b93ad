/*
 * Reads an enveloped message from a stream only until its recipient list has been parsed, then
 * reports each recipient's issuer text, serial number and an algorithm OID to a PartHandler.
 * decryptStream pushes chunks through bufferChunk, which keeps unparsed tail bytes between calls
 * so the SignedDataParser always gets a contiguous run from offset 0. Text input is detected from
 * the first chunk and decoded with a Base64Encoder. Once the parser's body codec reports complete,
 * processRecipients walks the parsed structure, and the oidNames table turns common attribute OIDs
 * into short labels.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

class EnvelopeDecryptor
{
  private PartHandler sink = null;
  private SignedDataParser pkcs7Parser = null;
  private byte[] pending = new byte[0];
  protected Hashtable oidNames = new Hashtable();

  EnvelopeDecryptor(PartHandler sink)
  {
    this.sink = sink;
    this.pkcs7Parser = new SignedDataParser();
    // Known attribute OIDs map to short labels; an unknown OID appears in the issuer text as the
    // dotted OID itself.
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

  public void decryptStream(String fileName, InputStream in)
  {
    // i is 1 only for the first read, which alone decides whether the input is treated as text.
    int i = 1;
    Base64Encoder decoder = null;
    byte[] buf = new byte[4096];
    try
    {
      // Feed the parser until the recipient infos of the enveloped data are complete
      while (true)
      {
        int j = in.read(buf);
        // A read of zero or less before the recipient infos are complete is an error.
        if (j <= 0)
          throw new PgpException(192, "Unexpected end of stream before RecipientInfos were complete.");
        if (i != 0)
        {
          i = 0;
          // Only the first chunk is checked; if it looks like ASCII text, every later chunk is
          // decoded as well.
          if (Detector.isAsciiText(buf, 0, j))
            decoder = new Base64Encoder();
        }
        byte[] chunk = buf;
        if (decoder != null)
        {
          // Each chunk is decoded on its own into its own array, so the read buffer keeps its size.
          chunk = decoder.decode(buf, 0, j);
          j = chunk.length;
        }
        bufferChunk(chunk, 0, j);
        // Stops as soon as the parsed content's next element is a CompositeFilter whose recipient
        // list is complete; the rest of the stream is not read here.
        if (((this.pkcs7Parser.contentInfo.next instanceof CompositeFilter)) && (((CompositeFilter)this.pkcs7Parser.contentInfo.next).bodyCodec.complete))
          break;
      }
    }
    catch (IOException ex)
    {
      // I/O failures are wrapped in PgpException.
      throw new PgpException(ex);
    }
    // Runs only after the loop breaks; any exception above skips it.
    processRecipients();
  }

  private void processRecipients()
  {
    try
    {
      CompositeFilter encryptedContent = (CompositeFilter)this.pkcs7Parser.contentInfo.next;
      // Only this one content type OID is accepted; any other raises code 193.
      if (!encryptedContent.trailerCodec.contentType.oid.equals("1.2.840.113549.1.7.1"))
        throw new PgpException(193, "Unrecognized encrypted content type.");
      // An empty recipient list is an error with code 192, not a silent no-op.
      if (encryptedContent.bodyCodec.count() == 0)
        throw new PgpException(192, "No RecipientInfos specified!");
      for (int i = 0; i < encryptedContent.bodyCodec.count(); i++)
      {
        byte[] serialNumBytes = ((PacketSection)encryptedContent.bodyCodec.item(i)).zeroLengthField.serialNumber.content;
        // The serial number bytes are read as an unsigned number and written in hex, so leading
        // zero bytes are dropped.
        String serialNumber = new BigInteger(1, serialNumBytes).toString(16);
        Vector rdns = ((PacketSection)encryptedContent.bodyCodec.item(i)).zeroLengthField.issuer.children;
        // Issuer name as "key=value" lines, later entries first
        String issuer = "";
        for (int j = 0; j < rdns.size(); j++)
        {
          Vector attributes = ((Attribute2)rdns.get(j)).children;
          for (int k = 0; k < attributes.size(); k++)
          {
            Attribute32 attribute = (Attribute32)attributes.get(k);
            String key = attribute.key.oid;
            String value = "";
            // Values tagged 30 are read as UTF-16BE; every other tag goes through decodeText.
            if (attribute.value.expectedTag == 30)
              value = ByteUtils.decodeBytes(attribute.value.content, "UTF-16BE");
            else
              value = ByteUtils.decodeText(attribute.value.content);
            if (ArrayUtil2.get(this.oidNames, key) != null)
              key = (String)ArrayUtil2.get(this.oidNames, key);
            // Each new attribute goes in front, so attributes CN=A then O=B give "O=B\r\nCN=A".
            issuer = key + "=" + value + (issuer.length() > 0 ? "\r\n" + issuer : issuer);
          }
        }
        // Every recipient gets the same algorithm OID, taken from trailerCodec rather than from
        // its own entry.
        this.sink.onRecipient(issuer, serialNumber, encryptedContent.trailerCodec.algorithm.algorithmOid.oid);
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a PgpException raised above, is rewrapped as a CodedException with
      // code 192; a PgpException's own code survives only in the message text.
      String message = "Unable to decrypt message: get recipient info - " + PgpException.describe(ex);
      if ((ex instanceof PgpException))
        message = message + " (Code " + ((PgpException)ex).getCode() + ")";
      throw new CodedException(192, message);
    }
  }

  /**
   * Prepends the bytes left over from the last call, lets the parser consume what it can, and
   * keeps the rest for next time; returns the count consumed. For example, 10 pending plus 100 new
   * bytes with 90 parsed leaves 20 pending.
   */
  private int bufferChunk(byte[] buf, int offset, int length)
  {
    byte[] combined = new byte[this.pending.length + length];
    System.arraycopy(this.pending, 0, combined, 0, this.pending.length);
    System.arraycopy(buf, offset, combined, this.pending.length, length);
    int i = this.pkcs7Parser.parse(combined, 0);
    this.pending = new byte[combined.length - i];
    System.arraycopy(combined, i, this.pending, 0, combined.length - i);
    return i;
  }
}
