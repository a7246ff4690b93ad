/*
 * Callback interface through which a channel reports its lifecycle (open, close, errors, warnings)
 * and the data items it delivers, such as text, bytes, pairs, records and numbered blocks.
 * Implementers must supply every method, because the interface declares no defaults and sets no
 * call order.
 */
package GardeZa;

/* 
  Listener for the events of a channel.
  */
  
public interface ChannelListener
{
	public void onOpen(String dataSource, String dataSink, boolean lfSink, String charEncoding,
	  int protocolLevel);
	public void onMessage(int type, String message);
	public void onWarning(int type, String message);
	public void onClose(int type);
	public void onError(int type, String message);
	/**
	 * The interface does not require numFlags to equal flags.length, so implementations should not
	 * assume it does.
	 */
	public void onFlags(int style, int numFlags, boolean[] flags);
	public void onPair(String key, String value);
	public void onRecord(String tag, int csvMode, int op, String resultValue,
	  String timeStamp, boolean traceInfo);
	public void onDetail(String numeric, String measured, String exact, String timeReceived,
	  int ready, String daemonExceptionCombo, String status, String verbose,
	  long millis, boolean isFrom);
	public void onTuple(String dataSource, String dataSinkType, String resultValue,
	  String name, String timeStamp, boolean elementName);
	public void onBytes(byte[] binaryData, String sink, String op,
	  String timeStamp, boolean[] internal);
	public void onText(String textualData);
	public void onCode(int type);
	public void onNamed(String name, int remixEnabled, String remixLevel);
	public void onCounted(String name, String value, String resultValue,
	  int histogramMode);
	/**
	 * The count and the byte array arrive separately, so their relation is left to the caller.
	 */
	public void onBlock(int index, long inclusive, int count, byte[] value);
}
