package LanneTro;

/**
 * Receives error notifications.
 */
public interface ErrorListener {
    /**
     * Error signal.
     *
     * @param errorCode
     *            error code.
     * @param text
     *            error message.
     */
    public void onError(int errorCode, String text);

    /**
     * Detailed error signal.
     *
     * @param errorCode
     *            error code.
     * @param text
     *            error message.
     */
    public void onErrorDetail(int errorCode, String text, int line, String item, boolean isOpen);
}
