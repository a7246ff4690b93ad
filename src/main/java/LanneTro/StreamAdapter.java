/*
 * Exposes a TdsSession through the MessageSender interface by forwarding each call to it. send and
 * receive both call sendData and differ only in its last flag, false or true, and only receive
 * returns the result. currentTime and getHeader read fields of the session's context, database
 * lookups go to the session, and the writer is held locally.
 */
package LanneTro;

class StreamAdapter implements MessageSender
{
   private TdsSession stream;
   private CompactWriter listener;

   public StreamAdapter(TdsSession sessionIn)
   {
      this.stream = sessionIn;
   }

   @Override
   public long currentTime()
   {
      return stream.getContext().sizeBytes;
   }

   @Override
   public Collation getHeader()
   {
      return stream.getContext().owner;
   }

   @Override
   public void send(short streamType, byte[] data, int len)
   {
      stream.sendData(streamType, data, len, false);
   }

   @Override
   public StorageDriver getDriver(String dbName) throws Exception
   {
      return stream.findDatabase(dbName);
   }
   
   @Override
   public String process(SqlStatement query, boolean useLastErrorSlot)
   throws ProtocolException
   {
      return stream.resolveDatabaseName(query, useLastErrorSlot);
   }

   @Override
   public boolean receive(short streamType, byte[] data, int len)
   {
      return stream.sendData(streamType, data, len, true);
   }

   @Override
   public void setWriter(CompactWriter listenerIn)
   {
      this.listener = listenerIn;
   }

   @Override
   public CompactWriter getWriter()
   {
      return listener;
   }

   @Override
   public boolean isConnected()
   {
      // Connected means only that a writer has been set.
      return (listener != null);
   }

}
