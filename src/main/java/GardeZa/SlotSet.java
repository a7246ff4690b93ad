/*
 * Holds four public Slot fields, and the constructor gives each one a new Slot.
 */
package GardeZa;

class SlotSet {
    public SlotSet() {
        this.first = new Slot();
        this.second = new Slot();
        this.third = new Slot();
        this.fourth = new Slot();
    }
    
    public Slot first;
    public Slot second;
    public Slot third;
    public Slot fourth;
}
