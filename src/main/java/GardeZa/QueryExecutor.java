/*
 * Runs a select query by turning the connector's table list into a linked chain of plan nodes and
 * then opening the head of that chain. doExecute casts the connection and calls runQuery, which
 * calls executeQuery. buildPlan asks the factory for one node per table, links each node to the
 * next through setParent, and lets configure apply limit, offset, pool size and cache size to the
 * head only. The head is stored in result before it is opened, so getResult returns it even if
 * open throws. The Visitable overload goes through buildFromListener.
 */
package GardeZa;

import java.util.List;

public class QueryExecutor extends DispatchingAction
{
    private static int defaultPoolSize = 10;

    private static int defaultCacheSize = 150;
    
    private DataSource3 connector;
    
    
    /**
     * Head of the most recently built plan chain; executeQuery sets it just before opening.
     */
    private PlanNode result;
    private ProtocolHandler  factory;

    @Override
    public PlanNode getResult()
    {
        return this.result;
    }

    QueryExecutor(RemoteFileService connection, ProtocolHandler factory, DataSource3 connector)
    {
        super(connection);
        
        this.factory = factory;
        
        this.connector = connector;
    }

    private PlanNode executeQuery(NodeTree<RemoteFileService> tree, RemoteFileService connection) 
                                                                                 throws Exception
    {
        PlanNode root = null;
        
        try
        {
            root = buildPlan(tree, connection);

            this.result = root;

            root.open(connector, 0, null);
        }
        catch(Exception ex)
        {
           throw ex;
        }

        return root;
    }

    private void configure(PlanNode root, NodeTree<RemoteFileService> tree,  RemoteFileService connection)
    {
        // Limit and offset come from the tree's source, which must be a SelectQuery, or the casts
        // in getFirstLimit and getSecondLimit throw ClassCastException.
        int maxRows = getFirstLimit(tree);       
        int offset = getSecondLimit(tree);
                
        int size = defaultPoolSize;
        
        // Cache size, read from the connection property when it is set.
        int cacheSize = defaultCacheSize;
        String temp = connection.getProperty("SQLEngineCacheSize");
        
        if (temp != null)
        {
            try
            {
                // A non-numeric value is logged at level 2 when logging is on, and the default of
                // 150 is kept.
                cacheSize = new Integer(temp).intValue();
            }
            catch(Exception ex)
            {
                if (QueryPlanner.isLoggingEnabled())
                {
                    QueryPlanner.log("Wrong connection property value: " + temp + 
                                     "[" + ex.getMessage() + "]",
                                     2);
                }
            }
        }
        
        // Zero or negative sizes are raised to 1 before scaling. For example, a property of "5"
        // passes 5000 to setWindow, while "-3" passes 1000.
        if (cacheSize < 1) cacheSize = 1;
        
        root.setWindow(maxRows, offset, size, cacheSize * 1000);
    }


    /**
     * Builds a chain of plan nodes, one for each table of the connector, and configures
     * the head of the chain.
     *
     * @param tree  the query tree.
     * @param connection  the connection whose properties configure the plan.
     *
     * @return  the head of the plan node chain.
     *
     * @exception Exception if building the plan fails.
     */
    
    protected PlanNode buildPlan(NodeTree<RemoteFileService> tree,  RemoteFileService connection)
                                                                     throws Exception
    {
        PlanNode root = null, node = null;

        // At least one table is expected; an empty list makes get(0) throw.
        List tables = this.connector.listTables(0);

        TableRef table = (TableRef) tables.get(0);
            
        // The join is always read from the previous table, so each new node gets the join type
        // recorded on the table before it, while the first node uses JoinType.NONE.
        JoinRef join = table.getRowSource();
            
        root = this.createStep(tree.getSource(), table, JoinType.NONE);

        node = root;

        // Process the rest of the tables with their joins
        for (int i = 1; i < tables.size(); i++)
        {
            table = (TableRef) tables.get(i);
                
            PlanNode parent = this.createStep(tree.getSource(), table, join.getJoinType());

            // Each earlier node gets the next one as its parent, so root is the first table and
            // the last table ends the chain.
            node.setParent(parent);

            node = parent;

            join = table.getRowSource();
        }
        
        // Configure the objects
        this.configure(root, tree, connection);

        return root;
    }


    protected int getFirstLimit(NodeTree<RemoteFileService> tree)
    {
        return ((SelectQuery) tree.getSource()).limitValue();
    }

    
    protected int getSecondLimit(NodeTree<RemoteFileService> tree)
    {
        return ((SelectQuery) tree.getSource()).offsetValue();
    }
    
    private PlanNode createStep(AbstractFieldNode dataSource, TableRef table, JoinType joinType)
                                                                      throws Exception
    {
        return factory.execute(dataSource, table, joinType);                
    }

    protected PlanNode runQuery(NodeTree<RemoteFileService> tree,  RemoteFileService connection)
                                                               throws Exception
    {
        return executeQuery(tree, connection);       
    }
    
    protected PlanNode buildFromListener (Visitable<RemoteFileService> source,
                                              RemoteFileService connection)
                                              throws Exception
     {
         // Visitable sources produce no plan here; callers receive null.
         return null;
     }
     
     protected void onConfig(RemoteFileService connection)
    {
    }
    
    @Override
    protected void initialize(Object connection)
    {
        // onConfig is empty in this class, so initialize has no effect unless a subclass overrides
        // onConfig.
        onConfig(
        (RemoteFileService)
         connection);                   
    }
    
    @Override
    protected Object doExecute(NodeTree tree, Object connection) throws Exception
    {
        // Any connection that is not a RemoteFileService makes this cast throw ClassCastException.
        return runQuery(tree, (
        RemoteFileService)
        connection);
    }
    
    @Override
    protected Object doExecute(Visitable source, Object connection) throws Exception
    {
        return buildFromListener(source, (
        RemoteFileService)
        connection);
    }
}
