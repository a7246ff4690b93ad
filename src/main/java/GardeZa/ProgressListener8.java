/*
 * Callback interface reporting progress as a direction string and an integer total.
 */
package GardeZa;

public abstract interface ProgressListener8
{
  public abstract void onProgress(String direction, int totalProgress);
}
