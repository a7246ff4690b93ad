package GardeZa;

/**
 * A container for column/table schema attributes.
 */

public class ValueBuffers implements Cloneable {

  /**
   * Each field is an accumulator; the setters append rather than replace, so reset must run before
   * filling in a new item.
   */
  private TextBuffer keyBuffer = new TextBuffer();
  private TextBuffer valueBuffer = new TextBuffer();
  private TextBuffer typeBuffer = new TextBuffer();
  private TextBuffer lengthBuffer = new TextBuffer();
  private TextBuffer scaleBuffer = new TextBuffer();
  private TextBuffer precisionBuffer = new TextBuffer();
  private TextBuffer defaultBuffer = new TextBuffer();
  private TextBuffer commentBuffer = new TextBuffer();

  private int count = 0;

  /**
   * Resets buffers.
   */
  public void reset() {
    keyBuffer.clear();
    valueBuffer.clear();
    typeBuffer.clear();
    lengthBuffer.clear();
    scaleBuffer.clear();
    precisionBuffer.clear();
    // Every buffer and the count are cleared together, so no leftover text carries into the next
    // item.
    commentBuffer.clear();
    defaultBuffer.clear();
    count = 0;
  }

  /**
   * Returns key.
   * @return key.
   */
  public String getKey() {
    return keyBuffer.getText();
  }

  /**
   * Sets the key.
   * @param str key name.
   */
  public void setKey(String str) {
    // A second call adds to the key: setKey("a") then setKey("b") gives "ab".
    keyBuffer.append(str);
  }

  /**
   * Returns value.
   * @return value.
   */
  public String getValue() {
    return valueBuffer.getText();
  }

  /**
   * Sets the value.
   * @param str value.
   */
  public void setValue(String str) {
    valueBuffer.append(str);
  }

  /**
   * Returns type.
   * @return type.
   */
  public String getType() {
    return typeBuffer.getText();
  }

  /**
   * Sets the type.
   * @param str type.
   */
  public void setType(String str) {
    typeBuffer.append(str);
  }

  /**
   * Returns length.
   * @return length.
   */
  public String getLength() {
    return lengthBuffer.getText();
  }

  /**
   * Sets the length.
   * @param str length.
   */
  public void setLength(String str) {
    lengthBuffer.append(str);
  }

  /**
   * Returns scale.
   * @return scale.
   */
  public String getScale() {
    return scaleBuffer.getText();
  }

  /**
   * Sets the scale.
   * @param str scale.
   */
  public void setScale(String str) {
    scaleBuffer.append(str);
  }

  /**
   * Returns precision.
   * @return precision.
   */
  public String getPrecision() {
    return precisionBuffer.getText();
  }

  /**
   * Sets the precision.
   * @param str precision.
   */
  public void setPrecision(String str) {
    precisionBuffer.append(str);
  }

  /**
   * Returns default.
   * @return default.
   */
  public String getDefault() {
    return defaultBuffer.getText();
  }

  /**
   * Sets the default.
   * @param str default.
   */
  public void setDefault(String str) {
    defaultBuffer.append(str);
  }

  /**
   * Returns comment.
   * @return comment.
   */
  public String getComment() {
    return commentBuffer.getText();
  }

  /**
   * Sets the comment.
   * @param str comment.
   */
  public void setComment(String str) {
    commentBuffer.append(str);
  }

  /**
   * Returns count.
   * @return count.
   */
  public int getCount() {
    return count;
  }

  /**
   * Sets the count.
   * @param count count.
   */
  public void setCount(int count) {
    this.count = count;
  }

  @Override
  public Object clone()
  throws CloneNotSupportedException {
    // Each TextBuffer is copied, so the clone and the original can be reset or appended to
    // separately.
    ValueBuffers copy = (ValueBuffers) super.clone();
    copy.keyBuffer = copyOf(keyBuffer);
    copy.valueBuffer = copyOf(valueBuffer);
    copy.typeBuffer = copyOf(typeBuffer);
    copy.lengthBuffer = copyOf(lengthBuffer);
    copy.scaleBuffer = copyOf(scaleBuffer);
    copy.precisionBuffer = copyOf(precisionBuffer);
    copy.defaultBuffer = copyOf(defaultBuffer);
    copy.commentBuffer = copyOf(commentBuffer);
    return copy;
  }

  private static TextBuffer copyOf(TextBuffer source) {
    TextBuffer buffer = new TextBuffer();
    buffer.append(source.getText());
    return buffer;
  }

}
