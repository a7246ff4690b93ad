package LanneTro;

/**
 * Holds four Slot fields, each created at construction so none starts null.
 */
class SlotQuad
{
    public Slot first = new Slot();
    public Slot second = new Slot();
    public Slot third = new Slot();
    public Slot fourth = new Slot();
}
