package LanneTro;

/*
 * Receives error messages and result counts.
 */
public interface ErrorListener3
{
	/**
	 * Notifies specified error by specified type.
	 * 
	 * @param type Specifies type of the message.
	 * @param text Specifies the message text.
	 */
	public void reportError(int type, String text);

	/**
	 * Notifies how many objects succeeded or failed.
	 * 
	 * @param successCount contains success count.
	 * @param failCount contains fail count.
	 */
	public void reportCount(long successCount, int failCount);
}
