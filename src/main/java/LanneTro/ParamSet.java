package LanneTro;

/**
 *  Digest configured for 384 bits.
 */
public class ParamSet extends Keccak2 {

  public ParamSet() {
    // Initialize to 384 bits by default.
    this.hashSize = 384;
    // The rate is set in bits alongside the 384-bit digest; reset applies both.
    this.rateBits = 104;

    try {
      this.reset();
    } catch (Exception ex) {
    }
  } // end ParamSet()

  @Override
  public Object clone()
    throws CloneNotSupportedException
  { 
    ParamSet clone = new ParamSet(); 
    // The clone copies this object's state into a fresh 384-bit instance.
    this.copyInto(clone);
    return clone;
  } // end clone
} // end ParamSet
