package GardeZa;

/**
 * The RecipientInfos of an EnvelopedData: a SET (tag 49) kept as its encoded content and written
 * back unchanged.
 */
class DerElement extends AsnDecoder
{
  public DerElement()
  {
    expectedTag = 49;
  }
}
