/*
 * Callback pair that signals the start and end of a path at a level.
 */
package LanneTro;

public interface PairListener
{
  void notifyStart(int level, String path);
  void notifyEnd(int level, String path);
}
