/*
 * Declares callbacks for a task's start and finish, percentage progress with a message, warnings
 * and errors.
 */
package LanneTro;

public interface ProgressListener2 {
    public void onStart(String taskName);
    public void onFinish(String taskName);
    public void onProgress(int percent, String message);
    public void onWarning(String message);
    public void onError(String message);
}
