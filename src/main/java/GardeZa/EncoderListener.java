package GardeZa;

/**
 * Receives the events and the progress of an EncoderWrapper's encoding.
 */
public interface EncoderListener {
  void onEvent(int idleCount, String text);

  void onProgress(int value);
}
