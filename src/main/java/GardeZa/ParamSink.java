/*
 * Output interface for images, blobs, indexed strings, named integers and plain strings, each tied
 * to an asset ID.
 */
package GardeZa;

public interface ParamSink 
{

  void writeImage(byte aImage[], String assetID, String assetName,
                  String headerName, int headerValue, int statusCode);

  void writeBlob(byte blob[], String assetID, String assetName,
                 String headerName, boolean middle);

  void writeStringAt(int index, String assetID);

  void writeNamedInt(String assetID, int result, String assetName, int headerValue);

  void writeString(String assetID);
}
