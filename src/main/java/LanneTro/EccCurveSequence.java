/*
 * An ASN.1 SEQUENCE of three encoded elements, the prime and the curve coefficients a and b,
 * always written and read in that order. writeContent encodes the three into a scratch codec
 * tagged with expectedTag before passing the bytes on. decodeContent returns the position at the
 * first element that is not yet complete, so decoding can resume there.
 */
package LanneTro;

class EccCurveSequence extends Asn1Object2
{
  DefaultWriter prime;
  DefaultWriter curveA;
  DefaultWriter curveB;
  
  public EccCurveSequence()
  {
  	this.prime = new DefaultWriter();
  	this.curveA = new DefaultWriter();
  	this.curveB = new DefaultWriter();
  	
    // ASN.1 SEQUENCE tag
    this.expectedTag = 48;
  }
  
  @Override
  public void writeContent(AsnCodec enc)
  	throws PgpException
  {
    AsnCodec bs = new AsnCodec();
    
  	this.prime.encode(bs);
  	this.curveA.encode(bs);
  	this.curveB.encode(bs);
  	
  	bs.setTag(this.expectedTag);
  	
  	enc.writeEncoded(bs.buildOutput());
  }

  @Override
	protected int decodeContent(byte[] inBuf, int start)
  {
  	start = this.prime.decodeFrom(inBuf, start);
  	if (!this.prime.complete)
  		return start;
  	
  	start = this.curveA.decodeFrom(inBuf, start);
  	if (!this.curveA.complete)
  		return start;
  	
  	start = this.curveB.decodeFrom(inBuf, start);
  	if (!this.curveB.complete)
  		return start;
  	
  	return finishDecode(inBuf, start);
 	}
}
