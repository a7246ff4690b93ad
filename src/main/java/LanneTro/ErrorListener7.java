/*
 * Callback interface that receives an error code, optionally with a message or with typed content
 * bytes.
 */
package LanneTro;

public interface ErrorListener7
{
	public void onErrorCode(int errorCode);
	public void onError(int errorCode, String errorMessage);
	public void onErrorData(int errorCode, String content_type, byte[] content);
}
