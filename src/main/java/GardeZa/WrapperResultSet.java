package GardeZa;

import java.sql.Types;
import java.util.HashMap;

/**
 * Result set that wraps a {@link ResultCursor} and maps the columns of the
 * statement onto the columns of the cursor.
 */
class WrapperResultSet extends AbstractResultSet3 implements ByteSource
{
    /** The cursor that holds the rows of this result set. */
    protected ResultCursor cursor;

    /** Column descriptors, built once when the result set is created. */
    protected ColumnInfo[] columns;

    /**
     * Current row position; -1 until the cursor has moved to a row.
     */
    protected int position = -1;

    /**
     * When true, columns are looked up by their alternate name instead of
     * their primary name when constructing the column map.
     */
    private boolean latched;


  /**
   * Creates a new WrapperResultSet.
   *
   * @param src The {@link ResultCursor} that holds the data for this result set
   * @param stmt The parsed 'select' statement
   * @param conn The connection this result set belongs to
   */
  public WrapperResultSet(ResultCursor src,
      AbstractFieldNode stmt, AbstractCsvConnection conn)
      throws Exception
  {
    // Defaults to looking up columns by their primary name.
    this(src, stmt, conn, false);
  }


  /**
   * Creates a new WrapperResultSet.
   *
   * @param src The {@link ResultCursor} that holds the data for this result set
   * @param stmt The parsed 'select' statement
   * @param conn The connection this result set belongs to
   * @param latched Controls whether the result set uses the alternate column
   *  names when constructing the column map
   */
  public WrapperResultSet(ResultCursor src,
      AbstractFieldNode stmt, AbstractCsvConnection conn, boolean latched)
      throws Exception
  {
    super(stmt, conn, null);
    this.latched = latched;

    cursor = src;

    // The column map is built once here; later reads use the cached indexes in columns.
    buildColumnMap();
  }


  /** @see AbstractResultSet3#setListener */
  @Override
  public void setListener(Action2 listener)
  {
    cursor.setListener(listener);
  }


  /** @see AbstractResultSet3#getTypedObject */
  @Override
  public Object getTypedObject(int columnID)
      throws Exception
  {
    // -99 asks readColumn to use the column's own declared type instead of a requested one.
    return readColumn(columnID, -99);
  }


  /** @see AbstractResultSet3#getObjectWithScale */
  @Override
  public Object getObjectWithScale(int columnID, int scale)
      throws Exception
  {
    return readColumn(columnID, scale);
  }


  /**
   * Delegates to the underlying {@link ResultCursor}. The
   * WrapperResultSet's position is decremented when it succeeds.
   *
   * @return The result of the underlying cursor
   */
  @Override
  public boolean hasNext()
      throws Exception
  {
    try
    {
      boolean hasNext = cursor.hasNext();
      if (hasNext)
      {
        position--;
      }
      return hasNext;
    }
    catch (Exception ex)
    {
      throw new ApiException2("WrapperResultSet",
          ErrorUtil.getMessage(ex));
    }
  }


  /**
   * Delegates to the underlying {@link ResultCursor}. The
   * WrapperResultSet's position is incremented when it succeeds.
   *
   * @return The result of the underlying cursor
   */
  @Override
  public boolean isOpen()
      throws Exception
  {
    try
    {
      boolean isOpen = cursor.isOpen();
      if (isOpen)
      {
        position++;
      }
      return isOpen;
    }
    catch (Exception ex)
    {
      throw new ApiException2("WrapperResultSet",
          ErrorUtil.getMessage(ex));
    }
  }


  /**
   * Moves to the desired row number.
   *
   *
   * @param pLinePositionRowID The logical (not physical) row to move to
   *
   * @return True if the move succeeded, false otherwise
   */
  @Override
  public boolean moveTo(int pLinePositionRowID)
      throws Exception
  {
    try
    {
      boolean success = cursor.moveTo(pLinePositionRowID);
      if (success)
      {
        position = pLinePositionRowID;
      }
      return success;
    }
    catch (Exception ex)
    {
      throw new ApiException2("WrapperResultSet",
          ErrorUtil.getMessage(ex));
    }
  }


  /**
   * Closes the underlying {@link ResultCursor}.
   *
   * @see ResultCursor#close()
   */
  @Override
  public void close()
      throws Exception
  {
    try
    {
      cursor.close();
    }
    catch (Exception ex)
    {
      throw new ApiException2("WrapperResultSet",
          ErrorUtil.getMessage(ex));
    }
  }


  /**
   * Returns the WrapperResultSet's current position.
   */
  @Override
  public int getRowCount2()
      throws Exception
  {
    // Returns the tracked position, which is -1 until a move or an open check has changed it.
    return position;
  }


  @Override
  public int getColumnCount()
  {
    // -1 signals that there is no cursor to ask.
    if (this.cursor != null)
      return cursor.getColumnCount();
    else
      return -1;
  }


  @Override
  public boolean readFlag(int boolVal)
      throws Exception
  {
    if (cursor instanceof ByteSource)
      return ((ByteSource)cursor).readFlag(boolVal);
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "setIndexWithinPage" }));
  }


  @Override
  public void skip(int bytes)
      throws Exception
  {
    if (cursor instanceof ByteSource)
      ((ByteSource)cursor).skip(bytes);
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "setCacheSize" }));
  }


  @Override
  public int readInt()
      throws Exception
  {
    if (cursor instanceof ByteSource)
      return ((ByteSource)cursor).readInt();
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "getRowsInPage" }));
  }


  @Override
  public int readShort()
      throws Exception
  {
    if (cursor instanceof ByteSource)
      return ((ByteSource)cursor).readShort();
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "getCacheSize" }));
  }


  @Override
  public boolean isEndOfData()
      throws Exception
  {
    if (cursor instanceof ByteSource)
      return ((ByteSource)cursor).isEndOfData();
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "moveToFirstPage" }));
  }


  @Override
  public boolean hasMore()
      throws Exception
  {
    if (cursor instanceof ByteSource)
      return ((ByteSource)cursor).hasMore();
    else
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("The method '{0}' is not supported yet.",
           new Object[] { "nextPage" }));
  }


  @Override
  public boolean isClosed()
  {
    // A cursor that is not a ByteSource is never reported as closed.
    return ((cursor instanceof ByteSource) &&
        ((ByteSource)cursor).isClosed());
  }


  private Object readColumn(int columnID, int type)
      throws Exception
  {
    // Reading before any row has been reached is an error rather than returning null.
    if (position == -1)
    {
      throw new ApiException2("WrapperResultSet",
          ErrorFactory2.format
          ("You must iterate through the result set and " +
              "check for the next row before reading from it."));
    }

    NamedEntity stmtcol =
        statement.getColumns().get(columnID);
    CipherEngine4 prep = stmtcol.getFacade();


    // A statement column without a facade yields null instead of failing.
    if (prep == null || cursor == null || position == -1)
      return null;

    // An index of -1 means the column was not found in the cursor and must come from an expression
    // or literal.
    int rsCol = columns[columnID].getIndex();
    Object val = null;

    if (rsCol > -1)
    {
      try
      {
        //
        // If we are using dynamic typing, we must pull the dynamic type
        // for the Column
        //
        if (type == -99)
        {
          Column col = prep.getColumn();

          if (col != null)
          {
            // Reading with the declared type converts the raw cursor value to the column's data
            // type.
            val = cursor.getValueAt(rsCol, col.getDataType());
          }
          else
          {
            // No column type is known, so read the value as is
            val = cursor.getObject(rsCol);
          }
        }
        else
        {
          val = cursor.getValueAt(rsCol, type);
        }
      }
      catch (Exception ex)
      {
        throw new ApiException2("WrapperResultSet",
            ErrorUtil.getMessage(ex));
      }
    }
    else if (prep.formula != null && prep.isFormula)
    {
      // The column is an expression; evaluate it against the current row
      if (type == -99)
      {
        Column col = prep.getColumn();

        if (col != null)
        {
          type = col.getDataType();
        }
      }

      int declaredType;
      ScalarFunction func = prep.formula.getParameters();

      if (func != null)
      {
        declaredType = func.getReturnType();

        if (func instanceof FunctionBase)
        {
          FunctionBase bif = (FunctionBase)func;

          // A return type of -99 means the function returns the type of its column.
          if (bif.getReturnType() == -99)
          {
            Column col = prep.getColumn();
            if (col != null)
            {
              declaredType =
                  col.getDataType();
            }
          }
        }
      }
      else
      {
        // Without a function the expression result is treated as text.
        declaredType = Types.VARCHAR;
      }

      try
      {
          // The expression is evaluated against the cursor, so it sees the current row's values.
          val = prep.formula.transform(cursor);
      }
      catch (Exception ex) {
          throw new ApiException2("WrapperResultSet", ErrorUtil.getMessage(ex));
      }

      try {
          Column col = prep.getColumn();
          // Conversion happens only when a specific type was requested and differs from the
          // declared type, via the value's text form.
          if (type != -99 && type != declaredType) {
              String anotherValue = DataTypeConverter.defaultInstance.formatValue(val);
              int size = col.getSize();
              val = DataTypeConverter.defaultInstance
                  .convert(anotherValue, type, size);
          }
      } catch (Exception ex) {
        // For ignored types a failed conversion is logged as a warning and read as null; other
        // types rethrow.
        if (isIgnoredType(type))
        {
          if (this.options != null)
            this.options.logWarning(ErrorUtil.getMessage(ex),
                0);

          return null;
        }
        else
        {
          throw ex;
        }
      }
    }
    else if ((prep.constant != null) && prep.isConstant)
    {
      // The column is a literal; convert its text to the requested type
      String literal = prep.constant.getString((String) null);
      Column col = prep.getColumn();

      // A type of -99 falls back to the literal column's declared type.
      if (type == -99) {
          type = col.getDataType();
      }

      int size = col.getSize();
      val = this.scrollMode.convert(literal, type, size);
    }

    return val;
  }


  /**
   * Returns the maximum number of rows of the underlying cursor, or -1 if
   * the cursor does not provide one.
   */
  @Override
  public int getMaxRows()
  {
    if (cursor instanceof AbstractResultSet3)
      return ((AbstractResultSet3)cursor).getMaxRows();
    else
      return -1;
  }


  /**
   * Not implemented on a wrapper resultset
   */
  @Override
  public AbstractResultSet3 duplicate()
      throws Exception
  {
    // Callers receive null, not a copy.
    return null;
  }


  /**
   * The underlying statement may contain various table names/joins and/or
   * aliases which make it difficult to find the right column. Instead, we
   * build a simple map keyed off the *ColumnName* that returns the column index
   */
  protected void buildColumnMap() throws ApiException2
  {
      HashMap columnIndexMap = null;
    String name;
    String qual;
    String tbl;
    int i;
    // With qualified statements, cursor columns are keyed as "table.column" in lower case so they
    // match qualified statement names.
    boolean bQualify = this.statement.isQualified();

    if (this.cursor != null)
    {
      try
      {
          Column[] cols = this.cursor.getRows();

        if (cols != null && cols.length > 0)
        {
            columnIndexMap = new HashMap();
          i = 0;

            for (Column info : cols) {
            // Names are lower-cased so the lookups below are case-insensitive.
            name = info.getName().toLowerCase();

            if (bQualify) {
              // The internal table name takes precedence over the column's table and then the
              // statement's table.
              String internalTableName = info.getAttribute("InternalTableName");

              if (!StringUtil.isEmpty(internalTableName)) {
                tbl = internalTableName;
              } else {
                tbl = info.getTableName();

                if (StringUtil.isEmpty(tbl)) {
                  TableRef stmtTable = this.statement.getTable();

                  tbl = (stmtTable != null) ? stmtTable.getName() : null;
                }
              }

              if (!StringUtil.isEmpty(tbl)) {
                qual = tbl.toLowerCase() + "." + name;
              } else {
                qual = name;
              }

              // With duplicate names the first column wins, so a later same-named column is never
              // reached by name.
              if (!columnIndexMap.containsKey(qual)) {
                columnIndexMap.put(qual, i);
              }
            } else {
              if (!columnIndexMap.containsKey(name)) {
                columnIndexMap.put(name, i);
              }
            }

            i++;
          }
        }
      } catch (Exception ex) {
        throw new ApiException2("WrapperResultSet", ErrorUtil.getMessage(ex));
      }
    }

    TableRef stmtTable = this.statement.getTable();
    // One entry per statement column, in statement order, so columnID indexes both lists.
    this.columns = new ColumnInfo[this.statement.getColumns().size()];

    for (i = 0; i < this.statement.getColumns().size(); i++) {
      Object colIdx = null;

      NamedEntity col = this.statement.getColumns().get(i);
      CipherEngine4 prep = col.getFacade();

      tbl = null;

      if (prep != null && prep.getColumn() != null) {
        tbl = prep.getColumn().getAttribute("InternalTableName");
      }

      String displayName = col.getPrimaryName();

      if (columnIndexMap != null) {
        if (col instanceof TypedFunctionItem) {
          if (prep != null && prep.isFormula && prep.formula != null) {
            // Lifted expressions are evaluated per row, so they get no cursor index.
            colIdx = null;
          } else {
            // The latched flag chooses the alternate name over the primary name for the lookup.
            name = (this.latched) ? col.getAlternateName() : col.getPrimaryName();

            if (bQualify) {
              if (StringUtil.isEmpty(tbl)) {
                TableRef tblExpr = col.getParent();

                if (tblExpr == null) {
                  tblExpr = stmtTable;
                }

                if (tblExpr != null) {
                  String tableExt = tblExpr.getName();

                  if (!StringUtil.isEmpty(tableExt)) {
                    name = tableExt.toLowerCase() + "." + name;
                  }
                }
              } else {
                name = tbl.toLowerCase() + "." + name;
              }
            }

            if (name != null) {
              colIdx = columnIndexMap.get(name.toLowerCase());
            }
          }
        } else if (col instanceof NamedSymbolExpression) {
          name = col.getAlternateName();

          if (name != null) {
            colIdx = columnIndexMap.get(name.toLowerCase());
          }
        } else if (col instanceof FunctionSymbol) {
          if (prep != null && prep.formula != null && prep.formula.getParameters() != null
              && !prep.formula.getParameters().isDeterministic()) {
            // Non-deterministic functions get no index so they are evaluated on each read.
            colIdx = null;
          } else {
            name = col.getAlternateName();

            if (bQualify) {
              if (StringUtil.isEmpty(tbl)) {
                if (stmtTable != null) {
                  String tableExt = stmtTable.getName();

                  if (!StringUtil.isEmpty(tableExt)) {
                    name = tableExt.toLowerCase() + "." + name;
                  }
                }
              } else {
                name = tbl.toLowerCase() + "." + name;
              }
            }

            colIdx = columnIndexMap.get(name.toLowerCase());
          }
        } else if (col instanceof IdentityItem) {
          // Identity items are always looked up unqualified by their alternate name.
          colIdx = columnIndexMap.get(col.getAlternateName().toLowerCase());
        }
      }

      // Unmatched columns keep -1, which readColumn treats as not stored in the cursor.
      int map = -1;

      if (colIdx != null) {
        map = (Integer) colIdx;
      }

      this.columns[i] = new ColumnInfo(map, displayName);
    }
  }


        /**
         * Holds column info/cached lookup values for each output column.  These values
         * remain static as long as the underlying query structure does not change.
         */
        protected class ColumnInfo {
            /** @see #getIndex() */
            private final int index;

            /** @see #getName() */
            private final String name;


            /**
             * Constructs a new ColumnInfo object.
             *
             * @param index The index that this column resolves to
             * @param name Name of the column
             */
            public ColumnInfo(int index, String name) {
                this.index = index;
                this.name = name;
            }

            /** The index that this column resolves to */
            public int getIndex() {
                return this.index;
            }

            /** Name of the column */
            public String getName() {
                return this.name;
            }
        }
}
