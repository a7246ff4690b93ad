package GardeZa;

/**
 * Receives values as either a string or a long, each paired with an int argument.
 */
public interface ValueSink3 {
  
  /**
   * Handle a string value.
   * 
   * @param aStart The int argument.
   * @param aMAXBIN The string value.
   */
  void accept(int aStart, String aMAXBIN);

  /**
   * Handle a long value.
   * 
   * @param aMAXBIN The long value.
   * @param aStart The int argument.
   */
  void accept(long aMAXBIN, int aStart);

}
