/*
 * Evaluates a parsed SQL function call against the current result, which is either a MetadataRow
 * or a QueryResult. create looks up the function definition in FunctionRegistry using the
 * connection's dialect, the statement name, the function name and the table name, and checks the
 * argument count. process and evaluateFunction then evaluate each argument through evaluateNode
 * and invoke the definition with the values. evaluateNode recurses through nested calls, column
 * references, arithmetic, logical, comparison and negation nodes, and lists. Column positions in a
 * QueryResult are cached per evaluator in indexCache.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FunctionEvaluator
    implements ProtocolHandler
{
    /**
     * A single static comparator is shared by every instance and is used by both the comparison
     * branch and the negation branch of evaluateNode.
     */
    private static ValueComparator comparator = new ValueComparator();
    private RedisConnection2 context;
    private AbstractStatement queryContext;
    private FunctionCall2 functionNode;
    private EntityResolver schema;
    private Database definition;
    private String alias;
    private ColumnSet2 resolver;
    private TypeConverter startRange;
    private TypeConverter endRange;
    /**
     * Maps a column reference to its index in QueryResult metadata, and a miss is stored as -1 as
     * well. Later results reuse the cached index whatever their metadata, so one evaluator assumes
     * a single column layout.
     */
    private Hashtable<ColumnRef3, Integer> indexCache;
    private String tableName;

    /**
     * The constructor is private, so create is the only way the shown code builds an instance.
     */
    private FunctionEvaluator()
    {
        resolver = null;
        indexCache = new Hashtable<ColumnRef3, Integer>();
    }

    public static FunctionEvaluator create (RedisConnection2 evtcon, AbstractStatement evt, FunctionCall2 functionNode, String alias, ColumnSet2 resolver, String tableName)
        throws Exception
    {
        FunctionEvaluator payloadHandler = new FunctionEvaluator();
        payloadHandler.context = evtcon;
        payloadHandler.startRange = evtcon.getReaderSettings();
        payloadHandler.endRange = evtcon.getWriterSettings();
        payloadHandler.schema = evtcon.getDialect();
        payloadHandler.queryContext = evt;
        payloadHandler.functionNode = functionNode;
        payloadHandler.tableName = tableName;
        // With no statement, the registry is asked for the function under the platform name
        // "Dummy".
        String platform = (evt == null) ? "Dummy" : evt.getName();
        payloadHandler.definition = FunctionRegistry.resolveFunction(payloadHandler.schema, platform, functionNode.getFunctionName(), tableName);
        payloadHandler.alias = alias;
        // An unknown function or a wrong argument count throws here, so create returns nothing.
        // The resolver is assigned only after this check passes.
        payloadHandler.validateArguments();
        payloadHandler.resolver = resolver;
        return payloadHandler;
    }

    private void validateArguments()
        throws FunctionException
    {
        if(definition == null)
            throw Messages2.createException("sql:function", "Unknown function: {0}", new Object[] {
                functionNode.getFunctionName()
            });
        // -1 means no upper limit on the argument count
        if(definition.getMaxArgs() != -1 && functionNode.getArguments().size() > definition.getMaxArgs())
            throw Messages2.createException("sql:function", "Function '{0}' accepts at most {1} arguments", new Object[] {
                functionNode.getFunctionName(), Integer.valueOf(definition.getMaxArgs())
            });
        // For example, with a minimum of 1 and a maximum of -1, zero arguments fail here and any
        // count of one or more passes.
        if(functionNode.getArguments().size() < definition.getMinArgs())
            throw Messages2.createException("sql:function", "Function '{0}' accepts at least {1} arguments", new Object[] {
                functionNode.getFunctionName(), Integer.valueOf(definition.getMinArgs())
            });
        else
            return;
    }

    public RedisConnection2 getContext()
    {
        return context;
    }

    public ColumnSet2 getResolver()
    {
        return resolver;
    }

    public TypeConverter getStartRange()
    {
        return startRange;
    }

    public TypeConverter getEndRange()
    {
        return endRange;
    }

    public AbstractStatement getQueryContext()
    {
        return queryContext;
    }

    @Override
    public FunctionCall2 getSession()
    {
        return functionNode;
    }

    @Override
    public Database getConfig()
    {
        return definition;
    }

    @Override
    public Object process(Object obj)
        throws Exception
    {
        // The object passed in is handed through unchanged as the current result for every
        // argument evaluation.
        return evaluateFunction(this, obj);
    }

    /**
     * Anything that is not a QueryResult yields -1 and leaves the cache untouched. On the first
     * lookup for a column, the schema is used only when the statement uses qualified references.
     * The full name is used only when SourceResolvesAliases is enabled.
     */
    private static int findColumnIndex(Hashtable<ColumnRef3, Integer> cache, Object result, AbstractStatement queryContext, ColumnRef3 column)
        throws Exception
    {
        int i = -1;
        if(result instanceof QueryResult)
        {
            boolean fqReferences = (queryContext == null) ? false : queryContext.usesQualifiedReferences();
            if(!cache.containsKey(column))
            {
                Column2 cols = new Column2(((QueryResult)result).getMetaData());
                String schema = null;
                if(fqReferences)
                {
                    SqlIdentifier owner = column.getOwner();
                    schema = (owner == null) ? null : owner.getSchema();
                }
                String name = column.getColumnName();
                String tabSource = ClassCache.instance.getBoolean(ConfigKey.SourceResolvesAliases, false) ? column.getFullName() : null;
                i = cols.findColumn(schema, name, tabSource);
                cache.put(column, Integer.valueOf(i));
            } else
            {
                i = cache.get(column).intValue();
            }
        }
        return i;
    }

    /**
     * A null result, or a result of any type other than the two handled here, yields null.
     */
    private static Object resolveValue(Hashtable<ColumnRef3, Integer> cache, Object result, AbstractStatement queryContext, ColumnRef3 column, ColumnSet2 cols)
        throws FunctionException
    {
        Object retval = null;
        if(result == null)
        {
            retval = null;
        } else
        if(result instanceof MetadataRow)
        {
            MetadataRow res = (MetadataRow)result;
            String colName = column.getFullName();
            // Only the last dotted segment is kept, so "s.t.price" becomes "price" before it is
            // mapped to an internal name.
            String cNames[] = colName.split("\\.");
            if(cNames.length > 0)
            {
                String str = resolveInternalName(cNames[cNames.length - 1], cols);
                // The qualifier is joined with '.' for a dirty row and with '_' otherwise, so
                // qualifier "T" and column "Price" give "t.price" (dirty, then lowercased) or
                // "T_Price".
                if(column.getQualifier() != null && !column.getQualifier().equals(""))
                {
                    if(res.isDirty())
                        str = (new StringBuilder()).append(column.getQualifier()).append('.').append(str).toString();
                    else
                        str = (new StringBuilder()).append(column.getQualifier()).append('_').append(str).toString();
                }
                if(res.isDirty())
                    str = str.toLowerCase();
                colName = str;
            }
            retval = res.getValue(colName);
        } else
        if(result instanceof QueryResult)
        {
            QueryResult rowSet = (QueryResult)result;
            try
            {
                int cIndex = findColumnIndex(cache, result, queryContext, column);
                // A column that was not found gives null instead of an error.
                retval = (cIndex > -1) ? rowSet.getValueAt(cIndex) : null;
            }
            catch(Exception ex)
            {
                throw new FunctionException("", ServiceException.messageOf(ex));
            }
        }
        return retval;
    }

    /**
     * A null result means static evaluation, which is rejected. The column re-resolved by the
     * statement replaces the original only if it is found in a QueryResult or the result is a
     * MetadataRow.
     */
    private static Object evaluateColumnRef(ColumnRef3 column, FunctionEvaluator function, Object result, ColumnSet2 cols)
        throws Exception
    {
        if(result == null)
            throw Messages2.createException("Formula", "This function is result dependent and cannot be evaluated statically.", new Object[0]);
        AbstractStatement queryContext = function.getQueryContext();
        if(queryContext != null)
        {
            ColumnRef3 updatedColumn = queryContext.resolveColumn(column.getQualifier(), column.getColumnName());
            if(updatedColumn != null && (findColumnIndex(function.indexCache, result, function.queryContext, updatedColumn) > -1 || (result instanceof MetadataRow)))
                column = updatedColumn;
        }
        return resolveValue(function.indexCache, result, function.queryContext, column, cols);
    }

    /**
     * Dispatches on the node type in the order written. BinaryExpr is tested before the general
     * empty-value branch, and an unrecognised node yields null.
     */
    private static Object evaluateNode(Object arg, FunctionEvaluator eval, Object result, ColumnSet2 cols)
        throws Exception
    {
        Object retval = null;
        // Each nested call gets a fresh evaluator through create, so its argument count is checked
        // again and its index cache starts empty on every evaluation.
        if(arg instanceof FunctionCall2)
            retval = evaluateFunction(create(eval.context, eval.queryContext, (FunctionCall2)arg, eval.alias, eval.resolver, eval.tableName), result);
        else
        if(arg instanceof ColumnRef3)
            retval = evaluateColumnRef((ColumnRef3)arg, eval, result, cols);
        else
        if(arg instanceof SqlToken)
            retval = ((SqlToken)arg).text;
        else
        if(arg instanceof BinaryExpr)
        {
            BinaryExpr nArg = (BinaryExpr)arg;
            AbstractValue n1 = nArg.getLeft();
            // Only column-reference and nested BinaryExpr operands are evaluated first and
            // replaced by literal bindings. null becomes NULL, String becomes STRING, Boolean
            // becomes BOOLEAN, and anything else becomes NUMBER through toString, so a Long 5
            // becomes NUMBER "5".
            if(n1 instanceof ColumnRef3 || (n1 instanceof BinaryExpr))
            {
                Object obj = evaluateNode(nArg.getLeft(), eval, result, cols);
                if(obj == null)
                    n1 = new ResourceBinding(ColumnValue.getNull());
                else
                if(obj instanceof String)
                    n1 = new ResourceBinding(DataType2.STRING, obj.toString());
                else
                if(obj instanceof Boolean)
                    n1 = new ResourceBinding(DataType2.BOOLEAN, obj.toString());
                else
                    n1 = new ResourceBinding(DataType2.NUMBER, obj.toString());
            }
            AbstractValue n2 = nArg.getRight();
            if(n2 instanceof ColumnRef3 || (n2 instanceof BinaryExpr))
            {
                Object obj = evaluateNode(nArg.getRight(), eval, result, cols);
                if(obj == null)
                    n2 = new ResourceBinding(ColumnValue.getNull());
                else
                if(obj instanceof String)
                    n2 = new ResourceBinding(DataType2.STRING, obj.toString());
                else
                if(obj instanceof Boolean)
                    n2 = new ResourceBinding(DataType2.BOOLEAN, obj.toString());
                else
                    n2 = new ResourceBinding(DataType2.NUMBER, obj.toString());
            }
            try
            {
                // The rebuilt expression computes its own value. NUMBER is read with a default of
                // 0, BOOLEAN with a default of false, and any other type as a string.
                BinaryExpr n = new BinaryExpr(nArg.getOperator(), (Expression)n1, (Expression)n2);
                ColumnValue val = n.getType();
                DataType2 type = val.getType();
                if(type == DataType2.NULL)
                    retval = null;
                else
                if(type == DataType2.NUMBER)
                    retval = val.getObject(Integer.valueOf(0));
                else
                if(type == DataType2.BOOLEAN)
                    retval = val.getBoolean(false);
                else
                    retval = val.getString(null);
            }
            catch(Exception ex)
            {
                throw new FunctionException("", ServiceException.messageOf(ex));
            }
        } else
        if((arg instanceof AbstractValue) && ((AbstractValue)arg).isEmpty())
            try
            {
                // Uses the same type-to-Java conversion as the binary branch.
                ColumnValue val = ((AbstractValue)arg).getType();
                DataType2 type = val.getType();
                if(type == DataType2.NULL)
                    retval = null;
                else
                if(type == DataType2.NUMBER)
                    retval = val.getObject(Integer.valueOf(0));
                else
                if(type == DataType2.BOOLEAN)
                    retval = val.getBoolean(false);
                else
                    retval = val.getString(null);
            }
            catch(Exception ex)
            {
                throw new FunctionException("", ServiceException.messageOf(ex));
            }
        else
        if(arg instanceof LogicalExpression2)
        {
            LogicalExpression2 fc = (LogicalExpression2)arg;
            Object o1 = evaluateNode(fc.getLeft(), eval, result, cols);
            Object o2 = evaluateNode(fc.getRight(), eval, result, cols);
            // Both sides are always evaluated. And or Or yields true only when both operands are
            // Boolean and meet the operator, and any other operator yields false.
            if(fc.getOperator() == LogicalOp.And)
                retval = ((o1 instanceof Boolean) && (o2 instanceof Boolean) && ((Boolean)o1).booleanValue() == true && ((Boolean)o2).booleanValue() == true) ^ false;
            else
            if(fc.getOperator() == LogicalOp.Or)
                retval = (o1 instanceof Boolean) && (o2 instanceof Boolean) && (((Boolean)o1).booleanValue() == true || ((Boolean)o2).booleanValue() == true);
            else
                retval = false;
        } else
        if(arg instanceof BinaryExpression2)
        {
            BinaryExpression2 fc = (BinaryExpression2)arg;
            Object o1 = evaluateNode(fc.getLeft(), eval, result, cols);
            Object o2 = evaluateNode(fc.getRight(), eval, result, cols);
            try
            {
                // A comparison that throws yields false instead of propagating.
                retval = comparator.compare(o1, o2, fc.getOperator());
            }
            catch(Exception ex)
            {
                retval = false;
            }
        } else
        if(arg instanceof NegatedExpression)
        {
            NegatedExpression fc = (NegatedExpression)arg;
            Object o1 = evaluateNode(fc.getOperand(), eval, result, cols);
            try
            {
                // Negation is equality with false, so false becomes true, true becomes false, and
                // a comparator error gives false.
                retval = comparator.compare(Boolean.valueOf(false), o1, ComparisonOperator.EQUAL);
            }
            catch(Exception ex)
            {
                retval = false;
            }
        } else
        if(arg instanceof ExpressionList)
        {
            // Yields an Object array of the items evaluated in order.
            AbstractValue nArgs[] = ((ExpressionList<AbstractValue>)arg).getItems().toArray(new AbstractValue[0]);
            Object o[] = new Object[nArgs.length];
            for(int i = 0; i < nArgs.length; i++)
                o[i] = evaluateNode(nArgs[i], eval, result, cols);

            retval = ((Object) (o));
        }
        return retval;
    }

    private static Object evaluateFunction(FunctionEvaluator eval, Object result)
        throws Exception
    {
        Object retval = null;
        // A missing evaluator, dialect or definition yields null instead of an error.
        if(eval == null || eval.schema == null)
            return null;
        List parameters = new ArrayList();
        Database db = eval.getConfig();
        if(db == null)
            return null;
        // SQL functions receive the evaluator and the current result ahead of their arguments
        if(db instanceof AbstractSqlFunction)
        {
            // The arguments then start at index 2, so a two-argument SQL function receives an
            // array of four.
            parameters.add(eval);
            parameters.add(result);
        }
        ColumnSet2 cols = eval.getResolver();
        FunctionCall2 fc = eval.getSession();
        // Every function, deterministic or not, is invoked on its evaluated arguments: evaluating
        // the call node itself would wrap this same call again without end.
        for(int i = 0; i < fc.getArguments().size(); i++)
        {
            Object nArg = fc.getArguments().get(i);
            parameters.add(evaluateNode(nArg, eval, result, cols));
        }

        retval = db.invoke(parameters.toArray(new Object[parameters.size()]));
        return retval;
    }

    private static String resolveInternalName(String colName, ColumnSet2 metaData)
        throws FunctionException
    {
        String str = colName;
        // Lookup happens only when UseInternalName is enabled and metadata is present. A null or
        // empty property, or any exception, falls back to the given name.
        if(ClassCache.instance.isEnabled(ConfigKey.UseInternalName) && metaData != null)
        {
            try
            {
                if(metaData.hasColumn(null, colName))
                    str = metaData.getProperty(colName, "internalcolumnname");
                if(str == null || str.length() <= 0)
                    str = colName;
            }
            catch (Exception ex) { }
        }
        return str;
    }
}
