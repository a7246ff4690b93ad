/*
 * Holds a description of a class that is fixed at construction: its full class name, a short name
 * and a type name derived from that class name, a label, and one of four kind codes.
 */
package LanneTro;

/**
 * Describes one of the extensible types, such as an operation.
 */
class TypeDescriptor
{
  public static final int KIND_OPERATION = 1;
  public static final int KIND_ATTRIBUTE = 2;
  public static final int KIND_ITEM = 3;
  public static final int KIND_FEED = 4;

  private String className;
  private String typeName, shortName;
  private String label;

  private int kind;

  public TypeDescriptor(Class type, String label, int kind)
  {
    className = type.getName();
    shortName = NamedFile.stripExtension(className);
    // The type name depends on the kind as well as the class name.
    typeName = FormatterUtil.stripFormatterPrefix(className, kind);
    this.kind = kind;
    this.label = label;
  }

  public String getClassName()
  {
    return className;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public String getLabel()
  {
    return label;
  }

  public int getKind()
  {
    return kind;
  }

  public String getKindName()
  {
    // Any kind other than 2, 3 or 4, including KIND_OPERATION and unknown values, is named
    // Operation.
    switch (kind)
    {
      case TypeDescriptor.KIND_ATTRIBUTE: return "Attribute";
      case TypeDescriptor.KIND_ITEM: return "Item";
      case TypeDescriptor.KIND_FEED: return "Feed";
      default: return "Operation";
    }
  }

  /**
   * The shortName is derived from the class name.
   * @return String
   */
  public String getShortName()
  {
    return shortName;
  }

  @Override
  public String toString()
  {
    return getTypeName();
  }
}
