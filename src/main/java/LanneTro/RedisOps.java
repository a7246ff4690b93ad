package LanneTro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the Redis commands: holds the command type and one argument set per request sent, writes
 * them in RESP, and reads their replies from a ChunkedReceiver. Commands of one type appended one
 * after another share an object, with one request and one reply per argument set.
 */
abstract class RedisOps {
   protected CommandType commandType;
   protected List<String[]> commandArgs = new ArrayList<String[]>();

   // number of argument sets, so the number of replies this command gets
   protected int count = 0;
   // reply being read, and whether it has been read
   protected int index = 0;
   protected boolean started = false;
   // replies the connection has received for this command so far
   protected int received = 0;

   protected RedisOps() {
   }

   protected RedisOps(String[] args) {
      addArgs(args);
   }

   public CommandType getType() {
      return this.commandType;
   }

   /**
    * Every command takes one more argument set as one more request of its own.
    */
   public boolean isMergeable() {
      return true;
   }

   public void addArgs(String[] args) {
      this.commandArgs.add(args);
      ++this.count;
   }

   /**
    * The name sent to the server; LOGIN is sent as AUTH.
    */
   protected String getCommandName() {
      return this.commandType == CommandType.LOGIN ? "AUTH" : this.commandType.name();
   }

   /**
    * Writes each argument set as a RESP array of bulk strings: "*3\r\n$3\r\nSET\r\n$1\r\nk\r\n...".
    */
   public void write(AbstractDataWriter writer) throws FunctionException {
      try {
         for(String[] args : this.commandArgs) {
            writeBulk(writer, "*" + (args.length + 1), null);
            writeBulk(writer, null, getCommandName());
            for(String arg : args) {
               writeBulk(writer, null, arg == null ? "" : arg);
            }
         }
      } catch (IOException e) {
         throw new FunctionException("RedisConnection", e.getMessage(), e);
      }
   }

   private static void writeBulk(AbstractDataWriter writer, String line, String value) throws IOException {
      byte[] data = line != null ? line.getBytes(StandardCharsets.UTF_8) : value.getBytes(StandardCharsets.UTF_8);
      if(line == null) {
         byte[] head = ("$" + data.length + "\r\n").getBytes(StandardCharsets.UTF_8);
         writer.writeBytes(head, 0, head.length);
      }
      writer.writeBytes(data, 0, data.length);
      writer.writeBytes(new byte[]{13, 10}, 0, 2);
   }

   public String describe() throws FunctionException {
      StringBuilder builder = new StringBuilder();
      for(int i = 0; i < this.commandArgs.size(); ++i) {
         if(i > 0) {
            builder.append("; ");
         }
         builder.append(getCommandName());
         for(String arg : this.commandArgs.get(i)) {
            builder.append(' ').append(arg);
         }
      }
      return builder.toString();
   }

   /**
    * Called by the connection when one more whole reply for this command has arrived.
    */
   public void addReply() {
      ++this.received;
   }

   /**
    * True once a reply has arrived for every argument set.
    */
   public boolean isComplete() {
      return this.received >= this.count;
   }

   /**
    * True once the last reply has been read.
    */
   public boolean isDone() {
      return this.started && this.index + 1 >= this.count;
   }

   protected void reset() {
      this.index = 0;
      this.received = 0;
   }

   /**
    * The key of the reply being read: the first argument of its argument set.
    */
   public String getValue() throws FunctionException {
      return this.commandArgs.get(this.index)[0];
   }

   /**
    * The Redis type the reply of this command holds, as the TYPE command names it.
    */
   public String getError() {
      switch(getCode()) {
         case RedisStatementHandler.STRING_TYPE: return "string";
         case RedisStatementHandler.HASH_TYPE: return "hash";
         case RedisStatementHandler.LIST_TYPE: return "list";
         case RedisStatementHandler.SET_TYPE: return "set";
         case RedisStatementHandler.ZSET_TYPE: return "zset";
         default: return "none";
      }
   }

   /**
    * The Redis type code (RedisStatementHandler's) of the values this command reads.
    */
   public int getCode() {
      switch(this.commandType) {
         case GET: return RedisStatementHandler.STRING_TYPE;
         case HGETALL: case HMGET: case HSCAN: return RedisStatementHandler.HASH_TYPE;
         case LRANGE: case LINDEX: return RedisStatementHandler.LIST_TYPE;
         case SMEMBERS: return RedisStatementHandler.SET_TYPE;
         case ZRANGE: case ZRANGEBYSCORE: return RedisStatementHandler.ZSET_TYPE;
         default: return 6;
      }
   }

   /**
    * The command object for a Redis command type.
    */
   protected RedisOps createCommand(CommandType type, String[] args) throws FunctionException {
      switch(type) {
         case LOGIN: return new AuthCommand(args[0]);
         case SELECT: return new SelectCommand(args);
         case FLUSHDB: return new FlushDbCommand(args);
         case TYPE: return new TypedFieldDescriptor(args);
         case SET: return new RedisSetCommand(args);
         case HMSET: return new HmsetCommand(args);
         case LSET: return new LsetCommand(args);
         case GET: return new ArgumentIndexFunction(args);
         case EXPIRE: return new ExpiringCache(args);
         case EXPIREAT: return new ExpireAtCommand(args);
         case LINDEX: return new LIndexFunction(args);
         case PERSIST: return new PersistKeyCommand(args);
         case PTTL: return new PttlFunction(args);
         case TTL: return new TtlCacheOptions(args);
         case ZINCRBY: return new ZIncrByCommand(args);
         case ZRANK: return new ZRankOperation(args);
         case ZREMRANGEBYSCORE: return new ZRemRangeByScoreCommand(args);
         case DEL: return new DeleteModeWrapper(args);
         case HDEL: return new HashDeleteCommand(args);
         case LPUSH: return new LpushOperation(args);
         case LPUSHX: return new LPushXCommand(args);
         case RPUSH: return new PushOperation(args);
         case LREM: return new LremCommand(args);
         case SADD: return new SaddCommand(args);
         case SREM: return new RemoveQuery(args);
         case ZADD: return new ZaddCommand(args);
         case ZREM: return new RedisZremCommand(args);
         case HGETALL: return new HgetAllCommand(args);
         case HMGET: return new HmgetRowReader(args);
         case LRANGE: return new ListReplyCommand(args);
         case SMEMBERS: return new SMembersFunction(args);
         case ZRANGE: return new ZRangeCommand(args);
         case ZRANGEBYSCORE: return new ZRangeByScoreCommand(args);
         default: throw new FunctionException("CoreException", "Unsupported Redis command " + type + ".");
      }
   }

   // Reading the replies: processAll/getKeys go over the rows of all replies, processBatch/getArgs
   // over the replies.
   abstract boolean processAll(ChunkedReceiver receiver) throws FunctionException;

   abstract String[] getKeys(ChunkedReceiver receiver) throws FunctionException;

   abstract boolean processBatch(ChunkedReceiver receiver) throws FunctionException;

   abstract String[] getArgs(ChunkedReceiver receiver) throws FunctionException;

   // Of one row: its column name, value and score, and the column positions by name.
   abstract String formatResult(String[] values) throws FunctionException;

   abstract String formatKeys(String[] values);

   abstract String formatValues(String[] values);

   abstract Hashtable parseResult(String[] values);

   abstract int countItems(ChunkedReceiver receiver) throws FunctionException;
}
