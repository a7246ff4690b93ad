package LanneTro;

/**
 * Encoder for a SET OF attribute values.
 */
class SetOfAttributes extends AbstractExtensionSequence {
  public SetOfAttributes() {
    // Tag 49 (0x31) is the constructed DER SET tag.
    this.tag = 49;
  } // end SetOfAttributes()

  /**
   * Encode the value from this object into the BerCodec.
   */
  @Override
  public void encode(BerCodec buf) throws DriverException {
    BerCodec derCodec = new BerCodec ();
    Asn1Type child;

    for (int i = 0; i < this.items.size(); i++) {
      // Every item must be an Asn1Type; otherwise encoding stops with error 222.
      if (! (this.items.get (i) instanceof Asn1Type)) {
        // This is unexpected.
        throw new DriverException (222,
          "Type validation error in SetOfAttributeValues.");
      }

      child = (Asn1Type) this.items.get(i);
      // Children are encoded into a separate buffer, which is then wrapped with the SET tag.
      child.encodeTo (derCodec);
    }

    derCodec.setTag(this.tag);

    // Write out the set.
    buf.writeSub(derCodec);
  } // end encode()

  /**
   * Create an element value.
   */
  @Override
  protected Asn1Type createElement () {
    return(new Asn1Type());
  } // end createElement()
} // end class SetOfAttributes
