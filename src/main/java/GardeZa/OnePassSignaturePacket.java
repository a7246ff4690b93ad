/*
 * Packet holding a version, a signature type, hash and public-key algorithm ids, a key id and a
 * nested flag, read and written as a fixed sequence of fields. Getters call ensureParsed before
 * returning a field. Setters store a new value and call object_Changed only when it differs from
 * the current one. writeBody and readBody use the same field order, and toString appends a
 * readable dump to the inherited output buffer.
 */
package GardeZa;

/// <summary>
/// One Pass Signature Packet.
/// </summary>
public class OnePassSignaturePacket extends BaseAttribute
{
   private int version;
   private int signatureType;
   private int publicKeyAlgorithm;
   private int hashAlgorithm;
   
   private ByteBuffer2 keyId = new ByteBuffer2();
   private boolean nested;
   
   /**
    * Sets the packet tag to 4 and gives each field a default; version 3 is also the only version
    * readBody accepts.
    */
   public OnePassSignaturePacket()
   {
      super();
      setTag(4);
      
      version = 3;
      signatureType = 0;
      publicKeyAlgorithm = 1;
      hashAlgorithm = 2;
      nested = false;
   }

   /// <summary>
   /// Version Number.
   /// </summary>
   public int getVersion()
   {
      ensureParsed();
      return this.version;
   }

   /// <summary>
   /// Signature Type. 
   /// </summary>
   public int getSignatureType()
   {
      ensureParsed();
      return this.signatureType;
   }
   public void setSignatureType(int signatureType)
   {
      if (this.signatureType != signatureType)
      {
         this.signatureType = signatureType;
         object_Changed();
      }
   }

   /// <summary>
   /// Public Key Algorithm.
   /// </summary>
   public int getPublicKeyAlgorithm()
   {
      ensureParsed();
      return this.publicKeyAlgorithm;
   }
   public void setPublicKeyAlgorithm(int publicKeyAlgorithm)
   {
      if (this.publicKeyAlgorithm != publicKeyAlgorithm)
      {
         this.publicKeyAlgorithm = publicKeyAlgorithm;
         object_Changed();
      }
   }

   /// <summary>
   /// Hash Algorithm.
   /// </summary>
   public int getHashAlgorithm()
   {
      ensureParsed();
      return this.hashAlgorithm;
   }
   public void setHashAlgorithm(int hashAlgorithm)
   {
      if (this.hashAlgorithm != hashAlgorithm)
      {
         this.hashAlgorithm = hashAlgorithm;
         object_Changed();
      }
   }

   /// <summary>
   /// key id.
   /// </summary>
   public byte[] getKeyId()
   {
      ensureParsed();
      return keyId.getBytes();
   }
   /**
    * The key id is replaced, and the change reported, only when keyId.matches reports a difference
    * for the given bytes and bit count.
    */
   public void setKeyId(byte[] value, int bits)
   {
      if (!keyId.matches(value, bits))
      {
         keyId.set(value, bits);
         object_Changed();
      }
   }
   public boolean isNested()
   {
      ensureParsed();
      return this.nested;
   }
   public void setNested(boolean value)
   {
      if (this.nested != value)
      {
         this.nested = value;
         object_Changed();
      }
   }

   @Override
   protected void writeBody(ByteBuffer2 buffer) throws CodedException2
   {
      // Each numeric field is written as one byte, in the order version, signature type, hash
      // algorithm, public-key algorithm. An empty key id then aborts with error 114.
      writeInt(buffer, version, 1);
      writeInt(buffer, signatureType, 1);
      writeInt(buffer, hashAlgorithm, 1);
      writeInt(buffer, publicKeyAlgorithm, 1);
      if (keyId.length() <= 0)
        throw new CodedException2(114, ArmorUtil.errorMessage(114));
      writeBytes(buffer, keyId.getBytes(), keyId.length());
      // The flag byte is inverted on the wire: nested writes 0 and not nested writes 1, matching
      // the == 0 test in readBody.
      writeInt(buffer, (nested ? 0 : 1), 1);
   }

   @Override
   protected void readBody() throws CodedException2
   {
      version = readInt(1);
      if (version != 3)
      {
         throw new CodedException2(108, "Unsupport version of One-Pass Signature Packet.");
      }

      signatureType = readInt(1);
      hashAlgorithm = readInt(1);
      publicKeyAlgorithm = readInt(1);
      // keyId is cleared before readBuffer fills it, so a re-read starts from an empty buffer.
      keyId.clear();
      readBuffer(keyId);
      nested = (readInt(1) == 0);
   }

   @Override
   public String toString()
   {
      // super.toString() is called for its effect on output; its returned text is discarded, and
      // the final text comes from output.toText().
      super.toString();
      this.output.append("\r\n\tVersion: ");
      this.output.appendInt(getVersion());
      this.output.append("\r\n\tSignature Type: ");
      this.output.appendInt(getSignatureType());
      this.output.append(", ");
      this.output.append(ArmorUtil.signatureTypeName(getSignatureType()));
      this.output.append("\r\n\tHash Algorithm: ");
      this.output.append(ArmorUtil.hashAlgorithmName(getHashAlgorithm()));
      this.output.append("\r\n\tPublic-key Algorithm: ");
      this.output.append(ArmorUtil.publicKeyAlgorithmName(getPublicKeyAlgorithm()));
      this.output.append("\r\n\tKeyId: ");
      ArmorUtil.appendHex(getKeyId(), 8, this.output);
      this.output.append("\r\n\tNested: ");
      this.output.append(isNested() ? "True" : "False");
      
      return this.output.toText();
   }
}
