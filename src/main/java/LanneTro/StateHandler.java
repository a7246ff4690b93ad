package LanneTro;

/**
 * Visits the Value tree to determine if certain settings must be toggled.
 *
 */
public class StateHandler extends DispatchingVisitor<DataSourceSession, RedisSession> {
    /** Main constructor. */
    StateHandler(RedisSession session) {
        super(session);
    }

    /**
     * Performs the setup for the dispatching visitor.
     *
     * @param context The object on which to perform the setup.
     */
    @Override
    protected void setup(RedisSession context){
        // Each setup starts a fresh plan with read-only off.
        options = new QueryPlan();
        setOption(false);
    }

    /**
     * Retrieves the visitor result.
     *
     * @return The result of visiting the statement.
     */
    @Override
    public DataSourceSession getResult(){
        return options;
    }

    /** Change the read-only state.
     *
     * @param isReadOnly The read-only state.
     */
    private void setOption(boolean isReadOnly) {
        getResult().setReadOnly(isReadOnly);
    }

    /**
     * Visit a chainable visitor.
     *
     * @param vistiorObject The visitor; if it is an ElementNode its content is written to the result.
     * @param node          The session.
     * @return The return value for the visit.
     * @throws Exception
     */
    @Override
    protected DataSourceSession visitChainable(ChainableVisitor<RedisSession> vistiorObject,
                                       RedisSession node) throws Exception {
        // Only ElementNode visitors write their content; the others leave the result unchanged.
        if (vistiorObject instanceof ElementNode)
            ((ElementNode) vistiorObject).writeContent(getResult());

        return getResult();
    }

    /** Visit an element node. */
    @Override
    protected DataSourceSession visitElement(
            ElementNode<RedisSession> vistiorObject,
            RedisSession node) throws Exception {
        vistiorObject.process(getResult());

        return getResult();
    }

    private QueryPlan options;
}
