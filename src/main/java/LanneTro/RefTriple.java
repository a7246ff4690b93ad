/*
 * Groups three FieldSlot references. The no-argument constructor gives each a fresh slot, while
 * the other stores the given slots as they are.
 */
package LanneTro;

class RefTriple {

    public FieldSlot first;
    public FieldSlot second;
    public FieldSlot third;

    public RefTriple() {
        first = new FieldSlot();
        second = new FieldSlot();
        third = new FieldSlot();
    }

    public RefTriple(FieldSlot first, FieldSlot second, FieldSlot third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
