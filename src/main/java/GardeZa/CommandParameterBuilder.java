/*
 * Turns a parsed statement and its execution parameters into a key-to-string table of values for
 * the provider. buildParameters takes one of two paths. For procedure-style calls, valuesByIndex
 * pairs each supplied parameter with the routine's input columns by position. For other
 * statements, addParameters walks the assigned fields and then the WHERE tree, addColumnValue
 * converts each value to its column's type, and putValue stores it. The statement, the per-table
 * column metadata and the mapped-name counter are kept in fields between these calls, so one
 * instance serves one build at a time.
 */
package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds the table of parameter values for a parsed statement.
 *
 */
public class CommandParameterBuilder {
  private AbstractCsvConnection config;
  private ParsedStatement statement;
  /**
   * Numbers the generated "mappedname" keys, so within one build they run mappedname1, mappedname2
   * and so on.
   */
  private int mappedCounter;
  private Hashtable <String, Object> parameters = new Hashtable<String, Object>();
  /**
   * Column metadata keyed by table name; addColumnValue reads each column's SQL type and size from
   * it.
   */
  private Hashtable <String, ColumnMetaDataList> columnMetadata = new Hashtable<String, ColumnMetaDataList>();

  public CommandParameterBuilder(AbstractCsvConnection config) {
    this.config = config;
  }

  public Hashtable buildParameters(ParsedStatement statement, int provType,
                                   ExecutionContext params) throws Exception {
    this.statement = statement;
    // Both resets are needed because one builder may build several statements; without them, keys
    // and counter values would carry over from the previous build.
    mappedCounter = 1;
    parameters = new Hashtable <String, Object>();

    // Statement kind code passed to addParameters: 1 for insert or upsert, 2 for update, 3 for
    // delete, 4 for get-deleted. Any other kind keeps 0, which makes addParameters skip the field
    // list and add only WHERE values.
    int c = 0;

    // For provider type 4 or an executable statement, just copy from the parameters by position.
    if (provType == 4 || this.statement.isExecutable()) {
      // The positional table replaces the empty one, and the column metadata is not loaded on this
      // path.
      parameters = valuesByIndex(params);
    } else {
      if (this.statement.getBuffer() != null) {
        try {

          // Loaded before any value is converted, since addColumnValue looks up column types here;
          // if the lookup throws, the table keeps what an earlier call loaded.
          this.columnMetadata = config.getReferencedColumns(this.statement.getBuffer());
        } catch (Exception ex) {

        }
      }

      // An unparsed statement cannot supply values, so it is rejected before any parameter is
      // read.
      if (DialectKind.UNPARSED == this.statement.isClosed()) {
        throw ErrorFactory
          .create("ConnectionException", "Invalid statement for the command type specified.", new Object[0]);
      } else if (DialectKind.UPDATE == this.statement.isClosed()) {
        c = 2;
      } else if (DialectKind.INSERT == this.statement.isClosed()
                 || DialectKind.UPSERT == this.statement.isClosed()) {
        c = 1;
      } else if (DialectKind.DELETE == this.statement.isClosed()) {
        c = 3;
      } else if (DialectKind.GETDELETED == this.statement.isClosed()) {
        c = 4;
      }

      if (this.statement.getBuffer() != null) {
        addParameters(parameters, this.statement.getBuffer(), params, c);
      }
    }

    return parameters;
  }

  /**
   * Adds SET or VALUES fields first, with replace on so that repeats become lists, then the WHERE
   * comparisons with replace off so that a later value overwrites an earlier one.
   */
  private void addParameters(Hashtable h, AbstractFieldNode stmt, ExecutionContext p, int c)
                                                                                            throws Exception {
    boolean hasInputQuery = stmt instanceof InsertCommand
                            && ((InsertCommand) stmt).getSourceQuery() != null;

    boolean hasPredicateQuery = stmt instanceof UpdateQuery
                                && ((UpdateQuery) stmt).getWhereSubquery() != null;

    boolean hasDeletePredicateQuery = stmt instanceof DeleteStatement
                                      && ((DeleteStatement) stmt).getWhereSubquery() != null;

    // A statement whose values come from a subquery (INSERT with a source query, or UPDATE or
    // DELETE with a subquery filter) adds no parameters at all, not even WHERE values.
    if (hasInputQuery || hasPredicateQuery || hasDeletePredicateQuery) {
      return;
    }

    // Add insert fields.
    if (stmt.getFieldList() != null && c != 0) {
      // Fetched lazily on the first field and reused for the rest, so the filtered-column lookup
      // runs once per update statement.
      ColumnMetaDataList metaData = null;
      for (NamedEntity field : stmt.getFieldList()) {

        // Ensure read-only columns are not modified in update statements
        if (2 == c
            && !CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.FlexibleSchema, false)) {
          // Only updates are checked, and only when FlexibleSchema is off; insert fields are added
          // without this check.
          if (metaData == null) {
            TableRef tbl = stmt.getFieldSpec();

            metaData = config.getFilteredColumns(tbl.getCatalog(), tbl.getSchema(),
                                                 tbl.getName(), false, true);
          }

          // Runs before the value is added, so a rejected column stops the build by throwing.
          checkColumnWritable(config, field, metaData);
        }

        // Only typed column items carry values; passing null as the value makes addColumnValue use
        // the item's own assigned expression.
        if (field instanceof TypedFunctionItem) {
          addColumnValue(h, (TypedFunctionItem) field, null, p, true);
        }
      }
    }

    // Add where fields.
    if (stmt.getFilter() != null) {
      addExpressionParameters(h, stmt.getFilter(), p);
    }
  }

  /**
   * Recurses through NOT and through both sides of AND/OR. A comparison adds a value only when its
   * left side is a column, so "5 = col" adds nothing.
   */
  private void addExpressionParameters(Hashtable h, AbstractItem expr, ExecutionContext p)
                                                                                          throws Exception {
    if (expr instanceof NegatedCondition) {
      addExpressionParameters(h, ((NegatedCondition) expr).getInner(), p);
    } else if (expr instanceof ComparisonExpression) {
      if (((ComparisonExpression) expr).getLeft() instanceof TypedFunctionItem) {
        addColumnValue(h, (TypedFunctionItem) ((ComparisonExpression) expr).getLeft(),
                       ((ComparisonExpression) expr).getRight(), p, false);
      }
    } else if (expr instanceof LogicalExpression) {
      addExpressionParameters(h, ((LogicalExpression) expr).getLeft(), p);
      addExpressionParameters(h, ((LogicalExpression) expr).getRight(), p);
    }
  } // addExpressionParameters(Hashtable, AbstractItem, ExecutionContext)

  private void addColumnValue(Hashtable prov, TypedFunctionItem col, AbstractItem val,
                              ExecutionContext p, boolean overwriteExistingValue) throws Exception {

    // The lower-cased table name is both the default metadata key and the table name passed to
    // getFilteredColumns.
    String table = statement.getBuffer().getDisplayName().toLowerCase();
    String name = col.getName();
    if (val == null) {
      val = col.getOuter();
    }

    // Key under which the value is stored. With UseInternalName on, it becomes the column's
    // internal name when the metadata lists the column; "price#1", for example, is looked up as
    // "price". An empty or missing internal name falls back to the original name.
    String prov_key = name;
    if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.UseInternalName)) {
      ColumnMetaDataList msc = config.getFilteredColumns(null, null, table, false, true);
      String alias = stripHashSuffix(name);
      if (msc.containsColumn(alias)) {
        prov_key = msc.getExtraInfoByName(alias, "internalcolumnname");
      }
      if (prov_key == null || prov_key.length() <= 0) {
        prov_key = name;
      }
    }

    // The secondary formatter writes values out; the primary converter first parses strings into
    // the column type.
    DataTypeConverter format = config.getSecondaryFormatter();
    DataTypeConverter innerFormat = config.getPrimaryFormatter();

    ColumnMetaDataList msc = null;
    // A column qualified by a table uses that table's metadata. A column missing from the metadata
    // defaults to VARCHAR of size 2000, which leaves string values unconverted.
    if (col.getParent() != null) {
      msc = columnMetadata.get(col.getParent().getName());
    } else {
      msc = columnMetadata.get(table);
    }

    Column typeDefC = new Column(col.getName(), Types.VARCHAR, 2000);
    if (msc != null && msc.containsColumn(col.getName())) {
      typeDefC = msc.getColumn(col.getName());
    }

    // Set column parameter values.
    if (SourceUtil.isParameter(val)) {
      // Bound parameter: its value is looked up by name in the execution context, and a missing or
      // null value adds nothing.
      ParameterDeclaration p2 = findValue(p, ((CellReference) val).getName());

      if (p2 != null && p2.getValue() != null) {
        // The check uses the column name, not prov_key, so a value already stored under that name
        // blocks this one.
        if (!prov.containsKey(name)) {
          Object oldVal = p2.getValue();
          String newVal = null;

          // Strings bound to decimal, double, float, timestamp or date columns are parsed and
          // reformatted. Other strings pass through as they are, and non-string values are only
          // formatted.
          if (oldVal instanceof String) {
            if (Types.DECIMAL == typeDefC.getSqlType()
                || Types.DOUBLE == typeDefC.getSqlType()
                || Types.FLOAT == typeDefC.getSqlType()
                || Types.TIMESTAMP == typeDefC.getSqlType()
                || Types.DATE == typeDefC.getSqlType()) {
              newVal = format.formatValue(innerFormat.convert(((String) oldVal), typeDefC.getSqlType(), typeDefC.getColumnSize()));
            } else {
              newVal = (String) oldVal;
            }
          } else {
            newVal = format.formatValue(p2.getValue());
          }

          if (newVal != null) {
            putValue(prov, prov_key, newVal, overwriteExistingValue);
          }
        }
      }
    } else if (val instanceof ArrayExpression) {
      // Builds a parenthesised list. For example, literal items 'a' and O'Neil become
      // "('a','O''Neil')": strings and date-times are quoted with inner quotes doubled, and other
      // types are appended bare.
      StringBuilder inputValue = new StringBuilder();
      // Go through each value in the array.
      for (AbstractItem v2 : ((ArrayExpression) val).getItems()) {
        if (inputValue.length() > 0) {
          inputValue.append(",");
        }

        // A parameter item whose value is missing keeps UNKNOWN and an empty string, so it is
        // appended as empty unquoted text.
        DataType type = DataType.UNKNOWN;
        String inValue = "";
        if(SourceUtil.isParameter(v2)){
          ParameterDeclaration p2 = findValue(p, ((CellReference) v2).getName());

          if (p2 != null && p2.getValue() != null) {
            if (!prov.containsKey(name)) {
              // The column's SQL type, not the bound value, decides below whether this item is
              // quoted.
              type = EnvironmentUtils.toDataType(typeDefC.getSqlType());
              Object oldVal = p2.getValue();

              if (oldVal instanceof String) {
                // Change the string representation of the value to match the column type.
                if (Types.DECIMAL == typeDefC.getSqlType()
                    || Types.DOUBLE == typeDefC.getSqlType()
                    || Types.FLOAT == typeDefC.getSqlType()
                    || Types.TIMESTAMP == typeDefC.getSqlType()
                    || Types.DATE == typeDefC.getSqlType()) {
                  inValue = format.formatValue(innerFormat.convert(((String) oldVal), typeDefC.getSqlType(), typeDefC.getColumnSize()));
                } else {
                  inValue = (String) oldVal;
                }
              } else {
                inValue = format.formatValue(oldVal);
              }
            }
          }
          
        } else {
          // A literal item supplies its own data type and text; an empty string stands in for
          // missing text.
          TypedValue valType = v2.getType();
          type = valType.getDataType();
          inValue = valType.getString("");

          // Numbers are converted for the column type and formatted again.
          if (DataType.NUMBER == type) {
            inValue = format.formatValue(
              DataTypeConverter.defaultInstance.convert(inValue, typeDefC.getSqlType(), typeDefC.getColumnSize()));
          }
        }

        // Within the parentheses, put the values formatted exactly as SQL values...
        if (type == DataType.STRING || type == DataType.DATETIME) {
          inputValue.append("'").append(inValue.replace("'", "''")).append("'");
        } else {
          inputValue.append(inValue);
        }
      }

      // The parentheses are added after the loop, so an empty array yields "()".
      inputValue.insert(0, "(");
      inputValue.append(")");

      putValue(prov, prov_key, inputValue.toString(), overwriteExistingValue);

    } else if (val instanceof CellReference) {
      // A literal NULL adds no entry, so the column is left out of the table rather than stored as
      // null.
      TypedValue type = val == null ? null : val.getType();

      if (type == null || type.getDataType() == DataType.NULL) {
        // do nothing.
      } else {
        String newVal = null;

        // Numeric literals for decimal, double or float columns go through the default converter,
        // and other literals through the primary one. Literals for text and other columns keep
        // their own string.
        if (Types.DECIMAL == typeDefC.getSqlType() || Types.DOUBLE == typeDefC.getSqlType()
            || Types.FLOAT == typeDefC.getSqlType()) {
          if (type.getDataType() == DataType.NUMBER) {
            newVal = format.formatValue(DataTypeConverter.defaultInstance
                  .convert(type.getString((String) null), typeDefC.getSqlType(), typeDefC.getColumnSize()));
          } else {
            newVal = format.formatValue(innerFormat.convert(type.getString((String) null),
                                                            typeDefC.getSqlType(), typeDefC.getColumnSize()));
          }
        } else if (Types.TIMESTAMP == typeDefC.getSqlType() || Types.DATE == typeDefC.getSqlType()) {
          newVal = format.formatValue(innerFormat.convert(type.getString((String) null),
                                                          typeDefC.getSqlType(), typeDefC.getColumnSize()));
        } else {
          newVal = type.getString((String) null);
        }

        if (newVal != null) {
          putValue(prov, prov_key, newVal, overwriteExistingValue);
        }
      }
    }
  }

  /**
   * Throws when the field is not a column of the table, or when it is auto-increment and
   * allowreadonlycolumnsinupdate is not set.
   */
  private static void checkColumnWritable(AbstractCsvConnection config, NamedEntity f,
                                          ColumnMetaDataList cols) throws Exception {
    if (!cols.containsColumn(f.getName())) {
      throw ErrorFactory.create("ColumnDoesNotExistException",
                         "The column [{0}] does not exist", new Object[]{f
                         .getName()});
    }

    if (!config.getBooleanProperty("allowreadonlycolumnsinupdate", false)
        && cols.isAutoIncrement(f.getName())) {
      throw ErrorFactory.create("ReadOnlyException",
    		  "Column [{0}] could not be updated. This column is read-only.", new Object[]{f
                         .getName()});
    }
  }

  private static ParameterDeclaration findValue(ExecutionContext p, String name) {
    return EnvironmentUtils.findParameter(p, name);
  }

  /**
   * Cuts a name at its first '#', so "amount#2" gives "amount". When nothing precedes the '#', as
   * in "#2", the name with '#' replaced by '_' is used instead.
   */
  private static String stripHashSuffix(String field) {
    if (field.contains("#")) {
      String alias = field.substring(0, field.indexOf('#'));

      if (StringUtil.isEmpty(alias)) {
        alias = StringUtil.replace(field, "#", "_");
      }

      return alias;
    }

    return field;
  } // stripHashSuffix(String field)

  /**
   * The table reference comes from the listener for SP statements and from the statement's field
   * spec otherwise.
   */
  private Hashtable valuesByIndex(ExecutionContext params) {
    Hashtable prov = new Hashtable();
    DataTypeConverter format = config.getSecondaryFormatter();
    DataTypeConverter innerFormat = config.getPrimaryFormatter();
    TableRef t = statement.isClosed() == DialectKind.SP ? new TableRef(statement.getListener())
        : statement.getBuffer().getFieldSpec();

    ProcedureColumnInfo[] cols = new ProcedureColumnInfo[0];
    ArrayList paramCols = new ArrayList();
    try {
      // If the lookup throws, no column types are known and each value defaults to VARCHAR of
      // length 255.
      cols = config.queryTriggers(t.getCatalog(), t.getSchema(), t.getName());
    } catch (Exception ex) {
      // do nothing.
    }
    // Only parameter types 1 and 2 are kept, in the order queryTriggers returns them, so paramCols
    // index i lines up with the i-th supplied value.
    for (ProcedureColumnInfo mcol : cols) {
      if (1 == mcol.getParameterType()
          || 2 == mcol.getParameterType()) {
        paramCols.add(mcol);
      }
    }

    for (int i = 0; params != null && i < params.size(); i++) {
      ParameterDeclaration p = params.get(i);
      int type = Types.VARCHAR;
      int len = 255;
      if (i < paramCols.size()) {
        type = ((ProcedureColumnInfo) paramCols.get(i)).getSqlType();
        len = ((ProcedureColumnInfo) paramCols.get(i)).getLength();
      }
      // A parameter without a name or without a value is skipped entirely.
      if (p.getName() != null && p.getValue() != null) {
        Object oldVal = p.getValue();
        String newVal = oldVal.toString();

        if (oldVal instanceof String) {
          if (Types.DECIMAL == type || Types.DOUBLE == type
              || Types.FLOAT == type || Types.TIMESTAMP == type) {
            // A conversion failure keeps the plain string value set above.
            try {
              newVal = format.formatValue(innerFormat.convert(((String) oldVal),
                                                              type, len));
            } catch (Exception ex) {
              // do nothing.
            }
          } else {
            newVal = (String) oldVal;
          }
        } else {
          newVal = format.formatValue(p.getValue());
        }

        // A value set by its position (named by its index) is the procedure's input there.
        String name = p.getName();
        // A purely numeric name is treated as a 1-based position. With three input columns, for
        // example, the name "2" is stored under the second column's name, while "7" keeps the
        // digits as its key.
        if (name.matches("[0-9]+") && Integer.parseInt(name) <= paramCols.size())
          name = ((ProcedureColumnInfo) paramCols.get(Integer.parseInt(name) - 1)).getColumnName();
        prov.put(name, newVal);
      }
    }

    return prov;
  }

  private void putValue(Hashtable prov, String key, String value, boolean replace) {
    // Hash suffixes are stripped from keys unless FlexibleSchema is on.
    key = CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.FlexibleSchema) ? key : stripHashSuffix(key);

    // With UseMappedInput, each call stores the real key under "map:mappednameN" and the value
    // under "mappednameN". Every key is therefore new, and duplicates never become lists.
    if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.UseMappedInput)) {
      prov.put("map:mappedname" + mappedCounter, key);
      key = "mappedname" + mappedCounter++;
    }

    // A "where" value is a single entry.
    // For updates and inserts, duplicate entries are collected in a list.
    if (!prov.containsKey(key) || !replace) {
      prov.put(key, value);
    } else {
      // With replace on, a second value under the same key turns the entry into a list: "1" then
      // "2" gives ["1","2"], and further values are appended to it.
      Object curVal = prov.get(key);
      if (curVal instanceof List) {
        ((List) curVal).add(value);
      } else {
        String oldVal = (String) curVal;
        prov.remove(key);

        List vals = new ArrayList();
        vals.add(oldVal);
        vals.add(value);

        prov.put(key, vals);
      }
    }
  }
}
