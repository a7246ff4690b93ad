package LanneTro;

/**
 * A text that is built up in place.
 */
class ByteBuf
{
  private StringBuilder text = new StringBuilder();

  public void setText(String value)
  {
    this.text.setLength(0);
    this.text.append(value);
  }

  public void set(String value) { setText(value); }

  public void append(String value)
  {
    this.text.append(value);
  }

  public String getText()
  {
    return this.text.toString();
  }

  public String value() { return getText(); }

  public int length()
  {
    return this.text.length();
  }

  public void clear()
  {
    this.text.setLength(0);
  }

  /** Compares with the text, ignoring case. */
  public boolean matches(String value)
  {
    return getText().equalsIgnoreCase(value);
  }

  /** Replaces every occurrence of target in the text. */
  public void replace(String target, String replacement)
  {
    setText(getText().replace(target, replacement));
  }
}
