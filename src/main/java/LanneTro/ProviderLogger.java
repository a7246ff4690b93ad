/*
 * Builds log entries and delivers each one both as an event fired through the owning dispatcher
 * and, when the static Logger is set, to java.util.logging at a level chosen from the type string.
 * logError formats an exception according to its kind and skips authentication failures. It then
 * writes an error entry followed by a debug entry holding the stack traces of the whole cause
 * chain. Every other logging method funnels into writeEntry.
 */
package LanneTro;

import java.util.logging.Logger;

/**
 * Provides access to server logging.
 *
 */
public class ProviderLogger {

	/**
	 * The name of the provider that should appear in the log.
	 *
	 */
	public static String providerName = "Redis Data Provider";

	private static Logger logger = null;

	private EventDispatcher2 owner = null;

	ProviderLogger(EventDispatcher2 owner) {
		this.owner = owner;

	}

	/**
	 * The empty file name is turned into "~/" by writeEntry.
	 */
	public void logException(String source, Exception ex) {
		logError("", source, ex);
	}

	public void logError(String file, String source, Throwable ex) {
		String message = "";

		if (source != null) {
			message += source + " \n";
		}

		// Authentication failures are dropped entirely: neither the message nor the stack trace is
		// written.
		if (ex instanceof AuthenticationException) {
			return;
		} else if (ex instanceof SourceError) {
			// SourceError produces "code: message", then a newline, then its details.
			message += ((SourceError) ex).getCode() + ": " + ((SourceError) ex).getMessage() + " " + "\n" + ((SourceError) ex).getDetails();
		} else if (ex instanceof FunctionException) {
			message += ((FunctionException) ex).getCode() + ": " + ex.getMessage();
		} else {
			message += ServiceException.messageOf(ex);
		}

		writeEntry(file, "error", message);

		// The stack trace goes out as a separate debug entry after the error entry, so listeners
		// receive two events for one exception.
		String stackTrace = NameUtils.stackTraceOf(ex);

		// If there is an inner exception, append that as well.
		Throwable e = ex;

		// Follows getCause to the end of the chain, adding each inner message and its stack trace
		// after a line separator.
		while (e.getCause() != null) {
			e = e.getCause();
			stackTrace += System.getProperty("line.separator");
			stackTrace += "InnerException: " + e.getMessage()
										+ System.getProperty("line.separator");
			stackTrace += NameUtils.stackTraceOf(e);
		}
		writeEntry(file, "debug", "StackTrace: " + stackTrace);
	}

	public void logMessage(String type, String message) {
		writeEntry("", type, message);
	}

	public void log(String type, String message) { logMessage(type, message); }

	/** The message with the dump appended on lines of its own, when there is one. */
	public void logMessage(String type, String message, String dump) {
		// With dump "x", the logged text is the message, the platform line separator, then "x"; a
		// null or empty dump logs the message alone.
		logMessage(type, dump == null || dump.length() == 0 ? message : message + System.getProperty("line.separator") + dump);
	}

	public void log(String file, String type, String message) { writeEntry(file, type, message); }

	public void writeEntry(String file, String type, String message) {
		// Null or empty messages produce neither an event nor a log record.
		if (message != null && message.length() > 0) {
			// Backslashes become slashes and the path is forced under "~": "C:\a" becomes
			// "~/C:/a", "/a" becomes "~/a", and "~/a" is kept as it is.
			file = StringUtil3.nullToEmpty(file).replaceAll("\\\\", "/");
			if (file.startsWith("/")) {
				file = "~" + file;
			}
			if ((!file.startsWith("~"))) {
				file = "~/" + file;
			}

			ODataAnnotations ev = new ODataAnnotations();
			ev.put("script", file);
			ev.put("type", type);
			ev.put("message", message);
			ev.put("timestamp", currentTimestamp());

			// Without an owner no event is fired, and only the Logger, if set, receives the
			// message.
			if (owner != null) {
				owner.fire(ServerContext.proxyUser, ev, null);
			}

			if (logger != null) {
				// Type matching ignores case; "debug" maps to FINE, while "verbose" and any
				// unrecognised type both map to FINER.
				if (NameUtils.equalsIgnoreCase(type, "info")) {
					logger.info(message);
				} else if (NameUtils.equalsIgnoreCase(type, "error")) {
					logger.severe(message);
				} else if (NameUtils.equalsIgnoreCase(type, "warning")) {
					logger.warning(message);
				} else if (NameUtils.equalsIgnoreCase(type, "debug")) {
					logger.fine(message);
				} else if (NameUtils.equalsIgnoreCase(type, "verbose")) {
					logger.finer(message);
				} else {
					logger.finer(message);
				}
			}
		}
	}

	/**
	 * Builds a new Context3 on each call; the result fills the timestamp field of every event.
	 */
	public static String currentTimestamp() {
		// This format string is read by Context3, not SimpleDateFormat.
		return new Context3().format("yyyy-MM-dd'T'HH:mm:ss.fff");
	}
}
