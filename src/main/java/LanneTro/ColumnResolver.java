/*
 * Works out result-column metadata for the select items of a parsed query and attaches it to each
 * item as a SessionConfig. The statement must be visited first through visit(AbstractStatement),
 * because every later item visit reads queryScope. visit(QualifiedObject) finds the item's table
 * columns in tableSchemas, which is keyed by lower-cased table name. It then hands the item to one
 * of five resolvers according to its kind and ends with applyColumnMetadata, which settles the
 * label and the lookup-driven flags. Static helpers go the other way and build SELECT statements
 * from column sets or property names.
 */
package LanneTro;

import java.util.Hashtable;

class ColumnResolver implements ElementVisitor {
    /**
     * Read only by defaultColumnSize and as a non-null gate for internal-name substitution in
     * applyColumnMetadata.
     */
    private RedisConnection2 metadata;
    /**
     * Supplies primary (formula) and secondary (constant value) entries keyed by column alias;
     * when null, formula and constant items get no info and visit reports them as unrecognized.
     */
    private LookupResolver lookup;
    private String schemaName;
    private String tableName;
    /**
     * Fallback qualifier for unqualified columns; also passed as the table alias when describing
     * operation columns.
     */
    private String alias;
    private Hashtable<String, ColumnSet2> tableSchemas;
    /**
     * Assigned only by visit(AbstractStatement) and restored after subqueries; dereferenced
     * without a null check when items are visited.
     */
    private AbstractStatement queryScope;
    /**
     * Keys are compared against the lower-cased item alias in applyColumnMetadata.
     */
    private Hashtable<String, String> columnAliases = new Hashtable<>();

    public ColumnResolver(RedisConnection2 metadata, LookupResolver resolver, String schemaName, String tableName, String alias, Hashtable<String, ColumnSet2> tableSchemas) {
        this.metadata = metadata;
        this.lookup = resolver;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.alias = alias;
        this.tableSchemas = tableSchemas;
    }

    /**
     * Sets up a resolver over one column set. The alias is "dummy" unless the first column reports
     * a non-empty table name, and a FunctionException from that lookup keeps "dummy". For example,
     * a set whose first column belongs to "Orders" is registered under "orders".
     */
    public ColumnResolver(RedisConnection2 metadata, LookupResolver resolver, ColumnSet2 columns) {
        this.metadata = metadata;
        this.lookup = resolver;
        schemaName = null;
        tableName = null;
        alias = "dummy";
        if (columns.size() > 0) {
            try {
                String tn_ = columns.getTableName(0);
                if (!StringUtil.isNullOrEmpty(tn_)) {
                    alias = tn_;
                }
            } catch (FunctionException ex) {
                // Ignore: default.
            }
        }
        tableSchemas = new Hashtable<>();
        // The key is lower-cased because visit and resolveColumnFromTables look tables up with
        // toLowerCase().
        tableSchemas.put(alias.toLowerCase(), columns);
    }

    /**
     * Builds SELECT over every property name, each in brackets, followed by FROM and the scope
     * name built with bracket delimiters. Properties id and name give "SELECT [id], [name] FROM
     * …". A null settings store throws instead of producing a statement.
     */
    public static SqlStatement buildSelectSchema(SettingsStore2 columnMD, SqlIdentifier scope) throws FunctionException {
        SqlStatement result;
        if (columnMD != null) {
            StringBuilder sb = new StringBuilder();
            for (String col : columnMD.getPropertyNames()) {
                // The separator goes only before the second and later names, so a single property
                // yields "[id]" with no comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("[").append(col).append("]");
            }
            result = SqlStatement.parse(
                "SELECT " + sb.toString()
                + " FROM " + scope.buildName('[', ']'));
        } else {
            throw Messages2.create("MetadataSchemaMgr", "Unable to get schema.");
        }
        return result;
    }

    /**
     * Passes no statement scope, so none of the generated column references is qualified.
     */
    public static SqlStatement buildSchema(ColumnSet2 columns, String scope, boolean editableOnly) throws FunctionException {
        return buildScopedSchema(columns, scope, editableOnly, null);
    }

    /**
     * Builds a GroupedQuery whose select list has one ColumnRef4 per kept column and whose source
     * is scope1. An empty column set throws. When a statement scope is given, a column is
     * qualified by the alias of the FROM item that matches its table name. Columns whose table
     * name is empty or unmatched stay unqualified.
     */
    public static SqlStatement buildScopedSchema(ColumnSet2 columns, String scope1, boolean editableOnly, AbstractStatement scope) throws FunctionException {
        SqlStatement result;
        if (!columns.isEmpty()) {
            ExpressionList slist = new ExpressionList();
            for (int i = 0; i < columns.size(); ++i) {
                if ((!editableOnly) || ((editableOnly) && (columns.isReadOnly(i)))) {
                    SqlIdentifier schema = null;
                    if (scope != null) {
                        if (!StringUtil.isNullOrEmpty(columns.getTableName(i))) {
                            SqlIdentifier fromItem = scope.findFromItem(columns.getTableName(i));
                            if (fromItem != null) {
                                schema = new SqlIdentifier(fromItem.getAlias());
                            }
                        }
                    }
                    String cn = columns.getColumnName(i);
                    String ln = columns.getRemarks(i);
                    ColumnRef4 sc;
                    // Remarks act as a label. When they equal the column name, the two-argument
                    // form is used; otherwise they are passed as the third argument. Because
                    // equals is called on cn, a null column name would fail here.
                    if (cn.equals(ln)) {
                        sc = new ColumnRef4(schema, cn);
                    } else {
                        sc = new ColumnRef4(schema, cn, ln);
                    }
                    slist.add(sc);
                }
            }
            // Only the select list and the source identifier are set; every other clause is null
            // or false.
            GroupedQuery sp = new GroupedQuery(
                slist,
                null,
                null,
                null,
                null,
                false,
                new SqlIdentifier(scope1),
                null,
                false,
                null,
                null,
                false,
                null);
            result = new SqlStatement(sp);
        } else {
            throw Messages2.create("MetadataSchemaMgr", "Unable to get schema.");
        }
        return result;
    }

    /**
     * Uses "DUMMY" as the source name and keeps every column.
     */
    public static SqlStatement buildDummySchema(ColumnSet2 columns) throws FunctionException {
        return buildSchema(columns, "DUMMY", false);
    }

    @Override
    public void visit(SqlIdentifier from) throws FunctionException {
    }

    @Override
    public void visit(AbstractStatement scope) throws FunctionException {
        // Must happen before any item visit, and it is overwritten when a subquery's statement is
        // visited.
        queryScope = scope;
    }

    @Override
    public void visit(QualifiedObject item) throws FunctionException {
        // The table is the item's qualifier alias or, failing that, the resolver's own alias. It
        // is then mapped to the matching FROM item's display name and lower-cased to look up
        // tableSchemas. columns stays null when the name is empty or not registered.
        String tableName = (item.getSchema() != null) ? item.getSchema().getAlias() : null;
        if (StringUtil.isNullOrEmpty(tableName)) {
            tableName = alias;
        }
        int index = queryScope.getSelectItems().indexOf(item);
        ColumnSet2 columns = null;
        if (!StringUtil.isNullOrEmpty(tableName)) {
            SqlIdentifier relation = queryScope.findFromItem(tableName);
            if (relation != null) {
                tableName = relation.getDisplayName();
            }
            String key = tableName.toLowerCase();
            if (tableSchemas != null && tableSchemas.containsKey(key)) {
                columns = tableSchemas.get(key);
            }
        }
        // A plain column with no known table fails at once. Other kinds may proceed with null
        // columns.
        if (item instanceof ColumnRef4) {
            if (columns == null) {
                throw Messages2.create("MetadataSchemaMgr", "Unable to retrieve columns for table [{0}].", tableName);
            }
            // Only a GroupedQuery with no GROUP BY entries resolves against the single looked-up
            // set. Otherwise the table is looked up again by resolveColumnFromTables over every
            // registered schema.
            if ((queryScope instanceof GroupedQuery)
                    && (((GroupedQuery) queryScope).getGroupBy() == null
                    || ((GroupedQuery) queryScope).getGroupBy().size() < 1)) {
                resolveColumn(index, item, columns);
            } else {
                resolveColumnFromTables(index, item, tableSchemas);
            }
        } else if (item instanceof FunctionCall2) {
            resolveFormulaColumn(index, item, columns);
        } else if (item instanceof ReferenceNode) {
            resolveConstantColumn(index, item);
        } else if (item instanceof ValueHolder) {
            resolveOperationColumn(index, item);
        } else if (item instanceof SubqueryNode) {
            // A subquery is resolved by visiting its query with this same resolver.
            // visit(AbstractStatement) replaces queryScope during that walk, so the finally block
            // restores the outer scope even on failure. Any exception is rewrapped as
            // FunctionException. The subquery item itself always gets a generic column of type -99
            // and size 2000.
            WrapperValue sub = (WrapperValue) ((SubqueryNode) item).getSourceObject();
            if (sub != null) {
                AbstractStatement outerScope = queryScope;
                try {
                    sub.getQuery().accept(this);
                } catch (Exception ex) {
                    throw new FunctionException("", ServiceException.messageOf(ex));
                } finally {
                    queryScope = outerScope;
                }
            }
            item.setInfo(new SessionConfig(new ColumnInfo2(item.getName(), item.getAlias(), -99, 2000)));
        }
        // Catches every path that left info unset. These are a formula with no primary lookup
        // entry, a constant with no secondary value, a column whose table is missing from
        // tableSchemas in the grouped branch, and any other item kind.
        if (item.getInfo() == null) {
            throw Messages2.create("MetadataSchemaMgr", "Unrecognized column [{0}] in query for table [{1}].", item.getName(), tableName);
        }
        applyColumnMetadata(item, columns);
    }

    @Override
    public void visit(Expression item) throws FunctionException {
    }

    /**
     * Besides the label, fills options, flag, value and enabled from the lookup. Callers must have
     * set info already, because getInfo() is dereferenced at once.
     */
    private void applyColumnMetadata(QualifiedObject ref, ColumnSet2 columns) throws FunctionException {
        SessionConfig metadata = ref.getInfo();
        // Starts from the session column name, then lets a column alias entry, an internal column name or
        // an alias override it, in that order.
        metadata.label = metadata.getSession().getColumnName();
        String alias_ = ref.getAlias();
        if (StringUtil.isNullOrEmpty(metadata.label)) {
            metadata.label = "";
        }
        if (StringUtil.isNullOrEmpty(alias_)) {
            alias_ = "";
        }
        // A null alias becomes "" and is lower-cased, so columnAliases and both lookup calls are
        // matched in lower case.
        alias_ = alias_.toLowerCase();
        if (columnAliases.size() > 0 && columnAliases.containsKey(alias_)) {
            metadata.label = columnAliases.get(alias_);
        }
        // The session label serves as the scope name; when it is empty, the statement's default
        // schema is used instead.
        String scope = metadata.getSession().getLabel();
        if (StringUtil.isNullOrEmpty(scope)) {
            scope = queryScope.getDefaultSchema();
        }
        // The internal name replaces the label only when all of these hold: a connection exists,
        // the scope is non-empty, UseInternalName is enabled, and the scope does not start with
        // "sys_" in any letter case.
        if (this.metadata != null
                && !StringUtil.isNullOrEmpty(scope)
                && ClassCache.settings.isEnabled(ConfigKey.UseInternalName)
                && !scope.toLowerCase().startsWith("sys_")) {
            if (columns != null && columns.containsColumn(metadata.label)) {
                String iname = columns.getAttribute(metadata.label, "internalcolumnname");
                if (!StringUtil.isNullOrEmpty(iname)) {
                    metadata.label = iname;
                }
            }
        }
        // flag is true only when a primary entry exists and its config is not deterministic.
        // enabled mirrors whether a secondary value exists. A primary entry also forces the label
        // to the lower-cased alias, overriding the earlier steps.
        if (lookup != null) {
            metadata.options = lookup.findPrimary(alias_);
            // Caching information.
            if (metadata.options != null) {
                metadata.flag = true;
                Database funcConfig = metadata.options.getConfig();
                if (funcConfig != null) {
                    if (funcConfig.isDeterministic()) {
                        metadata.flag = false;
                    }
                }
            } else {
                metadata.flag = false;
            }
            metadata.value = lookup.findSecondary(alias_);
            if (metadata.value != null) {
                metadata.enabled = true;
            } else {
                metadata.enabled = false;
            }
            if (metadata.options != null) {
                metadata.label = alias_;
            }
        }
        // Applied last, so it wins over every earlier label choice. It needs SourceResolvesAliases
        // (default false), a non-system default schema and an item alias that differs from its
        // name.
        if (ClassCache.settings.getFlag(ConfigKey.SourceResolvesAliases, false) && queryScope != null) {
            if (!ColumnFactory.isSystemTable(queryScope.getDefaultSchema()) && ref.hasDistinctAlias()) {
                metadata.label = alias_;
            }
        }
    }

    /**
     * A matched column gets the select-item index, the stored label and type, the qualifier alias
     * and the item alias. An unmatched name still gets a bare name/alias ColumnInfo2, so visit's
     * null check does not fire for it.
     */
    private void resolveColumn(int index, QualifiedObject column, ColumnSet2 columns) throws FunctionException {
        String name = column.getName();
        String label = null;
        SqlIdentifier scope = column.getSchema();
        if (scope != null) {
            label = scope.getAlias();
        }
        if (columns != null && columns.containsColumn(name)) {
            ColumnInfo2 metadata = columns.getColumn(name);
            column.setInfo(new SessionConfig(
                    new ColumnInfo2(index,
                            metadata.getLabel(),
                            label, metadata.getType(),
                            column.getAlias(), metadata)));
        } else {
            column.setInfo(new SessionConfig(new ColumnInfo2(name, column.getAlias())));
        }
    }

    /**
     * Repeats visit's table-name derivation and lower-cases it. When the key is absent from
     * schemas, no info is set and visit then reports the column as unrecognized.
     */
    private void resolveColumnFromTables(int index, QualifiedObject column, Hashtable<String, ColumnSet2> schemas) throws FunctionException {
        ColumnSet2 columns = null;
        String tableName = (column.getSchema() != null) ? column.getSchema().getAlias() : null;
        if (StringUtil.isNullOrEmpty(tableName)) {
            tableName = alias;
        }
        SqlIdentifier relation = queryScope.findFromItem(tableName);
        if (relation != null) {
            tableName = relation.getDisplayName();
        }
        tableName = tableName.toLowerCase();
        String scope = null;
        SqlIdentifier source = column.getSchema();
        if (source != null) {
            scope = source.getAlias();
        }
        if (schemas.containsKey(tableName)) {
            columns = schemas.get(tableName);
            String name = column.getName();
            if (columns != null && columns.containsColumn(name)) {
                ColumnInfo2 metadata = columns.getColumn(name);
                ColumnInfo2 info;
                // Inside a nested query, every attribute of the stored column is copied field by
                // field. The qualifier alias and item alias are substituted, and a literal true
                // takes one position. Outside nesting, the short constructor carrying the select
                // index is used.
                if ((queryScope != null) && queryScope.isNested()) {
                    info = new ColumnInfo2(
                            metadata.getCatalogName(),
                            metadata.getSchemaName(),
                            metadata.getTableName(),
                            metadata.getColumnName(),
                            metadata.getLabel(),
                            scope,
                            metadata.getType(),
                            column.getAlias(),
                            metadata.getSqlType(),
                            metadata.getPrecision(),
                            metadata.getScale(),
                            metadata.getRadix(),
                            metadata.getNullable(),
                            metadata.getRemarks(),
                            metadata.getDefaultValue(),
                            metadata.isAutoIncrement(),
                            true,
                            metadata.isCaseSensitive(),
                            metadata.isSearchable(),
                            metadata.isCurrency(),
                            metadata.isSigned(),
                            metadata.isReadOnly(),
                            metadata.isWritable());
                } else {
                    info = new ColumnInfo2(index,
                            metadata.getLabel(),
                            scope, metadata.getType(),
                            column.getAlias(), metadata);
                }
                column.setInfo(new SessionConfig(info));
            } else {
                column.setInfo(new SessionConfig(new ColumnInfo2(name, column.getAlias())));
            }
        }
    }

    /**
     * Acts only when the lookup has a primary entry for the item alias. It starts from the
     * configured default size as precision, scale "6" and the config's type code, refines them by
     * function kind, and records the result as a generated column. The recursive call for a nested
     * function argument passes index -1.
     */
    private void resolveFormulaColumn(int index, QualifiedObject column, ColumnSet2 columns) throws FunctionException {
        ProtocolHandler primary = (lookup == null) ? null : lookup.findPrimary(column.getAlias());
        String typeName = null;
        if (primary != null) {
            Database config = primary.getConfig();
            String precision = "" + defaultColumnSize();
            ColumnInfo2 metadata = null;
            Hashtable table = new Hashtable<>();
            boolean readonly = false;
            // An existing column named like the alias overrides the precision. Its
            // InternalTableName attribute, if any, goes into the map attached to the final
            // ColumnInfo2.
            if (columns != null && columns.hasColumn(null, column.getAlias())) {
                metadata = columns.findColumn(null, column.getAlias());
                precision = "" + metadata.getPrecision();
                String stablena = metadata.getAttribute("InternalTableName");
                if (!StringUtil.isNullOrEmpty(stablena)) {
                    table.put("InternalTableName", stablena);
                }
            }
            // Get formula metadata.
            String scale = "6";
            int type = config.getTypeCode();
            // For casts, arguments 1 to 3 are read as a type-name string and two ints defaulting
            // to -1; slot 0 stays null. CastFunction2 derives the type, precision and scale from
            // them, and -1 keeps the defaults. For example, a result precision of 10 and scale of
            // -1 gives precision "10" and scale "6".
            if (config instanceof CastFunction2) {
                ExpressionList args = ((FunctionCall2) column).getArguments();
                Object[] cargs = new Object[args.size()];
                try {
                    if (args.size() >= 2) {
                        cargs[1] = ((Expression) args.get(1)).getType().getString((String) null);
                    }
                    if (args.size() >= 3) {
                        cargs[2] = ((Expression) args.get(2)).getType().getInt(-1);
                    }
                    if (args.size() >= 4) {
                        cargs[3] = ((Expression) args.get(3)).getType().getInt(-1);
                    }
                    type = CastFunction2.getSqlTypeCode(cargs);
                    int specsize = CastFunction2.getPrecision(cargs);
                    if (specsize > -1) {
                        precision = "" + specsize;
                    }
                    int specscale = CastFunction2.getScale(cargs);
                    if (specscale > -1) {
                        scale = "" + specscale;
                    }
                } catch (Exception ex) {
                    throw new FunctionException("", ServiceException.messageOf(ex));
                }
                // Read-only is inherited only when the first session argument is a ColumnRef3
                // present in the column set.
                AbstractValue source = primary.getSession().getArguments().get(0);
                if (source instanceof ColumnRef3) {
                    ColumnRef3 sourcecol = (ColumnRef3) source;
                    if (columns != null && columns.containsColumn(sourcecol.getName())) {
                        readonly = columns.isReadOnly(sourcecol.getName());
                    }
                }
            } else if (config instanceof ExpressionFunction) {
                ExpressionList args = ((FunctionCall2) column).getArguments();
                if (args != null) {
                    if (args.size() == 3 && args.get(0) instanceof ResourceBinding) {
                        ResourceBinding opelem = (ResourceBinding) args.get(0);
                        ArithmeticOperator op;
                        try {
                            op = ExpressionFunction.toOperator(opelem.getText());
                        } catch (Exception ex) {
                            throw new FunctionException("", StringUtil.describeException(ex));
                        }
                        if (op == ArithmeticOperator.CONCAT) {
                            type = 12;
                        } else {
                            type = 8;
                        }
                    } else if (args.size() > 0 && args.get(0) instanceof BinaryExpr) {
                        if (((BinaryExpr) args.get(0)).getOperator() == ArithmeticOperator.CONCAT) {
                            type = 12;
                        } else {
                            type = 8;
                        }
                    }
                }
            } else if (config instanceof TypeInferenceFunction) {
                try {
                    type = TypeInferenceFunction.inferType((FunctionCall2) column, tableSchemas, columns);
                } catch (Exception ex) {
                    type = 12;
                }
            } else if (type == -99 && (config instanceof CountedFunction
                    || config instanceof AggregateFunction
                    || config instanceof RowFunction)) {
                FunctionCall2 rcol = (FunctionCall2) column;
                if (rcol.getInfo() == null && columns != null && columns.containsColumn(rcol.getAlias())) {
                    rcol.setInfo(new SessionConfig(columns.getColumn(rcol.getAlias())));
                }
                ExpressionList token = rcol.getArguments();
                if (token.size() > 0) {
                    AbstractValue arg = (AbstractValue) token.get(0);
                    if (arg instanceof ColumnRef4) {
                        ColumnRef4 ucol = (ColumnRef4) arg;
                        if (ucol.getInfo() == null && columns != null && columns.containsColumn(ucol.getName())) {
                            ucol.setInfo(new SessionConfig(columns.getColumn(ucol.getName())));
                        }
                    } else if (arg instanceof FunctionCall2) {
                        resolveFormulaColumn(-1, (QualifiedObject) arg, columns);
                    }
                    if (config instanceof RowFunction) {
                        type = ((RowFunction) config).getResultType(rcol, arg);
                    } else if (config instanceof AggregateFunction) {
                        type = ((AggregateFunction) config).getResultType(rcol, arg);
                    } else {
                        type = ((CountedFunction) config).resolveArgCount(rcol, arg);
                    }
                }
            }
            // An unresolved type borrows the existing column's SQL type when known; otherwise the
            // name is "DATA_TYPE_NOT_SPECIFIED".
            if (type == -99) {
                if (metadata != null && metadata.getSqlType() != -99) {
                    typeName = ColumnFactory.getTypeName(metadata.getSqlType());
                } else {
                    typeName = "DATA_TYPE_NOT_SPECIFIED";
                }
            } else {
                typeName = ColumnFactory.getTypeName(type);
            }
            // Create a temp column to describe the result of this formula.
            ColumnInfo2 col = ColumnFactory.createColumnDescriptor(
                    "",
                    "",
                    "",
                    column.getName(),
                    precision,
                    -1,
                    typeName,
                    readonly,
                    true,
                    null,
                    "This column is automatically generated and maps to"
                    + " the formula " + config.getFormula(),
                    null,
                    scale,
                    false,
                    null,
                    false);
            String name = column.getAlias();
            // o1 binds the descriptor to the select index and item alias; o2 adds the
            // InternalTableName map gathered above.
            ColumnInfo2 o1 = new ColumnInfo2(index, null, null, col.getType(), name, col);
            ColumnInfo2 o2 = new ColumnInfo2(o1, table);
            column.setInfo(new SessionConfig(o2));
        }
    }

    /**
     * A NUMBER value becomes "int" when TypeResolver.parseInteger accepts its text and "double"
     * when it throws. BOOLEAN becomes "bool", and everything else "string". Without a lookup
     * value, no info is set.
     */
    private void resolveConstantColumn(int index, QualifiedObject column) throws FunctionException {
        ColumnValue value = (lookup == null) ? null : lookup.findSecondary(column.getAlias());
        if (value != null) {
            String typeName = "string";
            if (value.getType() == DataType2.NUMBER) {
                try {
                    TypeResolver.parseInteger(value.getString((String) null));
                    typeName = "int";
                } catch (Exception ex) {
                    typeName = "double";
                }
            } else if (value.getType() == DataType2.BOOLEAN) {
                typeName = "bool";
            }
            // Create a temp column to describe this constant.
            ColumnInfo2 col = ColumnFactory.createColumnDescriptor(
                    "",
                    "",
                    "",
                    column.getAlias(),
                    -1,
                    typeName,
                    false,
                    true,
                    "This column ia automatically generated and maps to"
                    + " a constant.");
            column.setInfo(new SessionConfig(col));
        }
    }

    /**
     * CONCAT gives type code 12 and any other operator 8. Here tableName is the field set by the
     * first constructor, which the second constructor leaves null.
     */
    private void resolveOperationColumn(int index, QualifiedObject column) throws FunctionException {
        int type;
        if (((ValueHolder) column).getSource().getOperator() == ArithmeticOperator.CONCAT) {
            type = 12;
        } else {
            type = 8;
        }
        String typeName = ColumnFactory.getTypeName(type);
        // Create a temp column to describe the result of this operation.
        ColumnInfo2 col = ColumnFactory.createColumnDescriptor(
                schemaName,
                tableName,
                alias,
                column.getAlias(),
                -1,
                typeName,
                false,
                false,
                "This column ia automatically generated and maps to"
                + " a operation column.");
        column.setInfo(new SessionConfig(col));
    }

    /**
     * Gets the default column size.
     *
     * @return int
     */
    private int defaultColumnSize() throws FunctionException {
        // A missing or empty defaultcolumnsize property falls back to "2000". metadata must be
        // non-null here, since getProperty is called on it directly.
        String dflt = metadata.getProperty("defaultcolumnsize");
        if (dflt == null || dflt.length() <= 0) {
            dflt = "2000";
        }
        return TypeResolver.parseInteger(dflt);
    }
}
