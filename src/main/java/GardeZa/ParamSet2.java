/*
 * Holds key details (name, type, algorithm, provider and label), each in its own TextBuffer, plus
 * a start and end offset. Setters overwrite single values, reset clears everything, and clone
 * builds an independent copy.
 */
package GardeZa;

public class ParamSet2 implements Cloneable
{
    /**
     * The buffers are created at declaration, before any constructor body runs, so both
     * constructors can write to them straight away.
     */
    private TextBuffer keyName = new TextBuffer();
    private TextBuffer keyType = new TextBuffer();
    private TextBuffer keyAlgorithm = new TextBuffer();
    private TextBuffer keyProvider = new TextBuffer();
    private TextBuffer keyLabel = new TextBuffer();

    private long startOffset;
    private long endOffset;
    
    /**
     * Argument order differs from field order: the two offsets come between the algorithm and the
     * provider.
     */
    public ParamSet2(String keyName, String keyType, String keyAlgorithm, long startOffset, long endOffset, String keyProvider, String keyLabel) {
        this.keyName.setText(keyName);
        this.keyType.setText(keyType);
        this.keyAlgorithm.setText(keyAlgorithm);
        this.keyProvider.setText(keyProvider);
        this.keyLabel.setText(keyLabel);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    public ParamSet2() {
        // Leaves every text empty and both offsets at 0.
        reset();
    }
    
    public void reset() {
        this.keyName.clear();
        this.keyType.clear();
        this.keyAlgorithm.clear();
        this.keyProvider.clear();
        this.keyLabel.clear();
        this.startOffset = 0L;
        this.endOffset = 0L;
    }
    
    public String getKeyName() {
        return this.keyName.getText();
    }
    
    public String getKeyType() {
        return this.keyType.getText();
    }
    
    public String getKeyAlgorithm() {
        return this.keyAlgorithm.getText();
    }
    
    public String getKeyProvider() {
        return this.keyProvider.getText();
    }
    
    public String getKeyLabel() {
        return this.keyLabel.getText();
    }
    
    public long getStartOffset() {
        return this.startOffset;
    }
    
    public long getEndOffset() {
        return this.endOffset;
    }
    
    public void setKeyName(String value) {
        this.keyName.setText(value);
    }
    
    public void setKeyType(String value) {
        this.keyType.setText(value);
    }
    
    public void setKeyAlgorithm(String value) {
        this.keyAlgorithm.setText(value);
    }
    
    public void setKeyProvider(String value) {
        this.keyProvider.setText(value);
    }
    
    public void setKeyLabel(String value) {
        this.keyLabel.setText(value);
    }
    
    public void setStartOffset(long value) {
        this.startOffset = value;
    }
    
    public void setEndOffset(long value) {
        this.endOffset = value;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new object from the text values rather than calling super.clone, so the copy
        // gets its own buffers and no CloneNotSupportedException is ever thrown.
        return new ParamSet2(this.keyName.getText(), this.keyType.getText(), this.keyAlgorithm.getText(), this.startOffset, this.endOffset, this.keyProvider.getText(), this.keyLabel.getText());
    }
}
