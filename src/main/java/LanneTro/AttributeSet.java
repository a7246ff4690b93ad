package LanneTro;

/**
 * The SET OF attributes of a bag: SetOfAttributeValues under the name the bag structures use.
 */
class AttributeSet extends SetOfAttributeValues {

  /** Whether the optional set is there: read from the data when decoding, written only when set. */
  private boolean present = true;

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }
}
