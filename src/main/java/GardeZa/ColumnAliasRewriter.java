/*
 * Rewrites a parsed query for a target alias: table references and column prefixes move to the
 * alias, and CONVERT calls are removed or turned into CAST calls. rewriteProjection rebuilds
 * projected columns and, while the COLUMNS clause is visited, turns CONVERT into a four-argument
 * CAST and replaces a MAX cast size. rewriteExpression reduces any other CONVERT to its value
 * argument. rewriteTableRef relabels plain tables and runs a second, flattening instance over
 * nested selects that are not simple, so their columns lose their table prefixes. The alias and
 * flatten fields are set at construction and read by every override.
 */
package GardeZa;

// Rewrites column and table references to the given alias and turns CONVERT calls into CAST calls.
public class ColumnAliasRewriter extends QueryVisitor
{
    /**
     * Name placed where a table reference's schema would otherwise go; null leaves table
     * references as they are.
     */
    private String alias;
    /**
     * When true, projected columns drop their table reference entirely; it is only set through the
     * private constructor used for nested selects.
     */
    private boolean flatten;

    public ColumnAliasRewriter(String pAlias)
    {
        this(pAlias, false);
    }

    private ColumnAliasRewriter(String pAlias, boolean pFlatten)
    {
        alias = pAlias;
        flatten = pFlatten;
    }

    @Override
    protected NamedEntity rewriteProjection(NamedEntity pProjection) throws Exception
    {
        if (pProjection instanceof TypedFunctionItem)
        {
            // The wrapped expression is rewritten first, so any CONVERT inside it is already
            // reduced to its value argument before the column is rebuilt.
            AbstractItem result = this.rewriteExpression(pProjection.getOuter());

            // Check if columnName has the table name / alias for it. If that is the case, then set the alias for that table
            if (pProjection.getParent() != null)
            {
                // In every branch the alternate name is carried over only when it differs from the
                // primary name, so an unaliased column stays unaliased.
                if (flatten)
                {
                    if (pProjection.hasDistinctNames())
                    {
                        return new TypedFunctionItem(pProjection.getPrimaryName(), pProjection.getAlternateName(), result);
                    }
                    else
                    {
                        return new TypedFunctionItem(pProjection.getPrimaryName(), result);
                    }
                }
                else
                {
                    TableRef tableRef = pProjection.getParent();

                    TableRef newTableRef;
                    // The new reference keeps the table's name and alias, but its schema position
                    // holds the rewrite alias.
                    if (alias != null)
                    {
                        newTableRef = new TableRef(null, alias, tableRef.getName(), tableRef.getAlias());
                    }
                    else
                    {
                        newTableRef = tableRef;
                    }

                    if (pProjection.hasDistinctNames())
                    {
                        return new TypedFunctionItem(newTableRef, pProjection.getPrimaryName(), pProjection.getAlternateName(), result);
                    }
                    else
                    {
                        return new TypedFunctionItem(newTableRef, pProjection.getPrimaryName(), result);
                    }
                }
            }
            else
            {
                // A column without a table reference is rebuilt only if its expression changed;
                // otherwise it falls through to the base visitor.
                if (result != pProjection.getOuter())
                {
                    if (pProjection.hasDistinctNames())
                    {
                        return new TypedFunctionItem(pProjection.getPrimaryName(), pProjection.getAlternateName(), result);
                    }
                    else
                    {
                        return new TypedFunctionItem(pProjection.getPrimaryName(), result);
                    }
                }
            }
        }
        else if (pProjection instanceof FunctionSymbol && (currentClause == Clause.COLUMNS))
        {
            FunctionSymbol f = (FunctionSymbol) pProjection;

            // Only CONVERT calls with at least a type and a value argument are rebuilt here, and
            // only while the COLUMNS clause is being visited.
            if (StringUtil.textEquals(f.getPrimaryName(), "CONVERT") && f.getArguments().size() >= 2)
            {
                CloneableList arguments = f.getArguments();

                // Replace the CONVERT with a CAST
                CloneableList newArguments = new CloneableList();
                // Example: CONVERT(float(30), price) gives datatype "float", size 30 and delta 15,
                // so the result is CAST(price, 'float', 30, 15).
                String datatype = ((NamedEntity) arguments.get(0)).getPrimaryName();

                newArguments.add(arguments.get(1));
                newArguments.add(new CellReference(DataType.STRING, datatype));

                // Size stays -1 when the type has no argument list or its first argument has no
                // non-null typed value, so CONVERT(int, x) gives CAST(x, 'int', -1, -1).
                int size = -1;
                if (arguments.get(0) instanceof FunctionSymbol)
                {
                    CloneableList type = ((FunctionSymbol)arguments.get(0)).getArguments();
                    if (type.size() > 0)
                    {
                        TypedValue type2 = ((AbstractItem)type.get(0)).getType();
                        if (type2 != null && DataType.NULL != type2.getDataType())
                        {
                            size = type2.asInt(0);
                        }
                    }
                }

                int delta = -1;
                // Delta is set only for float and real with a size of 1 or more; every other type,
                // or a size of -1, keeps -1.
                if (StringUtil.textEquals("float", datatype) || StringUtil.textEquals("real", datatype))
                {
                    // A precision of 1 to 24 gives 7 digits, 25 and above gives 15 digits
                    if (size >= 1 && size <= 24)
                    {
                        delta = 7;
                    }
                    else if (size >= 25)
                    {
                        delta = 15;
                    }
                }
                newArguments.add(new CellReference(new TypedValue(DataType.NUMBER, "" + size)));
                newArguments.add(new CellReference(new TypedValue(DataType.NUMBER, "" + delta)));

                // The CAST keeps the alternate name of the CONVERT so the output column name is
                // unchanged.
                return new FunctionSymbol("CAST", pProjection.getAlternateName(), newArguments);
            }
            else if (StringUtil.textEquals(f.getPrimaryName(), "CAST") && f.getArguments().size() == 3)
            {
                // A cast with size "MAX" gets the size 4000 instead
                AbstractItem last = f.getArguments().get(2);

                // Example: CAST(x, varchar, MAX) becomes CAST(x, varchar, 4000); the argument list
                // of f is changed in place and f itself is returned.
                if (last instanceof TypedFunctionItem)
                {
                    TypedFunctionItem function = ((TypedFunctionItem)last);
                    if (StringUtil.textEquals("MAX", function.getPrimaryName()))
                    {
                        // Replace this "max" with something defined: 4000
                        f.getArguments().remove(last);
                        f.getArguments().add(new CellReference(DataType.NUMBER, "4000"));

                        return f;
                    }
                }
            }
        }

        return super.rewriteProjection(pProjection);
    }

    @Override
    protected TableRef rewriteTableRef(TableRef pTableRef) throws Exception
    {
        // A plain table with an alias set gets a fresh reference with the alias in the schema
        // position; name, alias, row source, parent and owner are copied and the nested reference
        // is null.
        if (pTableRef.getNestedRef() == null)
        {
            if (alias == null)
            {
                return super.rewriteTableRef(pTableRef);
            }
            else
            {
                return new TableRef(null, alias, pTableRef.getName(), pTableRef.getAlias(), pTableRef.getRowSource(), pTableRef.getParent(), null, pTableRef.getOwner());
            }
        }
        else
        {
            ObjectStatement nestedRef = pTableRef.getNestedRef();

            // Simple selects are left to the base visitor; other selects are rewritten by a
            // flattening instance with the same alias, wrapped in SqlText so rewriteStatement can
            // walk them.
            if (nestedRef instanceof SelectQuery && SourceUtil.isSimpleSelect((SelectQuery) nestedRef) == false)
            {
                // In this case, rewrite the table here, but clear out the prefixes
                ColumnAliasRewriter ca = new ColumnAliasRewriter(alias, true);
                SqlText sql = new SqlText(null, nestedRef, DialectKind.SELECT);

                ca.rewriteStatement(sql);

                // The rewritten row source becomes the nested reference; the schema position gets
                // the alias when one is set and keeps the original schema otherwise.
                if (alias != null)
                {
                    return new TableRef(null, alias, pTableRef.getName(), pTableRef.getAlias(), pTableRef.getRowSource(), pTableRef.getParent(), sql.getRowSource(), pTableRef.getOwner());
                }
                else
                {
                    return new TableRef(null, pTableRef.getSchema(), pTableRef.getName(), pTableRef.getAlias(), pTableRef.getRowSource(), pTableRef.getParent(), sql.getRowSource(), pTableRef.getOwner());
                }
            }
        }

        return super.rewriteTableRef(pTableRef);
    }

    @Override
    protected AbstractItem rewriteExpression(AbstractItem pExpression) throws Exception
    {
        // Outside the COLUMNS handling in rewriteProjection, CONVERT(type, value) is replaced by
        // its value argument alone and the target type is dropped, so CONVERT(int, qty) becomes
        // qty.
        if (pExpression instanceof FunctionSymbol)
        {
            FunctionSymbol f = (FunctionSymbol) pExpression;

            if (StringUtil.textEquals(f.getPrimaryName(), "CONVERT") && f.getArguments().size() >= 2)
            {
                CloneableList arguments = f.getArguments();

                return (AbstractItem) arguments.get(1);
            }
        }

        return super.rewriteExpression(pExpression);
    }
}
