/*
 * Holds a mutable count that starts at one and rises by one per increment.
 */
package LanneTro;

class Counter {
    public int count = 1;

    public void increment() {
        count += 1;
    }

}
