package GardeZa;

/**
 * An item of an ItemCollection: the range, from start to end, that it covers.
 */
class ItemAttribute extends BaseAttribute {
    private int start = 0;
    private int end = 0;

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
