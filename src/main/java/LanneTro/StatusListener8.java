/*
 * Adds a status callback carrying an id and string values.
 */
package LanneTro;

public interface StatusListener8 extends ResultSink2
{
   void onStatus(int notifyId, String[] values);
}
