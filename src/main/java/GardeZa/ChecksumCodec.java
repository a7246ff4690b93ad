/*
 * Callback interface with no behaviour of its own. Implementers receive numeric codes with
 * descriptions for errors, warnings, statuses, messages and issues. They also receive counts,
 * levels, property names, flag arrays, column descriptions, binary column values, script text and
 * progress values. The interface sets no order among these calls.
 */
package GardeZa;

public interface ChecksumCodec {

  public void reportCode(int code, String short_description);

  public void reportError(String id, int code, String description);

  public void reportStatus(int code, String description);

  public void reportCount(int code);

  public void reportWarning(int code, String description);

  public void onProperty(String index, String name);

  public void reportMessage(int code, String description, String elementState);

  public void onFlags(String name, boolean[] value);

  public void onColumn(String label, String attrType, String labelOID, String type, String oid, boolean objValue);

  public void onBinaryColumn(byte[] value, String name, String numberFormat, String retType, boolean[] nativeTypeInfo);

  public void onText(String script);

  public void reportLevel(int code);

  public void reportIssue(String id, int code, String description);

  public void onProgress(int result, long value, int size);

}
