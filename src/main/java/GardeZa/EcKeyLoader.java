package GardeZa;

class EcKeyLoader extends EcKeyBase2
{
   public EcKeyLoader(byte[] keyData, String password)
   {
      DerBuffer der = new DerBuffer(keyData);

      try
      {
         // Failing to read the outer value is reported as a wrong password.
         der.truncateToValue();
      }
      catch (Exception e)
      {
         throw new ProtocolException(280, "Error decoding key: password was incorrect.");
      }

      DerBuffer inner = der.readChild();
      String curveName;

      // The OID must be the EC public key algorithm identifier, and any other key algorithm is
      // rejected.
      if (!"1.2.840.10045.2.1".equals(inner.readOidString()))
      {
         throw new ProtocolException(280, "Unknown EC public key format.");
      }

      // If bit 0x10 of the next byte is set, the byte starts explicit curve parameters. Otherwise
      // the curve is given by a named OID.
      if ((inner.peekByte() & 0x10) == 16)
      {
         curveParams = EcPrivateKeyPem.parseCurveParams(inner.readValueBytes());
         curveName = EcCurveTable.curveNameOf(getCurveId(curveParams));
      }
      else
      {
         curveName = inner.readOidString();
         curveParams = getCurveSpec(curveName);
      }

      publicPoint = decodePoint(der.readBitString(), curveName);
      loadKeyData(password);
   }
}
