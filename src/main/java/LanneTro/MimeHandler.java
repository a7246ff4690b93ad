/*
 * Declares the callbacks a MIME parser invokes to report each part's content type, charset,
 * encoding, file name, headers, parameters, flags, size, location and raw data bytes as parsing
 * proceeds; all methods are abstract.
 */
package LanneTro;

/**
* This provides an interface for receiving contextual MIME parsing events.
*/
public interface MimeHandler extends ListenerBase {

	public abstract void setPartContentType(int partIndex, String value);

	public abstract void addHeader(String key, int partIndex, String value);

	public abstract void setPartCharset(int partIndex, String value);

	/**
	 * Unlike the neighbouring part setters, this receives only the encoding value and no part
	 * index.
	 */
	public abstract void setPartEncoding(int encoding);

	public abstract void setPartFileName(int partIndex, String value);

	public abstract void setParameter(String parName, String parValue);

	public abstract void setPartHeader(int p1, String p2, String partValue);

	public abstract void setFlags(String name, boolean[] values);

	public abstract void addPart(String contentType, String contentDisposition, String headerString, String bodyString, String contentID, boolean m5Err);

	public abstract void setPartLocation(String contentLocation, int encoding, String charset);

	public abstract void setPartSize(int size);

	public abstract void writePartData(int p1, long p2, int len, byte[] data);

}
