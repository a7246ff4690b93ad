package GardeZa;

/** Holds metadata about an entity/column. */
public class ColumnMetadata2 implements Cloneable {

  /** The type of the parameter. */
  private int type;

  /** The name of the variable. */
  private TextBuffer name = new TextBuffer();

  /** The title of the value. */
  private TextBuffer title = new TextBuffer();

  /** The description of the parameter value. */
  private TextBuffer description = new TextBuffer();

  /**
   * Ctor.
   */
  public ColumnMetadata2() {
    // Starts with type 0 and empty name, title and description.
    reset();
  }

  /**
   * Resets props and buffer.
   */
  public void reset() {
    // Clears the buffers in place instead of replacing them.
    type = 0;
    name.clear();
    title.clear();
    description.clear();
  }

  /**
   * Gets the type.
   *
   * @return Returns the type.
   */
  public int getType() {
    return type;
  }

  /**
   * Sets the type.
   *
   * @param aTypeId
   *          The type to set.
   */
  public void setType(int aTypeId) {
    type = aTypeId;
  }

  /**
   * Gets the name.
   *
   * @return Returns the name.
   */
  public String getName() {
    return name.getText();
  }

  /**
   * Sets the name.
   *
   * @param aText The name to set.
   */
  public void setName(String aText) {
    name.setText(aText);
  }

  /**
   * Gets the title.
   *
   * @return Returns the title.
   */
  public String getTitle() {
    return title.getText();
  }

  /**
   * Sets the title.
   *
   * @param aTitle The title to set.
   */
  public void setTitle(String aTitle) {
    title.setText(aTitle);
  }

  /**
   * Gets the description.
   *
   * @return Returns the description.
   */
  public String getDescription() {
    return description.getText();
  }

  /**
   * Sets the description.
   *
   * @param aDesc The description to set.
   */
  public void setDescription(String aDesc) {
    description.setText(aDesc);
  }

  // A team drive of the drive client: capabilities, creation time, id and name.

  public int getCapabilities() { return getType(); }

  public void setCapabilities(int value) { setType(value); }

  public String getCreatedTime() { return getTitle(); }

  public void setCreatedTime(String value) { setTitle(value); }

  public String getId() { return getDescription(); }

  public void setId(String value) { setDescription(value); }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone gets its own name, title and description buffers holding copies of this object's text.
    ColumnMetadata2 copy = (ColumnMetadata2) super.clone();
    copy.name = new TextBuffer();
    copy.name.setText(getName());
    copy.title = new TextBuffer();
    copy.title.setText(getTitle());
    copy.description = new TextBuffer();
    copy.description.setText(getDescription());
    return copy;
  }
}
