package GardeZa;

/**
 * Treat integer values as such.
 */
class IntegerDataType
  extends DataValue2 {

  public IntegerDataType() {
    // Defines type 23 with size 4.
    define(23, 4, false);
    kind = 3;
  }

}
