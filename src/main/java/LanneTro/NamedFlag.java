package LanneTro;

/**
 * represents a named flag
 *
 */
public class NamedFlag {

  private String name = "";

  private boolean enabled = false;

  /**
   * constructor
   */
  public NamedFlag() {}

  /**
   * constructor
   *
   * @param name    name
   * @param enabled initial state
   */
  public NamedFlag(String name, boolean enabled) {

    this.name = name;
    this.enabled = enabled;
  }

  /**
   * @return gets the name
   */
  public String getName() {
    return name;
  }

  /**
   * sets the name
   *
   * @param value name
   */
  public void setName(String value) {
    name = value;
  }

  /**
   * @return the enabled status
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * sets the status
   *
   * @param value status
   */
  public void setEnabled(boolean value) {
    enabled = value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Returns a new flag with the same name and state, so a copy can be toggled on its own.
    return new NamedFlag(name, enabled);
  }
}
