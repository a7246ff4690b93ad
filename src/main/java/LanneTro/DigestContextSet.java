/*
 * Groups four FieldSlot fields; the constructor creates each one, so none of them is null right
 * after construction.
 */
package LanneTro;

/**
 * digest context set
 */
class DigestContextSet {
    
    /** Context */
    public FieldSlot first;
    /** Context */
    public FieldSlot second;
    /** Context */
    public FieldSlot third;
    /** Context */
    public FieldSlot fourth;
    
    /**
     * constructor
     */
    public DigestContextSet() {
		first = new FieldSlot();
		second = new FieldSlot();
		third = new FieldSlot();
		fourth = new FieldSlot();
    } 
}
