/*
 * Extends LogSink5 with callbacks for coded messages, a name, and position-indexed flag arrays.
 */
package GardeZa;

/**
 * Callback interface.
 */
public interface RowSink2 extends LogSink5 {
    public void onMessage(int code, String message);

    public void onName(String align);

    public void onFlags(long position, int sphIndex, int moveType,
                        boolean conflictFlags[]);
}
