package GardeZa;

/**
 * Exposes parts of a parsed SQL statement to scripts as the item "_query": the statement text, its
 * columns, table, join, criteria, order, grouping, limit and offset, the selects of bulk inserts,
 * updates, upserts and deletes, and whether the query only asks for the schema. Setting a value
 * is ignored.
 */
class QueryItem implements FunctionProvider {
  private static String QUERY_KEY = "Query";
  private static String SELECT_COLUMNS_KEY = "SelectColumns";
  private static String TABLE_KEY = "Table";
  private static String IS_JOIN_KEY = "Isjoin";
  private static String JOIN_TABLE_KEY = "Jointable";
  private static String CRITERIA_KEY = "Criteria";
  private static String ORDER_BY_KEY = "Orderby";
  private static String GROUP_BY_KEY = "Groupby";
  private static String LIMIT_KEY = "Limit";
  private static String OFFSET_KEY = "Offset";
  private static String INSERT_SELECT_KEY = "Insertselect";
  private static String UPDATE_SELECT_KEY = "Updateselect";
  private static String UPSERT_SELECT_KEY = "Upsertselect";
  private static String DELETE_SELECT_KEY = "Deleteselect";
  private static String BULK_OPERATION_COLUMNS_KEY = "Bulkoperationcolumns";
  private static String TEMP_TABLE_COLUMNS_KEY = "Temptablecolumns";
  private static String IS_SCHEMA_ONLY_KEY = "Isschemaonly";
  private SqlText query;
  private ExecutionContext parameters;
  private int mode;

  public QueryItem(SqlText query, ExecutionContext parameters, int mode) {
    this.query = query;
    this.parameters = parameters;
    this.mode = mode;
  }

  @Override
  public String getName() {
    return "_query";
  }

  /**
   * Any failure while resolving a value is rethrown as an ApiException2 carrying the exception's
   * message.
   */
  @Override
  public String get(String name) throws ApiException2 {
    try {
      return resolveValue(name);
    } catch (Exception ex) {
      throw new ApiException2("QueryItem", ErrorUtil.getMessage(ex));
    }
  }

  /** The values are read from the statement; setting one is ignored. */
  @Override
  public void put(String name, String value) throws ApiException2 {
  }

  @Override
  public String[] keys() {
    return new String[] {
        QUERY_KEY
        ,SELECT_COLUMNS_KEY
        ,TABLE_KEY
        ,IS_JOIN_KEY
        ,JOIN_TABLE_KEY
        ,CRITERIA_KEY
        ,ORDER_BY_KEY
        ,GROUP_BY_KEY
        ,LIMIT_KEY
        ,OFFSET_KEY
        ,INSERT_SELECT_KEY
        ,UPDATE_SELECT_KEY
        ,UPSERT_SELECT_KEY
        ,DELETE_SELECT_KEY
        ,BULK_OPERATION_COLUMNS_KEY
        ,TEMP_TABLE_COLUMNS_KEY
        ,IS_SCHEMA_ONLY_KEY};
  }

  /**
   * Unknown names, and names that do not apply to this statement type, yield "".
   */
  private String resolveValue(String name) throws Exception {
    DialectFactory formatter = DialectFactory.create();
    AbstractFieldNode parsed = query.getBuffer();
    String value = "";
    if (parsed != null) {
      if (StringUtil.equalsName(QUERY_KEY, name)) {

        value = query.getSql();

      } else if (StringUtil.equalsName(SELECT_COLUMNS_KEY, name)) {

        value = formatter.formatColumns(parsed.getFieldList());

      } else if (StringUtil.equalsName(TABLE_KEY, name)) {

        value = formatter.formatName(query.getTable());

      } else if (StringUtil.equalsName(IS_JOIN_KEY, name)) {

        value = query.getTable().getRowSource() != null ? "True" : "False";

      } else if (StringUtil.equalsName(JOIN_TABLE_KEY, name)) {

        JoinRef join = query.getTable().getRowSource();
        if (join != null && join.getTable() != null) {
          value = formatter.formatName(join.getTable());
        }

      } else if (StringUtil.equalsName(CRITERIA_KEY, name)) {

        value = formatter.formatCondition(query.getWhere());

      } else if (StringUtil.equalsName(ORDER_BY_KEY, name)) {

        if (query.getOrderBy() != null) {
          value = formatter.formatOrderItems(query.getOrderBy());
        }

      } else if (StringUtil.equalsName(GROUP_BY_KEY, name)) {

        if (query.getGroupBy() != null) {
          value = formatter.formatNodes((CloneableList) query.getGroupBy());
        }

      } else if (StringUtil.equalsName(LIMIT_KEY, name)) {

        if (parsed instanceof AbstractRowSource && ((AbstractRowSource) parsed).getLimitExpr() != null) {
          value = formatter.formatNode(((AbstractRowSource) parsed).getLimitExpr());
        }

      } else if (StringUtil.equalsName(OFFSET_KEY, name)) {

        if (parsed instanceof AbstractRowSource && ((AbstractRowSource) parsed).getOffsetExpr() != null) {
          value = formatter.formatNode(((AbstractRowSource) parsed).getOffsetExpr());
        }

      } else if (StringUtil.equalsName(INSERT_SELECT_KEY, name)) {

        if (parsed instanceof InsertCommand && ((InsertCommand) parsed).getSelect() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(UPDATE_SELECT_KEY, name)) {

        if (parsed instanceof UpdateQuery && ((UpdateQuery) parsed).getWhereSubquery() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(UPSERT_SELECT_KEY, name)) {

        if (parsed instanceof UpsertQuery && ((UpsertQuery) parsed).getSelect() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(DELETE_SELECT_KEY, name)) {

        if (parsed instanceof DeleteStatement && ((DeleteStatement) parsed).getWhereSubquery() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(BULK_OPERATION_COLUMNS_KEY, name)) {

        // DELETE takes its columns from its subquery; the other statement types use the
        // statement's own columns.
        if (parsed instanceof InsertCommand && ((InsertCommand) parsed).getSelect() != null) {
          value = formatter.formatColumns(parsed.getFieldList());
        } else if (parsed instanceof UpdateQuery && ((UpdateQuery) parsed).getWhereSubquery() != null) {
          value = formatter.formatColumns(parsed.getFieldList());
        } else if (parsed instanceof UpsertQuery && ((UpsertQuery) parsed).getSelect() != null) {
          value = formatter.formatColumns(parsed.getFieldList());
        } else if (parsed instanceof DeleteStatement && ((DeleteStatement) parsed).getWhereSubquery() != null) {
          value = formatter.formatColumns(((DeleteStatement) parsed).getWhereSubquery().getFieldList());
        }

      } else if (StringUtil.equalsName(TEMP_TABLE_COLUMNS_KEY, name)) {

        if (parsed instanceof InsertCommand && ((InsertCommand) parsed).getSelect() != null) {
          value = formatter.formatColumns(((InsertCommand) parsed).getSelect().getFieldList());
        } else if (parsed instanceof DeleteStatement && ((DeleteStatement) parsed).getWhereSubquery() != null) {
          value = formatter.formatColumns(((DeleteStatement) parsed).getWhereSubquery().getFieldList());
        } else if (parsed instanceof UpdateQuery && ((UpdateQuery) parsed).getWhereSubquery() != null) {
          value = formatter.formatColumns(((UpdateQuery) parsed).getWhereSubquery().getFieldList());
        } else if (parsed instanceof UpsertQuery && ((UpsertQuery) parsed).getSelect() != null) {
          value = formatter.formatColumns(((UpsertQuery) parsed).getSelect().getFieldList());
        }

      } else if (StringUtil.equalsName(IS_SCHEMA_ONLY_KEY, name)) {

        // Only mode 2 counts as schema-only.
        value = mode == 2 ? "True" : "False";

      }
    }

    return value;
  }
}
