package LanneTro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A log writer shared by all users of the same log path. Messages are queued and written to the
 * file by a background writer; when the queue is full, further messages are dropped and counted.
 * Trace sinks added to a writer receive its messages as they come.
 */
public class LoggerRegistry
{
    /** The prefix that marks a path as an event sink instead of a physical file. */
    public static final String SINKEVENT_PREFIX = "SINKEVENT://";

    private static final int MAX_PENDING_MESSAGES = 25000;

    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** The registered writers, by upper-cased normalized path. */
    private static Hashtable<String, LoggerRegistry> instances = new Hashtable<String, LoggerRegistry>();

    private Vector<String> pending = new Vector<String>();
    private String path;
    private int level = 0;
    private long maxFileSize = 0;
    private long droppedCount = 0;
    private int refCount = 0;
    private boolean remote;
    private Vector<TraceListener> listeners = new Vector<TraceListener>();
    private FileWriterTask writerTask;
    private Thread writerThread;

    private LoggerRegistry(String path)
    {
        this.path = path;
        this.remote = path.toUpperCase().startsWith(SINKEVENT_PREFIX);
    }

    private static String normalize(String path)
    {
        if (path != null && !path.startsWith(SINKEVENT_PREFIX)) {
            return new File(path).getAbsolutePath();
        }
        return path;
    }

    /**
     * Opens the shared writer for the path, registering it on first use. A later open with a
     * higher verbosity raises the level; the maximum size is taken from the first opener.
     * Returns null for a null or empty path.
     */
    public static LoggerRegistry create(String path, int verbosity, String maxLogSize)
    {
        synchronized (instances) {
            String normalized = normalize(path);
            if (normalized == null || normalized.length() == 0) {
                return null;
            }
            String key = normalized.toUpperCase();
            LoggerRegistry writer = instances.get(key);
            if (writer == null) {
                writer = new LoggerRegistry(normalized);
                writer.level = verbosity;
                try {
                    writer.maxFileSize = (maxLogSize == null) ? 0 : Long.parseLong(maxLogSize.trim());
                } catch (NumberFormatException e) {
                    writer.maxFileSize = 0;
                }
                instances.put(key, writer);
            } else if (verbosity > writer.level) {
                writer.level = verbosity;
            }
            writer.refCount++;
            return writer;
        }
    }

    /**
     * Finds the writer registered for the path. An unregistered path gets a writer at level 0
     * that is not registered, so only level 0 messages reach its file.
     */
    public static LoggerRegistry getLogger(String path)
    {
        synchronized (instances) {
            String normalized = normalize(path);
            LoggerRegistry writer = (normalized == null) ? null : instances.get(normalized.toUpperCase());
            return (writer != null) ? writer : new LoggerRegistry(normalized == null ? "" : normalized);
        }
    }

    /**
     * Gives back one open of the path; when the last one is given back, the writer is no longer
     * registered and its thread ends once the queued lines are written.
     */
    public static void release(String path)
    {
        synchronized (instances) {
            String normalized = normalize(path);
            if (normalized == null || normalized.length() == 0) {
                return;
            }
            String key = normalized.toUpperCase();
            LoggerRegistry writer = instances.get(key);
            if (writer != null && --writer.refCount <= 0) {
                instances.remove(key);
            }
        }
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Adds a trace sink that receives every message written to this path, whatever its level;
     * a SINKEVENT path reaches only its sinks.
     */
    public void addTraceListener(TraceListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Logs the message when its level is at or below the writer's level, with a timestamp and
     * the level in front.
     */
    public void log(int level, String message)
    {
        if (path.length() == 0 || message == null) {
            return;
        }
        for (TraceListener listener : listeners) {
            listener.accept(message);
        }
        if (level > this.level || remote) {
            return;
        }
        // Leading line breaks and tabs stay before the timestamp.
        int ctr = 0;
        while (ctr < message.length() && (message.charAt(ctr) == '\r' || message.charAt(ctr) == '\n' || message.charAt(ctr) == '\t')) {
            ctr++;
        }
        String stamp;
        synchronized (TIMESTAMP_FORMAT) {
            stamp = TIMESTAMP_FORMAT.format(new Date());
        }
        String line = message.substring(0, ctr) + stamp + "\t" + level + "\t" + message.substring(ctr);
        synchronized (pending) {
            if (pending.size() >= MAX_PENDING_MESSAGES) {
                droppedCount++;
                return;
            }
            if (droppedCount > 0) {
                pending.add("Dropped " + droppedCount + " messages due to exceeding the maximum log messages size.");
                droppedCount = 0;
            }
            pending.add(line);
            if (writerTask == null) {
                writerTask = new FileWriterTask();
            }
            if (writerThread == null || !writerThread.isAlive()) {
                writerThread = new Thread(writerTask);
                writerThread.setDaemon(true);
                writerThread.start();
            }
            pending.notifyAll();
        }
    }

    /**
     * Writes the queued lines to the file, rotating it when it would pass the maximum size. The
     * thread ends after two seconds without messages; the next message starts a new one.
     */
    private class FileWriterTask implements Runnable
    {
        private BufferedWriter writer;
        private long fileSize;

        @Override
        public void run()
        {
            try {
                long idleUntil = System.currentTimeMillis() + 2000;
                for (;;) {
                    Vector<String> messages;
                    synchronized (pending) {
                        messages = new Vector<String>(pending);
                        pending.clear();
                        if (messages.isEmpty()) {
                            if (System.currentTimeMillis() > idleUntil) {
                                break;
                            }
                            pending.wait(100);
                            continue;
                        }
                    }
                    synchronized (LoggerRegistry.class) {
                        for (String text : messages) {
                            writeLine(text);
                        }
                        writer.flush();
                        fileSize = new File(path).length();
                    }
                    idleUntil = System.currentTimeMillis() + 2000;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                synchronized (LoggerRegistry.class) {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception ex) {
                    }
                    writer = null;
                }
            }
        }

        private void writeLine(String text) throws Exception
        {
            if (writer != null && maxFileSize > 0 && fileSize >= maxFileSize) {
                writer.close();
                writer = null;
                // The old copy keeps the name with ".1" added, replacing an older copy.
                File old = new File(path + ".1");
                old.delete();
                new File(path).renameTo(old);
            }
            if (writer == null) {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
                fileSize = new File(path).length();
            }
            writer.write(text);
            writer.write(System.getProperty("line.separator"));
            fileSize += text.length() + 1;
        }
    }

    /**
     * Logs the message with {0}, {1}... replaced by the arguments, under the same level rule as
     * log(int, String).
     */
    public void logFormat(int level, String message, String[] args)
    {
        log(level, StringUtil.format(message, args));
    }
}
