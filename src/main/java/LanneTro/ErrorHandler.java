/*
 * Callback contract: one hook takes a coded text message, the other a detailed packet report.
 */
package LanneTro;

public interface ErrorHandler
{
    void onMessage(int code, String text);

    public void onPacket(int remote, String hostBytes, int length, String info, String mode,
        String flags, String padding, boolean left,
        byte[] data, String algorithm, int position);
}
