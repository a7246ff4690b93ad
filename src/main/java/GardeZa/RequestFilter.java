package GardeZa;

/**
 * Event handler of the OAuth token requests. The token exchange carries client secrets, codes
 * and tokens, so none of the request's events (headers, cookies, body data, status) is passed on
 * anywhere: every callback is taken and dropped here.
 */
public class RequestFilter implements StreamListener
{
	public RequestFilter()
	{
	}

	public void logEntry(int code, String value) { }
	public void logLine(String name, int code, String message) { }
	public void logWarning(int code, String value) { }
	public void setLevel(int code) { }
	public void logDebug(int code, String value) { }
	public void setProperty(String name, String value) { }
	public void logPair(int code, String name, String value) { }
	public void setFlags(String name, boolean value[]) { }
	public void setOptions(String name, String filter, String text, String format, String separator, boolean indent) { }
	public void writeBuffer(byte data[], String name, String parent, String text, boolean format[]) { }
	public void writeHeader(String value) { }
	public void setMode(int code) { }
	public void logTriple(String name, int code, String message) { }
	public void writeRecord(int type, long in, int size, byte data[]) { }
}
