/*
 * Wraps one parsed function call and evaluates it against a single row at a time. create resolves
 * the named function from the connection's function catalog, checks the argument count and stores
 * its collaborators. transform then calls evaluateFunction, which reduces each argument through
 * evaluateNode (nested calls, column references, literals, arithmetic, logical and comparison
 * expressions, arrays) and invokes the resolved function on the results. Columns are read by name
 * from a ConnectionSettings4 record or by position from a ResultCursor. Cursor positions are
 * cached per column entity in columnIndexCache.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>This object acts as a decorator for a <code>FunctionCall</code> and evaluates it
 * against the current row.</p>
 */
public class FormulaFunction implements EncodedTransform {

    /**
     * Shared by every instance and used only for comparison and negation nodes.
     */
    private static ConditionEvaluator evaluator = new ConditionEvaluator();
    private AbstractCsvConnection context;
    private Statement2 rowContext;
    private FunctionSymbol functionCall;
    private ColumnFilter catalog;
    private ScalarFunction function;
    private String alias;
    /**
     * Set from the outputSource given to create; used to map aliases to internal column names when
     * reading ConnectionSettings4 records.
     */
    private ColumnMetaDataList columnResolver = null;
    private DataTypeConverter resultSchema;
    private DataTypeConverter inputSchema;
    /**
     * Keyed by column entity, so each column is looked up in a cursor once per instance, a
     * not-found result of -1 included. Nested calls are rebuilt through create on every
     * evaluation, so their caches start empty each time.
     */
    private Hashtable<NamedEntity, Integer> columnIndexCache = new Hashtable<>();
    private String tableName;

    /**
     * Instances are built only through create, which fills every field.
     */
    private FormulaFunction() {
    }

    /**
     * Returns a <code>FormulaFunction</code>. This returned function instance contains the
     * <code>Function</code> instance that the function generator factory created using the
     * function parameters.
     */
    public static FormulaFunction create(AbstractCsvConnection cmd, Statement2 functionRowContext, FunctionSymbol fnCall,
                    String sAlias, ColumnMetaDataList outputSource, String tableName) throws Exception {
        FormulaFunction result = new FormulaFunction();
        result.context = cmd;
        result.resultSchema = cmd.getPrimaryFormatter();
        result.inputSchema = cmd.getSecondaryFormatter();
        result.catalog = cmd.getFunctionCatalog();
        result.rowContext = functionRowContext;
        result.functionCall = fnCall;
        result.tableName = tableName;

        //create the appropriate function generator
        String context = (functionRowContext == null) ? "Dummy" : functionRowContext.getName();
        // The row context's name, or "Dummy" when there is none, selects the implementation
        // together with the call name and table name; a null result is reported by
        // validateArguments.
        result.function = FunctionRegistry2.resolveFunction(result.catalog, context, fnCall.getName(), tableName);

        result.alias = sAlias;
        // Runs before columnResolver is assigned, so an unknown function or a bad argument count
        // throws before any instance is returned.
        result.validateArguments();

        result.columnResolver = outputSource;
        return result;
    }

    private void validateArguments() throws ApiException2 {
        if (function == null) {
            throw ErrorFactory5.create("sql:function", "Unknown function: {0}", new Object[]{functionCall.getName()});
        }
        checkArguments(function, functionCall);
    }

    /**
     * Throws when the call gives the function fewer or more arguments than it takes.
     */
    static void checkArguments(ScalarFunction function, FunctionSymbol functionCall) throws ApiException2 {
        // A maximum of -1 means no upper limit. For example, a maximum of 2 with 3 arguments
        // throws the 'at most' error, while a maximum of -1 with 10 arguments passes and only the
        // minimum below applies.
        if ((function.getMaxArgs() != -1) && (functionCall.getArguments().size() > function.getMaxArgs())) {
            throw ErrorFactory5.create("sql:function", "Function '{0}' accepts at most {1} arguments", new Object[]{functionCall.getName(), function.getMaxArgs()});
        }

        if (functionCall.getArguments().size() < function.getMinArgs()) {
            throw ErrorFactory5.create("sql:function", "Function '{0}' accepts at least {1} arguments", new Object[]{functionCall.getName(), function.getMinArgs()});
        }
    }

    public AbstractCsvConnection getContext() {
        return context;
    }

    public ColumnMetaDataList getColumnResolver() {
        return columnResolver;
    }

    public DataTypeConverter getResultSchema() {
        return resultSchema;
    }

    public DataTypeConverter getInputSchema() {
        return inputSchema;
    }

    public Statement2 getRowContext() {
        return rowContext;
    }

    @Override
    public FunctionSymbol getEncoding() {
        return functionCall;
    }

    @Override
    public ScalarFunction getParameters() {
        return function;
    }

    @Override
    public Object transform(Object current) throws Exception {
        // The whole argument tree is re-evaluated on every call; current may be a
        // ConnectionSettings4 record, a ResultCursor or null.
        return evaluateFunction(this, current);
    }

    /**
     * Returns -1 unless current is a ResultCursor. Table aliases count only when the row context
     * qualifies columns, and clause aliases count only when the SourceResolvesAliases capability
     * is on.
     */
    private static int resolveColumnIndex(Hashtable<NamedEntity, Integer> columnIndexCache, Object current, Statement2 rowContext,
                                          NamedEntity clause2) throws Exception {
        int index = -1;
        if (current instanceof ResultCursor) {
            boolean isSpecial = rowContext == null ? false : rowContext.qualifiesColumns();
            ResultCursor source = (ResultCursor) current;
            // The first lookup for an entity builds column metadata from the cursor's rows; later
            // lookups reuse the stored index, even when it is -1.
            if (!columnIndexCache.containsKey(clause2)) {
                ColumnMetaDataList provider = new ColumnMetaDataList(source.getRows());
                String tableAlias = null;
                if (isSpecial) {
                    TableRef tableRef = clause2.getTableRef();
                    tableAlias = tableRef == null ? null : tableRef.getAlias();
                }
                String name = clause2.getName();
                String alias;
                // When the capability is not set, it counts as off.
                if (GlobalDefaults.capabilities.getBoolean(ConnectionProperty.SourceResolvesAliases, false)) {
                    alias = clause2.getAlias();
                } else {
                    alias = null;
                }
                index = provider.findColumnIndex(tableAlias, name, alias);
                columnIndexCache.put(clause2, index);
            } else {
                index = columnIndexCache.get(clause2).intValue();
            }
        }
        return index;
    }

    private static Object resolveValue(Hashtable<NamedEntity, Integer> columnIndexCache, Object current, Statement2 rowContext, NamedEntity clause2, ColumnMetaDataList columnResolver) throws ApiException2 {
        // Get the actual column value.  If the column isn't present return null
        if (current == null) {
            return null;
        }

        if (current instanceof ConnectionSettings4) {
            ConnectionSettings4 record = (ConnectionSettings4) current;
            String sAlias = clause2.getAlias();
            // Only the last dot-separated segment of the alias is kept and mapped to an internal
            // name. For example, alias "t.price" with table name "orders" becomes "orders.price"
            // on a multi-valued record and "orders_price" otherwise. An alias made only of dots
            // splits into no segments and is used unchanged.
            String[] colTokens = sAlias.split("\\.");

            if (colTokens.length > 0) {
                String sInternal = resolveInternalName(colTokens[colTokens.length - 1], columnResolver);
                if ((clause2.getTableName() == null) || clause2.getTableName().equals("")) {
                    sAlias = sInternal;
                } else {
                    if (record.isMultiValued()) {
                        sAlias = clause2.getTableName() + '.' + sInternal;
                    } else {
                        sAlias = clause2.getTableName() + '_' + sInternal;
                    }
                }
                // Keys on multi-valued records are looked up in lower case.
                if (record.isMultiValued()) {
                    sAlias = sAlias.toLowerCase();
                }
            }
            return record.getValue(sAlias);
        } else if (current instanceof ResultCursor) {
            ResultCursor source = (ResultCursor) current;
            int columnIndex;
            try {
                columnIndex = resolveColumnIndex(columnIndexCache, source, rowContext, clause2);
                // A negative index means the column is absent from this cursor, which gives null
                // rather than an error.
                return (columnIndex > -1) ? source.getObject(columnIndex) : null;
            } catch (Exception ex) {
                // Lookup and read failures are rewrapped as ApiException2 with the formatted
                // message.
                throw new ApiException2("", ExceptionFormatter.format(ex));
            }
        }
        // A row of any other type gives null.
        return null;
    }

    private static Object evaluateColumn(NamedEntity clause, FormulaFunction function, Object current, ColumnMetaDataList inputSource) throws Exception {
        // Prefer the row context's matching column when it resolves against the current row
        if (current == null) {
            // A null row means there is no data to read a column from, so this throws instead of
            // returning null.
            throw ErrorFactory5.create("Formula", "This function is result dependent and cannot be evaluated statically.", new Object[0]);
        }

        Statement2 rowContext = function.getRowContext();
        if (rowContext != null) {
            NamedEntity qc = rowContext.findColumn(clause.getTableName(), clause.getName());
            // Switches to the row context's column if it resolves on this source, or always when
            // the row is a ConnectionSettings4.
            if ((qc != null) && ((resolveColumnIndex(function.columnIndexCache, current, function.rowContext, qc) > -1) || (current instanceof ConnectionSettings4))) {
                clause = qc;
            }
        }
        // The clause as written is used when there is no row context or no matching column, or
        // when the match does not resolve on this row.
        return resolveValue(function.columnIndexCache, current, function.rowContext, clause, inputSource);
    }

    /**
     * Reduces one argument node to a plain Java value. The instanceof tests run in order and the
     * first match wins; a node of an unrecognized kind gives null.
     */
    private static Object evaluateNode(Object obj, FormulaFunction object, Object current, ColumnMetaDataList intputSource) throws Exception {
        if (obj instanceof FunctionSymbol) {
            // Builds a fresh instance with the same context, alias, resolver and table, so the
            // inner function is resolved and argument-checked again on each evaluation.
            return evaluateFunction(create(object.context, object.rowContext, (FunctionSymbol) obj, object.alias, object.columnResolver, object.tableName), current);
        } else if (obj instanceof NamedEntity) {
            return evaluateColumn((NamedEntity) obj, object, current, intputSource);
        } else if (obj instanceof Token) {
            // A literal token yields its stored value directly.
            return ((Token) obj).value;
        } else if (obj instanceof BinaryExpression2) {
            BinaryExpression2 argument = (BinaryExpression2) obj;
            AbstractItem left = argument.getLeft();
            // Operands are reduced to literals so the operator can fold them. Each side keeps its
            // string, boolean or number type.
            if ((left instanceof NamedEntity) || (left instanceof BinaryExpression2)) {
                Object value = evaluateNode(argument.getLeft(), object, current, intputSource);
                if (value == null) {
                    // A null operand becomes a null literal so the operator can still fold.
                    left = new CellReference(Value.nullValue());
                } else {
                    if (value instanceof String) {
                        left = new CellReference(DataType.STRING, value.toString());
                    } else if (value instanceof Boolean) {
                        left = new CellReference(DataType.BOOLEAN, value.toString());
                    } else {
                        // Any result that is neither a string nor a boolean is passed as NUMBER
                        // text through toString, whatever its class.
                        left = new CellReference(DataType.NUMBER, value.toString());
                    }
                }
            }
            AbstractItem right = argument.getRight();
            // Operands of other kinds, such as tokens, are passed through unchanged.
            if ((right instanceof NamedEntity) || (right instanceof BinaryExpression2)) {
                Object value = evaluateNode(argument.getRight(), object, current, intputSource);
                if (value == null) {
                    right = new CellReference(Value.nullValue());
                } else {
                    if (value instanceof String) {
                        right = new CellReference(DataType.STRING, value.toString());
                    } else if (value instanceof Boolean) {
                        right = new CellReference(DataType.BOOLEAN, value.toString());
                    } else {
                        right = new CellReference(DataType.NUMBER, value.toString());
                    }
                }
            }
            try {
                // A new expression is built from the original operator and the literal operands,
                // and getType computes the folded Value; the original node is not changed.
                Value value = new BinaryExpression2(argument.getOperator(), left, right).getType();
                DataType type = value.getDataType();
                // The result is unwrapped through the getValue overload that matches its type:
                // NULL gives null, then NUMBER, BOOLEAN, and any other type as a string.
                if (type == DataType.NULL) {
                    return null;
                }
                if (type == DataType.NUMBER) {
                    return value.getValue(Integer.valueOf(0));
                }
                if (type == DataType.BOOLEAN) {
                    return value.getValue(false);
                }
                return value.getValue((String) null);
            } catch (Exception e1) {
                throw new ApiException2("", ExceptionFormatter.format(e1));
            }
        } else if ((obj instanceof Node) && ((Node) obj).isEmpty()) {
            try {
                // An empty Node is computed directly and unwrapped in the same way as a folded
                // binary expression.
                Value value = ((Node) obj).getType();
                DataType type = value.getDataType();
                if (type == DataType.NULL) {
                    return null;
                }
                if (type == DataType.NUMBER) {
                    return value.getValue(Integer.valueOf(0));
                }
                if (type == DataType.BOOLEAN) {
                    return value.getValue(false);
                }
                return value.getValue((String) null);
            } catch (Exception e1) {
                throw new ApiException2("", ExceptionFormatter.format(e1));
            }
        } else if (obj instanceof LogicalExpression) {
            LogicalExpression criteria = (LogicalExpression) obj;
            Object lhs = evaluateNode(criteria.getLeft(), object, current, intputSource);
            Object rhs = evaluateNode(criteria.getRight(), object, current, intputSource);
            if (criteria.getLogicalOperator() == LogicalOperator.And) {
                // Both sides are always evaluated, and a side that is not a Boolean makes the
                // result false. For example, Or with true and null gives false.
                return (lhs instanceof Boolean && rhs instanceof Boolean && (Boolean) lhs && (Boolean) rhs);
            } else if (criteria.getLogicalOperator() == LogicalOperator.Or) {
                return (lhs instanceof Boolean && rhs instanceof Boolean && ((Boolean) lhs || (Boolean) rhs));
            }
            // Any logical operator other than And or Or yields false.
            return (Boolean) false;
        } else if (obj instanceof ComparisonExpression) {
            ComparisonExpression criteria = (ComparisonExpression) obj;
            Object lhs = evaluateNode(criteria.getLeftExpression(), object, current, intputSource);
            Object rhs = evaluateNode(criteria.getRightExpression(), object, current, intputSource);
            try {
                // Comparison errors yield false instead of propagating.
                return evaluator.evaluate(lhs, rhs, criteria.getComparisonOperator());
            } catch (Exception e1) {
                return false;
            }
        } else if (obj instanceof NegatedCriteria) {
            NegatedCriteria criteria = (NegatedCriteria) obj;
            Object inner = evaluateNode(criteria.getInner(), object, current, intputSource);
            try {
                // Negation is written as an equality test of the inner value against false.
                return evaluator.evaluate(false, inner, CompareOperator.EQUAL);
            } catch (Exception e1) {
                return false;
            }
        } else if (obj instanceof ArrayExpression) {
            Node[] items = ((ArrayExpression) obj).getItems();
            Object values[] = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                // Items are evaluated in order into an Object array of the same length.
                values[i] = evaluateNode(items[i], object, current, intputSource);
            }
            return values;
        }
        return null;
    }

    private static Object evaluateFunction(FormulaFunction currentFunction, Object current) throws Exception {
        // Returns null when there is no instance, no catalog or no resolved function.
        if ((currentFunction == null) || (currentFunction.catalog == null)) {
            return null;
        }

        List parameters = new ArrayList();
        ScalarFunction generator = currentFunction.getParameters();
        if (generator == null) {
            return null;
        }
        // Functions of the FunctionNames kind get this instance and the current row ahead of the
        // evaluated arguments. For example, a call f(a, b) is invoked with [this, current, a, b],
        // while other functions get [a, b].
        if (generator instanceof FunctionNames) {
            parameters.add(currentFunction);
            parameters.add(current);
        }

        ColumnMetaDataList intputSource = currentFunction.getColumnResolver();
        FunctionSymbol call = currentFunction.getEncoding();
        // Every function, deterministic or not, is invoked on its evaluated arguments: evaluating
        // the call node itself would wrap this same call again without end.
        int args = call.getArguments().size();
        for (int i = 0; i < args; i++) {
            parameters.add(evaluateNode(call.getArguments().get(i), currentFunction, current, intputSource));
        }

        return generator.invoke(parameters.toArray(new Object[parameters.size()]));

    }

    /**
     * The name is replaced only when UseInternalName is enabled, a resolver is given and it knows
     * the column; a null or empty internalcolumnname property falls back to the alias.
     */
    private static String resolveInternalName(String sAlias, ColumnMetaDataList columnResolver) throws ApiException2 {
        String sInternal = sAlias;

        if (GlobalDefaults.capabilities.isEnabled(ConnectionProperty.UseInternalName)) {
            // An exception during the lookup is swallowed, and the alias is returned unchanged.
            try {
                if (columnResolver != null) {
                    if (columnResolver.hasColumn((String) null, sAlias)) {
                        sInternal = columnResolver.getProperty(sAlias, "internalcolumnname");
                    }
                    if ((sInternal == null) || (sInternal.length() <= 0)) {
                        sInternal = sAlias;
                    }
                }
            } catch (Exception e) {
            }
        }
        return sInternal;
    }
}
