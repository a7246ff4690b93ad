/*
 * Groups four independent FieldSlot instances, each created eagerly so none is null.
 */
package LanneTro;

class SlotHolder {
    public FieldSlot primary = new FieldSlot();
    public FieldSlot secondary = new FieldSlot();
    public FieldSlot tertiary = new FieldSlot();
    public FieldSlot quaternary = new FieldSlot();

    SlotHolder() {
    }
}
