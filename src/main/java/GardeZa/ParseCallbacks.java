package GardeZa;

/**
 * Target of the callbacks that PendingCall holds: each one is delivered while the monitor is held,
 * and threads waiting on the monitor are woken after it.
 */
abstract class ParseCallbacks
{
  Object monitor = new Object();

  abstract void onText(String text);

  abstract void onBinaryColumn(byte[] data, String columnName, String typeName, String text, boolean[] flags);

  abstract void onWarning(ErrorUtil error);

  abstract void onError(ErrorUtil error);

  abstract void onNamedError(String name, ErrorUtil error);

  abstract void onErrorWithValues(ErrorUtil error, Object value1, Object value2);

  abstract void onStatus(ErrorUtil error);
}
