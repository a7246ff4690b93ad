/*
 * Contract for a byte digest: call update repeatedly, then finish.
 */
package LanneTro;

public interface Digester2 {

    public void update(byte input[]);

    public void finish(byte output[]);

}
