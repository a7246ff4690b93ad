/*
 * Receives status and progress callbacks. onResult forwards to onStatus by default.
 */
package LanneTro;

public interface ProgressListener3 {

	void onStatus(int handleId, String status);

	void onProgress(long handleId, int position);

	default void onResult(int handleId, String status) { onStatus(handleId, status); }

}
