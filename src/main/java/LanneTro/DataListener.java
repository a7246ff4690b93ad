/*
 * Callback receiving a string paired with an integer index.
 */
package LanneTro;

public interface DataListener {

    void onData(int ix, String str);

}
