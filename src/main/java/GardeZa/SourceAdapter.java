/*
 * Forwards ClientSession calls to a wrapped TdsSession. getTimestamp and getBuffer read the size
 * and type of the session's info. createStatement and formatValue delegate to createStatement and
 * resolveDatabase, and the listener is held only in this adapter.
 */
package GardeZa;

/**
 * Adapts a TdsSession to the ClientSession interface.
 */
class SourceAdapter implements ClientSession
{
    private TdsSession source;
    private CounterWriter listener;
    
    public SourceAdapter(TdsSession argSource)
    {
        source = argSource;
    }
    
    @Override public long getTimestamp()
    {
        return source.getInfo().size;
    }
    
    @Override public Asn1Encodable getBuffer()
    {
        return source.getInfo().type;
    }
    
    @Override public void sendPacket(short argBytesRead, byte[] argBuffer, int argRemaining) 
    {
        // sendPacket and trySendPacket both call send and differ only in the last flag, false here
        // and true there; only trySendPacket returns the result of send.
        source.send(argBytesRead, argBuffer, argRemaining, false);
    }
    
    @Override public DatabaseDriver createStatement(String argLabel) throws Exception 
    {
        return source.createStatement(argLabel);
    }
    
    @Override public String formatValue(ParsedStatement argValue,boolean argBits) throws CodecException 
    {
        return source.resolveDatabase(argValue, argBits);
    }
    
    @Override public boolean trySendPacket(short argCode,byte[] argBuffer,int argRow) 
    {
        return source.send(argCode,argBuffer,argRow,true);
    }
    
    @Override public void setListener(CounterWriter argListener) 
    {
        listener = argListener;
    }
    
    @Override public CounterWriter getListener() 
    {
        return listener;
    }
    
    @Override public boolean isClosed() 
    {
        return(listener != null);
    }
}
