/*
 * Callbacks for text messages and for items carrying bytes, three strings and flags.
 */
package LanneTro;

public interface RecordListener {
    void onMessage(String message);

    void onItem(byte[] data, String s, String s2, String s3, boolean[] b);
}
