/*
 * Base for EdDSA public keys with a fixed algorithm name and an empty format; subclasses supply
 * the point and the bytes.
 */
package LanneTro;

import java.security.PublicKey;

abstract class EdDsaPublicKey implements PublicKey {
   public abstract EdCurveParameterSpec getPoint();

   public abstract byte[] toBytes();

   public String getAlgorithm() {
      return "EdDSA";
   }

   public String getFormat() {
      return "";
   }
}
