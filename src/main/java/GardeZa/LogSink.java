/*
 * Declares the callbacks a listener implements: messages keyed by type, name, id or version, and
 * property and option setters. Also flags, level and mode, debug text by priority, and raw records
 * given by type, position, length and bytes. Extending EventListener marks it as a listener
 * interface.
 */
package GardeZa;

public interface LogSink extends java.util.EventListener
{
    void logEntry(int type, String message);
    void logLine(String name, int id, String message);
    void logWarning(int version, String message);
    void setProperty(String name, String id);
    void setFlags(String qualifier, boolean[] flags);
    void setOptions(String name, String alg, String password, String output, String level, boolean singleFile);
    void logTriple(String name, int id, String message);
    void logPair(int version, String message, String received);
    void setConnectionOptions(String name, String languageCode, String alg, String password, String output, String level);
    void setValue(String name, String id);
    void setLevel(int level);
    void writeRecord(int type, long pos, int len, byte[] data);
    void setMode(int mode);
    void logDebug(int priority, String msg);
}
