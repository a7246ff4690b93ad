package LanneTro;

/**
 * Returns long value.
 */
interface LongSource 
{
  /**
   * Implementations decide whether successive calls return new values.
   */
  long nextLong();
}
