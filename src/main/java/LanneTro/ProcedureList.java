package LanneTro;

/**
 * Compact representation of a list of procedures.  Use getXXX methods to navigate through the rows of the list.
 */
public class ProcedureList extends ColumnCollection<ProcedureInfo> {

	/**
	 * Create a new instance of ProcedureList as a collection of ProcedureInfo objects in compact format.
	 *
	 * @param aProcList Array of ProcedureInfo representing a list of procedures
	 */
	public ProcedureList(ProcedureInfo[] aProcList) {
		super(aProcList);
	}

	/**
	 * Get a {@link ProcedureInfo} object given an index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Instance of {@link ProcedureInfo} representing the procedure at the given index
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public ProcedureInfo getProcedure(int aIndex) throws FunctionException {
		// An out-of-range index is reported through throwIndexOutOfRange below.
		return get(aIndex);
	}

	/**
	 * Get a {@link ProcedureInfo} object given a procedure or key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Instance of {@link ProcedureInfo} representing the procedure with the given name
	 * @throws FunctionException Thrown if a key name not found in the list is specified.
	 */
	public ProcedureInfo getProcedure(String aName) throws FunctionException {
		return getByName(aName);
	}

	/**
	 * Get the catalog name that qualifies the procedure at the specified index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Name of the catalog, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public String getCatalogName(int aIndex) throws FunctionException {
		return get(aIndex).getCatalogName();
	}

	/**
	 * Get the catalog name that qualifies the procedure specified by the key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Name of the catalog, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid key name is specified.
	 */
	public String getCatalogName(String aName) throws FunctionException {
		return getByName(aName).getCatalogName();
	}

	/**
	 * Get the schema name that qualifies the procedure at the specified index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Name of the schema, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public String getSchemaName(int aIndex) throws FunctionException {
		return get(aIndex).getSchemaName();
	}

	/**
	 * Get the schema name that qualifies the procedure specified by the key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Name of the schema, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid key name is specified.
	 */
	public String getSchemaName(String aName) throws FunctionException {
		return getByName(aName).getSchemaName();
	}

	/**
	 * Get the procedure name that qualifies the procedure at the specified index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Name of the procedure, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public String getProcedureName(int aIndex) throws FunctionException {
		return get(aIndex).getProcedureName();
	}

	/**
	 * Get the procedure name that qualifies the procedure specified by the key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Name of the procedure, or empty string if not applicable.
	 * @throws FunctionException Thrown if an invalid key name is specified.
	 */
	public String getProcedureName(String aName) throws FunctionException {
		return getByName(aName).getProcedureName();
	}

	/**
	 * Get the remarks describing the procedure at the specified index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Comments describing the procedure that cannot be represented via other fields.
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public String getRemarks(int aIndex) throws FunctionException {
		return get(aIndex).getRemarks();
	}

	/**
	 * Get the remarks describing the procedure specified by the key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Comments describing the procedure that cannot be represented via other fields.
	 * @throws FunctionException Thrown if an invalid key name is specified.
	 */
	public String getRemarks(String aName) throws FunctionException {
		return getByName(aName).getRemarks();
	}

	/**
	 * Get the return type of the procedure at the specified index.
	 *
	 * @param aIndex Index of a valid procedure in the list
	 * @return Return type of the procedure.
	 * @throws FunctionException Thrown if an invalid index is specified.
	 */
	public String getReturnType(int aIndex) throws FunctionException {
		return get(aIndex).getReturnType();
	}

	/**
	 * Get the return type of the procedure specified by the key name.
	 *
	 * @param aName Name of a valid procedure in the list
	 * @return Return type of the procedure.
	 * @throws FunctionException Thrown if an invalid key name is specified.
	 */
	public String getReturnType(String aName) throws FunctionException {
		return getByName(aName).getReturnType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtraInfo(int aIndex, String aItem) throws FunctionException {
		return get(aIndex).getExtraInfo(aItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtraInfoByName(String aName, String aItem) throws FunctionException {
		return getByName(aName).getExtraInfo(aItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getExtraInfoList(int aIndex, String aItem) throws FunctionException {
		// The aItem argument is ignored here; the result is the same list of names that
		// getExtraInfoNames returns for this entry.
		return get(aIndex).getExtraInfoNames();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getExtraInfoNames(String aName) throws FunctionException {
		return getByName(aName).getExtraInfoNames();
	}

	/**
	 * The column name is matched by StringUtil.isSameText; any name other than CatalogName or
	 * SchemaName falls through to the procedure name, so a misspelled column does not fail.
	 */
	@Override
	protected String getKeyFor(ProcedureInfo aItem, String aColumn) {
		if (StringUtil.isSameText("CatalogName", aColumn)) return aItem.getCatalogName();
		else if (StringUtil.isSameText("SchemaName", aColumn)) return aItem.getSchemaName();
		else if (StringUtil.isSameText("ProcedureName", aColumn)) return aItem.getProcedureName();

		// Unknown or null column names land here, which makes the procedure name the key for every
		// column except the two matched above.
		return aItem.getProcedureName(); // default key
	}

	/**
	 * Compare the primary key fields in order.
	 *
	 * @param aO1 Object representing entry for which we perform the comparison
	 * @param aO2 Object representing another entry with which we compare
	 * @return An integer, negative if first argument is less than the second, zero if the first argument is equal to
	 *         the second or either argument is null, positive if the first argument if greater than the second.
	 */
	@Override
	public int compare(ProcedureInfo aO1, ProcedureInfo aO2) {
		// Comparison order is catalog, then schema, then procedure name, so two procedures with
		// the same name in different schemas are never equal.
		ProcedureInfo pi1 = aO1;
		ProcedureInfo pi2 = aO2;

		// if comparing with null
		if (pi1 == null || pi2 == null) return 0;

		// The first non-zero result decides; the later keys only break ties. For example, catalogs
		// "A" and "B" give a negative result whatever the schema and procedure names are.
		int iRet = compareKeys(pi1.getCatalogName(), pi2.getCatalogName());
		if (iRet != 0) return iRet;

		iRet = compareKeys(pi1.getSchemaName(), pi2.getSchemaName());
		if (iRet != 0) return iRet;

		// A zero result here means all three keys compare equal under compareKeys.
		return compareKeys(pi1.getProcedureName(), pi2.getProcedureName());
	}

	/**
	 * Lookups by name use only the procedure name, unlike compare, which uses all three keys. With
	 * duplicate procedure names in different schemas, getByName has more than one candidate.
	 */
	@Override
	protected String getKey(ProcedureInfo aItem) {
		return aItem.getProcedureName();
	}

	/**
	 * Index errors and name errors both use the "SqlException" code, so callers can tell them
	 * apart only by the message text.
	 */
	@Override
	protected void throwIndexOutOfRange(int aIndex) throws FunctionException {
		throw new FunctionException("SqlException", Messages2.format("Invalid procedure index [{0}].", aIndex));
	}

	@Override
	protected void throwKeyNotFound(String aName) throws FunctionException {
		// The name is wrapped in an Object array, while the index message passes its value
		// directly; both go through Messages2.format.
		throw new FunctionException("SqlException", Messages2.format("Invalid procedure name '{0}'", new Object[] {aName}));
	}

}
