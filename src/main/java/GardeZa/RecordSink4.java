package GardeZa;

/**
 * Receives single notifications together with their details.
 */
public interface RecordSink4
{
  /**
   * One call per notification; length and valuesize are passed apart from value.
   */
  void onRecord(int event,String elementName, int nameHash,String spaceName, String href, String value,String accept, boolean selfClosing,
  	    byte[] schemasets, String valuesize,int length);

}
