/*
 * Walks an expression tree as a visitor and, for each named entity it meets, builds a
 * CipherEngine4 binding from the current metadata entry and attaches it to that entity. Entries
 * are consumed in visit order, one per named entity; table references, field nodes and other
 * expressions are ignored and do not move the position.
 */
package GardeZa;

/**
 * Binds each visited named entity to the column metadata of the next entry.
 */

public class ParameterizedRequestHandler implements ExpressionVisitor
  {
  private Command header;
  private DataTypeInfo[] entries;
  /**
   * Position of the next metadata entry; entries must hold at least as many items as the named
   * entities visited.
   */
  private int index;

  public ParameterizedRequestHandler(Command cmd, DataTypeInfo[] metaData)
    {
    header = cmd;
    entries = metaData;
    index = 0;
    }

  @Override
  public void visit(TableRef entry) throws ApiException2
    {
    }

  @Override
  public void visit(AbstractFieldNode node) throws ApiException2
    {
    }

  @Override
  public void visit(NamedEntity name) throws ApiException2
    {
    String columnName = name.getPrimaryName();
    // Whether or not the names match, columnName ends up equal to the entry's name; the entity's
    // own name goes into binding.name below.
    if (!name.getPrimaryName().equals(entries[index].name))
      columnName = entries[index].name;
    int sqlType = entries[index].sqlType;
    int precision = entries[index].precision;
    int displaySize = PrecisionUtil.getDisplaySize(sqlType, precision);
    CipherEngine4 binding = new CipherEngine4(new Column(-1, "", "", "", "", columnName,
        sqlType, precision, displaySize, 0, entries[index].getJavaTypeName(), false,
        false, false, true, true, false, false, null, null, null));
    name.setBinding(binding);
    binding.hasValue = false;
    binding.hasTransform = false;
    binding.name = name.getPrimaryName();
    if (name instanceof NamedSymbolExpression)
    {
      try
      {
        binding.value = name.getValue();
        // A value typed DataType.NULL is stored as Java null, while hasValue still becomes true.
        if ((binding.value != null) && (binding.value.getType() == DataType.NULL))
          binding.value = null;
      }
      catch (Exception ex)
      {
        throw new ApiException2("", ErrorUtil.describe(ex));
      }
      binding.hasValue = true;
    }
    if (name instanceof FunctionSymbol)
    {
      try
      {
        binding.transform = FormulaFunction.create(header, null, (FunctionSymbol)name, null, null,
            "Disable");
      }
      catch (Exception e)
      {
        throw new ApiException2("", ErrorUtil.describe(e));
      }
      binding.hasTransform = true;
    }
    // Checked last, so a converter replaces any function transform set above and clears
    // binding.name.
    EncodedTransform converter = entries[index].converter;
    if (converter != null)
    {
      binding.name = null;
      binding.transform = converter;
      binding.hasTransform = true;
    }
    index++;
    }

  @Override
  public void visit(BaseExpression expr) throws ApiException2
    {
    }
  }
