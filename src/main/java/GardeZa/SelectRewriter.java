package GardeZa;

/**
 * SelectRewriter traverses a query tree and rewrites
 * its nodes based on the current clause.
 */
class SelectRewriter extends QueryVisitor
{
    /**
     * Name comparer used to decide whether a column alias matches a function symbol's primary
     * name.
     */
    private FileStore matcher;
    /**
     * Its enabled flag and pseudo-column support decide which rewrites are applied.
     */
    private ConfigSource2 condition;
    /**
     * Columns that later clauses are normalized against: typed function items and named symbol
     * expressions.
     */
    private CloneableList<NamedEntity> normalizedList;
    /**
     * Function symbols from the projection, searched by alternate name from ORDER BY, GROUP BY and
     * HAVING.
     */
    private CloneableList<FunctionSymbol> aggregateList;
    private ParsedStatement statement;

    /**
     * Initializes a new instance of the SelectRewriter class.
     * 
     * @param statement   parsed statement into rewrite
     * @param matcher     case comparer matcher
     * @param condition   property source condition
     */
    SelectRewriter(ParsedStatement statement, FileStore matcher, ConfigSource2 condition)
    {
        this.matcher = matcher;
        this.condition = condition;
        this.statement = statement;

        // Column lists are collected once, at construction, from the statement buffer. Later
        // changes to the buffer are not seen.
        collectColumns();
    }

    /**
     * Collect normalized columns from the query buffer.
     */
    private void collectColumns()
    {
        normalizedList = new CloneableList<NamedEntity>();
        aggregateList = new CloneableList<FunctionSymbol>();

        // Entities of any other type go into neither list and are ignored by later lookups.
        for (NamedEntity ne : statement.getBuffer().getFieldList())
		{
            // The TypedFunctionItem test comes first, so an entity of that type is never treated
            // as a function symbol here.
            if (ne instanceof TypedFunctionItem) {
                normalizedList.add(ne);
            }
            else if (ne instanceof FunctionSymbol) {
                aggregateList.add((FunctionSymbol) ne);
            }
            else if (ne instanceof NamedSymbolExpression) {
                normalizedList.add(ne);
            }
        }
    }

    /**
     * Returns true if the condition is not enabled.
     */
    private boolean conditionFails()
    {
        return !condition.isEnabled();
    }

    /**
     * Compares two names and returns true if the names are same.
     * 
     * @param alias           first name
     * @param columnSymbol    column supplying the second name
     * @return true if the names are same; false otherwise.
     */
    private boolean matchesAlias(String alias, FunctionSymbol columnSymbol)
    {
        return matcher.isSameName(alias, columnSymbol.getPrimaryName());
    }

    /**
     * Rewrites node into the suitable form within current context.
     * 
     * @param node    AST node to rewrite
     * @return rewritten node
     * @throws Exception because of query visitor operation.
     */
    @Override
    protected NamedEntity rewriteProjection(NamedEntity node) throws Exception
    {
        // In the projection, normalization against the collected columns happens only while the
        // condition is disabled.
        if (currentClause == QueryVisitor.Clause.COLUMNS)
        {
            if (conditionFails()) {
                // Normalize the column against the collected columns.
                node = QueryNormalizer.normalize(node, normalizedList);
            }
        }
        else if (currentClause == QueryVisitor.Clause.ORDERBY || currentClause == QueryVisitor.Clause.GROUPBY || currentClause == QueryVisitor.Clause.HAVING)
        {
            NamedEntity namedNode = null;
            boolean searchAggregate = false;

            // Only typed function items can resolve to an aggregate, by matching a symbol's
            // alternate name without regard to case.
            if (node instanceof TypedFunctionItem)
            {
                for (FunctionSymbol columnSymbol : aggregateList)
                {
                    // Only symbols whose alternate name differs from the primary one are
                    // candidates. The first match wins.
                    if (columnSymbol.hasDistinctNames() && StringUtil.equalsIgnoreCase(columnSymbol.getAlternateName(), node.getPrimaryName()))
                    {
                        namedNode = columnSymbol;
                        searchAggregate = true;
                        break;
                    }
                }
            }

            // An aggregate match takes priority: the node is replaced as found, without
            // normalization or alias stripping.
            if (searchAggregate) {
                // Replace total function symbol with matched columnSymbol.
                node = namedNode;
            }
            else if (conditionFails()) {
                // Normalization may return a node that carries an alias. Aliases are removed
                // because these clauses refer to columns, not output names.
                node = QueryNormalizer.normalize(node, normalizedList);
                // Strip alias from orderby, groupby and having clause columns.
                if (node.hasDistinctNames()) {
                    node = stripAlias(node);
                }
            }
        }

        return node;
    }

    /**
     * Rewrites the sorting item by rewrite sort item source
     * using projected column form.
     * 
     * @param node    field to rewrite
     * @return same instance if no change detected; otherwise
     *         SourceSpec instance using rewritten field source.
     * @throws Exception because of query visitor operation.
     */
    @Override
    protected SourceSpec rewriteSortItem(SourceSpec node) throws Exception
    {
        // Only ORDER BY items with a named source are rewritten. All others are returned
        // unchanged.
        if (currentClause == QueryVisitor.Clause.ORDERBY && node.getSource() instanceof NamedEntity)
        {
            NamedEntity currentField = (NamedEntity) node.getSource();
            NamedEntity rewritedField = rewriteProjection((NamedEntity) node.getSource());

            // Identity comparison: a new SourceSpec is built only when the rewrite returned a
            // different node, keeping type and flags.
            if (currentField != rewritedField) {
                node = new SourceSpec(rewritedField, node.getType(), node.isSigned(), node.isDetached());
            }
        }

        return node;
    }

    /**
     * Replace nodes in the specified list with new instances
     * if needed based on current state and compared data.
     * 
     * @param list    list to replace items
     * @return new cloneable list or original if no change present.
     * @throws Exception if replace operation fails because of query visitor 
     *         can not continue due to internal exception.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <T> CloneableList<T> rewriteList(CloneableList<T> list) throws Exception
    {
        // Raw type, because entries of different element types are added through one list.
        CloneableList replaces = new CloneableList<T>();
        boolean changed = false;

        for (T item : list)
        {
            if (item instanceof NamedEntity)
            {
                NamedEntity oldNode = (NamedEntity) item;
                NamedEntity newNode = rewriteProjection((NamedEntity) item);

                // Change is detected by reference. A rewrite that returns the same instance keeps
                // the original list.
                if (oldNode != newNode) {
                    changed = true;
                }

                // The alias is read from the node currently being visited, not from the list item.
                String alias = currentNode.getAlias();

                if (currentClause == QueryVisitor.Clause.COLUMNS && newNode instanceof FunctionSymbol)
                {
                    // An unmatched alias expands into zero or more normalized entries, which may
                    // change the column count.
                    if (!matchesAlias(alias, (FunctionSymbol) newNode))
                    {
                        // Alias does not match the column name; expand the column
                        // against the normalized columns.
                        for (NamedEntity entry : QueryNormalizer.normalize(newNode, normalizedList, matcher, alias)) {
                            replaces.add(entry);
                        }
                        changed = true;
                    }
                    else {
                        // Keep column as is.
                        replaces.add(newNode);
                    }
                }
                else if (currentClause == QueryVisitor.Clause.COLUMNS && newNode instanceof ColumnIdentifier) {
                    replaces.add(newNode);
                }
                else if (!condition.supportsPseudoColumns() && currentClause == QueryVisitor.Clause.COLUMNS && newNode instanceof NamedSymbolExpression) {
                    changed = true;
                }
                else {
                    replaces.add(newNode);
                }
            }
            else if (item instanceof SourceSpec)
            {
                SourceSpec oldSort = (SourceSpec) item;
                SourceSpec newSort = rewriteSortItem((SourceSpec) item);

                if (oldSort != newSort)
                {
                    // A null sort result drops that item from the list.
                    if (newSort != null) {
                        replaces.add(newSort);
                    }
                    changed = true;
                }
                else {
                    replaces.add(item);
                }
            }
            else {
                replaces.add(item);
            }
        }

        // The original list instance is returned when nothing changed, so callers can test for
        // identity.
        if (changed)
        {
            // Dropping every projected column would leave an empty SELECT, so a constant column
            // named COLUMN0 with value 1 is put in its place.
            if (currentClause == QueryVisitor.Clause.COLUMNS && 0 == replaces.size())
            {
                // No columns! Return only dummy numeric column.
                replaces.add(new NamedSymbolExpression("COLUMN0", new CellReference(DataType.NUMBER, "1")));
            }
            return replaces;
        }
        return list;
    }

    /**
     * Strips alias information from the field.
     * 
     * @param field    field instance to use
     * @return new simple column instance without aliases.
     */
    private static NamedEntity stripAlias(NamedEntity field)
    {
        // Types other than the two handled below are returned as the same instance, aliases
        // included.
        NamedEntity cloned = field;

        if (field.hasDistinctNames())
        {
            // Rebuild the field without its alias.
            if (field instanceof TypedFunctionItem)
            {
                TypedFunctionItem fn = (TypedFunctionItem) field;
                cloned = new TypedFunctionItem(fn.getParent(), fn.getPrimaryName(), fn.getOuter());
            }
            else if (field instanceof NamedSymbolExpression)
            {
                NamedSymbolExpression sc = (NamedSymbolExpression) field;
                // Rebuilt from its value alone. The value is assumed to be a Literal, otherwise
                // the cast throws.
                cloned = new NamedSymbolExpression((CellReference) sc.getSuperType());
            }
        }

        return cloned;
    }

}
