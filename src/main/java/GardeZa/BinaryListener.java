/*
 * Callback interface notified with an integer code alone, with a status string, or with a string
 * and a byte payload.
 */
package GardeZa;

public interface BinaryListener
{
    void onCode(final int p0);
    
    void onStatus(final int p0, final String p1);
    
    void onPayload(final int p0, final String p1, final byte[] p2);
}
