package GardeZa;

/**
 * Holds information about the procedure columns in a schema.
 */
public class ProcedureColumnList extends SortableList<ProcedureColumnInfo>
{
    /**
     * <p>Default constructor.</p>
     */
    public ProcedureColumnList()
    {
        // The empty array gives a list with no columns, so checkIndex and checkKey use their
        // messages without a procedure name.
        super(new ProcedureColumnInfo[0]);
    }

    /**
     * <p>Constructs a new {@code ProcedureColumnList} with the given column
     * information array.</p>
     *
     * @param columns Array of the {@code ProcedureColumnInfo} objects.
     */
    public ProcedureColumnList(ProcedureColumnInfo[] columns)
    {
        // The array is handed to SortableList as given; this class does no null or duplicate-name
        // checks of its own.
        super(columns);
    }

    /**
     * <p>Returns the column information at a specified row index.</p>
     *
     * @param column Position of the column, starting at zero.
     *
     * @return {@code ProcedureColumnInfo} object that describes the column.
     *
     * @throws ApiException2
     */
    public ProcedureColumnInfo getColumn(int column)
        throws ApiException2
    {
        // Index and name lookups go through SortableList, which is expected to call checkIndex or
        // checkKey when nothing matches, so a bad index ends in an ApiException2.
        return get(column);
    }

    /**
     * <p>Returns the column information for the column with the given name.</p>
     *
     * @param name Name of the column.
     *
     * @return {@code ProcedureColumnInfo} object that describes the column.
     *
     * @throws ApiException2
     */
    public ProcedureColumnInfo getColumn(String name)
        throws ApiException2
    {
        // Matching by name is done in SortableList against nameOf, which is the column name.
        return getByName(name);
    }


    /**
     * <p>Returns the source data type name for the specified column,
     * such as "DATETIME" or "NVARCHAR".</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} object that is the data source-specific
     *         name for the type.
     *
     * @throws ApiException2
     */
    public String getTypeName (int column) throws ApiException2
    {
        // Every per-field getter below delegates to get or getByName, so each shares the same
        // failure rule for an unknown index or name.
        return get(column).getTypeName();
    }

    /**
     * <p>Returns the source data type name for the specified column,
     * such as "DATETIME" or "NVARCHAR".</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} object that is the data source-specific
     *         name for the type.
     *
     * @throws ApiException2
     */
    public String getTypeName (String name) throws ApiException2
    {
        return getByName(name).getTypeName();
    }

    /**
     * <p>Returns the name of the catalog for the specified column,
     * such as "CUSTOMERS".</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} object that is the name of the catalog
     *         for the columns.
     *
     * @throws ApiException2
     */
    public String getCatalogName (int column) throws ApiException2
    {
        return get(column).getCatalogName();
    }

    /**
     * <p>Returns the name of the catalog for the specified column,
     * such as "CUSTOMERS".</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} object that is the name of the catalog
     *         for the columns.
     *
     * @throws ApiException2
     */
    public String getCatalogName (String name) throws ApiException2
    {
        return getByName(name).getCatalogName();
    }

    /**
     * <p>Returns the name of the schema containing the specified column
     * for the specified column,such as "OWNER".</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} object that is the name of the schema
     *         for the columns.
     *
     * @throws ApiException2
     */
    public String getSchemaName (int column) throws ApiException2
    {
        return get(column).getSchemaName();
    }

    /**
     * <p>Returns the name of the schema containing the specified column
     * for the specified column,such as "OWNER".</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} object that is the name of the schema
     *         for the columns.
     *
     * @throws ApiException2
     */
    public String getSchemaName (String name) throws ApiException2
    {
        return getByName(name).getSchemaName();
    }

    /**
     * <p>Returns the name of the procedure containing the specified
     * column for the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} object that is the name of the
     *         procedure containing the columns.
     *
     * @throws ApiException2
     */
    public String getProcedureName(int column)
        throws ApiException2
    {
        return get(column).getProcedureName();
    }

    /**
     * <p>Returns the name of the procedure containing the specified
     * column for the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} object that is the name of the
     *         procedure containing the columns.
     *
     * @throws ApiException2
     */
    public String getProcedureName(String name)
        throws ApiException2
    {
        return getByName(name).getProcedureName();
    }

    /**
     * <p>Returns the kind of the specified column, such as
     * DatabaseMetaData.procedureColumnIn.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @throws ApiException2
     */
    public int getDirection(int column) throws ApiException2
    {
        return get(column).getDirection();
    }

    /**
     * <p>Returns the SQL type (java.sql.Types) of the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @throws ApiException2
     */
    public int getType(int column) throws ApiException2
    {
        return get(column).getDataType();
    }

    /**
     * <p>Returns the source name of the specified column,
     * such as "EMP.NAME" or just "NAME".</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} object that is the name of the
     *         columns.
     *
     * @throws ApiException2
     */
    public String getColumnName (int column) throws ApiException2
    {
        return get(column).getColumnName();
    }

    /**
     * <p>Returns the source name of the specified column,
     * such as "EMP.NAME" or just "NAME".</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} object that is the name of the
     *         columns.
     *
     * @throws ApiException2
     */
    public String getColumnName (String name) throws ApiException2
    {
        return getByName(name).getColumnName();
    }

    /**
     * <p>Returns the precision for the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code int} containing precision for the column.
     *
     * @throws ApiException2
     */
    public int getPrecision(int column)
        throws ApiException2
    {
        return get(column).getPrecision();
    }

    /**
     * <p>Returns the precision for the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code int} containing precision for the column.
     *
     * @throws ApiException2
     */
    public int getPrecision(String name)
        throws ApiException2
    {
        return getByName(name).getPrecision();
    }

    /**
     * <p>Returns the description for the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} containing description for the column.
     *
     * @throws ApiException2
     */
    public String getRemarks(int column)
        throws ApiException2
    {
        return get(column).getRemarks();
    }

    /**
     * <p>Returns the description for the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} containing description for the column.
     *
     * @throws ApiException2
     */
    public String getRemarks(String name)
        throws ApiException2
    {
        return getByName(name).getRemarks();
    }

    /**
     * <p>Returns the length for the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code int} containing length for the column.
     *
     * @throws ApiException2
     */
    public int getLength(int column)
        throws ApiException2
    {
        return get(column).getLength();
    }

    /**
     * <p>Returns the length for the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code int} containing length for the column.
     *
     * @throws ApiException2
     */
    public int getLength(String name)
        throws ApiException2
    {
        return getByName(name).getLength();
    }



    /**
     * <p>Returns the default value of the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code String} containing the default for the column.
     *
     * @throws ApiException2
     */
    public String getColumnDefault(int column)
        throws ApiException2
    {
        return get(column).getColumnDefault();
    }

    /**
     * <p>Returns the default value of the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code String} containing the default for the column.
     *
     * @throws ApiException2
     */
    public String getColumnDefault(String name)
        throws ApiException2
    {
        return getByName(name).getColumnDefault();
    }

    /**
     * <p>Is the column nullable</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return {@code true} if the column is nullable, otherwise {@code false}.
     *
     * @throws ApiException2
     */
    public boolean isNullable(int column) throws ApiException2
    {
        return get(column).isNullable();
    }

    /**
     * <p>Is the column nullable</p>
     *
     * @param name Column name.
     *
     * @return {@code true} if the column is nullable, otherwise {@code false}.
     *
     * @throws ApiException2
     */
    public boolean isNullable(String name) throws ApiException2
    {
        return getByName(name).isNullable();
    }

    /**
     * <p>Returns the radix of the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code int} containing the radix for the column.
     *
     * @throws ApiException2
     */
    public int getRadix(int column)
        throws ApiException2
    {
        return get(column).getRadix();
    }

    /**
     * <p>Returns the radix of the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code int} containing the radix for the column.
     *
     * @throws ApiException2
     */
    public int getRadix(String name)
        throws ApiException2
    {
        return getByName(name).getRadix();
    }

    /**
     * @param column Position of the column, starting at 0.
     *
     * @return The ordinal of the column.
     *
     * @throws ApiException2
     */
    public int getOrdinal(int column)
        throws ApiException2
    {
        return get(column).getOrdinal();
    }

    /**
     * @param name Column name.
     *
     * @return The ordinal of the column.
     *
     * @throws ApiException2
     */
    public int getOrdinal(String name)
        throws ApiException2
    {
        return getByName(name).getOrdinal();
    }

    /**
     * <p>Returns the scale of the specified column.</p>
     *
     * @param column Position of the column, starting at 0.
     *
     * @return A {@code int} value for the column scale.
     *
     * @throws ApiException2
     */
    public int getScale(int column)
        throws ApiException2
    {
        return get(column).getScale();
    }

    /**
     * <p>Returns the scale of the specified column.</p>
     *
     * @param name Column name.
     *
     * @return A {@code int} value for the column scale.
     *
     * @throws ApiException2
     */
    public int getScale(String name)
        throws ApiException2
    {
        return getByName(name).getScale();
    }

    /*
     * @see GardeZa.SortableList#getExtraInfo(int, java.lang.String)
     */
    @Override
    public String getExtraInfo(
        int    column,
        String key
    )
        throws    ApiException2
    {
        // The key is passed straight to the column's own extra info; extraFor below is the
        // list-level mapping from key to field.
        return get(column).getExtraInfo(key);
    }

    /*
     * @see GardeZa.SortableList#getExtraInfoByName(java.lang.String, java.lang.String)
     */
    @Override
    public String getExtraInfoByName(
        String name,
        String key
    )
        throws    ApiException2
    {
        return getByName(name).getExtraInfo(key);
    }

    /*
     * @see GardeZa.SortableList#getExtraInfoArray(int, java.lang.String)
     */
    @Override
    public String[] getExtraInfoArray(
        int    column,
        String key
    )
        throws  ApiException2
    {
        // The key argument is not used here; the whole extra info array of the column is returned.
        return get(column).getExtraInfoArray();
    }

    /*
     * @see GardeZa.SortableList#getExtraInfoArrayByName(java.lang.String)
     */
    @Override
    public String[] getExtraInfoArrayByName(
        String name)
        throws  ApiException2
    {
        return getByName(name).getExtraInfoArray();
    }

    /*
     * @see GardeZa.SortableList#compare
     */
    @Override
    public int compare (
        ProcedureColumnInfo o1,
        ProcedureColumnInfo o2
    )
    {
        // Zero is kept when either side is null, so a null entry sorts as equal to anything.
        int    result = 0;

        if (o1 != null && o2 != null)
        {
            // Ordering is by column name only, with String.compareTo, so it is case-sensitive and
            // columns with the same name compare equal.
            result = o1.getColumnName().compareTo(
                o2.getColumnName()
            );
        }

        return result;
    }

    /*
     * @see GardeZa.SortableList#extraFor
     */
    @Override
    protected String extraFor (
        ProcedureColumnInfo column,
        String        key
    )
    {
        String  result = null;

        // Keys are matched with StringUtil.namesEqual, so the comparison follows that helper's
        // rules rather than plain equals.
        if (StringUtil.namesEqual(
                "CatalogName",
                key))
        {
            result = column.getCatalogName();
        }
        else
        if (StringUtil.namesEqual(
                "SchemaName",
                key))
        {
            result = column.getSchemaName();
        }
        else
        if (StringUtil.namesEqual(
                "ProcedureName",
                key))
        {
            result = column.getProcedureName();
        }
        else
        if (StringUtil.namesEqual(
                "ColumnName",
                key))
        {
            result = column.getColumnName();
        }
        else
        {
            // Any key not listed above falls back to the procedure name rather than null, so an
            // unknown key still yields a value.
            result = column.getProcedureName();
        }

        return result;
    }

    /**
     * Returns the elements of this list as a simple array.
     *
     * @return Simple object array of elements.
     */
    public ProcedureColumnInfo[] buildIndex()
    {
        // The array is sized to the list, so the result has exactly size() elements in list order.
        return items.toArray(
            new ProcedureColumnInfo[items.size()]);
    }

    /*
     * @see GardeZa.SortableList#nameOf
     */
    @Override
    protected String nameOf(
        ProcedureColumnInfo column)
    {
        // This is the name that getByName looks up, so name lookups match on column name.
        return column.getColumnName();
    }

    /*
     * @see GardeZa.SortableList#checkIndex(int)
     */
    @Override
    protected void checkIndex(int column) throws ApiException2
    {
        // This method always throws; the size check only chooses whether the message can name the
        // procedure, taken from the first column.
        if (size() > 0)
        {
            // Every column in the list is taken to share one procedure, so column 0 stands for the
            // whole list.
            throw new ApiException2("SqlException",ErrorFactory2.format(
                "Invalid parameter index [{0}] for procedure '{1}'.",
                column, getProcedureName(0)));
        }

        throw new ApiException2("SqlException",ErrorFactory2.format(
            "Invalid parameter index [{0}].",
                column));
    }

    /*
     * @see GardeZa.SortableList#checkKey(java.lang.String)
     */
    @Override
    protected void checkKey(String key) throws ApiException2
    {
        // Like checkIndex, this always throws, naming the procedure only when at least one column
        // exists.
        if (size() > 0)
        {
            throw new ApiException2("SqlException",ErrorFactory2.format(
                "Invalid parameter name '{0}' for procedure '{1}'",
                new Object[] {
                    key, getProcedureName(0)
                }
            ));
        }

        throw new ApiException2("SqlException",ErrorFactory2.format(
            "Invalid parameter name '{0}'.",
                new Object[] { key }
        ));
    }

}
