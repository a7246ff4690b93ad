package GardeZa;

/**
 * Callbacks invoked at the start and end of each value in a stream.
 */
public interface ValueStreamListener {
  public void onBegin(final Metadata currentValue) throws Exception;
  public void onEnd(final Metadata currentValue) throws Exception;
}
