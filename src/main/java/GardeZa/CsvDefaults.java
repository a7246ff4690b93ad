package GardeZa;

/**
 * A wrapper whose size is fixed at construction.
 */
class CsvDefaults extends OctetStringWrapper {

  public CsvDefaults () {
    // The size is set here rather than passed in, so every instance has the same size.
    size = 160;
  }

}
