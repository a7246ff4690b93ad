/*
 * Mutable holder of an index, a name and a label, with three int constants 0, 1 and 2.
 */
package GardeZa;

class ParamSpec {
    public int index = 0;
    public String name = null;
    public String label = null;
    public static final int CODE_A = 0;
    public static final int CODE_B = 1;
    public static final int CODE_C = 2;
}
