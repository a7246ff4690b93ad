package GardeZa;

/**
 * An Ed448 point held as the addend of EdCurveOps.add (filled by EdCurveOps.prepareAddend).
 */
class Holder {
    /**
     * Public fields, filled in place; values starts with 16 ints.
     */
    public Entry point = new Entry();
    public int[] values = new int[16];
}
