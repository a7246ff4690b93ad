/*
 * Callback that receives a long position together with an int id.
 */
package GardeZa;

interface ProgressListener3 {
    void report(long position, int id);
}
