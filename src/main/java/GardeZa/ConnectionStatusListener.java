package GardeZa;

/**
 * Receives a socket's failures, warnings, info, events and data chunks. The last flag marks the
 * final chunk.
 */
public interface ConnectionStatusListener extends ArchiveSink {
    void reportFailure(int code, String message);

    void reportEvent(String name, int code, String message);

    void onData(byte[] data, boolean last);

    void reportWarning(int code, String message);

    void reportInfo(int code, String message);

    void onComplete();
}
