package GardeZa;

/**
 * Result set wrapper that maps the selected expressions to columns.
 *
 */
class ColumnMapper extends WrapperResultSet {
  /**
   * Constructor.
   *
   * @param rs The resultset object.
   * @param expList Column name for each selected item.
   * @param delegator The delegator to handle dynamic method call.
   *
   * @exception Exception Exceptions raised during processing.
   */
  public ColumnMapper(ResultCursor rs, AbstractFieldNode expList,
                        AbstractCsvConnection delegator) throws Exception {
    super(rs, expList, delegator, true);
  }

   /**
     * Sets up column map based on the selected expressions list.
     *
     * @exception ApiException2 Exceptions raised during processing.
     */
    @Override
      protected void buildColumnMap() throws ApiException2
    {
        CloneableList exps = statement.getColumns();
        // There is one entry per selected item, in select-list order.
        columns = new ColumnInfo[exps.size()];
        int index = 0;
        for (int size = exps.size(); index < size; index++) {
            NamedEntity sc = (NamedEntity) exps.get(index);
            if (sc instanceof FunctionSymbol) {
                // function symbols get no column index.
                columns[index] = new ColumnInfo(-1, sc.getPrimaryName());
            }
            else {
                // Other items map to the column at their own position in the select list.
                columns[index] = new ColumnInfo(index, sc.getPrimaryName());
            }
        }
    }
}
