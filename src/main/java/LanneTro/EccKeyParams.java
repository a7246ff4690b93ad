/*
 * Holds elliptic-curve key material as byte buffers plus a point-format number, and moves it to
 * and from CryptoParams2. Every setter funnels through writeBuffer, which stores a bounds-checked
 * slice or clears the buffer on null or non-positive length, and every getter reads back through
 * readBuffer. copyToParams only overwrites key fields whose buffers are non-empty. clone gives the
 * copy its own buffer objects, so clearing one does not touch the other's buffers.
 */
package LanneTro;

public class EccKeyParams extends AbstractSettings
{
   private TextBuilder privateKey = new TextBuilder();
   private TextBuilder publicX = new TextBuilder();
   private TextBuilder publicY = new TextBuilder();
   private TextBuilder seed = new TextBuilder();
   private TextBuilder curveParams = new TextBuilder();
   /**
    * Kept in the range 0 to 2 by setPointFormat; clearKeys resets it to 0.
    */
   private int pointFormat;

   public byte[] getPrivateKey()
   {
      return readBuffer(privateKey);
   }

   public void setPrivateKey(byte[] value)
   {
      writeBuffer(privateKey, value, 0, value == null ? 0 : value.length);
   }

   public void setPrivateKeyRange(byte[] value, int offset, int length)
   {
      writeBuffer(privateKey, value, offset, length);
   }

   public byte[] getPublicX()
   {
      return readBuffer(publicX);
   }

   public void setPublicX(byte[] value)
   {
      writeBuffer(publicX, value, 0, value == null ? 0 : value.length);
   }

   public void setPublicXRange(byte[] value, int offset, int length)
   {
      writeBuffer(publicX, value, offset, length);
   }

   public byte[] getPublicY()
   {
      return readBuffer(publicY);
   }

   public void setPublicY(byte[] value)
   {
      writeBuffer(publicY, value, 0, value == null ? 0 : value.length);
   }

   public void setPublicYRange(byte[] value, int offset, int length)
   {
      writeBuffer(publicY, value, offset, length);
   }

   public int getPointFormat()
   {
      return pointFormat;
   }

   public void setPointFormat(int value)
   {
      // Out-of-range values are dropped silently, so setPointFormat(5) keeps the previous format.
      if (value >= 0 && value <= 2)
      {
         pointFormat = value;
      }
   }

   public void copyFromParams(CryptoParams2 params)
   {
      // keyB becomes X, keyC becomes Y, keyA the private key and length the point format; a null
      // field clears the matching buffer.
      setPublicX(params.keyB);
      setPublicY(params.keyC);
      setPrivateKey(params.keyA);
      setPointFormat(params.length);
   }

   public void copyToParams(CryptoParams2 params)
   {
      // An empty buffer leaves the existing params field as it was, while the point format is
      // always copied.
      if (privateKey.length() > 0)
      {
         params.keyA = getPrivateKey();
      }

      if (publicX.length() > 0)
      {
         params.keyB = getPublicX();
      }

      if (publicY.length() > 0)
      {
         params.keyC = getPublicY();
      }

      params.length = pointFormat;
   }

   public void clearKeys()
   {
      privateKey.clear();
      publicX.clear();
      publicY.clear();
      seed.clear();
      curveParams.clear();
      pointFormat = 0;
   }

   public boolean isEmpty()
   {
      // Seed and curve parameters are not considered.
      if (publicX.length() > 0 || publicY.length() > 0 || privateKey.length() > 0)
      {
         return false;
      }

      return true;
   }

   public boolean isPublicOnly()
   {
      // True whenever no private key is held, including when everything is empty; only X set gives
      // true.
      if (!isEmpty() && privateKey.length() > 0)
      {
         return false;
      }

      return true;
   }

   public void copyFrom(EccKeyParams p)
   {
      // Only the public coordinates and point format are copied; this object's private key, seed
      // and curve parameters stay unchanged.
      publicX.assign(p.publicX.toBytes(), p.publicX.length());
      publicY.assign(p.publicY.toBytes(), p.publicY.length());
      setPointFormat(p.pointFormat);
   }

   private byte[] readBuffer(TextBuilder sb)
   {
      return sb.toBytes();
   }

   private void writeBuffer(TextBuilder sb, byte[] obj, int offset, int length)
   {
      // Example: offset 2 and length 4 on a 6-byte array pass because 2 + 4 <= 6, while offset 3
      // fails with code 105.
      if (obj == null || length <= 0)
      {
         sb.clear();
      }
      else
      {
         if (offset + length <= obj.length)
         {
            sb.set(StringUtil3.copyRange(obj, offset, length));
         }
         else
         {
            throw new ConfigException(105, "ECC key parameters incorrect.");
         }
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies field references, so each buffer is replaced by a new TextBuilder built
      // from the original's text.
      EccKeyParams copy = (EccKeyParams) super.clone();
      copy.privateKey = copyOf(privateKey);
      copy.publicX = copyOf(publicX);
      copy.publicY = copyOf(publicY);
      copy.seed = copyOf(seed);
      copy.curveParams = copyOf(curveParams);
      return copy;
   }

   private static TextBuilder copyOf(TextBuilder buffer)
   {
      TextBuilder copy = new TextBuilder();
      copy.setText(buffer.getText());
      return copy;
   }
}
