package LanneTro;

/**
 * Output target for XML writing: elements, attributes, values and layout settings.
 */
public interface XmlWriterSink
{
	public boolean hasAttribute(String name);

	public String getCurrentName();

	public void writeFragment(String text, DataSourceFactory fragment);

	default void initialize(String text, DataSourceFactory fragment) { writeFragment(text, fragment); }

	public void writeNameValue(String name, String value) throws Exception;

	public void writeStartElement(String name) throws Exception;

	public void writeAttribute(String attrName, String attrValue, String validChars) throws Exception;

	public void writeTyped(String data, String name, int index) throws Exception;

	public void writeXmlNamespace(String path, String contents) throws Exception;

	public void connect() throws Exception;

	public void writeValue(Object hash) throws Exception;

	public void writeObject(String string1, Object object1) throws Exception;

	public void setLogger(Logger3 source) throws Exception;

	public void setLevel(int value) throws Exception;

	public void setDepth(int value) throws Exception;

	public void setPadding(int value) throws Exception;

	public void setEscaping(boolean format) throws Exception;

	public void setIndenting(boolean indent) throws Exception;

	public void startDocument();

	public void writeNode(LogListener2 child);

	public void setLineWidth(int value) throws Exception;

	public void flush();
}
