package GardeZa;

/**
 * Receives the errors of a time client; the client's owner gets them when it implements this.
 */
public interface TimeListener {
  void onError(int code, String message);
}
