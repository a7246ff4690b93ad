/*
 * Cipher engine that resets the key size to a per-algorithm default whenever the algorithm type
 * changes, and adds a TeaAlgorithm property for the cipher type.
 */
package GardeZa;

/**
 * A class to handle the key size settings.
 */
public class KeySizeSetting extends CipherEngine5 {

   public KeySizeSetting(Object expr1, Object expr2) {
      super(expr1, expr2, 0);
   }

   public void setBlockCipherMode(int mode) {
      // An unchanged mode is a no-op, so a key size the caller set survives; the type must be set
      // before closeStreams reads it back.
      if (getAlgorithmType() != mode) {
         setAlgorithmType(mode);
         initCipher();
         closeStreams();
      }
   }

   public int openStreams() {
      return getAlgorithmType();
   }

   public byte[] getOutput() { return getOutputData(); }

   public void setPassword(String value) { setKeyPassword(value); }

   @Override
   protected String getOrSetProperty(ConfigEntry prop) throws ApiException {
      String value = null;

      // A bare entry reads the cipher type as text; otherwise the type is set from getInt and the
      // empty string is returned.
      if (prop.matchesKey("TeaAlgorithm")) {
         if (prop.isBare()) {
            value = getCipherType() + "";
         } else {
            setCipherType(prop.getInt());
            value = "";
         }
      } else {
         value = super.getOrSetProperty(prop);
      }

      return value;
   }

   /** Sets the default key size for the current algorithm type. */
   public void closeStreams() {
      // For example, type 5 gives 128; types not listed keep the current key size.
      switch (openStreams()) {
         case 1:
            setKeySize(448);
            break;
         case 5:
            setKeySize(128);
            break;
         case 6:
            setKeySize(2048);
            break;
         case 8:
            setKeySize(192);
            break;
         default:
            break;
      }
   }
}
