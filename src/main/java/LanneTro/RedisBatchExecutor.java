/*
 * Collects SQL statements as a batch and runs them against Redis in two round trips. execute
 * inlines parameters, parses each statement, finds the value bound to its RedisKey column and
 * queues a TYPE command for that key. readColumnTypes runs those TYPE commands through
 * buildCommands, which pairs each reply with its key and statement to build the real commands. It
 * then runs those commands and scores each reply. clearBatch drops all of this state so that a new
 * batch can start.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class RedisBatchExecutor implements ProtocolChannel {

  private RedisClient connection = null;

  private RedisSession session = null;
  private RedisCommandGroup context = null;

  private int recordCount = 0;
  /**
   * Filled by readColumnTypes with one entry per generated command; null before the first run and
   * after clearBatch.
   */
  private int[] results = null;

  private List<Exception> exceptions = null;

  private ArrayList<String> keys = null;
  private ArrayList<SqlStatement> statements = null;

  public RedisBatchExecutor(RedisClient ctx, RedisSession session) {
    this.connection = ctx;
    this.session = session;
    this.context = new RedisCommandGroup(ctx);
    this.keys = new ArrayList<>();
    this.statements = new ArrayList<>();
  }

  @Override
  public void execute(SqlStatement query) throws Exception {
    execute(query, new ParameterList());
  }

  @Override
  public void execute(SqlStatement query, ParameterList params) throws Exception {

    String given = TypeResolver.inlineParameters(query.getSql(), params);
    SqlStatement statement = SqlStatement.parse(given);
    String key = null;
    // For INSERT, the key comes from the first field named RedisKey, in any case; the scan stops
    // there. Its value is used only when that field is bound to a non-null parameter. Other
    // statement types search the WHERE clause.
    if (CommandType.INSERT == statement.getType()) {
      ExpressionList<QualifiedObject> fields = statement.getParsed().getValues();
      for (QualifiedObject quoteOjbect : fields) {
        if (StringUtil.equalsIgnoreCase("RedisKey", quoteOjbect.getName())) {
          AbstractValue value = quoteOjbect.getParent();
          if (value != null && value instanceof ResourceBinding) {
            ColumnValue s = value.getType();
            if (s.getType() != DataType2.NULL) {
              key = s.getString("");
            }
          }
          break;
        }
      }
    } else {
      AbstractValue where = statement.getParsed().getWhere();
      key = findRedisKey(where);
    }
    // A missing or empty key rejects the statement before anything is queued, so the TYPE
    // commands, keys and statements stay aligned.
    if (StringUtil.isNullOrEmpty(key)) {
      throw new FunctionException("CoreExcrption", "The Redis Key is unspecified.");
    }
    context.append(CommandType.TYPE, new String[] { key });
    keys.add(key);
    statements.add(statement);
  }

  @Override
  public void clearBatch() throws Exception {
    results = null;
    exceptions = null;
    this.keys = new ArrayList<>();
    this.statements = new ArrayList<>();
    this.context = new RedisCommandGroup(connection);
  }

  @Override
  public int[] readColumnTypes() throws Exception {
    RedisCommandGroup ctx = buildCommands();
    // There is one result per generated command, not per statement, so the array length can differ
    // from getFieldCount when a statement yields several commands.
    recordCount = ctx.getCommands().size();
    exceptions = new ArrayList<>(recordCount);
    results = new int[recordCount];

    ChunkedReceiver receiver = null;
    try {
      receiver = ctx.execute();
      int i = 0;
      while (i < recordCount) {
        Exception ex = null;
        String[] strs = null;
        try {
          // A failure on one reply is recorded and scored 0, and the loop moves on; a failure in
          // ctx.execute itself is logged and rethrown.
          strs = ctx.getArgs(receiver);
        } catch (Exception e) {
          ex = e;
        }
        if (ex != null) {
          exceptions.add(ex);
          results[i] = 0;
          i++;
          continue;
        }
        // ":0" is a Redis integer reply of zero and scores 0; any other first string scores 1.
        if (":0".equals(strs[0])) {
          results[i] = 0;
        } else {
          results[i] = 1;
        }
        i++;
      }
    } catch (Exception ex) {
      connection.log(ex.getMessage(), "RedisBatch", 3);
      throw ex;
    } finally {
      if (receiver != null) {
        receiver.clearChunks();
      }
    }
    return results;
  }

  @Override
  public int getFieldLength (int i) {
    return results[i];
  }

  @Override
  public Exception errorFor(int i) {
    if (exceptions == null || exceptions.size() <= 0) {
      return null;
    }
    return exceptions.get(i);
  }

  @Override
  public int getFieldCount() {
    return statements.size();
  }

  // Runs the queued TYPE commands and turns each statement into its Redis commands.
  private RedisCommandGroup buildCommands() throws Exception {
    ChunkedReceiver receiver = null;
    RedisCommandGroup c = new RedisCommandGroup(connection);
    try {
      receiver = context.execute();
      int i = 0;
      // Replies are matched to keys and statements by position, so they must arrive in the order
      // the TYPE commands were queued. The first string of each reply is passed on as old.
      while (context.processAll(receiver)) {
        String old = context.getKeys(receiver)[0];
        appendStatementCommands(keys.get(i), old,
          statements.get(i), c);
        i++;
      }
    } catch (Exception ex) {
      connection.log(ex.getMessage(), "RedisBatch", 3);
      throw ex;
    } finally {
      if (receiver != null) {
        receiver.clearChunks();
      }
    }
    return c;
  }

  private void appendStatementCommands(String key, String old, SqlStatement statement, RedisCommandGroup ctx) throws Exception {
    String tableFullName = statement.getParsed().getTableName();
    ColumnInfo2[] infos = session.fetchColumns(null, null, tableFullName);
    Column2 column = new Column2(infos);
    RedisStatementHandler handler = RedisStatementHandler.createHandler(statement, connection, column);
    // The handler reads its conditions (ValueIndex, Value, the key) from the WHERE, as fetchResult has it do.
    handler.visitNode(statement.getParsed().getWhere());
    RedisCommandGroup context = handler.fetchRows(key, old);
    for (RedisOps redisOps : context.getCommands())
      ctx.add(redisOps);
  }

  /**
   * Walks the WHERE tree recursively. Both sides of a logical node are searched, and a key on both
   * sides is an error. = and IN on a RedisKey column descend into the right side. A bound
   * parameter, given directly or as a column's parent, yields its string unless it is NULL. For a
   * ValueListExpression only the first item is read.
   */
  private String findRedisKey(AbstractValue where) throws FunctionException {
    String key = null;
    String tmp = null;
    if (where instanceof LogicalExpression2) {
      LogicalExpression2 logicalExpression2 = (LogicalExpression2) where;
      key = findRedisKey(logicalExpression2.getLeft());
      tmp = findRedisKey(logicalExpression2.getRight());
      if (key != null && tmp != null) {
        throw new FunctionException("CoreExecption", "Not Support! The RedisKey can only have one.");
      }
    } else if (where instanceof BinaryExpression2) {
      BinaryExpression2 binary = (BinaryExpression2) where;
      ComparisonOperator op = binary.getOperator();
      if (ComparisonOperator.EQUAL == op) {
        AbstractValue left = binary.getLeft();
        if (left instanceof ColumnRef2 && StringUtil.equalsIgnoreCase("RedisKey", ((ColumnRef2) left).getName())) {
          key = findRedisKey(binary.getRight());
        }
      } else if (ComparisonOperator.IN == op) {
        AbstractValue left = binary.getLeft();
        if (left instanceof ColumnRef2 && StringUtil.equalsIgnoreCase("RedisKey", ((ColumnRef2) left).getName())) {
          key = findRedisKey(binary.getRight());
        }
      }
    } else if (where instanceof ColumnRef2) {
      ColumnRef2 columnRef = (ColumnRef2) where;
      AbstractValue from = columnRef.getParent();
      if (from != null && from instanceof ResourceBinding) {
        ColumnValue s = from.getType();
        if (s.getType() != DataType2.NULL) {
          key = s.getString("");
        }
      }
    } else if (where instanceof ResourceBinding) {
      ResourceBinding resourceBinding = (ResourceBinding) where;
      ColumnValue s = resourceBinding.getType();
      if (s.getType() != DataType2.NULL) {
        key = s.getString("");
      }
    } else if (where instanceof ValueListExpression) {
      ValueListExpression expressionList = (ValueListExpression) where;
      AbstractValue first = expressionList.getItems()[0];
      if (first != null && first instanceof ResourceBinding) {
        ColumnValue s = first.getType();
        if (s.getType() != DataType2.NULL) {
          key = s.getString("");
        }
      }
    }
    // A key from the left side wins; tmp holds the right side's key and is returned only when the
    // left side gave none.
    return key == null ? tmp : key;
  }
}
