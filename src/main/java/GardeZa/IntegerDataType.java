package GardeZa;

/**
 * Treat integer values as such.
 */
class IntegerDataType
  extends EventQueueBase {

  public IntegerDataType() {
    // Defines type 23 with size 4.
    define(23, 4, false);
    mode = 3;
  }

}
