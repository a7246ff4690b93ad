package LanneTro;

public interface ValueSink2 {

    /**
     * Event for status updates.
     *
     * @param percent The completion percentage value.
     * @param title   The title to show on the status dialog.
     */
    void onStatus(int percent, String title);

    /**
     * Event for overall progress updates.
     *
     * @param read        Number of read bytes.
     * @param total       Total number of bytes.
     */
    void onProgress(long read, int total);

}
