package LanneTro;

/**
 * Callback set that receives parameter values, error and warning codes with descriptions, and
 * binary payloads with format, file name and MIME type. It also receives message types.
 */
public interface ResultListener3
{
  void onParameter(String key, int holdableResultCount, String value);
  void onError(int errorCode, String description);
  void onWarning(int errorCode, String description);
  void onBinary(byte[] binaryData, String formatString, String fileName, String mimeType, boolean truncated[]);
  void onMessage(String type);
}
