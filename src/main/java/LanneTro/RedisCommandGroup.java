/*
 * Batches Redis commands so they are written and answered as one unit, while the group itself acts
 * as a single RedisOps. Three cursors walk the commands list. writeIndex marks the next command to
 * serialize, readyIndex the first command still collecting replies, and responseIndex the command
 * whose results are being read. Callers append commands and then execute hands the group to the
 * connection. Replies are routed through addReply and advance, results are read through
 * processBatch or processAll, and the value and error getters forward to the command at
 * responseIndex.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class RedisCommandGroup extends RedisOps {
   private int readyIndex = 0;
   private int writeIndex = 0;
   private int responseIndex = 0;
   public List<RedisOps> commands;
   protected RedisClient connection;

   public RedisCommandGroup(RedisClient connection) {
      this.connection = connection;
      this.commands = new ArrayList<>();
   }

   public void clear() {
      this.commands.clear();
   }

   public boolean add(RedisOps command) {
      this.commands.add(command);
      return true;
   }

   /**
    * If the last command has the same type and reports itself mergeable, it absorbs the new
    * arguments, so repeated appends of one type can become a single command. Otherwise a new
    * command is created and added.
    */
   public void append(CommandType type, String[] args) throws FunctionException {
      if(this.commands.size() > 0) {
         RedisOps last = this.commands.get(this.commands.size() - 1);
         if(type == last.getType() && last.isMergeable()) {
            last.addArgs(args);
         } else {
            this.commands.add(this.createCommand(type, args));
         }
      } else {
         this.commands.add(this.createCommand(type, args));
      }

   }

   public RedisOps current() {
      return this.commands.get(this.responseIndex);
   }

   /**
    * Returns whether at least one command was written; flush relies on this to skip sending an
    * empty payload.
    */
   public boolean writeCommands(AbstractDataWriter writer) throws FunctionException {
      int written = 0;

      // The cap is on the running writeIndex, not on this call's count. With 10002 commands the
      // first call writes 10000, and each later call writes one more.
      while(this.writeIndex < this.commands.size()) {
         this.commands.get(this.writeIndex).write(writer);
         ++this.writeIndex;
         ++written;
         // stop once 10000 commands have been written in total
         if(this.writeIndex >= 10000) {
            break;
         }
      }

      return written > 0;
   }

   public void flush() throws FunctionException {
      // Pending commands are serialized into a fresh buffer and sent in one call. A send failure
      // is logged at level 3 and not rethrown, so the caller sees no error.
      AbstractDataWriter writer = new ByteChunkBuffer();
      if(this.writeCommands(writer)) {
         try {
            byte[] data = writer.toByteArray();
            this.connection.send(data);
         } catch (Exception e) {
            this.connection.log(e.getMessage(), " RedisConnection", 3);
         }
      }

   }

   public ChunkedReceiver execute() throws FunctionException {
      // An empty group makes no connection call and returns a receiver over itself.
      if(this.commands.size() == 0) {
         return new ChunkedReceiver(this);
      } else {
         if(this.commands.size() > 0) {
            this.connection.log(this.describe(), "Redis Command : ", 3);
         }

         return this.connection.execute(this);
      }
   }

   /**
    * A reply that arrives belongs to the first command still waiting for replies.
    */
   @Override
   public void addReply() {
      this.commands.get(this.readyIndex).addReply();
   }

   public boolean isWritten() throws FunctionException {
      return this.writeIndex >= this.commands.size();
   }

   @Override
   public boolean isDone() {
      // The group counts as done once readyIndex has moved past every command, so an empty group
      // is done at once.
      return this.readyIndex == this.commands.size();
   }

   public void advance() throws FunctionException {
      // readyIndex moves on only when its command reports complete but not done; any other state
      // leaves it in place.
      RedisOps command = this.commands.get(this.readyIndex);
      if(!command.isDone() && command.isComplete()) {
         ++this.readyIndex;
      }

   }

   public boolean isReady() {
      return this.writeIndex >= this.readyIndex;
   }

   @Override
   public String describe() throws FunctionException {
      StringBuilder builder = new StringBuilder();

      for(int index = 0; index < this.commands.size(); ++index) {
         builder.append(this.commands.get(index).describe());
         if(index + 1 < this.commands.size()) {
            builder.append("; ");
         }
      }

      return builder.toString();
   }

   @Override
   protected void reset() {
      for(int index = 0; index < this.commands.size(); ++index) {
         this.commands.get(index).reset();
      }

   }

   @Override
   boolean processBatch(ChunkedReceiver receiver) throws FunctionException {
      // Resumes from responseIndex. A command returning true stops the loop and stays current for
      // the next call, while commands returning false are passed over for good. Returns false once
      // every command has been consumed.
      boolean handled = false;

      while(this.responseIndex < this.commands.size()) {
         handled = this.commands.get(this.responseIndex).processBatch(receiver);
         if(handled) {
            handled = true;
            break;
         }

         ++this.responseIndex;
      }

      return handled;
   }

   @Override
   boolean processAll(ChunkedReceiver receiver) throws FunctionException {
      // Same cursor handling as processBatch, through each command's processAll.
      boolean handled = false;

      while(this.responseIndex < this.commands.size()) {
         handled = this.commands.get(this.responseIndex).processAll(receiver);
         if(handled) {
            handled = true;
            break;
         }

         ++this.responseIndex;
      }

      return handled;
   }

   @Override
   String[] getKeys(ChunkedReceiver receiver) throws FunctionException {
      // This and the getters below read the command at responseIndex. Once every command is
      // consumed, that index equals the list size and List.get throws.
      return this.commands.get(this.responseIndex).getKeys(receiver);
   }

   @Override
   String[] getArgs(ChunkedReceiver receiver) throws FunctionException {
      return this.commands.get(this.responseIndex).getArgs(receiver);
   }

   @Override
   int countItems(ChunkedReceiver receiver) throws FunctionException {
      // Sums across the whole list, whatever responseIndex is.
      int count = 0;

      for(int index = 0; index < this.commands.size(); ++index) {
         count += this.commands.get(index).countItems(receiver);
      }

      return count;
   }

   @Override
   String formatResult(String[] values) throws FunctionException {
      return this.commands.get(this.responseIndex).formatResult(values);
   }

   @Override
   String formatKeys(String[] values) {
      return this.commands.get(this.responseIndex).formatKeys(values);
   }

   @Override
   String formatValues(String[] values) {
      return this.commands.get(this.responseIndex).formatValues(values);
   }

   @Override
   public String getValue() throws FunctionException {
      return this.commands.get(this.responseIndex).getValue();
   }

   @Override
   public String getError() {
      return this.commands.get(this.responseIndex).getError();
   }

   @Override
   public int getCode() {
      return this.commands.get(this.responseIndex).getCode();
   }

   @Override
   Hashtable parseResult(String[] values) {
      // The group keeps no parsed result of its own, so this returns null.
      return null;
   }

   public List<RedisOps> getCommands() {
      return this.commands;
   }
}
