package LanneTro;

/**
 * High level events interface.
 */
public interface EventSink7 extends ResultListener2 {

  /**
   *
   * @param handle int
   * @param title String
   * @param key String
   * @param value String
   */
  void onMessage(int handle, String title, String key, String value);

	/**
	 * @param s String
	 */
	public void logError(String s, int objHnd, String err);

  /**
   *
   * @param handle int
   * @param title String
   */
  void onWarning(int handle, String title);


  /**
   *
   * @param handle int
   * @param title String
   */
  void onDetail(int handle, String title);



  /**
   *
   * @param handle int
   * @param title String
   * @param key String
   * @param details String
   * @param value String[]
   */
  void onArray(int handle, String title, String key, String details, String[] value);

  /**
   *
   * @param handle int
   * @param title String
   * @param key String
   * @param detail String
   * @param index long
   * @param w int
   * @param val byte[]
   */
  void onBlob(int handle, String title, String key, String detail, long index, int w, byte[] val);

  /**
   *
   * @param handle int
   * @param key String
   * @param value String
   * @param title String
   * @param details String
   */
  void onSummary(int handle, String key, String value, String title, String details);

}
