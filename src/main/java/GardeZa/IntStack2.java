/*
 * Int stack on a growable array: ssp is the depth and sp the capacity.
 */
package GardeZa;

class IntStack2 {
    private int[] stk = new int[16];
    private int sp = 16;
    private int ssp = 0;

    public void clear() {
        ssp = 0;
    }

    public void push(int blah) {
        stk[ssp++] = blah;
        // Grows right after the last slot fills, so the next push always has room; the sixteenth
        // push doubles 16 to 32.
        if (ssp == sp) {
            sp *= 2;
            int stk2[] = new int[sp];
            System.arraycopy(stk, 0, stk2, 0, ssp);
            stk = stk2;
        }
    }

    public int pop() {
        return stk[--ssp];
    }

    public int peek() {
        return stk[ssp - 1];
    }

    public int depth() {
        return ssp;
    }
}
