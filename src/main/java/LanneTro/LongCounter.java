/*
 * A CodedValue that counts increment calls in a long that starts at zero.
 */
package LanneTro;

class LongCounter extends CodedValue {

    private long count = 0;

    public LongCounter(Object owner) {
        super(owner, -99);
    }

    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }
}
