/*
 * Base for query tasks whose settings, named-entry context and channel handlers are fixed at
 * construction. Subclasses supply execute. createResult and getPrimaryKeys both just run execute.
 * addHandlersTo hands the handlers to a statement inside a FileEntryHandler.
 */
package LanneTro;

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

  public QueryResult createResult() throws Exception { return execute(); }

  public QueryResult getPrimaryKeys() throws Exception { return execute(); }

  protected void addHandlersTo(AbstractStatement clause) throws Exception {
    clause.accept(new FileEntryHandler(execute));
  }

}
