package GardeZa;

// Operation reference record holding a class, its label, title and kind
class OperationRef {

  /**
   * Kind codes passed to the constructor; getKindName turns them back into display names.
   */
  public static final int KIND_OPERATION = 1;
  public static final int KIND_ATTRIBUTE = 2;
  public static final int KIND_ITEM      = 3;
  public static final int KIND_FEED      = 4;

  // Class name
  private String className;

  // Label of the operation
  private String label;

  // Operation kind
  private int kind;

  // Package key
  private String key;

  // Operation title
  private String title;

  // Construct a new operation reference
  public OperationRef (Class type, String title, int kind) {
    // The key and label are both derived from the class name once, here, and no setter changes
    // them afterwards.
    this.className = type.getName();
    this.key = Decompressor.getPackagePrefix (className);
    this.label = NameMapper2.mapName (className, kind);
    this.kind = kind;
    this.title = title;
  }

  // Return class name
  public String getClassName () {
    return className;
  }

  // Get operation label
  public String getLabel () {
    return label;
  }

  // Get operation title
  public String getTitle () {
    return title;
  }

  // Get operation kind
  public int getKind () {
    return kind;
  }

  // Get operation kind name
  public String getKindName () {
    String kindName;
    // Any value other than the three named kinds, including KIND_OPERATION itself, falls to the
    // default "Operation".
    switch (kind) {
      case KIND_FEED:
        kindName = "Feed";
        break;
      case KIND_ITEM:
        kindName = "Item";
        break;
      case KIND_ATTRIBUTE:
        kindName = "Attribute";
        break;
      default:
        kindName = "Operation";
        break;
    }
    return kindName;
  }

  // Get operation package key
  public String getKey () {
    return key;
  }

  // Return string representation of this object
  @Override
  public String toString () {
    // The label is returned as the text form, so lists that show these references display the
    // mapped name rather than the class name.
    return getLabel ();
  }

}
