package GardeZa;

/**
 * Receives what a CmsMessage reports: codes with their messages, details and notices. The
 * program that uses the message hands one in.
 */
public interface CmsLogSink
{
	public void logCode(int code, String message);

	public void logDetails(String content, String name, String type);

	public void logNotice(String type, String message);
}
