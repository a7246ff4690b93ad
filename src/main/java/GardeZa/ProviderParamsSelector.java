package GardeZa;

/**
 * Binds each named column to a parameter descriptor found by name, ignoring case.
 */
final class ProviderParamsSelector implements ExpressionVisitor 
{
	private final DeleteHandler[] candidates;
	
	public ProviderParamsSelector(DeleteHandler[] providerParams)
	{
		this.candidates = providerParams;
	}
	
	private DeleteHandler findCandidate(String alias) 
	{
		for (int i = 0; i < this.candidates.length; i++) 
		{
			DeleteHandler candidate = this.candidates[i];
			
			// Returns the first match, so duplicate names resolve to the earliest entry.
			if (StringUtil2.sameText(alias, candidate.getName()))
				return candidate;
		}

		return null;
	}
	
	@Override
	public void visit(TableRef tableRef) throws ApiException2 {}

	@Override
	public void visit(NamedEntity definition) throws ApiException2
	{
	    String columnName = definition.getPrimaryName();
		
	    DeleteHandler candidate = this.findCandidate(columnName);
	    // Columns without a matching candidate get default parameters
	    if (null == candidate)
	    	candidate = new DeleteHandler(null, columnName, 0x21, 0x400, 0x0F, 0, 0);
	    
	    int jdbcType = candidate.getType();
	    int csqlType = candidate.getLength();
	    // Flag bit 0x20 marks unsigned and bit 0x80 marks auto-increment.
	    boolean isUnsigned = (candidate.getFlags() & 0x20) > 0;
	    boolean isAutoIncrement = (candidate.getFlags() & 0x80) > 0;
	    
	    int sqlType = KeyParamUtil.toSqlType(jdbcType, csqlType, isUnsigned, isAutoIncrement);
		String dsTypeName = KeyParamUtil.toTypeName(jdbcType, csqlType, isUnsigned, isAutoIncrement);
		// A column id of -1 and empty catalog, schema and table names mean the column has no
		// source table.
		Column column = new Column(-1, "", "", "", "", 
				columnName, sqlType, csqlType, csqlType, 0, dsTypeName, false, false, false, true, true, false, false,null, null, null);
		CipherEngine4 field = new CipherEngine4(column);
		definition.setBinding(field);
		field.hasValue = false;
		field.hasTransform = false;
		field.name = definition.getPrimaryName();
	}

	@Override
	public void visit(AbstractFieldNode constant) throws ApiException2 { }
	@Override
	public void visit(BaseExpression function) throws ApiException2 { }
}
