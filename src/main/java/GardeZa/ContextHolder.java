package GardeZa;

/**
 * A ContextHolder holds a context and executes queries.
 */
public interface ContextHolder {
    public RemoteFileService getContext();

    public void setContext(RemoteFileService c);

    /**
     * Works out how much of the given query the holder runs itself, as a source provider.
     */
    public SourceProvider evaluate(Query query) throws Exception;
}
