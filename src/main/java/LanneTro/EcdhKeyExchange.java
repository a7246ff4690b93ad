/*
 * Carries out an elliptic-curve key exchange through the KeyExchange interface. Callers first pick
 * a curve with setCurve or setCurveId, which also creates the peer key holder. initialize then
 * generates a local key pair on that curve, and setPublicBytes or setPublicPoint loads the peer
 * point. computeSharedSecret combines the two. The modulus, exponent and reset overrides do
 * nothing here, and two static switch tables translate curve numbers between two numbering
 * schemes.
 */
package LanneTro;

import java.math.BigInteger;

class EcdhKeyExchange extends KeyExchange{
  /**
   * Local key pair, filled only by generateKeyPair or setPrivateKey; computeSharedSecret refuses
   * to run while it is null.
   */
  private KeyMaterial2 privateKey=null;
  /**
   * Peer key holder: keyLength carries the curve id, and the two byte-array fields carry the peer
   * point's coordinates.
   */
  private KeyMaterial2 publicKey=null;
  @Override
  public byte[] getPublicValue(){
    // A point is built from two coordinate arrays that KeyMaterial2 keeps in its publicKey
    // and privateKey fields.
    return ByteArrays.encodePoint(false,privateKey.publicKey,privateKey.privateKey);
  }
  @Override
  public byte[] getEncodedPublicValue(){
    // The encoded form is identical to getPublicValue's output.
    return getPublicValue();
  }
  @Override
  public void setModulus(BigInteger modulus){}
  @Override
  public void setPublicExponent(BigInteger publicExponent){}
  @Override
  public void reset(){}
  @Override
  public void initialize(int length) throws CipherException{
    // The requested length is ignored; the curve comes from the earlier setCurveId call.
    generateKeyPair();
  }
  @Override
  public byte[] computeSharedSecret() throws CipherException{
    if(privateKey==null)throw new CipherException("Private key is missing. Should not happen.");
    // keyLength is compared as a curve id, so both sides must have been set up for the same curve.
    if(privateKey.keyLength!=publicKey.keyLength)throw new CipherException("Not on the same curve. Should not happen.");
    return ByteArrays.deriveSecret(privateKey.salt,publicKey,false);
  }
  @Override
  public byte[] getSharedSecret() throws CipherException{
    // Recomputes the secret on every call instead of caching it.
    return computeSharedSecret();
  }
  public void generateKeyPair() throws CipherException{
    // setCurveId or setCurve must have run before this, because publicKey is dereferenced just
    // below.
    ByteArrays instance = (ByteArrays)CipherUtils.createInstance("ecdh");
    instance.setCompressed(false);
    instance.setCurve(publicKey.keyLength);
    // Replaces any key supplied earlier through setPrivateKey.
    privateKey=instance.generateKeyPair(true);
  }
  public void setPrivateKey(KeyMaterial2 privateKey){
    this.privateKey=privateKey;
  }
  @Override
  public void setPublicBytes(byte[] data){
    // Input is split into two equal coordinates after one extra byte, e.g. 65 bytes give two
    // 32-byte arrays.
    int l=(data.length-1)/2;
    byte[] x=new byte[l];
    byte[] y=new byte[l];
    EcCryptoKey.decodePoint(data,x,y);
    setPublicPoint(x,y);
  }
  public void setPublicPoint(byte[] x,byte[] y){
    publicKey.publicKey=x;
    publicKey.privateKey=y;
    // Records the coordinate length, or 0 when x is null.
    publicLength=(x==null)?0:x.length;
  }
  public void setCurveId(int curve){
    // Creates the peer holder lazily, which is why a curve must be set before points or key
    // generation.
    if(publicKey==null)publicKey=new KeyMaterial2();
    publicKey.keyLength=curve;
  }
  public void setCurve(int curve,boolean saveCurve){
    // The incoming number goes through toCurveId, so an unknown value throws before any state
    // changes.
    setCurveId(toCurveId(curve));
    // curveId keeps the number as passed in, not the translated id held in keyLength.
    if(saveCurve)curveId=curve;
  }
  public int getCurveIndex(){
    return toCurveIndex(publicKey.keyLength);
  }
  // Maps an internal curve id to its TLS named-curve id.
  public static int toCurveIndex(int curve){
    // Example: 19 gives 1 and 0 gives 23; toCurveId reverses each pair.
    switch(curve){
      case 19:
        return 1;
      case 20:
        return 2;
      case 21:
        return 3;
      case 22:
        return 4;
      case 23:
        return 5;
      case 24:
        return 6;
      case 25:
        return 7;
      case 26:
        return 8;
      case 27:
        return 9;
      case 28:
        return 10;
      case 29:
        return 11;
      case 30:
        return 12;
      case 31:
        return 13;
      case 32:
        return 14;
      case 0:
        return 23;
      case 1:
        return 24;
      case 2:
        return 25;
      case 7:
        return 15;
      case 8:
        return 16;
      case 9:
        return 17;
      case 10:
        return 18;
      case 11:
        return 19;
      case 12:
        return 20;
      case 13:
        return 21;
      case 14:
        return 22;
      case 80:
        return 65281;
      default:
        // Any id outside the table is rejected with an Asn1Exception.
        throw new Asn1Exception("Unknown ECC curve id.");
    }
  }
  // Maps a TLS named-curve id to the internal curve id.
  public static int toCurveId(int curve){
    // Example: 1 gives 19 and 23 gives 0, the inverse of toCurveIndex.
    switch(curve){
      case 1:
        return 19;
      case 2:
        return 20;
      case 3:
        return 21;
      case 4:
        return 22;
      case 5:
        return 23;
      case 6:
        return 24;
      case 7:
        return 25;
      case 8:
        return 26;
      case 9:
        return 27;
      case 10:
        return 28;
      case 11:
        return 29;
      case 12:
        return 30;
      case 13:
        return 31;
      case 14:
        return 32;
      case 15:
        return 7;
      case 16:
        return 8;
      case 17:
        return 9;
      case 18:
        return 10;
      case 19:
        return 11;
      case 20:
        return 12;
      case 21:
        return 13;
      case 22:
        return 14;
      case 23:
        return 0;
      case 24:
        return 1;
      case 25:
        return 2;
      case 65281:
        return 80;
      // Both 65281 and 65282 map to 80, so a round trip through toCurveIndex turns 65282 into
      // 65281.
      case 65282:
        return 80;
      default:
        throw new Asn1Exception("Unknown TLS ECC curve id.");
    }
  }
}
