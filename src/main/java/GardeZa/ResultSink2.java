/*
 * Callback interface for typed messages and a running total per pass.
 */
package GardeZa;

public interface ResultSink2
{

    public void acceptMessage(int type, String message);

    public void acceptCount(long tot, int pass);
}
