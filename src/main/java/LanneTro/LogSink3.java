/*
 * Receiver for event codes, optional messages, a level setting, and data records with type, offset
 * and length.
 */
package LanneTro;

public interface LogSink3
{

    public abstract void logEvent(int code);

    public abstract void logEventMessage(int code, String message);

    public abstract void setLevel(int level);

    public abstract void logRecord(int type, long offset, int length, byte data[]);
}
