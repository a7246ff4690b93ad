/*
 * Callback with a single method that receives a long count.
 */
package LanneTro;

interface LongCallback{

    void onCount(long count);

}
