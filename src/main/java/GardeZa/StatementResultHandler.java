/*
 * Keeps one options object per handler, created and set to disabled in initialize, and hands that
 * same object to node trees so they can fill it in. A generic visitable contributes only if it is
 * a NodeTree, through collect, while the NodeTree overload calls build. Both overloads return that
 * same object.
 */
package GardeZa;

/**
 * Collects query options into an OptionsImpl while a node tree is walked.
 */
public class StatementResultHandler extends DispatchingAction<DataSource3, RemoteFileService> {
    private OptionsImpl result;

    StatementResultHandler(RemoteFileService statement) {
        super(statement);
    }

    @Override
    protected void initialize(RemoteFileService statement) {
        result = new OptionsImpl();
        applyFlag(false);
    }

    @Override
    public DataSource3 getResult() {
        return result;
    }

    private void applyFlag(boolean isWildcardDetected) {
        getResult().setEnabled(isWildcardDetected);
    }

    @Override
    protected DataSource3 doExecute(Visitable<RemoteFileService> listener, RemoteFileService visitedObject) throws Exception {
        // Listeners that are not a NodeTree leave the result untouched, and the unchanged object
        // is still returned.
        boolean isNodeClient = listener instanceof NodeTree;
        if(isNodeClient){
            ((NodeTree<RemoteFileService>)listener).collect(getResult());
        }
        return getResult();
    }

    @Override
    protected DataSource3 doExecute(NodeTree<RemoteFileService> visitor , RemoteFileService entity) throws Exception {
        visitor.build(getResult());
        return getResult();
    }
}
