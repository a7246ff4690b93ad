/*
 * Receiver for levelled log messages and for numeric codes logged at a level.
 */
package LanneTro;

public interface LogSink {

    void log(int level, String message);
    
    void logCode(long code, int level);
    
}
