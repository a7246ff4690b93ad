/*
 * Base for query executors that keeps the statement, connection, session, logger, options and
 * start time that subclasses use. Subclasses run statements, split commands and fetch results, and
 * onEnd logs the executed SQL with the milliseconds elapsed since startTime, at level 3.
 */
package LanneTro;

abstract class QueryExecutor implements ChunkListener {
   protected SqlStatement command;
   protected Resolver connection;
   protected RedisCommandGroup session;
   protected RedisClient logger;
   protected ColumnSet2 options;
   protected long startTime;

   public QueryExecutor(RedisClient logger, ColumnSet2 options) {
      this.options = options;
      this.logger = logger;
   }

   @Override
   public void onEnd() {
      StringBuilder builder = new StringBuilder();
      builder.append(MessageCatalog.format("Executed query: [{0}].", new Object[]{this.command.getSql()}));
      builder.append(" ").append(MessageCatalog.format("Success: ({0} ms).", Long.valueOf(System.currentTimeMillis() - this.startTime)));
      this.logger.log(builder.toString(), "Redis Query", 3);
   }

   abstract QueryResult fetchResult() throws FunctionException;

   abstract ColumnInfo2[] splitCommand(String first, String second, String third) throws FunctionException;

   abstract void execute(SqlStatement statement, ParameterList values, int option) throws FunctionException;
}
