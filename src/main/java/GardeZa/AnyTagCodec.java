package GardeZa;

/**
 * Codec variant that does not check the tag while reading and adopts it once reading completes.
 */
class AnyTagCodec extends AsnDecoder {
  public AnyTagCodec() {
    this.checkTag = false;
  }

  @Override
  protected void onComplete() {
    this.adoptTag();
  }
}
