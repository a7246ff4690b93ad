/*
 * Marks column references and function calls in query conditions as pseudo columns, then lets the
 * base rewriter handle them. A name counts as pseudo when it matches a configured PseudoColumns or
 * PseudoFunctions entry, or when the column set given to the constructor flags it with
 * IsPseudoColumn. Marking sets IsPseudoColumn to "true" in the extra data of the node's session
 * ColumnInfo2, and creates a SessionConfig when the node has none.
 */
package LanneTro;

import java.util.Hashtable;

class PseudoColumnRewriter extends QueryRewriter
{

    /**
     * Both lists are read once per instance from the shared ClassCache, with null as the default.
     */
    private String[] pseudoColumns=ClassCache.instance.getStringArray(ConfigKey.PseudoColumns, (String[]) null);

    private String[] pseudoFunctions=ClassCache.instance.getStringArray(ConfigKey.PseudoFunctions, (String[]) null);


    public PseudoColumnRewriter(ColumnInfo2[] columns)
    {
        // With no columns the resolver stays null, and only the configured lists are consulted.
        if(columns!=null&&columns.length>0)
        {
            this.resolver=new Column2(columns);
        }

    }

    @Override
    protected Expression rewriteCondition(Expression condition) throws Exception
    {
        if(condition instanceof BinaryExpression2)
        {
            BinaryExpression2 binary=(BinaryExpression2)condition;
            // Only binary conditions are inspected: function calls are checked on the left side
            // only, and column references on both sides.
            if(binary.getLeft() instanceof ColumnRef2)
            {
                ColumnRef2 column=(ColumnRef2)binary.getLeft();
                markPseudoColumnRef(column);
            }else if(binary.getLeft() instanceof FunctionCall2)
            {
                FunctionCall2 funcCall=(FunctionCall2)binary.getLeft();
                markPseudoFunctionColumn(funcCall);
            }
            if(binary.getRight() instanceof ColumnRef2)
            {
                ColumnRef2 column=(ColumnRef2)binary.getRight();
                markPseudoColumnRef(column);
            }
        }
        return super.rewriteCondition(condition);
    }

    private void markPseudoFunctionColumn(FunctionCall2 func)
    {
        String functionName=func.getName();
        if(!isPseudoFunction(functionName)) return;
        SessionConfig config= func.getSessionConfig();
        if(config==null)
        {
            // A placeholder session is built from the call's name and alias when the call has no
            // config yet.
            config=new SessionConfig(new ColumnInfo2(func.getName(),func.getAlias(),-99,0));
            func.setSessionConfig(config);
        }
        ColumnInfo2 session=config.getSession();
        Hashtable extData = session.getExtraData();
        if(extData==null)
        {
            extData = new Hashtable();

        }
        extData.put("IsPseudoColumn","true");

        // The flag goes into a new ColumnInfo2 built from the old session and the map, and that
        // object then replaces the session in the config.
        ColumnInfo2 newInfo=new ColumnInfo2(session,extData);

        config.setSession(newInfo);



    }

    private void markPseudoColumnRef(ColumnRef2 column) throws FunctionException {
        String tableName=column.getTableName();
        if(StringUtil.isNullOrEmpty(tableName))
        {
            // A column without a table qualifier is matched against the query's own table.
            tableName=this.query.getTableName();
        }
        if(this.isPseudoColumn(tableName,column.getName()))
        {
            SessionConfig config= column.getSessionConfig();
            if(config==null)
            {
                config=new SessionConfig(new ColumnInfo2(column.getName(),column.getAlias(),-99,0));
                column.setSessionConfig(config);
            }
            ColumnInfo2 session=config.getSession();
            Hashtable extData = session.getExtraData();
            if(extData==null)
            {
                extData = new Hashtable();

            }
            extData.put("IsPseudoColumn","true");
              ColumnInfo2 newInfo=new ColumnInfo2(session,extData);

            config.setSession(newInfo);

        }
    }

    private boolean isPseudoColumn(String tableName,String columnName) throws FunctionException {


        if(this.pseudoColumns!=null) {
            GroupedQuery container = new GroupedQuery(null);
            for (String expr : pseudoColumns) {
                try {
                    // Each entry is parsed again on every call, and entries that fail to parse or
                    // are not plain column references are skipped.
                    AbstractValue value = MetadataBinder.parseExpression(new KeyedHasher(expr), container);
                    if ((value instanceof ColumnRef2)) {
                        ColumnRef2 column = (ColumnRef2) value;
                        String tableName2 = column.getTableName();
                        // An entry is skipped only when both table names are given and differ
                        // ignoring case. An entry with table Orders and column Rowid matches Rowid
                        // of table orders or of an unqualified reference, but not Rowid of table
                        // Items.
                        if (!(StringUtil.isNullOrEmpty(tableName2)
                                || StringUtil.isNullOrEmpty(tableName)
                                || StringUtil.equalsIgnoreCase(tableName, tableName2)
                        )
                                ) {
                            continue;
                        }
                        if (StringUtil.equalsIgnoreCase(columnName, column.getName())) {
                            return true;
                        }
                    }
                } catch (Exception ex) {

                }

            }
        }

        if(this.resolver!=null){
            try {
                if (this.resolver.hasColumn(columnName)) {
                    // The resolver's IsPseudoColumn property is read as a boolean that defaults to
                    // false, and lookup errors count as not pseudo.
                    boolean pseudoColumn = StringUtil.toBoolean(this.resolver.getProperty(columnName, "IsPseudoColumn"), false);
                    if (pseudoColumn) return true;
                }
            }catch(FunctionException ex){

            }
        }
        return false;
    }
    private boolean isPseudoFunction(String functionName)  {


        if(this.pseudoFunctions!=null) {
           for(String funcName:this.pseudoFunctions)
           {
               // Function names are compared against each configured name, ignoring case.
               if(StringUtil.equalsIgnoreCase(funcName,functionName))
               return true;
           }
        }

        return false;
    }

    private Column2 resolver;




}
