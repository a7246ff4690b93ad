/*
 * Holds four text values, each in its own TextBuffer that the record creates and keeps. The
 * three-argument constructor fills the first three and leaves the fourth as a fresh buffer; clear
 * empties all four. Getters and setters pass strings straight to the matching buffer, and clone
 * gives the copy its own buffers so later edits on either object stay separate.
 */
package GardeZa;

public class FourPartRecord implements Cloneable {
    private TextBuffer firstPart;
    private TextBuffer secondPart;
    private TextBuffer thirdPart;
    private TextBuffer fourthPart;

    public FourPartRecord() {
        firstPart = new TextBuffer();
        secondPart = new TextBuffer();
        thirdPart = new TextBuffer();
        fourthPart = new TextBuffer();
    }

    public FourPartRecord(String first, String second, String third) {
        firstPart = new TextBuffer();
        secondPart = new TextBuffer();
        thirdPart = new TextBuffer();
        fourthPart = new TextBuffer();
        firstPart.setValue(first);
        secondPart.setValue(second);
        thirdPart.setValue(third);
    }

    public void clear() {
        firstPart.clear();
        secondPart.clear();
        thirdPart.clear();
        fourthPart.clear();
    }

    public String getFirstPart() {
        return firstPart.getValue();
    }

    public String getSecondPart() {
        return secondPart.getValue();
    }

    public String getThirdPart() {
        return thirdPart.getValue();
    }

    public String getFourthPart() {
        return fourthPart.getValue();
    }

    public void setFirstPart(String value) {
        firstPart.setValue(value);
    }

    public void setSecondPart(String value) {
        secondPart.setValue(value);
    }

    public void setThirdPart(String value) {
        thirdPart.setValue(value);
    }

    public void setFourthPart(String value) {
        fourthPart.setValue(value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the buffer references, so each one is replaced below; without this, a
        // setter on the copy would change the original.
        FourPartRecord copy = (FourPartRecord) super.clone();
        copy.firstPart = copyOf(firstPart);
        copy.secondPart = copyOf(secondPart);
        copy.thirdPart = copyOf(thirdPart);
        copy.fourthPart = copyOf(fourthPart);
        return copy;
    }

    /**
     * Only the value carried by getValue and setValue reaches the new buffer.
     */
    private static TextBuffer copyOf(TextBuffer source) {
        TextBuffer result = new TextBuffer();
        result.setValue(source.getValue());
        return result;
    }
}
