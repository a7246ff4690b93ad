package LanneTro;

public interface Listener {
    /**
     * Returns whether the given key is accepted.
     */
    boolean accept(byte[] key) throws Exception;
}
