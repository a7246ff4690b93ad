package GardeZa;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static, shared log settings; appends are serialised through one lock across all callers.
 */
public class ConnectionLogger
{
    /**
     * SimpleDateFormat is not thread safe, so this shared instance is used only while holding
     * its own lock.
     */
    private static final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static Object writeLock = new Object();
    public static String logFolder;
    public static String logFileName;
    public static int logLevel;

    /**
     * Logs a connection message if a log folder is given and connectionLevel
     * does not exceed the effective log level (the given one, or the default
     * when it is -1).
     */
    static void logConnectionMessage(String iName, String message, int connectionLevel, String logFolderLine,
                             String logFileName, int logLevel, String charSet)
    {
        // A per-call level of -1 falls back to the static level.
        int effectiveLogLevel = logLevel != -1 ? logLevel : ConnectionLogger.logLevel;

        // With no folder on the call, nothing is logged, so the static folder fallback below is
        // reached only for a non-empty folder.
        if( Utils.isNullOrEmpty(logFolderLine))
            return;

        if( connectionLevel > effectiveLogLevel )
            return;

        String timestamp;
        synchronized (timestampFormat)
        {
            timestamp = timestampFormat.format(new Date());
        }

        // Tab-separated line: timestamp, level, connection name, message.
        String txt = Utils.formatMessage("{0}\t{1}\t{2}\t{3}",
                new String[]{timestamp, connectionLevel + "", "[Connection: " + iName + "]",
                 message});

        writeLogLine( logFolderLine != null ? logFolderLine : ConnectionLogger.logFolder, txt,
                logFileName != null ? logFileName : ConnectionLogger.logFileName, charSet );
    }

    /**
     * Appends the line to the file logLine inside folder, using charSet.
     */
    private static void  writeLogLine( String folder, String line, String logLine, String charSet)
    {
        String unused = "";
        // Argument order is file name, then folder.
        String fullPath = Utils.combinePath(logLine, folder);

        Utils.prepareFile( fullPath, charSet );
        try {
            synchronized (writeLock)
            {
                Utils.appendLine(line, fullPath);
            }
        }
        catch (ApiException2 ex) {
        }
    }
}
