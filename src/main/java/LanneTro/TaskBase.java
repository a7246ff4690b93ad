package LanneTro;

/**
 * Holds the query settings, context and handler array given to each concrete task; execute()
 * produces the result.
 */
abstract class TaskBase {
  protected final AbstractSelectQuery settings;
  protected final NamedEntryList context;
  protected final ChannelHandler[] execute;

  protected TaskBase(AbstractSelectQuery settings, NamedEntryList context, ChannelHandler[] execute) {
    this.settings = settings;
    this.context = context;
    this.execute = execute;
  }

  public abstract QueryResult execute() throws Exception;

  protected void addHandlersTo(Clause clause) throws Exception {
    // Every clause gets one handler that wraps the whole handler array passed at construction.
    clause.addHandler(new FileEntryHandler(execute));
  }

}
