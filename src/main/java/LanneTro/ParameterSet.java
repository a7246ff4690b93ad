package LanneTro;

/**
 * Holds the parameters and result columns of stored procedures. Use the getXXX methods with the
 * zero-based position of a parameter.
 */
public class ParameterSet extends ColumnCollection<ProcedureParamInfo> {

	public ParameterSet() {
		super(new ProcedureParamInfo[0]);
	}

	public ParameterSet(ProcedureParamInfo[] aParams) {
		super(aParams);
	}

	public ProcedureParamInfo getParam(int aIndex) throws FunctionException {
		return get(aIndex);
	}

	/**
	 * Keeps only the parameters whose property (CatalogName, SchemaName, ProcedureName or
	 * ColumnName) matches the value under the operator.
	 */
	public void restrict(int aOperator, String aValue, String aColumn) {
		filter(aOperator, aValue, aColumn);
	}

	public int getOrdinal(int aIndex) throws FunctionException { return get(aIndex).getOrdinal(); }

	public String getParameterId(int aIndex) throws FunctionException { return get(aIndex).getId(); }

	public String getCatalogName(int aIndex) throws FunctionException { return get(aIndex).getCatalogName(); }

	public String getCatalog(int aIndex) throws FunctionException { return getCatalogName(aIndex); }

	public String getSchemaName(int aIndex) throws FunctionException { return get(aIndex).getSchemaName(); }

	public String getSchema(int aIndex) throws FunctionException { return getSchemaName(aIndex); }

	public String getProcedureName(int aIndex) throws FunctionException { return get(aIndex).getProcedureName(); }

	public String getTable(int aIndex) throws FunctionException { return getProcedureName(aIndex); }

	public String getParameterName(int aIndex) throws FunctionException { return get(aIndex).getColumnName(); }

	public String getName(int aIndex) throws FunctionException { return getParameterName(aIndex); }

	public String getColumn(int aIndex) throws FunctionException { return getParameterName(aIndex); }

	/**
	 * The kind of parameter: DatabaseMetaData.procedureColumnIn, procedureColumnOut and the like.
	 */
	public int getDirection(int aIndex) throws FunctionException { return get(aIndex).getColumnType(); }

	public int getColumnKind(int aIndex) throws FunctionException { return getDirection(aIndex); }

	public int getMode(int aIndex) throws FunctionException { return getDirection(aIndex); }

	public int getDataType(int aIndex) throws FunctionException { return get(aIndex).getDataType(); }

	public int getType(int aIndex) throws FunctionException { return getDataType(aIndex); }

	public int getLength(int aIndex) throws FunctionException { return get(aIndex).getLength(); }

	public int getPrecision(int aIndex) throws FunctionException { return get(aIndex).getPrecision(); }

	public int getScale(int aIndex) throws FunctionException { return get(aIndex).getScale(); }

	public int getRadix(int aIndex) throws FunctionException { return get(aIndex).getRadix(); }

	public boolean isNullable(int aIndex) throws FunctionException { return get(aIndex).isNullable(); }

	/**
	 * Parameters are ordered by procedure and then by position.
	 */
	@Override
	public int compare(ProcedureParamInfo aO1, ProcedureParamInfo aO2) {
		if (aO1 == null || aO2 == null) return 0;

		int iRet = compareKeys(aO1.getCatalogName(), aO2.getCatalogName());
		if (iRet != 0) return iRet;

		iRet = compareKeys(aO1.getSchemaName(), aO2.getSchemaName());
		if (iRet != 0) return iRet;

		iRet = compareKeys(aO1.getProcedureName(), aO2.getProcedureName());
		if (iRet != 0) return iRet;

		return aO1.getOrdinal() - aO2.getOrdinal();
	}

	/**
	 * Lookups by name use the parameter name.
	 */
	@Override
	protected String getKey(ProcedureParamInfo aItem) {
		return aItem.getColumnName();
	}

	/**
	 * Any column other than CatalogName, SchemaName or ColumnName falls through to the procedure
	 * name.
	 */
	@Override
	protected String getKeyFor(ProcedureParamInfo aItem, String aColumn) {
		if (StringUtil.isSameText("CatalogName", aColumn)) return aItem.getCatalogName();
		else if (StringUtil.isSameText("SchemaName", aColumn)) return aItem.getSchemaName();
		else if (StringUtil.isSameText("ColumnName", aColumn)) return aItem.getColumnName();
		return aItem.getProcedureName();
	}
}
