/*
 * Adapts the generic dialect to SQLite through the org.sqlite.JDBC driver. Statements are rendered
 * by buildCreateTableSql, which can rewrite DATEPART calls in the select list to strftime. It also
 * turns a lone INTEGER primary-key identity column into PRIMARY KEY AUTOINCREMENT and runs
 * AutoIncrementRewriter over the tree before DialectFactory produces the SQL. adaptValue and
 * mapType share the same type codes, so boolean literals and parameters both end up as 1 or 0.
 * Identifiers are quoted with square brackets unless the name calls for double quotes.
 */
package GardeZa;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

class SqliteDialect extends DatabaseDialect {
    /**
     * One static instance is shared by all dialect objects and handed out by getHelper.
     */
    private static final SqlTranslator typeSystem = new DefaultTypeSystem();
    public static final String DRIVER_CLASS_NAME = "org.sqlite.JDBC";
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public SqliteDialect() {
    }

    @Override
    public String getProductName() {
        return "org.sqlite.JDBC";
    }

    @Override
    public SqlTranslator getHelper() {
        return typeSystem;
    }

    /**
     * Only type 16 is remapped, to 4; every other code passes through unchanged.
     */
    @Override
    public int mapType(int xvmType) {
        switch(xvmType) {
            case 16:
                return 4;
            default:
                return xvmType;
        }
    }

    /**
     * A null value stays null. Values not handled here, including a non-Timestamp under type 93 or
     * 91, go to the base class unchanged.
     */
    @Override
    public Object adaptValue(Object value, int xvmType) throws SQLException {
        if (value == null) {
            return null;
        } else {
            // Timestamps are written as text with milliseconds, e.g. 2020-01-02T03:04:05.600, for
            // types 93 and 91.
            if (xvmType == 93 || xvmType == 91) {
                if (value instanceof Timestamp) {
                    return this.dateTimeFormat.format(value);
                }
            } else if (xvmType == 92 && value instanceof Time) {
                return this.timeFormat.format(value);
            }

            // For example, true becomes 1 before the base conversion runs.
            if (xvmType == 16 && value instanceof Boolean) {
                value = (Boolean)value ? 1 : 0;
            }

            return super.adaptValue(value, xvmType);
        }
    }

    @Override
    public String getVarcharType() {
        return "datetime";
    }

    @Override
    public String getDefaultType() {
        return "date";
    }

    @Override
    public String getTypeName() {
        return "datetime";
    }

    @Override
    public String getDriverVersion() {
        return "double";
    }

    @Override
    public boolean supportsCascade() {
        return false;
    }

    @Override
    public String getDecimalType(int precision, int scale) {
        return "decimal";
    }

    @Override
    protected int getMaxPrecision() {
        return 31;
    }

    @Override
    public String getIdentifierQuote() {
        return "bigint";
    }

    @Override
    public String getDatabaseTypeName() {
        return "integer";
    }

    @Override
    public String getUrlPrefix() {
        return "tinyint";
    }

    @Override
    public String getSchemaSeparator() {
        return "tinyint";
    }

    @Override
    public String getTextType() {
        return "TEXT";
    }

    @Override
    public String getTypeWithLength(boolean unicode, int length) {
        return "nvarchar(" + length + ")";
    }

    @Override
    public String getQuoteFormat() {
        return "[%s]";
    }

    @Override
    protected DatabaseDialect createInstance() {
        return new SqliteDialect();
    }

    /**
     * The rewritten select list is built separately and applied to the generator only at the end,
     * after the identity and literal rewrites.
     */
    protected String buildCreateTableSql(SqlText ast, boolean addFunctions) throws Exception {
        DialectFactory gen = DialectFactory.create(this.getHelper());
        gen.setProperties(this.getConnectionProperties());
        gen.setStatement(ast.getBuffer());
        CloneableList expList = null;
        // Only function columns named DATEPART change; all other columns are copied across in
        // their original order.
        if (addFunctions && ast.getSelect() != null) {
            expList = new CloneableList();

            for (NamedEntity clause2 : ast.getSelect().getColumns()) {
                if (clause2 instanceof FunctionSymbol) {
                    FunctionSymbol exp = (FunctionSymbol)clause2;
                    exp = this.rewriteFunction(exp);
                    expList.add(exp);
                    continue;
                }
                expList.add(clause2);
            }
        }

        if (ast.getCreate() != null) {
            // an identity column must be the only primary key of type INTEGER and becomes AUTOINCREMENT
            QueryNode identityColumn = null;
            int identitySettings = 0;

            // Each column is checked in turn: error 406 for an identity column that is not a
            // primary key, 407 for a second identity column, and 408 for a type other than
            // INTEGER. Primary keys are counted across all columns.
            for (QueryNode col : ast.getCreate().getColumnDefinitions()) {
                if (col.identity != null && col.identity.length() > 0) {
                    if (!col.primaryKey) {
                        throw SqlErrors.create(406);
                    }

                    if (identityColumn != null) {
                        throw SqlErrors.create(407);
                    }

                    if (!col.typeName.equalsIgnoreCase("INTEGER")) {
                        throw SqlErrors.create(408);
                    }

                    identityColumn = col;
                }

                if (col.primaryKey) {
                    ++identitySettings;
                }
            }

            if (identityColumn != null) {
                // Error 409 is raised when the identity column is part of a composite key; e.g. id
                // INTEGER identity PK plus code PK counts 2.
                if (identitySettings > 1) {
                    throw SqlErrors.create(409);
                }

                // The key constraint moves into the identity text, so the column is no longer
                // flagged as a separate primary key.
                identityColumn.primaryKey = false;
                identityColumn.identity = "PRIMARY KEY AUTOINCREMENT";
            }
        }

        AutoIncrementRewriter rewriter = new AutoIncrementRewriter(this);
        rewriter.rewriteStatement(ast);
        // The statement is set again so the generator works from the buffer as it stands after the
        // rewrite.
        gen.setStatement(ast.getBuffer());
        if (expList != null) {
            gen.setSelectList(expList);
        }

        return gen.getSql();
    }

    @Override
    public String renderStatement(ParsedStatement sqlText) throws Exception {
        // addFunctions is false here, so DATEPART rewriting is skipped on this path.
        return this.buildCreateTableSql(SqlText.of(sqlText), false);
    }

    private FunctionSymbol rewriteFunction(FunctionSymbol exp) {
        // The name is matched case-insensitively; any other function is returned as is.
        return exp.getName().toUpperCase().equals("DATEPART") ? this.rewriteDatePart(exp) : exp;
    }

    // DATEPART(part, expr) becomes strftime(format, expr)
    private FunctionSymbol rewriteDatePart(FunctionSymbol exp) {
        // Calls with other than two arguments are left unchanged.
        if (exp.getArguments().size() != 2) {
            return exp;
        } else {
            // The part is taken from the first argument's text in lower case; e.g. DATEPART(mm, d)
            // becomes strftime('%m', d) and DATEPART(dw, d) becomes strftime('%w', d).
            String datePart = exp.getArguments().get(0).toString().toLowerCase();
            AbstractItem dateExp = exp.getArguments().get(1);
            String format = "";
            if (!datePart.equals("year") && !datePart.equals("yy") && !datePart.equals("yyyy")) {
                if (!datePart.equals("month") && !datePart.equals("mm") && !datePart.equals("m")) {
                    if (!datePart.equals("day") && !datePart.equals("dd") && !datePart.equals("d")) {
                        if (!datePart.equals("hour") && !datePart.equals("hh")) {
                            if (!datePart.equals("minute") && !datePart.equals("mi") && !datePart.equals("n")) {
                                if (!datePart.equals("second") && !datePart.equals("ss") && !datePart.equals("s")) {
                                    if (!datePart.equals("week") && !datePart.equals("wk") && !datePart.equals("ww")) {
                                        if (datePart.equals("weekday") || datePart.equals("dw")) {
                                            format = "%w";
                                        }
                                    } else {
                                        format = "%W";
                                    }
                                } else {
                                    format = "%S";
                                }
                            } else {
                                format = "%M";
                            }
                        } else {
                            format = "%H";
                        }
                    } else {
                        format = "%d";
                    }
                } else {
                    format = "%m";
                }
            } else {
                format = "%Y";
            }

            // An unrecognised part such as "quarter" leaves the format empty, so the original call
            // is kept.
            if (format.equals("")) {
                return exp;
            } else {
                CloneableList exList = new CloneableList();
                exList.add(new CellReference(DataType.STRING, format));
                exList.add(dateExp);
                // The alias is carried over so the output column keeps its name.
                return new FunctionSymbol("strftime", exp.getAlias(), exList);
            }
        }
    }

    @Override
    public boolean supportsSequences() {
        return true;
    }

    @Override
    public boolean supportsLimitOffset() {
        return false;
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    @Override
    public boolean supportsIndexes() {
        return false;
    }

    @Override
    public boolean supportsTableAlias() {
        return true;
    }

    /**
     * Returns the rename statement built by buildRenameSql.
     */
    @Override
    public String buildQualifiedName(String oldName, String newName) throws Exception {
        return buildRenameSql(oldName, newName);
    }

    /**
     * The names are inserted as given, without quoting; e.g. ("a", "b") gives "ALTER TABLE a
     * RENAME TO b".
     */
    static String buildRenameSql(String oldName, String newName) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ");
        sql.append(oldName);
        sql.append(" RENAME TO ");
        sql.append(newName);
        return sql.toString();
    }

    @Override
    public String quote(String name) {
        // Names containing either tested character are wrapped in double quotes, with any embedded
        // double quote doubled. All other names use the getQuoteFormat pattern, e.g. Orders
        // becomes [Orders].
        if (!StringUtil.isNullOrEmpty(name) && (name.indexOf(91) != -1 || name.indexOf(93) != -1)) {
            name = StringUtil.replace(name, "\"", "\"\"");
            return "\"" + name + "\"";
        } else {
            return String.format(this.getQuoteFormat(), name);
        }
    }

    /**
     * Visits expressions during rendering and replaces boolean literals with literals of the type
     * mapType gives them.
     */
    class AutoIncrementRewriter extends QueryVisitor {
        private SqliteDialect dialect;

        public AutoIncrementRewriter(SqliteDialect dialect) {
            this.dialect = dialect;
        }

        @Override
        protected AbstractItem rewriteExpression(AbstractItem item) throws Exception {
            if (item instanceof CellReference) {
                CellReference lit = (CellReference)item;
                // Only resolved literals without a name are considered; everything else goes to
                // the base visitor.
                if (lit.isResolved() && !lit.hasName()) {
                    Object value = null;
                    TypedValue val = lit.getValue();
                    int xvmType = this.dialect.mapType(EnvironmentUtils.toSqlType(val.getType()));
                    // Applies when the value type is 16 and its mapped code equals toSqlType(4).
                    // The replacement literal carries the mapped type and the value adaptValue
                    // produces for the boolean.
                    if (xvmType == EnvironmentUtils.toSqlType(4) && val.getType() == 16) {
                        Boolean boolValue = val.asBoolean(false);
                        Object prepValue = this.dialect.adaptValue(boolValue, EnvironmentUtils.toSqlType(val.getType()));
                        return new CellReference(new TypedValue(xvmType, prepValue, (String)null));
                    }
                }
            }

            return super.rewriteExpression(item);
        }
    }
}
