/*
 * Exposes parts of one parsed SQL statement as named string properties. getProperty passes a tag
 * to resolveValue, which takes the matching piece from the statement's parsed form and renders it
 * through a fresh SqlBuilder. Tags are matched with StringUtil.equalsName against the same keys
 * getPropertyNames returns. A tag that matches none, or a statement with no parsed form, yields
 * "". setProperty accepts writes but discards them, and any exception while resolving is rethrown
 * as a FunctionException carrying the original message.
 */
package LanneTro;

public class AdoQueryItem implements CipherSpecBase {
  /**
   * Tag names matched by resolveValue; getPropertyNames lists them in the same order as the
   * branches there.
   */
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
  private static String NULL_UPDATES_KEY = "Nullupdates";
  private static String IS_SCHEMA_ONLY_KEY = "Isschemaonly";
  /**
   * Statement whose SQL text answers Query and whose parsed form answers every other tag.
   */
  private SqlStatement source;
  private ParameterList context;
  /**
   * Only the value 2 matters here: it makes Isschemaonly read "True", and every other value gives
   * "False".
   */
  private int mode;

  public AdoQueryItem(SqlStatement source, ParameterList context, int mode) {
    this.source = source;
    this.context = context;
    this.mode = mode;
  }

  /**
   * Wraps any failure from resolveValue, checked or not, in a FunctionException tagged
   * "ADOQueryItem", so callers see one exception type.
   */
  @Override
  public String getProperty(String tag) throws FunctionException {
    try {
      return resolveValue(tag);
    } catch (Exception ex) {
      throw new FunctionException("ADOQueryItem", ServiceException.messageOf(ex));
    }
  }

  /**
   * Properties are read-only: tag and value are discarded and "" is returned without error.
   */
  @Override
  public String setProperty(String tag, String object) throws FunctionException {
    return "";
  }

  @Override
  public String[] getPropertyNames() {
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
        ,NULL_UPDATES_KEY
        ,IS_SCHEMA_ONLY_KEY};
  }

  @Override
  public String getName() {
    return "_query";
  }

  /**
   * Builds a new SqlBuilder per call, so no formatting state carries over between tags; each
   * branch leaves value as "" when the statement lacks the part it needs.
   */
  private String resolveValue(String tag) throws Exception {
    SqlBuilder formatter = SqlBuilder.newBuilder();
    AbstractStatement parsed = source.getParsed();
    String value = "";
    // Without a parsed form no tag is answered, so even Query yields "" here.
    if (parsed != null) {
      if (StringUtil.equalsName(QUERY_KEY, tag)) {

        if (source != null) {
          value = source.getSql();
        }

      } else if (StringUtil.equalsName(SELECT_COLUMNS_KEY, tag)) {

        value = formatter.formatColumns(parsed.getColumns());

      } else if (StringUtil.equalsName(TABLE_KEY, tag)) {

        value = formatter.formatName(parsed.getFromItem());

      } else if (StringUtil.equalsName(IS_JOIN_KEY, tag)) {

        // "True" exactly when the FROM item reports hasFunction().
        value = parsed.getFromItem().hasFunction() ? "True" : "False";

      } else if (StringUtil.equalsName(JOIN_TABLE_KEY, tag)) {

        // Both hasFunction() and a non-null function are required; the join table is that
        // function's column, formatted as a name.
        SqlIdentifier fromItem = parsed.getFromItem();
        if (fromItem.hasFunction() && fromItem.getFunction() != null) {
          value = formatter.formatName(fromItem.getFunction().getColumn());
        }

      } else if (StringUtil.equalsName(CRITERIA_KEY, tag)) {

        value = formatter.formatCondition(parsed.getWhere());

      } else if (StringUtil.equalsName(ORDER_BY_KEY, tag)) {

        if (parsed instanceof GroupedQuery) {
          value = formatter
                  .formatOrderBy( ( (GroupedQuery) parsed).getOrderBy());
        }


      } else if (StringUtil.equalsName(GROUP_BY_KEY, tag)) {

        // As with ORDER BY, a statement that is not a GroupedQuery yields "".
        if (parsed instanceof GroupedQuery) {
          value = formatter.formatGroupBy( ( (GroupedQuery) parsed).getGroupColumns());
        }

      } else if (StringUtil.equalsName(LIMIT_KEY, tag)) {

        // Limit text comes from the select query's source filter; statements that are not
        // AbstractSelectQuery give "".
        if (parsed instanceof AbstractSelectQuery) {
          value = formatter.formatLimit( ( (AbstractSelectQuery) parsed).
                                        getSourceFilter());
        }


      } else if (StringUtil.equalsName(OFFSET_KEY, tag)) {

        // Offset is rendered from the sort filter, passed through formatLimit just as Limit
        // renders the source filter.
        if (parsed instanceof AbstractSelectQuery) {
          value = formatter.formatLimit( ( (AbstractSelectQuery) parsed).
                                         getSortFilter());
        }

      } else if (StringUtil.equalsName(INSERT_SELECT_KEY, tag)) {

        // Each of the four select tags renders the whole statement, but only for the matching
        // statement kind with its select source present, or for Delete its exists clause; e.g.
        // Insertselect on an InsertStatement2 without a select yields "".
        if (parsed instanceof InsertStatement2 && ( (InsertStatement2) parsed).getSelect() != null) {
          value = formatter.formatStatement(parsed);
        }


      } else if (StringUtil.equalsName(UPDATE_SELECT_KEY, tag)) {

        if (parsed instanceof UpdateStatement && ( (UpdateStatement) parsed).getSelectSource() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(UPSERT_SELECT_KEY, tag)) {

        if (parsed instanceof UpsertQuery && ( (UpsertQuery) parsed).getSelect() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(DELETE_SELECT_KEY, tag)) {

        if (parsed instanceof DeleteStatement && ( (DeleteStatement) parsed).getExistsClause() != null) {
          value = formatter.formatStatement(parsed);
        }

      } else if (StringUtil.equalsName(BULK_OPERATION_COLUMNS_KEY, tag)) {

        // Bulkoperationcolumns lists the statement's own columns for insert, update and upsert
        // that have a select source, but the exists clause's columns for delete; Temptablecolumns
        // below lists the inner source's columns for all four kinds.
        if (parsed instanceof InsertStatement2 && ( (InsertStatement2) parsed).getSelect() != null) {
          value = formatter.formatColumns(parsed.getColumns());
        } else if (parsed instanceof UpdateStatement && ( (UpdateStatement) parsed).getSelectSource() != null) {
          value = formatter.formatColumns(parsed.getColumns());
        } else if (parsed instanceof UpsertQuery && ( (UpsertQuery) parsed).getSelect() != null) {
          value = formatter.formatColumns(parsed.getColumns());
        } else if (parsed instanceof DeleteStatement && ( (DeleteStatement) parsed).getExistsClause() != null) {
          value = formatter
                  .formatColumns(( ( (DeleteStatement) parsed).getExistsClause()).getColumns());
        }

      } else if (StringUtil.equalsName(TEMP_TABLE_COLUMNS_KEY, tag)) {

        if (parsed instanceof InsertStatement2 && ( (InsertStatement2) parsed).getSelect() != null) {
          value = formatter
                  .formatColumns( ( (InsertStatement2) parsed).getSelect().
                                 getColumns());
        } else if (parsed instanceof DeleteStatement && ( (DeleteStatement) parsed).getExistsClause() != null) {
          value = formatter
                  .formatColumns(( ( (DeleteStatement) parsed).getExistsClause()).getColumns());
        } else if (parsed instanceof UpdateStatement && ( (UpdateStatement) parsed).getSelectSource() != null) {
          value = formatter
                  .formatColumns( ( (UpdateStatement) parsed).getSelectSource().getColumns());
        } else if (parsed instanceof UpsertQuery && ( (UpsertQuery) parsed).getSelect() != null) {
          value = formatter
                  .formatColumns( ( (UpsertQuery) parsed).getSelect().getColumns());
        }


      } else if (StringUtil.equalsName(NULL_UPDATES_KEY, tag)) {

        // A new NullUpdateFormatter renders this value from the whole parsed statement, whatever
        // its kind.
        NullUpdateFormatter nullFormatter = new NullUpdateFormatter();
        value = nullFormatter.format(parsed);

      } else if (StringUtil.equalsName(IS_SCHEMA_ONLY_KEY, tag)) {

        value = mode == 2 ? "True" : "False";

      }
    }

    return value;
  }
}
