/*
 * Declares the callbacks that a receiver of coded text messages implements: plain records,
 * warning, error, info and debug levels, variants with a line and source, and variants that carry
 * byte data or boolean flags; only the signatures are given, so behavior lies with implementers.
 */
package GardeZa;

public interface RowSink {

    void record(int code, String text);
    void record(String text, int code, String detail);
    void recordWarning(int code, String text);
    void recordError(int code, String text);
    void recordBinary(int code, String text, int index, String name, String detail, byte[] data);
    void recordPair(int code, String text, String detail);
    void recordWithLine(int code, String text, int line, String source);
    void recordWithLineWarning(int code, String text, int line, String source);
    void recordFlags(int code, String text, int line, String source, boolean[] flags);
    void recordInfo(int code, String text);
    void recordDebug(int code, String text);
    void recordBytes(byte[] data, String text, String detail, String source, boolean[] flags);
    void record(String text);

}
