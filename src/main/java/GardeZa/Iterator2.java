package GardeZa;

/**
 * Told of every change to a session's variables.
 */
interface Iterator2 {
  void variableChanged(String key, String value);
}
