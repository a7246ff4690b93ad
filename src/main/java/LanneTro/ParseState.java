/*
 * Mode 1 raises the limit from 1 to 3; other modes keep 1.
 */
package LanneTro;

class ParseState {

    public int mode = 0;
    public int count = 0;
    public int limit = 1;

    public ParseState(int m) {
        mode = m;
        if (mode == 1)
            limit = 3;
    }
}
