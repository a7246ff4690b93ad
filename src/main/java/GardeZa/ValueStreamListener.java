package GardeZa;

/**
 * Callbacks invoked at the start and end of each value in a stream.
 */
public interface ValueStreamListener {
  public void onBegin(final StreamMetadata currentValue) throws Exception;
  public void onEnd(final StreamMetadata currentValue) throws Exception;
}
