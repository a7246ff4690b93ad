package GardeZa;

/**
 * Callback that receives an int value.
 */
public 
  interface ResultListener3
{
  
  /**
   * Handles feedback.
   * 
   * @param unused Implementation specific parameter.
   */
  void onResult( int unused ) ;
  
}
