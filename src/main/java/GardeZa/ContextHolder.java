package GardeZa;

/**
 * A ContextHolder holds a context and executes queries.
 */
public interface ContextHolder {
    public ConfigSource getContext();

    public void setContext(ConfigSource c);

    /**
     * Runs the given query and returns its source provider.
     */
    public SourceProvider execute(Query2 pSub) throws Exception;
}
