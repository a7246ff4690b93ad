/*
 * Decodes an elliptic-curve private key. The curve name and then the public point come from the
 * first buffer, and the private scalar from the second. Any failure becomes PgpException 280
 * before the keys are built with the pass phrase.
 */
package LanneTro;

import java.math.BigInteger;

class PrivateKeyReader2 extends EcKeyBase
{
      public PrivateKeyReader2(final PacketBuffer2 curveOid, final PacketBuffer2 key, final String passPhrase) {
            try {
                  final String curveOidString = curveNameToOid( curveOid.readString() );
                  curveSpec = lookupCurveSpec(curveOidString);
                  publicPoint = decodePoint(curveOid.readBlob(), curveOidString);
                  privateValue = new BigInteger(1, key.readBlob());
            } catch( Exception e ) {
                  throw new PgpException(280, "Error decoding key: password was incorrect.");
            }
            buildKeys(passPhrase);
      }
}
