/*
 * Holds five texts, each inside its own AbstractSequence and read or written through its value. It
 * also holds two plain integers, order and rank, which start at zero. Cloning gives a copy with
 * new text holders, so setting a text on the copy leaves the original unchanged.
 */
package GardeZa;

// ****************************************************************
// Metadata
// Holds five text values and two integer values
// ****************************************************************

public class Metadata implements Cloneable {
    /**
     * Each text holder is created with the object and replaced only in clone, so the getters never
     * meet a null holder.
     */
    private AbstractSequence label = new AbstractSequence();

    private AbstractSequence caption = new AbstractSequence();

    private AbstractSequence comment = new AbstractSequence();

    private AbstractSequence tooltip = new AbstractSequence();

    private AbstractSequence hint = new AbstractSequence();

    /**
     * super.clone copies order and rank as plain values, so clone needs no extra step for them.
     */
    private int order;

    private int rank;

    public Metadata() {
    }

    // Methods

    public String getLabel() {
        return label.getValue();
    }

    public String getCaption() {
        return caption.getValue();
    }

    public String getComment() {
        return comment.getValue();
    }

    public String getTooltip() {
        return tooltip.getValue();
    }

    public String getHint() {
        return hint.getValue();
    }

    public int getOrder() {
        return order;
    }

    public int getRank() {
        return rank;
    }

    public void setLabel(String newLabel) {
        label.setValue(newLabel);
    }

    public void setCaption(String sValue) {
        caption.setValue(sValue);
    }

    public void setComment(String sValue) {
        comment.setValue(sValue);
    }

    public void setTooltip(String sValue) {
        tooltip.setValue(sValue);
    }

    public void setHint(String sValue) {
        hint.setValue(sValue);
    }

    public void setOrder(int iValue) {
        order = iValue;
    }

    public void setRank(int iValue) {
        rank = iValue;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies field references, so each of the five AbstractSequence objects
        // is replaced by a fresh one holding the same text.
        Metadata copy = (Metadata) super.clone();
        copy.label = copySequence(label);
        copy.caption = copySequence(caption);
        copy.comment = copySequence(comment);
        copy.tooltip = copySequence(tooltip);
        copy.hint = copySequence(hint);
        return copy;
    }

    /**
     * Only the value text moves to the new holder; any other state of the source AbstractSequence
     * is not carried over.
     */
    private static AbstractSequence copySequence(AbstractSequence source) {
        AbstractSequence copy = new AbstractSequence();
        copy.setValue(source.getValue());
        return copy;
    }
}
