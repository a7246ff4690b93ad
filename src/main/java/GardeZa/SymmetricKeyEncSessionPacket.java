/*
 * Models a session key packet with tag 3 that holds a version, a symmetric algorithm id, an S2K
 * specifier and an encrypted session key that may be empty. Getters call ensureParsed before
 * returning fields, so a packet read from input is decoded through readBody when a field is first
 * needed. writeBody emits the same fields in the same order. writePacket derives a key from a
 * password through the S2K and, when an encrypted key is present, decrypts it into content.
 */
package GardeZa;

public class SymmetricKeyEncSessionPacket extends BaseAttribute {


  private int version;
  private byte algorithm;
  private S2kSpecifier s2k = new S2kSpecifier();
  private ByteBuffer2 encryptedKey = new ByteBuffer2();
  
  public SymmetricKeyEncSessionPacket()
  {
	// New packets default to version 4 and algorithm id 3.
	setPacketTag(3);
	version = 4; 
	algorithm = 3;
  }

  public int getVersion()
  {
    ensureParsed();
    return version;
  }

  public byte getAlgorithm()
  {
    ensureParsed();
    return algorithm;
  }

  public void setAlgorithm(byte value)
  {
    // markModified is called only when the value actually changes.
    if (algorithm != value)
    {
      algorithm = value;
      markModified();
    }
  }

  public S2kSpecifier getS2k()
  {
    ensureParsed();
    return s2k;
  }

  public byte[] getEncryptedKey()
  {
    ensureParsed();
    return encryptedKey.getBytes();
  }

  public int getEncryptedKeyLength()
  {
    ensureParsed();
    return encryptedKey.length();
  }

 
  public void writePacket(String password,ByteBuffer2 content)
    throws CodedException2
  {
	  // The password-derived key, sized by the algorithm's key length, is placed in content. If
	  // the packet carries an encrypted key, that key is decrypted with it using mode 4, padding 1
	  // and an IV of blockSize/8 zero bytes, and the result replaces content. Any failure is
	  // reported as error 130.
	  try {
    // create key
	 getS2k().generateKey(content, 
                            password, 
                            ArmorUtil.keyLength(algorithm));

    // encrypt the session key
    if (this.getEncryptedKey() != null && this.getEncryptedKeyLength() > 0)
    {
      BlockCipher2 cipher = ArmorUtil.createCipher(algorithm);
      ArmorUtil.setMode(cipher, 4);
	  ArmorUtil.setPadding(cipher, 1);
      content.setBytes(cipher.createDecryptor(content.getBytes(), new byte[ArmorUtil.blockSize(cipher) / 8])
                         .process(this.getEncryptedKey(), 0, this.getEncryptedKeyLength()));
    }
	  } catch (Exception s) {
	   throw new CodedException2(s, 130, ArmorUtil.errorMessage(130));
	  }
  }

  @Override
  protected void writeBody(ByteBuffer2 os)
    throws CodedException2
  {
    // The fields are written in the order readBody reads them: one byte each for version and
    // algorithm, then the S2K, then the key bytes.
    writeInt(os, version, 1);
    writeInt(os, algorithm&0xFF, 1);
    writeS2k(os, s2k);
    if (encryptedKey.length() >= 0)
      os.append(encryptedKey.getBytes(), encryptedKey.length());
  }

  @Override
  protected void readBody() throws CodedException2
  {
    version = readInt(1);
    algorithm = (byte)readInt(1);
    readS2k(s2k);
    encryptedKey.clear();
    readBytes(encryptedKey, -1);
    
    // The version is checked only after the whole body has been read, so an unsupported version
    // fails with error 108 once parsing is done.
    if (version != 4)
    {
      ByteBuffer2 buf = new ByteBuffer2();
      buf.setText("Do not support version ");
      buf.append(version);
      buf.append(" symmetric key encrypted session key packet.");
      throw new CodedException2(108, buf.text());
    }
  }

  @Override
  public String toString()
  {
    // super.toString is called for what it writes into textBuffer, and the lines below extend that
    // text.
    super.toString();
    textBuffer.append("\r\n\tVersion: ");
    textBuffer.append(getVersion());
    textBuffer.append("\r\n\tSymmetric Algorithm: ");
    textBuffer.append(ArmorUtil.algorithmName(getAlgorithm()));
    textBuffer.append("\r\n\tS2K: ");
    textBuffer.append(s2k.toString());
    textBuffer.append("\r\n\tEncrypted Session Key: ");
    
    ArmorUtil.appendHex(getEncryptedKey(), getEncryptedKeyLength(),textBuffer);
    return textBuffer.text();
  }
}
