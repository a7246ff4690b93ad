package LanneTro;

public interface Listener {
    /**
     * Receives the bytes that arrived; returns whether they were taken.
     */
    boolean onData(byte[] data) throws Exception;
}
