/*
 * Expression visitor that turns each named field it meets into a bound column, pairing fields with
 * the DataTypeInfo entries in visit order through a running index. Table, aliased-field and
 * general expression visits do nothing. For each field it builds a Column from the entry's name,
 * SQL type and precision, attaches a CipherEngine4 binding, then fills it with a literal value, a
 * formula transform or the entry's converter.
 */
package GardeZa;

public class ParameterizedRequestHandler implements ExpressionVisitor
{
	private Command header;
	private DataTypeInfo[] entries;
	private int index;
	
	public ParameterizedRequestHandler(Command header, DataTypeInfo[] entries)
	{
		this.header = header;
		this.entries = entries;
		this.index = 0;
	}

	@Override
	public void visit(TableRef ref) throws ApiException2
	{
	}

	@Override
	public void visit(AbstractFieldNode aliasedField) throws ApiException2
	{
	}

	@Override
	public void visit(NamedEntity field) throws ApiException2
	{
		String colName = field.getPrimaryName();
		
		if (!field.getPrimaryName().equals(entries[index].name))
		{
			colName = entries[index].name;
		}
		
		int sqlType = entries[index].sqlType;
        int precision = entries[index].precision;
        int columnSize = PrecisionUtil.getColumnSize(sqlType, precision);
        
		String javaTypeName = entries[index].getJavaTypeName();
		Column column = new Column(-1, "", "", "", "", colName, sqlType, precision, columnSize, 0, javaTypeName, false, false, false, true, true, false, false, null, null, null);

		CipherEngine4 binding = new CipherEngine4(column);
		
		field.setBinding(binding);

        binding.hasValue = false;
        binding.hasTransform = false;
        binding.name = field.getPrimaryName();
        if (field instanceof NamedSymbolExpression)
        {
            try
            {
            	binding.value = field.getValue();
            	// A value of NULL data type is stored as null, while hasValue still becomes true.
            	if (binding.value != null && binding.value.getDataType() == DataType.NULL)
        		{
            		binding.value = null;
        		}
            }
            catch (Exception e)
            {
                throw new ApiException2("", ErrorUtil.fromException(e));
            }

            binding.hasValue = true;
        }

        if (field instanceof FunctionSymbol)
        {
        	try
        	{
        		binding.transform = FormulaFunction.create(header, null, (FunctionSymbol) field, null, null, "Disable");
        	}
        	catch (Exception e)
        	{
        		throw new ApiException2("", ErrorUtil.fromException(e));
        	}
        	binding.hasTransform = true;
        }

        // A converter on the entry wins over any formula set above and clears the binding name.
        EncodedTransform ct = entries[index].converter;
        if (ct != null)
        {
        	binding.name = null;
        	binding.transform = ct;
        	binding.hasTransform = true;
        }
        
        // Each NamedEntity visit consumes one entry, so entries must hold at least as many items
        // as named fields visited, in the same order.
        index++;
	}

	@Override
	public void visit(BaseExpression cexpr) throws ApiException2
	{
	}

}
