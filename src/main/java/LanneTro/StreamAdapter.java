package LanneTro;

/**
 * Passes every transport call through to the wrapped TdsSession. The only state it keeps of its
 * own is the listener.
 */
class StreamAdapter implements TransportHandler
{
   private TdsSession stream;
   private CompactWriter listener;

   public StreamAdapter(TdsSession sessionIn)
   {
      this.stream = sessionIn;
   }

   @Override
   public long length()
   {
      return stream.getContext().totalLength;
   }

   @Override
   public Collation getHeader()
   {
      return stream.getContext().header;
   }

   @Override
   public void write(short streamType, byte[] data, int len)
   {
      stream.sendData(streamType, data, len, false);
   }

   @Override
   public StorageDriver open(String dbName) throws Exception
   {
      return stream.findDatabase(dbName);
   }
   
   @Override
   public String read(SqlStatement query, boolean useLastErrorSlot)
   throws NameResolutionException
   {
      return stream.resolveDatabaseName(query, useLastErrorSlot);
   }

   /**
    * Same as write, except the final flag is true and the call reports whether the session
    * accepted the data.
    */
   @Override
   public boolean tryWrite(short streamType, byte[] data, int len)
   {
      return stream.sendData(streamType, data, len, true);
   }

   @Override
   public void setListener(CompactWriter listenerIn)
   {
      this.listener = listenerIn;
   }

   @Override
   public CompactWriter getListener()
   {
      return listener;
   }

   @Override
   public boolean hasListener()
   {
      return (listener != null);
   }

}
