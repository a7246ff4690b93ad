/*
 * Declares a public callback interface: three logging methods that take a prefix, severity and
 * message, plus hooks for notifications, flag output arrays and tagged byte data.
 */
package LanneTro;

public interface LogListener2
{
	public void logEvent(String prefix,int severity,String message);

	public void logWarning(String prefix,int severity,String message);

	public void logFailure(String prefix,int severity,String message);

	public void onNotify(String connectionGUID, byte[] data, String command,String httpMethod, String queryID, boolean[] out);

	public void setFlags(String tag,int len,boolean[] out);

	public void writeData(String tag,byte[] data);

	public void readData(String tag,byte[] data);

}
