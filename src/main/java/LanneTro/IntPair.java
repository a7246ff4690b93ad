/*
 * Stores two private ints supplied to the constructor.
 */
package LanneTro;

class IntPair {
    private int first;
    private int second;

    IntPair(int first, int second) {
        this.first = 0;
        this.second = 0;
        this.first = first;
        this.second = second;
    }
}
