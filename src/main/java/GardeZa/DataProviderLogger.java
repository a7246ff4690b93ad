/*
 * Turns messages and errors into log entries and sends each one to an event sink. When the static
 * logger is non-null, each entry also goes to that java.util.logging logger. logError builds an
 * "error" entry whose text depends on the exception type. It then builds a "debug" entry holding
 * the stack trace of the error and of every cause.
 */
package GardeZa;

import java.util.logging.Logger;

public class DataProviderLogger 
{
	public static String PROVIDER_NAME = "CSV Data Provider";

	private static Logger logger = null;
	private EventQueue2 sink = null;
	
	DataProviderLogger(EventQueue2 sink)
	{
		this.sink = sink;
	}

	public void logException(String s, Exception e)
	{
		logError("", s, e);
	}
	
	public void logError(String script, String s, Throwable t) 
	{
		String msg = "";
		if (s != null) msg += s + " \n";
		
		// Authentication-required errors are dropped before anything is logged.
		if (t instanceof AuthenticationRequiredException) return;

		if (t instanceof LocatedException) {
			LocatedException pe = (LocatedException) t;
			msg += pe.getErrorCode() + ": " + pe.getMessage() + " \n" + pe.getDetails();
		} else if (t instanceof ApiException2) {
			ApiException2 ae = (ApiException2) t;
			msg += ae.getErrorCode() + ": " + ae.getMessage();
		} else {
			msg += ErrorUtil.describe(t);
		}
		
		log(script, "error", msg);
		
		String details = StringUtil3.getStackTrace(t);
		Throwable cr = t;
		// Walks the cause chain to its root and appends each cause's message and stack trace. This
		// needs a non-null t, since getCause is called on it.
		while (cr.getCause() != null) {
			cr = cr.getCause();
			details += System.getProperty("line.separator");
			details += "InnerException: " + cr.getMessage() + System.getProperty("line.separator");
			details += StringUtil3.getStackTrace(cr);
		}	
		
		log(script, "debug", "StackTrace: " + details);
	}

	public void error(String s, Throwable t) { logError("", s, t); }

	public void warn(String s, Throwable t)
	{
		log("", "warning", s + " \n" + ErrorUtil.describe(t));
	}

	public void logMessage(String type, String s) 
	{
		log("", type, s);
	}
	
	public void log(String script, String type, String s)
	{
		// A null or empty message is skipped, so no event and no logger call happen.
		if (s == null || s.length() <= 0) return;
		String schema = StringUtil3.nullToEmpty(script);
		// Backslashes become slashes and a ~ prefix is ensured. For example, "sub\a" becomes
		// "~/sub/a", "/a" becomes "~/a", "~/a" stays unchanged, and "" becomes "~/".
		schema = schema.replaceAll("\\\\", "/");
		if (schema.startsWith("/")) {
			schema = "~" + schema;  
		}
		if (!schema.startsWith("~")) {
			schema = "~/" + schema;  
		}
		
		RsbItem e = new RsbItem();
		e.putValue("script", schema);
		e.putValue("type", type);
		e.putValue("message", s);
		e.putValue("timestamp", currentTimestamp());
		// The sink is optional; with neither sink nor logger set, the entry is built and
		// discarded.
		if (this.sink != null) {
			this.sink.fire(Operation3.defaultUser, e, null);
		}
		
		if (logger != null)
		{			
			// Type names match case-insensitively, and any unlisted type goes to finer.
			if (StringUtil3.equalsIgnoreCase(type, "info"))		logger.info(s);
			else if (StringUtil3.equalsIgnoreCase(type, "error"))	logger.severe(s);
			else if (StringUtil3.equalsIgnoreCase(type, "warning"))	logger.warning(s);
			else if (StringUtil3.equalsIgnoreCase(type, "debug"))		logger.fine(s);
			else if (StringUtil3.equalsIgnoreCase(type, "verbose"))	logger.finer(s);
			else 										logger.finer(s);
		}
	}
	
	public static String currentTimestamp()
	{
		DateValue2 d = new DateValue2();
		return d.format("yyyy-MM-dd'T'HH:mm:ss.fff");
	}
	
}
