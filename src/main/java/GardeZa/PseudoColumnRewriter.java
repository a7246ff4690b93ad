package GardeZa;

import java.util.Hashtable;

/**
 * Marks column references and function calls in conditions as pseudo columns, based on the
 * PseudoColumns and PseudoFunctions settings and on the IsPseudoColumn attribute of the column
 * metadata.
 */
class PseudoColumnRewriter extends QueryVisitor
{

    private String[] pseudoColumns = CsvProviderRegistry.instance.getStringArray(ConnectionProperty.PseudoColumns, (String[]) null);

    private String[] pseudoFunctions = CsvProviderRegistry.instance.getStringArray(ConnectionProperty.PseudoFunctions, (String[]) null);

    private ColumnMetaDataList resolver;

    public PseudoColumnRewriter(Column[] columns)
    {
        if (columns != null && columns.length > 0)
        {
            // The metadata resolver exists only for a non-empty column list; otherwise only the
            // configured lists apply.
            this.resolver = new ColumnMetaDataList(columns);
        }
    }

    @Override
    protected BaseExpression rewriteCondition(BaseExpression condition) throws Exception
    {
        if (condition instanceof ComparisonExpression)
        {
            ComparisonExpression binary = (ComparisonExpression) condition;
            // Only the left operand is checked for pseudo functions; columns are checked on either
            // side.
            if (binary.getLeft() instanceof TypedFunctionItem)
            {
                markPseudoColumnRef((TypedFunctionItem) binary.getLeft());
            }
            else if (binary.getLeft() instanceof FunctionSymbol)
            {
                markPseudoFunctionColumn((FunctionSymbol) binary.getLeft());
            }
            if (binary.getRight() instanceof TypedFunctionItem)
            {
                markPseudoColumnRef((TypedFunctionItem) binary.getRight());
            }
        }
        return super.rewriteCondition(condition);
    }

    private void markPseudoFunctionColumn(FunctionSymbol func)
    {
        if (!isPseudoFunction(func.getPrimaryName())) return;
        markPseudo(func);
    }

    private void markPseudoColumnRef(TypedFunctionItem column)
    {
        String tableName = column.getTableName();
        if (StringUtil.isNullOrEmpty(tableName) && currentNode != null)
        {
            // An unqualified column falls back to the statement's own table.
            tableName = currentNode.getTableName();
        }
        if (isPseudoColumn(tableName, column.getPrimaryName()))
        {
            markPseudo(column);
        }
    }

    /**
     * Sets IsPseudoColumn to "true" on the metadata of the node; a node without metadata is given
     * a placeholder column first. A new column replaces the old one instead of editing it in place.
     */
    private void markPseudo(NamedEntity node)
    {
        CipherEngine4 config = node.getBinding();
        if (config == null)
        {
            config = new CipherEngine4(new Column(node.getPrimaryName(), node.getAlternateName(), -99, 0));
            node.setBinding(config);
        }
        Column session = config.getColumn();
        Hashtable extData = session.getExtraInfo();
        if (extData == null)
        {
            extData = new Hashtable();
        }
        extData.put("IsPseudoColumn", "true");
        config.setColumn(new Column(session, extData));
    }

    private boolean isPseudoColumn(String tableName, String columnName)
    {
        if (this.pseudoColumns != null)
        {
            // Each configured entry is parsed as an expression; entries that fail to parse or are
            // not column references are skipped.
            SelectQuery container = new SelectQuery(null);
            for (String expr : pseudoColumns)
            {
                try
                {
                    AbstractItem value = SourceUtil.parseExpression(new StatefulParser(expr), container);
                    if (value instanceof TypedFunctionItem)
                    {
                        TypedFunctionItem column = (TypedFunctionItem) value;
                        String tableName2 = column.getTableName();
                        // A table-qualified entry matches only the same table; an unqualified
                        // entry or reference matches any table.
                        if (!(StringUtil.isNullOrEmpty(tableName2)
                                || StringUtil.isNullOrEmpty(tableName)
                                || StringUtil.equalsIgnoreCase(tableName, tableName2)))
                        {
                            continue;
                        }
                        if (StringUtil.equalsIgnoreCase(columnName, column.getPrimaryName()))
                        {
                            return true;
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }

        // Configured entries win; the per-column IsPseudoColumn attribute is a fallback, and
        // lookup failures count as false.
        if (this.resolver != null)
        {
            try
            {
                if (this.resolver.hasColumn(columnName))
                {
                    if (StringUtil.parseBoolean(this.resolver.getColumn(columnName).getExtraInfo("IsPseudoColumn"), false))
                        return true;
                }
            }
            catch (ApiException2 ex)
            {
            }
        }
        return false;
    }

    private boolean isPseudoFunction(String functionName)
    {
        if (this.pseudoFunctions != null)
        {
            // Function names are compared case-insensitively.
            for (String funcName : this.pseudoFunctions)
            {
                if (StringUtil.equalsIgnoreCase(funcName, functionName))
                    return true;
            }
        }
        return false;
    }
}
