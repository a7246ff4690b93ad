package GardeZa;

/**
 * An OCTET STRING element whose tag is fixed at construction.
 */
class CsvDefaults extends OctetString {

  public CsvDefaults () {
    // The tag is set here rather than passed in, so every instance has the same tag.
    expectedTag = 160;
  }

}
