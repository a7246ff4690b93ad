/*
 * Attaches metadata to the column nodes of a parsed statement as a visitor: visiting a statement
 * node stores it as the context, and visiting each column looks up a column list filed under its
 * lower-cased table name or alias, picks a resolver by the column's node type, then applies
 * naming, internal-name, formula and constant rules. The context must be set before columns are
 * visited, since positions and table resolution come from it. Subqueries are visited recursively
 * with the outer context restored afterwards, and static helpers build placeholder SELECT
 * statements from column lists.
 */
package GardeZa;

import java.util.Hashtable;

class MetadataColumnResolver implements AbstractColumnResolver {

    /**
     * Supplies the defaultcolumnsize property and must be non-null for internal column names to be
     * applied.
     */
    private AbstractCsvConnection config;
    /**
     * Source of formulas and constants keyed by alias; when null, formula and constant columns get
     * no metadata and so fail the unrecognized-column check.
     */
    private ValueLookup formulaRegistry;
    private String catalog;
    private String schemaName;
    /**
     * Qualifier assumed for columns written without a table.
     */
    private String tableName;
    /**
     * Column lists keyed by lower-cased table name or table alias.
     */
    private Hashtable<String, ColumnMetaDataList> columnsByTable;
    /**
     * Statement whose columns are being resolved; set by visiting a statement node and used to
     * find column positions and resolve table names.
     */
    private AbstractFieldNode context;

    /**
     * Lower-cased alias to column name; a hit replaces the name taken from the metadata.
     */
    private Hashtable<String, String> aliasMap = new Hashtable<String, String>();

    public MetadataColumnResolver(AbstractCsvConnection config,
                                  ValueLookup formulaRegistry, String catalog, String schemaName,
                                  String tableName, Hashtable<String, ColumnMetaDataList> columnsByTable) {
        this.config = config;
        this.formulaRegistry = formulaRegistry;
        this.catalog = catalog;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnsByTable = columnsByTable;
    }

    /**
     * Wraps a single column list, filing it under the table name of its first column.
     */
    public MetadataColumnResolver(AbstractCsvConnection config,
                                  ValueLookup formulaRegistry, ColumnMetaDataList cmdl) {
        this.config = config;
        this.formulaRegistry = formulaRegistry;
        this.catalog = null;
        this.schemaName = null;

        // Kept when the list is empty, when the first table name is null or empty, or when reading
        // it throws, whose exception is dropped.
        this.tableName = "dummy";
        if (cmdl.getColumnCount() > 0) {
            try {
                String tn = cmdl.getTableName(0);
                if (!StringUtil.isNullOrEmpty(tn)) {
                    this.tableName = tn;
                }
            } catch (ApiException2 xe) {
            }
        }
        this.columnsByTable = new Hashtable<String, ColumnMetaDataList>();
        // Keyed lower-case to match the lookups in visitColumn.
        this.columnsByTable.put(this.tableName.toLowerCase(), cmdl);
    }

    /**
     * Selects every name of tm in brackets from the bracket-delimited table; names a and b give
     * SELECT [a], [b] FROM followed by the delimited table name. A null tm throws instead.
     */
    public static ParsedStatement selectStatement(
            ConnectionSettings4 tm, TableRef tr)
            throws ApiException2 {

        if (tm != null) {
            StringBuilder sb = new StringBuilder();
            for (String v : tm.getNames()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("[").append(v).append("]");
            }

            return ParsedStatement
                    .parse("SELECT " + sb.toString() + " FROM "
                            + tr.delimitedName('[', ']'));

        }

        throw ErrorFactory2.create("MetadataSchemaMgr",
                "Unable to get schema.", new Object[0]);
    }

    public static ParsedStatement buildSchema(ColumnMetaDataList tm,
                                              String tableName, boolean getRelatedColumns) throws ApiException2 {

        return buildSchemaInContext(tm, tableName, getRelatedColumns, null);
    }

    /**
     * Builds a placeholder SELECT statement from the supplied column metadata.
     */
    public static ParsedStatement buildSchemaInContext(ColumnMetaDataList tm,
                                                       String tableName, boolean getRelatedColumns, AbstractFieldNode context)
            throws ApiException2 {

        // An empty list throws rather than yielding a SELECT with no columns.
        if (!tm.isEmpty()) {

            CloneableList lml = new CloneableList();
            for (int x = 0; x < tm.getColumnCount(); x++) {
                // With getRelatedColumns only columns flagged related are kept; otherwise all are.
                if (!getRelatedColumns || (getRelatedColumns && tm.isRelated(x))) {
                    TableRef itm = null;
                    // A column is qualified by table only when a context is given and it resolves
                    // the column's table name; the qualifier uses the resolved table's name.
                    if (context != null && !StringUtil.isNullOrEmpty(tm.getTableName(x))) {
                        TableRef tmpR = context.resolveTable(tm.getTableName(x));
                        if (tmpR != null) {
                            itm = new TableRef(tmpR.getName());
                        }
                    }

                    String cn = tm.getColumnName(x);
                    String dt = tm.getDefaultValue(x);
                    TypedFunctionItem li = null;
                    // The default value is passed only when it differs from the column name.
                    if (cn.equals(dt)) {
                        li = new TypedFunctionItem(itm, cn);
                    } else {
                        li = new TypedFunctionItem(itm, cn, dt);
                    }
                    lml.add(li);
                }
            }

            SelectQuery sre = new SelectQuery(lml, null,
                    null, null, null, false, new TableRef(tableName), null,
                    false, null, null, false, null);

            return new ParsedStatement(sre);
        }

        throw ErrorFactory2.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
    }


    public static ParsedStatement dummySchema(ColumnMetaDataList tm)
            throws ApiException2 {
        // Uses DUMMY as the table and keeps every column.
        return buildSchema(tm, "DUMMY", false);

    }

    /**
     * Visiting a statement node only makes it the context for the columns visited next.
     */
    @Override
    public void visit(AbstractFieldNode statement) throws ApiException2 { setContext(statement); }

    @Override
    public void visit(TableRef table) throws ApiException2 { visitTable(table); }

    @Override
    public void visit(NamedEntity column) throws ApiException2 { visitColumn(column); }

    @Override
    public void visit(BaseExpression expression) throws ApiException2 { visitJoin(expression); }

    /**
     * Tables and joins need no work here; only columns receive metadata.
     */
    public void visitTable(TableRef tableRef) throws ApiException2 {

    }

    public void setContext(AbstractFieldNode field) throws ApiException2 {
        this.context = field;
    }

    public void visitColumn(NamedEntity column) throws ApiException2 {

        String qt = null;

        if (column.getTable() != null) {
            qt = column.getTable().getName();
        }

        //it is possible this column should be in the table we are operating on.
        if (StringUtil.isNullOrEmpty(qt)) {
            qt = tableName;
        }

        // Position of the column within the context's field list, passed into the Column metadata.
        int position = context.getFieldList().indexOf(column);

        ColumnMetaDataList cmInfo = null;

        // When the context cannot resolve the qualifier it is used as written, and without a
        // resolved table there is no alias fallback.
        if (!StringUtil.isNullOrEmpty(qt)) {
            TableRef trf = context.resolveTable(qt);
            if (trf != null) {
                qt = trf.getTableName();
            }
            // Lookup is by the resolved real table name, lower-cased, then by the table's alias,
            // under which the statement's table definitions are kept.
            String tn = qt.toLowerCase();
            if (columnsByTable != null && columnsByTable.containsKey(tn)) {
                cmInfo = columnsByTable.get(tn);
            } else if (columnsByTable != null && trf != null && trf.getAlias() != null) {
                cmInfo = columnsByTable.get(trf.getAlias().toLowerCase());
            }
        }

        if (column instanceof TypedFunctionItem) {

            // Plain columns need a column list; other column kinds proceed without one.
            if (cmInfo == null) {
                throw ErrorFactory2.create("MetadataSchemaMgr",
                        "Unable to retrieve columns for table [{0}].",
                        new Object[]{qt});
            }

            // A SELECT without joins resolves against the single list found above; any other
            // statement, or one with joins, looks the column's own table up in the whole map.
            if (context instanceof SelectQuery
                    && ((((SelectQuery) context).getJoins() == null) || (((SelectQuery) context)
                    .getJoins().size() < 1))) {
                this.resolveColumn(position, column, cmInfo);
            } else {

                this.resolveColumnFromTables(position, column,
                        this.columnsByTable);
            }
        } else if (column instanceof FunctionSymbol) {
            this.resolveFormulaColumn(position, column, cmInfo);
        } else if (column instanceof NamedSymbolExpression) {
            this.resolveConstantColumn(position, column);
        } else if (column instanceof ColumnIdentifier) {
            this.resolveOperationColumn(position, column);
        } else if (column instanceof IdentityItem) {

            WrapperNode cp = (WrapperNode) ((IdentityItem) column)
                    .getSubquery();
            if (cp != null) {
                // Resolve the subselect's own columns first.
                AbstractFieldNode outerContext = this.context;
                try {
                    cp.getInner().visit(this);
                } catch (Exception e) {
                    throw new ApiException2("", ErrorUtil.getMessage(e));
                } finally {
                    // Visiting the inner statement replaces the context, so the outer one is
                    // restored here even when that visit fails, keeping positions and table
                    // lookups for the remaining outer columns correct.
                    this.context = outerContext;
                }
            }

            // The subquery column itself gets fixed placeholder metadata built from its name and
            // alias.
            column.setMetadata(new CipherEngine4(new Column(column.getName(),
                    column.getAlias(), -99, 2000)));
        }

        // Any branch that left the metadata unset, including node types matched by none of the
        // branches, ends here with an error.
        if (column.getMetadata() == null) {
            throw ErrorFactory2
                    .create("MetadataSchemaMgr",
                            "Unrecognized column [{0}] in query for table [{1}].",
                            new Object[]{column.getName(), qt});
        }

        this.applyColumnMetadata(column, cmInfo);

    }

    public void visitJoin(BaseExpression join) throws ApiException2 {
    }

    private void applyColumnMetadata(NamedEntity column, ColumnMetaDataList cmdl)
            throws ApiException2 {
        // Name assignment runs in a fixed order in which each later rule overrides the earlier:
        // metadata name, alias map, internal column name, formula alias, then alias when the
        // source resolves aliases.
        CipherEngine4 te = column.getMetadata();
        te.name = te.getColumn().getColumnName();
        String raw = column.getAlias();
        if (StringUtil.isNullOrEmpty(te.name)) {
            te.name = "";
        }
        if (StringUtil.isNullOrEmpty(raw)) {
            raw = "";
        }

        String rawKey = raw.toLowerCase();
        if (aliasMap.size() > 0 && aliasMap.containsKey(rawKey)) {
            te.name = aliasMap.get(rawKey);
        }

        // The owning table falls back to the context's table, and only decides whether internal
        // names are considered.
        String ows = te.getColumn().getTableName();
        if (StringUtil.isNullOrEmpty(ows)) {
            ows = context.getTableName();
        }

        if (config != null
                && !StringUtil.isNullOrEmpty(ows)
                && CsvProviderRegistry.capabilities
                .isEnabled(ConnectionProperty.UseInternalName)) {

            // Tables whose name starts with sys_, in any case, keep their own column names.
            if (!ows.toLowerCase().startsWith("sys_")) {
                // Check Internal Column Name
                if (cmdl != null && cmdl.containsColumn(te.name)) {

                    String icn = cmdl.getExtraInfoByName(
                            te.name, "internalcolumnname");
                    // An empty internalcolumnname extra info leaves the name unchanged.
                    if (!StringUtil.isNullOrEmpty(icn)) {
                        te.name = icn;
                    }
                }
            }
        }

        if (formulaRegistry != null) {
            te.formula = formulaRegistry.getFormula(rawKey);

            if (te.formula != null) {
                te.isFormula = true;
                ScalarFunction sf = te.formula.getParameters();
                // A pass-through formula keeps te.formula set but is not flagged as a formula.
                if (sf != null && sf.isPassThrough()) {
                    te.isFormula = false;
                }
            } else {
                te.isFormula = false;
            }

            te.constant = formulaRegistry.getConstant(rawKey);
            if (te.constant != null) {
                te.isConstant = true;
            } else {
                te.isConstant = false;
            }

            // A column backed by any formula, pass-through or not, is named by its lower-cased
            // alias.
            if (te.formula != null) {
                te.name = rawKey;
            }
        }

        if (CsvProviderRegistry.capabilities
                .getBoolean(ConnectionProperty.SourceResolvesAliases, false)) {
            // Applies only to aliased columns outside system tables, and only when a context is
            // set.
            if (context != null
                    && !NameNormalizer.isSystemTable(context.getTableName())
                    && column.hasAlias()) {
                te.name = rawKey;
            }
        }

    }

    /**
     * Used when a SELECT has no joins: a column missing from the list still gets bare metadata
     * from its name and alias, so it passes the later null check.
     */
    private void resolveColumn(int position, NamedEntity column,
                               ColumnMetaDataList cmInfo) throws ApiException2 {

        String raw = column.getName();
        String qt = null;
        TableRef trf = column.getTable();
        if (trf != null) {
            qt = trf.getName();
        }

        if (cmInfo != null && cmInfo.containsColumn(raw)) {

            Column meta = cmInfo.getColumn(raw);
            column.setMetadata(new CipherEngine4(new Column(position, meta
                    .getTableName(), qt, meta.getColumnName(), column.getAlias(), meta)));
        } else {
            column.setMetadata(new CipherEngine4(new Column(raw, column.getAlias())));
        }
    }

    private void resolveColumnFromTables(int position, NamedEntity column,
                                         Hashtable<String, ColumnMetaDataList> cmtInfo) throws ApiException2 {
        String qt = null;
        ColumnMetaDataList cmInfo = null;
        if (column.getTable() != null) {
            qt = column.getTable().getName();
        }
        if (StringUtil.isNullOrEmpty(qt)) {
            qt = tableName;
        }
        TableRef trf = context.resolveTable(qt);
        if (trf != null) {
            qt = trf.getTableName();
        }
        // The lookup key is the resolved real table name, lower-cased; qt is then reset to the
        // qualifier as written, which is what the Column records.
        String tableKey = qt.toLowerCase();

        qt = null;
        trf = column.getTable();
        if (trf != null) {
            qt = trf.getName();
        }

        // If no list is filed under that key the column keeps no metadata and visitColumn then
        // reports it as unrecognized; there is no alias fallback here.
        if (cmtInfo.containsKey(tableKey)) {
            cmInfo = cmtInfo.get(tableKey);
            String raw = column.getName();
            if (cmInfo != null && cmInfo.containsColumn(raw)) {
                Column meta = cmInfo.getColumn(raw);
                Column cr = null;
                // For updatable statements every attribute is copied field by field, passing a
                // literal true after the primary-key flag; otherwise the shorter constructor wraps
                // the metadata with position and qualifier.
                if (context != null && context.isUpdatable()) {
                    cr = new Column(meta.getOrdinal(), meta.getLabel(), meta
                            .getCatalog(), meta.getSchema(), meta.getTableName(), qt, meta
                            .getColumnName(), column.getAlias(), meta.getDataType(), meta
                            .getColumnSize(), meta.getScale(), meta.getNullable(), meta
                            .getRemarks(), meta.getDefaultValue(), meta.isAutoIncrement(), meta
                            .isPrimaryKey(), true, meta.isReadOnly(), meta.isSearchable(),
                            meta.isCaseSensitive(), meta.isSigned(), meta.isCurrency(), meta
                            .getTypeName());
                } else {
                    cr = new Column(position, meta.getTableName(), qt, meta
                            .getColumnName(), column.getAlias(), meta);
                }

                column.setMetadata(new CipherEngine4(cr));
            } else {
                column.setMetadata(new CipherEngine4(new Column(raw,
                        column.getAlias())));
            }
        }
    }

    /**
     * Builds metadata only when the registry has a formula for the column's alias; otherwise the
     * column stays without metadata and visitColumn reports it.
     */
    private void resolveFormulaColumn(int position, NamedEntity column,
                                      ColumnMetaDataList cmInfo) throws ApiException2 {

        EncodedTransform elementContext = (formulaRegistry == null) ? null : formulaRegistry.getFormula(column.getAlias());
        if (elementContext != null) {
            ScalarFunction sf = elementContext.getParameters();

            // Size starts from defaultcolumnsize, then from a column in the list named like the
            // alias when one exists, and for casts from an explicit length; scale starts at 6.
            String cs = "" + this.defaultColumnSize();
            Column baseCol = null;
            Hashtable tm = new Hashtable();
            if (cmInfo != null && cmInfo.hasColumn((String) null, column.getAlias())) {
                baseCol = cmInfo.findColumn(null, column.getAlias());
                cs = "" + baseCol.getColumnSize();

                // Its InternalTableName extra info, if non-empty, is carried onto the result
                // through tm.
                String om = baseCol.getExtraInfo("InternalTableName");
                if (!StringUtil.isNullOrEmpty(om)) {
                    tm.put("InternalTableName", om);
                }
            }

            String scale = "6";

            int dt = sf.getReturnType();
            boolean idt = false;
            // Cast arguments after the first are read as a string and two integers, -1 where
            // absent; index 0 stays null. Length and scale override the defaults only when above
            // -1, so a cast giving length 10 yields size 10 while one without keeps the default.
            if (sf instanceof CastFunction) {
                CloneableList lml = ((FunctionSymbol) column).getArguments();
                Object[] parms = new Object[lml.size()];
                try {
                    if (lml.size() >= 2) {
                        parms[1] = ((AbstractItem) lml.get(1)).getValue()
                                .asString((String) null);

                    }
                    if (lml.size() >= 3) {
                        parms[2] = ((AbstractItem) lml.get(2)).getValue()
                                .asInt(-1);
                    }
                    if (lml.size() >= 4) {
                        parms[3] = ((AbstractItem) lml.get(3)).getValue()
                                .asInt(-1);
                    }

                    dt = CastFunction.resolveType(parms);

                    int isize = CastFunction.getLength(parms);

                    if (isize > -1) {
                        cs = "" + isize;
                    }

                    int iscale = CastFunction.getScale(parms);

                    if (iscale > -1) {
                        scale = "" + iscale;
                    }

                } catch (Exception e) {
                    throw new ApiException2("", ErrorUtil.getMessage(e));
                }

                // The identity flag comes from the column named by the formula's first encoded
                // argument, when the list has it.
                AbstractItem fst = elementContext.getEncoding().getArguments().get(0);
                if (fst instanceof NamedEntity) {
                    NamedEntity ce = (NamedEntity) fst;
                    if (cmInfo != null && cmInfo.containsColumn(ce.getName())) {
                        idt = cmInfo.getColumn(ce.getName()).isIdentity();
                    }
                }
            } else if (sf instanceof ExpressionFunction) {
                CloneableList li = ((FunctionSymbol) column).getArguments();
                if (li != null) {
                    // With three arguments led by an operator cell, concatenation gives type code
                    // 12 and any other operator 8; a leading binary expression is judged the same
                    // way by its operator.
                    if (li.size() == 3
                            && li.get(0) instanceof CellReference) {
                        CellReference lo = (CellReference) li.get(0);
                        Operator op;
                        try {
                            op = ExpressionFunction.toOperator(lo.getValue().asString((String) null));
                        } catch (Exception e) {
                            throw new ApiException2("",
                                    StringUtil.getMessage(e));
                        }

                        if (op == Operator.CONCAT) {
                            dt = 12;
                        } else {
                            dt = 8;
                        }

                    } else if (li.size() > 0
                            && li.get(0) instanceof BinaryExpression2) {

                        if (((BinaryExpression2) li.get(0)).getOperator() == Operator.CONCAT) {
                            dt = 12;
                        } else {
                            dt = 8;
                        }
                    }

                }
            } else if (sf instanceof CaseFunction) {
                try {
                    dt = CaseFunction.resolveResultType((FunctionSymbol) column,
                            this.columnsByTable, cmInfo);
                } catch (Exception e) {
                    // A failed type resolution for a CASE falls back to type code 12.
                    dt = 12;
                }
            } else if (dt == -99
                    && (sf instanceof FunctionNames || sf instanceof WindowFunction)) {

                // Aggregate and window functions with no declared type fill in metadata for the
                // function and its first argument, recursing with position -1 into a nested
                // function, then ask the function to derive the type from them.
                FunctionSymbol dv = (FunctionSymbol) column;
                if (dv.getMetadata() == null && cmInfo != null
                        && cmInfo.containsColumn(dv.getAlias())) {
                    dv.setMetadata(new CipherEngine4(cmInfo.getColumn(dv
                            .getAlias())));
                }

                CloneableList ib = dv.getArguments();
                if (ib.size() > 0) {
                    AbstractItem lb = (AbstractItem) ib.get(0);
                    if (lb instanceof TypedFunctionItem) {

                        TypedFunctionItem txv = (TypedFunctionItem) lb;
                        if (txv.getMetadata() == null && cmInfo != null
                                && cmInfo.containsColumn(txv.getName())) {
                            txv.setMetadata(new CipherEngine4(cmInfo.getColumn(txv.getName())));
                        }
                    } else if (lb instanceof FunctionSymbol) {
                        this.resolveFormulaColumn(-1, (NamedEntity) lb, cmInfo);
                    }

                    if (sf instanceof WindowFunction) {
                        dt = ((WindowFunction) sf).resolveType(dv, lb);
                    } else if (sf instanceof FunctionNames) {
                        dt = ((FunctionNames) sf).resolveType(dv, lb);
                    }
                }

            }

            // A type still -99 takes the base column's type name, or DATA_TYPE_NOT_SPECIFIED when
            // there is none or it is also -99.
            String dtn = (dt == -99) ? ((baseCol == null || baseCol.getDataType() == -99) ? "DATA_TYPE_NOT_SPECIFIED"
                    : NameNormalizer.sqlTypeName(baseCol
                    .getDataType()))
                    : NameNormalizer.sqlTypeName(dt);

            Column shell = NameNormalizer
                    .createColumnMetadata(
                            "",
                            "",
                            "",
                            column.getName(),
                            cs,
                            -1,
                            dtn,
                            idt,
                            true,
                            null,
                            "This column is automatically generated and maps to the formula "
                                    + sf.getDefinition(),
                            null, scale, false, null, false);

            String cq = column.getAlias();

            // The shell is wrapped with position and alias, then combined with the extra info
            // collected in tm.
            Column cd = new Column(position, null, null, shell.getColumnName(),
                    cq, shell);
            Column cr = new Column(cd, tm);

            column.setMetadata(new CipherEngine4(cr));

        }
    }

    /**
     * Only constants found in the registry for the alias get metadata.
     */
    private void resolveConstantColumn(int position, NamedEntity column) throws ApiException2 {
        TypedValue nv = formulaRegistry == null ? null : formulaRegistry.getConstant(column.getAlias());
        if (nv != null) {

            String dtn = "string";
            // Numbers that TypeCodes.toInt accepts are typed int, others double; booleans become
            // bool, everything else string.
            if (nv.getDataType() == DataType.NUMBER) {
                try {
                    TypeCodes.toInt(nv.asString((String) null));
                    dtn = "int";
                } catch (Exception e) {
                    dtn = "double";
                }
            } else if (nv.getDataType() == DataType.BOOLEAN) {
                dtn = "bool";
            }

            Column shell = NameNormalizer
                    .createColumnMetadata(
                            "",
                            "",
                            "",
                            column.getAlias(),
                            -1,
                            dtn,
                            false,
                            true,
                            "This column ia automatically generated and maps to a constant.");

            column.setMetadata(new CipherEngine4(shell));

        }
    }

    /**
     * Takes the superType of a ColumnIdentifier as a binary expression; concatenation gives type
     * code 12, other operators 8. Unlike formula and constant shells, it carries the resolver's
     * catalog, schema and table.
     */
    private void resolveOperationColumn(int position, NamedEntity column) throws ApiException2 {
        BinaryExpression2 bv = (BinaryExpression2) ((ColumnIdentifier) column)
                .getSuperType();
        int dt = 8;
        if (bv.getOperator() == Operator.CONCAT) {
            dt = 12;
        }

        String dtn = NameNormalizer.sqlTypeName(dt);

        Column shell = NameNormalizer
                .createColumnMetadata(
                        catalog,
                        schemaName,
                        tableName,
                        column.getAlias(),
                        -1,
                        dtn,
                        false,
                        false,
                        "This column ia automatically generated and maps to a operation column.");

        column.setMetadata(new CipherEngine4(shell));
    }

    /**
     * Reads defaultcolumnsize from the connection, using 2000 when it is missing or empty.
     */
    private int defaultColumnSize() throws ApiException2 {
        String cs = config.getProperty("defaultcolumnsize");
        if (cs == null || cs.length() <= 0) {
            cs = "2000";
        }
        return TypeCodes.toInt(cs);
    }
}
