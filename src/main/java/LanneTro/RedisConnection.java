/*
 * Exposes connection-style properties and actions, most of them mapped onto a single TextWriter
 * call. Several getter and setter pairs use different TextWriter properties, so a value that is
 * set is not always what the matching getter returns. Tables, firewall rules, SSL certificates and
 * custom properties live in four Vectors held by the writer. Methods that catch DriverException
 * from the writer rethrow it wrapped in CertRuntimeException, so callers only see unchecked
 * exceptions.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

// Wraps a TextWriter and forwards its callbacks to an optional listener
public class RedisConnection implements XmlWriter2
{
	/**
	 * Holds all the state; apart from the listener, this class keeps none of its own.
	 */
	private TextWriter delegate = null;
	/**
	 * May be null, in which case every callback below is dropped.
	 */
	private ContentHandler listener = null;

	/**
	 * Starts without a listener; setListener can add one later.
	 */
	public RedisConnection()
	{
		this(null);
	}
	public RedisConnection(ContentHandler data)
	{
		listener = data;
		try
		{
			delegate = new TextWriter(this, this);
			// Raised only while the defaults below are applied; a DriverException from any of them
			// skips the rest and is swallowed, and the flag is cleared afterwards either way.
			delegate.initializing = true;
			delegate.setAutoFlush(false);
			delegate.setTrimmed(true);
			delegate.setName("");
			delegate.setFileName("");
			delegate.setContent("");
			delegate.setOutputFileName("");
			delegate.setOverwrite(false);
			delegate.setIgnoreEmpty(true);
			delegate.setHeader("");
			delegate.setQuote("");
			delegate.setFooter("");
			delegate.setEscape("");
			delegate.setSeparator("");
		}
		catch (DriverException xe)
		{
		}
		delegate.initializing = false;
	}

	public void setListener(ContentHandler value)
	{
		listener = value;
	}
	/**
	 * Reports the writer's buffering state.
	 */
	public boolean isOpen()
	{
		return delegate.isBuffering();
	}
	/**
	 * Writes the writer's trimmed flag, which no getter here reads back.
	 */
	public void setReadonly(boolean value)
	{
		try
		{
			delegate.setTrimmed(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getServer()
	{
		return delegate.getName();
	}

	public void setServer(String value)
	{
		try
		{
			delegate.setName(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getDatabase()
	{
		return delegate.getFileName();
	}

	public void setDatabase(String value)
	{
		try
		{
			delegate.setFileName(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Tables are XmlNamespace entries in getColumnNames, with the prefix as the name and the URI
	 * as the location; a bad index throws ArrayIndexOutOfBoundsException from the Vector, and
	 * these list methods do not wrap it.
	 */
	public void removeTable(int index)
	{
		delegate.getColumnNames().removeElementAt(index);
	}

	public void clearTables()
	{
		delegate.getColumnNames().clear();
	}

	public void addTable()
	{
		delegate.getColumnNames().add(new XmlNamespace());
	}

	public void addTableMapping(String name, String location)
	{
		delegate.getColumnNames().add(new XmlNamespace(name, location));
	}

	public int getTableCount()
	{
		return delegate.getColumnNames().size();
	}

	public String getTableName(int index)
	{
		return ((XmlNamespace)(delegate.getColumnNames().elementAt(index))).getPrefix();
	}

	public void setTableName(int index, String value)
	{
		try
		{
			((XmlNamespace)(delegate.getColumnNames().elementAt(index))).setPrefix(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getTableLocation(int index)
	{
		return ((XmlNamespace)(delegate.getColumnNames().elementAt(index))).getUri();
	}

	public void setTableLocation(int index, String value)
	{
		try
		{
			((XmlNamespace)(delegate.getColumnNames().elementAt(index))).setUri(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Reads the formatted output, while setPassword writes the content property.
	 */
	public String getPassword()
	{
		return delegate.getFormattedOutput();
	}

	public void setPassword(String value)
	{
		try
		{
			delegate.setContent(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * The port is held as a string in the output file name property.
	 */
	public String getPort()
	{
		return delegate.getOutputFileName();
	}

	public void setPort(String value)
	{
		try
		{
			delegate.setOutputFileName(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public boolean isLogging()
	{
		return delegate.isOverwrite();
	}

	public void setLogging(boolean value)
	{
		try
		{
			delegate.setOverwrite(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Reads the writer's open state, while setUseSSL writes the ignore-empty flag.
	 */
	public boolean isUseSSL()
	{
		return delegate.isOpen();
	}

	public void setUseSSL(boolean value)
	{
		try
		{
			delegate.setIgnoreEmpty(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Firewall rules are XmlAttribute entries in getRowNames; host, port, type and user map to
	 * name, namespace, prefix and value, and none of these fields has a setter.
	 */
	public void removeFirewallRule(int index)
	{
		delegate.getRowNames().removeElementAt(index);
	}

	public void clearFirewallRules()
	{
		delegate.getRowNames().clear();
	}

	public void addFirewallRule()
	{
		delegate.getRowNames().add(new XmlAttribute());
	}

	public int getFirewallRuleCount()
	{
		return delegate.getRowNames().size();
	}

	public String getFirewallRuleHost(int index)
	{
		return ((XmlAttribute)(delegate.getRowNames().elementAt(index))).getName();
	}

	public String getFirewallRulePort(int index)
	{
		return ((XmlAttribute)(delegate.getRowNames().elementAt(index))).getNamespace();
	}

	public String getFirewallRuleType(int index)
	{
		return ((XmlAttribute)(delegate.getRowNames().elementAt(index))).getPrefix();
	}

	public String getFirewallRuleUser(int index)
	{
		return ((XmlAttribute)(delegate.getRowNames().elementAt(index))).getValue();
	}

	/**
	 * SSL certificates live in the column list as XPathNode entries.
	 */
	public void removeSslCertificate(int index)
	{
		delegate.getColumns().removeElementAt(index);
	}

	public void clearSslCertificates()
	{
		delegate.getColumns().clear();
	}

	public void addSslCertificate()
	{
		delegate.getColumns().add(new XPathNode());
	}

	public int getSslCertificateCount()
	{
		return delegate.getColumns().size();
	}

	/**
	 * Path, name, type and data map to the XPathNode's path, name, tag and data.
	 */
	public String getSslCertificatePath(int index)
	{
		return ((XPathNode)(delegate.getColumns().elementAt(index))).getPath();
	}

	public String getSslCertificateName(int index)
	{
		return ((XPathNode)(delegate.getColumns().elementAt(index))).getName();
	}

	public String getSslCertificateType(int index)
	{
		return ((XPathNode)(delegate.getColumns().elementAt(index))).getTag();
	}

	public String getSslCertificateData(int index)
	{
		return ((XPathNode)(delegate.getColumns().elementAt(index))).getData();
	}

	/**
	 * Custom properties live in the row list as NameValue entries.
	 */
	public void removeCustomProperty(int index)
	{
		delegate.getRows().removeElementAt(index);
	}

	public void clearCustomProperties()
	{
		delegate.getRows().clear();
	}

	public void addCustomProperty()
	{
		delegate.getRows().add(new NameValue());
	}

	/**
	 * The new entry starts with an empty value until setCustomPropertyValue fills it.
	 */
	public void addNamedCustomProperty(String name)
	{
		delegate.getRows().add(new NameValue(name, ""));
	}

	public int getCustomPropertyCount()
	{
		return delegate.getRows().size();
	}

	public String getCustomPropertyName(int index)
	{
		return ((NameValue)(delegate.getRows().elementAt(index))).getName();
	}

	public void setCustomPropertyValue(int index, String value)
	{
		try
		{
			((NameValue)(delegate.getRows().elementAt(index))).setValue(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Reads raw text, while setTablePattern writes the header, which getFirewallUser returns.
	 */
	public String getTablePattern()
	{
		return delegate.getRawText();
	}

	public void setTablePattern(String value)
	{
		try
		{
			delegate.setHeader(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * The three certificate methods replace the writer's options with null, a default
	 * XmlDeclaration, or one built from cert, key and isFile.
	 */
	public void resetClientCertificate()
	{
		try
		{
			delegate.setOptions((XmlDeclaration)null);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setDefaultClientCertificate()
	{
		try
		{
			delegate.setOptions(new XmlDeclaration());
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setClientCertificate(String cert, String key, boolean isFile)
	{
		try
		{
			delegate.setOptions(new XmlDeclaration(cert, key, isFile));
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * The certificate file, enabled flag and password map to the declaration's encoding,
	 * standalone and version, each reached through getOptions.
	 */
	public String getClientCertificateFile()
	{
		return delegate.getOptions().getEncoding();
	}

	public void setClientCertificateFile(String value)
	{
		try
		{
			delegate.getOptions().setEncoding(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public boolean isClientCertificateEnabled()
	{
		return delegate.getOptions().isStandalone();
	}

	public void setClientCertificateEnabled(boolean value)
	{
		try
		{
			delegate.getOptions().setStandalone(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getClientCertificatePassword()
	{
		return delegate.getOptions().getVersion();
	}

	public void setClientCertificatePassword(String value)
	{
		try
		{
			delegate.getOptions().setVersion(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getFirewallServer()
	{
		return delegate.getQuote();
	}

	public void setFirewallServer(String value)
	{
		try
		{
			delegate.setQuote(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Reads the header that setTablePattern writes; setFirewallUser writes the footer, which is
	 * what getFirewallPassword returns.
	 */
	public String getFirewallUser()
	{
		return delegate.getHeader();
	}

	public String getFirewallPassword()
	{
		return delegate.getFooter();
	}

	public void setFirewallUser(String value)
	{
		try
		{
			delegate.setFooter(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String getOtherOptions()
	{
		return delegate.getEscape();
	}

	public void setOtherOptions(String value)
	{
		try
		{
			delegate.setEscape(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Reads the separator that setLogfile writes; getLogfile reads the terminator instead.
	 */
	public String getLocation()
	{
		return delegate.getSeparator();
	}

	public String getLogfile()
	{
		return delegate.getTerminator();
	}

	public void setLogfile(String value)
	{
		try
		{
			delegate.setSeparator(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public String encryptPassword(String password)
	{
		try
		{
			return delegate.encryptValue(password);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * connect, disconnect, open, close and flush call writeEndRow, clearBuffer, reset, flush and
	 * clearUnsupported on the writer.
	 */
	public void connect()
	{
		try
		{
			delegate.writeEndRow();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void disconnect()
	{
		try
		{
			delegate.clearBuffer();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Lookups go through getValueOf, hasColumn and hasRow on the writer.
	 */
	public String readValue(String name)
	{
		try
		{
			return delegate.getValueOf(name);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public boolean hasEntry(String value)
	{
		try
		{
			return delegate.hasColumn(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * An entry is removed by passing the value to setEscapeChars.
	 */
	public void removeEntry(String value)
	{
		try
		{
			delegate.setEscapeChars(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void addEntry(String name)
	{
		try
		{
			delegate.writeUnsupportedText(name);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void refresh()
	{
		try
		{
			delegate.readContent();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setEntry(String name, String value, String type)
	{
		try
		{
			delegate.writeCell(name, value, type);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setServerLocation(String value)
	{
		try
		{
			delegate.writeHeader(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setTableFilter(String value)
	{
		try
		{
			delegate.writeFooter(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setTableMappingEntry(String name, String value, String type)
	{
		try
		{
			delegate.writeValues(name, value, type);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * setAuthScheme, setAutoCache and setBatchSize pass their value to writeComment, writeText and
	 * writeUnsupported on the writer.
	 */
	public void setAuthScheme(String value)
	{
		try
		{
			delegate.writeComment(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setAutoCache(String value)
	{
		try
		{
			delegate.writeText(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setBatchSize(String value)
	{
		try
		{
			delegate.writeUnsupported(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void flush()
	{
		try
		{
			delegate.clearUnsupported();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void open()
	{
		try
		{
			delegate.reset();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void close()
	{
		try
		{
			delegate.flush();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void setLogicalDatabase(String value)
	{
		try
		{
			delegate.setQuoteChars(value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * The streams are handed to the writer as they are; this class never opens or closes them.
	 */
	public void loadConfig(InputStream stream)
	{
		try
		{
			delegate.setInputStream(stream);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public void saveConfig(OutputStream stream)
	{
		try
		{
			delegate.setOutputStream(stream);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Rows written here are the ones isSet finds through hasRow.
	 */
	public void setParameter(String name, String value)
	{
		try
		{
			delegate.writeRow(name, value);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	public boolean isSet(String name)
	{
		try
		{
			return delegate.hasRow(name);
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Guarded so that disposing an instance without a writer does nothing.
	 */
	public void dispose()
	{
		try
		{
			if (delegate != null)
				delegate.close();
		}
		catch (DriverException xe)
		{
			throw new CertRuntimeException(xe);
		}
	}

	/**
	 * Each callback from here on passes its arguments unchanged to the listener when one is set,
	 * and does nothing otherwise.
	 */
	public void startElement(String key)
	{
		if (listener != null)
			listener.startElement(key);
	}

	public void endElement(String key)
	{
		if (listener != null)
			listener.endElement(key);
	}

	public void writeAttribute(String key, String content, String within, boolean scope)
	{
		if (listener != null)
			listener.writeAttribute(key, content, within, scope);
	}

	public void writeText(String content)
	{
		if (listener != null)
			listener.writeText(content);
	}

	public void writeError(int level, String message)
	{
		if (listener != null)
			listener.writeError(level, message);
	}

	public void writeList(String parentElement, String[] values)
	{
		if (listener != null)
			listener.writeList(parentElement, values);
	}

	public void writeComment(String text)
	{
		if (listener != null)
			listener.writeComment(text);
	}

	public void writeCdata(String text)
	{
		if (listener != null)
			listener.writeCdata(text);
	}

	public void writeProcessingInstruction(String text)
	{
		if (listener != null)
			listener.writeProcessingInstruction(text);
	}

	public void writeNamespace(String namespace, String prefix)
	{
		if (listener != null)
			listener.writeNamespace(namespace, prefix);
	}

	public void writeAttributeValue(String elementNamespace, String elementPrefix)
	{
		if (listener != null)
			listener.writeAttributeValue(elementNamespace, elementPrefix);
	}

	public void writeElementOption(String prefix, String ns, String namespace, boolean prefix1)
	{
		if (listener != null)
			listener.writeElementOption(prefix, ns, namespace, prefix1);
	}

	public void notifyClose(String key)
	{
		if (listener != null)
			listener.notifyClose(key);
	}
}
