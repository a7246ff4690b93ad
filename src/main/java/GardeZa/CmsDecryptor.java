/*
 * Reads an encoded message from a stream only far enough to report the recipients it is addressed
 * to. Bytes arrive in 4096-byte blocks and are decompressed when the first block is detected as
 * chunked. They are fed to a ValueParser, with unconsumed bytes kept in pending between calls.
 * Once the parser's recipient stage is complete, each recipient's subject, hex serial number and
 * an OID from the third stage go to the StatusReporter, and the rest of the stream is not read.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

class CmsDecryptor {
  private StatusReporter output = null;
  private ValueParser decryptor = null;

  /**
   * Bytes the parser has not consumed yet; feed puts them ahead of the next block, so a structure
   * split across reads decodes once its remaining bytes arrive.
   */
  private byte[] pending = new byte[0];
  /**
   * Maps attribute OIDs to the short labels used in subject strings; an OID with no entry is
   * printed in dotted form.
   */
  protected Hashtable oidNames = new Hashtable();

  CmsDecryptor(StatusReporter output) {
    this.output = output;
    this.decryptor = new ValueParser();
    ArrayUtil.putValue(this.oidNames, "1.2.840.113549.1.9.1", "E");
    ArrayUtil.putValue(this.oidNames, "2.5.4.3", "CN");
    ArrayUtil.putValue(this.oidNames, "2.5.4.6", "C");
    ArrayUtil.putValue(this.oidNames, "2.5.4.7", "L");
    ArrayUtil.putValue(this.oidNames, "2.5.4.8", "S");
    ArrayUtil.putValue(this.oidNames, "2.5.4.9", "STREET");
    ArrayUtil.putValue(this.oidNames, "2.5.4.10", "O");
    ArrayUtil.putValue(this.oidNames, "2.5.4.11", "OU");
    ArrayUtil.putValue(this.oidNames, "2.5.4.12", "T");
    ArrayUtil.putValue(this.oidNames, "2.5.4.17", "PostalCode");
  }

  public void decrypt(String fileName, InputStream in) {
    StreamDecompressor decoder = null;
    boolean isFirstRead = true;
    int count = 0;
    byte[] buf = new byte[4096];
    try {
      while ( (count = in.read(buf)) > 0) {
        if (isFirstRead) {
          // Chunking is detected on the first block only; once a decompressor exists it handles
          // every later block too.
          if (ChunkedDetector.isChunked(buf, 0, count)) {
            decoder = new StreamDecompressor();
          }
          isFirstRead = false;
        }
        byte[] data = buf;
        if (decoder != null) {
          data = decoder.decompress(buf, 0, count);
          count = data.length;
        }
        feed(data, 0, count);

        if (decryptor.handlers.inner instanceof ChainedCodec3) {
          ChainedCodec3 cc = (ChainedCodec3) decryptor.handlers.inner;
          if (cc.secondStage.complete) {
            processRecipients();
            return;
          }
        }
      }
      // Reached when read returns zero or less before the recipient stage completes.
      throw new CodedException2(192, "Unexpected end of stream before RecipientInfos were complete.");
    }
    catch (IOException ex) {
      throw new CodedException2(ex);
    }
  }

  private void processRecipients() {
    try {
      ChainedCodec3 encryptedContent = (ChainedCodec3) decryptor.handlers.inner;
      if (! (encryptedContent.thirdStage.firstElement.oid.equals("1.2.840.113549.1.7.1"))) {
        throw new CodedException2(193, "Unrecognized encrypted content type.");
      }
      if (encryptedContent.secondStage.size() == 0) {
        throw new CodedException2(192, "No RecipientInfos specified!");
      }
      for (int i = 0; i < encryptedContent.secondStage.size(); i++) {
        byte[] serialNumBytes = ( (RecipientInfo)
                                 encryptedContent.secondStage.get(i)).issuerAndSerialNumber.serialNumber.value;
        // Signum 1 reads the bytes as unsigned, so {0x80} gives "80" rather than a negative
        // number, and {0x00, 0xFF} gives "ff".
        String serialNumber = (new BigInteger(1, serialNumBytes)).toString(16);

        Vector v = ( (RecipientInfo)
                    encryptedContent.secondStage.get(i)).issuerAndSerialNumber.issuer.name.elements;
        String subject = "";
        for (int j = 0; j < v.size(); j++) {
          Vector k = ( (DnComponent) v.get(j)).elements;
          for (int m = 0; m < k.size(); m++) {
            SequenceEncoder rdn = (SequenceEncoder) k.get(m);

            String rdnKey = rdn.inner.oid;
            String rdnValue = "";

            // Tag 30 holds a BMPString, which is UTF-16 encoded
            if (rdn.outer.tag == 30) {

              rdnValue = ByteUtil2.decode(rdn.outer.value, "UTF-16BE");
            }
            else {
              rdnValue = ByteUtil2.decodeDefault(rdn.outer.value);
            }

            if ( (String) ArrayUtil.getValue(this.oidNames, rdnKey) != null) {
              rdnKey = (String) ArrayUtil.getValue(this.oidNames, rdnKey);
            }
            // Each component is prepended, so components encoded as A then B give
            // "B=...\r\nA=...", the reverse of encoded order.
            subject = rdnKey + "=" + rdnValue +
                (subject.length() > 0 ? "\r\n" + subject : subject);
          }
        }
        output.reportDetails(subject,
                                serialNumber,
                                encryptedContent.thirdStage.secondElement.tagDecoder.oid);
      }
    }
    catch (Exception ex) {
      // Every failure, coded or not, becomes a DecryptionException with code 192, with any
      // original code kept in the message.
      String msg = "Unable to decrypt message: get recipient info - " +
          CodedException2.messageOf(ex);
      if (ex instanceof CodedException2) {
        msg += " (Code " + ( (CodedException2) ex).getErrorCode() + ")";
      }
      throw new DecryptionException(192, msg);
    }
  }

  /**
   * decodeAt starts at 0 and its result is taken as the bytes consumed; for example, 10 pending
   * plus 4096 new with 4000 accepted leaves 106 in pending.
   */
  private int feed(byte[] buf, int offset, int length) {
    byte[] newBuf = new byte[pending.length + length];
    System.arraycopy(pending, 0, newBuf, 0, pending.length);
    System.arraycopy(buf, offset, newBuf, pending.length, length);
    int acceptLength = decryptor.decodeAt(newBuf, 0);
    pending = new byte[newBuf.length - acceptLength];
    System.arraycopy(newBuf, acceptLength, pending, 0,
                     newBuf.length - acceptLength);
    return acceptLength;
  }

}
