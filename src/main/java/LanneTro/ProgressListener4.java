/*
 * Callback for status reports (size and xpath) and progress reports (count and level).
 */
package LanneTro;

public interface ProgressListener4
{
    public void notifyStatus(int size, String xpath);
    public void notifyProgress(long cnt, int level);
}
