/*
 * Declares one callback taking a long value and an int count.
 */
package GardeZa;

public interface ProgressListener10
{
    void onProgress(long current, int count);
}
