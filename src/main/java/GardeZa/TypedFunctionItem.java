/*
 * Named item that holds a type expression, an optional parent table reference and a flag telling
 * whether distinct names were given. Every public constructor except the one taking parentMeta,
 * nameAs and type delegates to the private five-argument constructor. That remaining constructor
 * uses nameAs for both names. parentMeta is cloned when stored and cloned again each time
 * getParent returns it.
 */
package GardeZa;

/**
 * Named item with an optional type expression and an optional parent
 * table reference.
 */
public class TypedFunctionItem extends NamedEntity implements SourceVisitor {
  private final AbstractItem typeInfo;

  protected final TableRef parentMeta;
  /**
   * True for constructors that take a separate nameAs and name, and false where one name serves
   * both; hasDistinctNames returns it.
   */
  private final boolean typeSpecified;


  public TypedFunctionItem(String name) {
    this(null, name, name, null, false);
  }

  public TypedFunctionItem(String nameAs, String name) {
    this(null, nameAs, name, null, true);
  }

  public TypedFunctionItem(String nameAs, String name, AbstractItem type) {
    this(null, nameAs, name, type, true);
  }

  public TypedFunctionItem(String nameAs, AbstractItem type) {
    this(null, nameAs, nameAs, type, false);
  }

  public TypedFunctionItem(TableRef parentMeta, String nameAs, String name) {
    this(parentMeta, nameAs, name,  null, true);
  }

  public TypedFunctionItem(TableRef parentMeta, String nameAs, String name, AbstractItem type) {
    this(parentMeta, nameAs, name,  type, true);
  }

  public TypedFunctionItem(TableRef parentMeta, String name) {
    this(parentMeta, name, name, null, false);
  }

  public TypedFunctionItem(TableRef parentMeta, String nameAs, AbstractItem type) {
    super(nameAs,nameAs);
    this.parentMeta = (parentMeta==null?null:(TableRef) parentMeta.clone());
    this.typeInfo=type;
    this.typeSpecified = false;
  }

  private TypedFunctionItem(TableRef parentMeta, String nameAs, String name, AbstractItem type, boolean typeSpecified) {
    super(nameAs,name);
    this.parentMeta = (parentMeta==null?null:(TableRef) parentMeta.clone());
    this.typeInfo=type;
    this.typeSpecified = typeSpecified;
  }

  public AbstractItem getOuter() {
    return typeInfo;
  }

  public boolean isAnonymous() {
    return NodeUtil.isAnonymousNode(typeInfo);
  }

  public boolean isResolvable() {
    try {
      AbstractItem expr=this.getOuter();

      if (expr == null)
        return false;

      // Resolvable only when the type expression's kind is DataType.NULL; a null expression or any
      // exception gives false.
      return expr.getType().getKind()==DataType.NULL;
    }
    catch (Exception ex) { }
    return false;
  }


  public Object clone() {
    // The copy shares typeInfo, clones the parent again through the private constructor and keeps
    // the same binding.
    TypedFunctionItem result=new TypedFunctionItem(this.parentMeta,this.getPrimaryName(),this.getAlternateName(), typeInfo, this.typeSpecified);
    result.setBinding(getBinding());
    return result;
  }

  public boolean matchesName(String str) {
    // Compares case-insensitively against the primary name only; input that StringUtil.isEmpty
    // accepts never matches.
    if (!StringUtil.isEmpty(str))
      return str.equalsIgnoreCase(this.getPrimaryName());
    else
      return false;
  }

  public boolean isEmpty() {
    return false;
  }

  public TypedValue getType() {
    return TypedValue.empty();
  }

  public String getValueString() {
    // typeInfo is read as a CellReference only when isAnonymous holds; otherwise the result is
    // null.
    return isAnonymous()?((CellReference)typeInfo).getName():null;
  }

  public TableRef getParent() {
    return this.parentMeta==null?null:(TableRef)this.parentMeta.clone();
  }

  public boolean hasDistinctNames() {
    return this.typeSpecified;
  }
}
