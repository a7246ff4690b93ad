package LanneTro;

public class SettingsWrapper implements EventSink5 {
  /** The wrapped settings. */
  private PropertyList settings = null;
  /**
   * Receives the log events.
   */
  private LogListener listener = null;

  /** Creates a new settings container. */
  public SettingsWrapper() {
    this(null);
  }

  /**
   * Creates a new settings container with the specified listener.
   * 
   * @param sink The instance to be used as a sink for Log operations.
   */
  public SettingsWrapper(LogListener sink) {
    listener = sink;
    try {
      // The wrapper is both handlers of the parser, so parser events come back here.
      settings = new PropertyList(this, this);
      // The initializing flag stays set while the defaults below are applied.
      settings.initializing = true;
      settings.setValidate(false);
      settings.setBuildDom(true);
      settings.setHandleNewlines(true);
      settings.setTrackElements(true);
      settings.requirePath("");
    } catch (DriverException ex) {
    }
    // Reached even after a caught DriverException; if the parser itself failed to build, settings
    // is null and this throws.
    settings.initializing = false;
  }

  /**
   * Sets the listener instance to be used as a sink.
   * 
   * @param value The instance to be used as a sink for Log operations.
   */
  public void setListener(LogListener value) {
    listener = value;
  }

  /**
   * Gets a value indicating whether the logging is enabled.
   * 
   * @value <b>true</b> if the logging is enabled; otherwise, <b>false</b>.
   */
  public boolean isEnabled() {
    return settings.getBuildDom();
  }

  // connection properties

  /**
   * Sets a value indicating whether the connection strings should be strictly parsed.
   * 
   * @value <b>true</b> if parsing of connection strings should be strict; otherwise, <b>false</b>.
   */
  public void setStrictMode(boolean value) {
    // Strict mode is mapped onto the parser's DOM-building option.
    try {
      settings.setBuildDom(value);
    } catch (DriverException ex) {
      // Checked driver errors are rethrown unchecked so setters need no throws clause.
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets the name of the server.
   * 
   * @value The name of the server.
   */
  public String getHost() {
    return settings.getExtraNameStartChars();
  }

  /**
   * Sets the name of the server.
   * 
   * @value The name of the server.
   */
  public void setHost(String value) {
    try {
      // The host value is passed on as extra name-start characters.
      settings.setExtraNameStartChars(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets the password.
   * 
   * @value The password.
   */
  public String getPassword() {
    return settings.getExtraWhitespaceChars();
  }

  /**
   * Sets the password.
   * 
   * @value The password.
   */
  public void setPassword(String value) {
    try {
      // The password value is passed on as extra whitespace characters.
      settings.setExtraWhitespaceChars(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets a value indicating whether the connection is secure.
   * 
   * @value <b>true</b> if the connection is secure; otherwise, <b>false</b>.
   */
  public boolean isSecure() {
    return settings.getHandleNewlines();
  }

  /**
   * Sets a value indicating whether connection pooling should be used.
   * 
   * @value <b>true</b> if connection pooling should be used.
   */
  public void setPooling(boolean value) {
    try {
      // Pooling is mapped onto newline handling.
      settings.setHandleNewlines(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  // parameter properties
  /**
   * Gets the number of parameters.
   * 
   * @value Returns the number of parameters.
   */
  public int getParameterCount() {
    return settings.getNamespaces().size();
  }

  /**
   * Gets the name of the parameter at the given index.
   * 
   * @value The name of the parameter at the given index.
   */
  public String getParameterName(int index) {
    // The parameter name is read from the namespace prefix, and its value from the URI.
    return ((XmlNamespace) settings.getNamespaces().elementAt(index)).getPrefix();
  }

  /**
   * Sets the parameter value of the parameter at the given index.
   * 
   * @value The parameter value of the parameter at the given index.
   */
  public void setParameterValue(int index, String value) {
    try {
      ((XmlNamespace) settings.getNamespaces().elementAt(index)).setUri(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets the parameter value of the parameter at the given index.
   * 
   * @value The parameter value of the parameter at the given index.
   */
  public String getParameterValue(int index) {
    return ((XmlNamespace) settings.getNamespaces().elementAt(index)).getUri();
  }

  /**
   * Sets the parameter name of the parameter at the given index.
   * 
   * @value The parameter name of the parameter at the given index.
   */
  public void setParameterName(int index, String value) {
    try {
      ((XmlNamespace) settings.getNamespaces().elementAt(index)).setPrefix(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  // node properties

  /**
   * Gets the server port.
   * 
   * @return The server port.
   */
  public int getPort() {
    return settings.getPosition();
  }

  /**
   * Gets a value indicating whether autoport detection is used .
   * 
   * @return true if enabled; otherwise, false.
   */
  public boolean isAutoPort() {
    return settings.getTrackElements();
  }

  /**
   * Sets a value indicating whether to enable or disable autocommit.
   * 
   * @value <b>true</b> if transactions are automatically	 committed; otherwise, <b>false</b>.
   */
  public void setAutoCommit(boolean value) {
    try {
      // Autocommit is mapped onto element tracking.
      settings.setTrackElements(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets the number of fields.
   * 
   * @value Returns the number of fields.
   */
  public int getFieldCount() {
    return settings.getCurrentAttributes().size();
  }

  /**
   * Gets the name of the field at the given index.
   * 
   * @value The name of the field at the given index.
   */
  public String getFieldName(int index) {
    return ((XmlAttribute) settings.getCurrentAttributes().elementAt(index)).getName();
  }

  /**
   * Gets the type of the field at the given index.
   * 
   * @value The type of the field at the given index.
   */
  public String getFieldType(int index) {
    return ((XmlAttribute) settings.getCurrentAttributes().elementAt(index)).getNamespace();
  }

  /**
   * Gets the size of the field at the given index.
   * 
   * @value The size of the field at the given index.
   */
  public String getFieldSize(int index) {
    return ((XmlAttribute) settings.getCurrentAttributes().elementAt(index)).getPrefix();
  }

  /**
   * Gets the scale of the field at the given index.
   * 
   * @value The scale of the field at the given index.
   */
  public String getFieldScale(int index) {
    return ((XmlAttribute) settings.getCurrentAttributes().elementAt(index)).getValue();
  }

  // attribute properties

  /**
   * Gets the number of additional attributes.
   * 
   * @return The number of available attributes.
   */
  public int getAttributeCount() {
    return settings.getChildNodes().size();
  }

  /**
   * Gets the attribute name at the given index.
   * 
   * @return The name of the attribute at the given index.
   */
  public String getAttributeName(int index) {
    return ((XPathNode) settings.getChildNodes().elementAt(index)).getName();
  }

  /**
   * Gets the attribute value at the given index.
   * 
   * @return The attribute value at the given index.
   */
  public String getAttributeValue(int index) {
    return ((XPathNode) settings.getChildNodes().elementAt(index)).getText();
  }

  /**
   * Gets the attribute type at the given index.
   * 
   * @return The attribute type at the given index.
   */
  public String getAttributeType(int index) {
    return ((XPathNode) settings.getChildNodes().elementAt(index)).getLabel();
  }

  /**
   * Gets the attribute description at the given index.
   * 
   * @return The attribute description at the given index.
   */
  public String getAttributeDescription(int index) {
    return ((XPathNode) settings.getChildNodes().elementAt(index)).getData();
  }

  // provider properties
  /**
   * Gets the name of the database.
   * 
   * @value The name of the database.
   */
  public String getDatabase() {
    return settings.getNodeName();
  }

  /**
   * Gets the name of the schema.
   * 
   * @value The name of the schema.
   */
  public String getSchema() {
    return settings.getNodeTag();
  }

  /**
   * Gets the name of the catalog.
   * 
   * @value The name of the catalog.
   */
  public String getCatalog() {
    return settings.getParentName();
  }

  /**
   * Gets the name of the data source.
   * 
   * @value The name of the data source.
   */
  public String getSourceName() {
    return settings.getXPathValue();
  }

  /**
   * Sets the name of the schema.
   * 
   * @value The name of the schema.
   */
  public void setSchema(String value) {
    try {
      // The schema is applied through requirePath; the constructor passes an empty path.
      settings.requirePath(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Gets the proxy information.
   * 
   * @value The proxy information.
   */
  public String getProxy() {
    return settings.getNodeLabel();
  }

  /**
   * Gets the name of the database file.
   * 
   * @value The name of the database file.
   */
  public String getFileName() {
    return settings.getStartTagText();
  }

  /**
   * Gets the path of the data source.
   * 
   * @value The path of the data source.
   */
  public String getLocation() {
    return settings.getNodeBuffer();
  }

  // misc
  public String encodeValue(String text) {
    try {
      return settings.getAttribute(text);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  public String decodeValue(String text) {
    try {
      return settings.config(text);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /** Resets the settings. */
  public void reset() {
    try {
      settings.finish();
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Checks to see if the given option is supported by the settings.
   * 
   * @param option Option name to be verified.
   * @return true, if the given option is supported by the settings.
   */
  public boolean hasOption(String option) {
    try {
      return settings.hasXPath(option);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Returns true if the value is valid for the current settings.
   * 
   * @param value Location value to be verified.
   */
  public boolean isValid(String value) {
    try {
      return settings.selectPath(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Sets the name of the database.
   * 
   * @value The name of the database.
   */
  public void setDatabase(String value) {
    try {
      settings.parseText(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Sets the proxy information.
   * 
   * @value The proxy information.
   */
  public void setProxy(String value) {
    try {
      settings.parseUrl(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Sets the name of the database file.
   * 
   * @value The name of the database file.
   */
  public void setFileName(String value) {
    try {
      settings.parseFile(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /** Clears the cache. */
  public void clearCache() {
    try {
      settings.endInput();
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Sets the path of the data source.
   * 
   * @value The path of the data source.
   */
  public void setLocation(String value) {
    try {
      settings.parseDom(value);
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * Flushes the log.
   * 
   * @throws CertRuntimeException 
   */
  public void flush() {
    try {
      // Only flush checks settings for null, so it does nothing if the parser was never built.
      if (settings != null) {
        settings.close();
      }
    } catch (DriverException ex) {
      throw new CertRuntimeException(ex);
    }
  }

  /**
   * All the logging methods below do nothing when no listener is set.
   */
  public void logTrace(String text) {
    if (listener != null) {
      listener.trace(text);
    }
  }

  public void logDebug(String text) {
    if (listener != null) {
      listener.debug(text);
    }
  }

  public void logRecord(String table, String log, String text, boolean showSize) {
    if (listener != null) {
      listener.logRecord(table, log, text, showSize);
    }
  }

  public void logInfo(String text) {
    if (listener != null) {
      listener.info(text);
    }
  }

  public void logCoded(int level, String text) {
    if (listener != null) {
      listener.log(level, text);
    }
  }

  public void logList(String table, String[] columns) {
    if (listener != null) {
      listener.logList(table, columns);
    }
  }

  public void logWarn(String text) {
    if (listener != null) {
      listener.warn(text);
    }
  }

  public void logError(String text) {
    if (listener != null) {
      listener.error(text);
    }
  }

  public void logFatal(String text) {
    if (listener != null) {
      listener.fatal(text);
    }
  }

  public void logPair(String text, String param) {
    if (listener != null) {
      listener.logPair(text, param);
    }
  }

  public void logRecordTo(String table, String log, String text, boolean showSize) {
    if (listener != null) {
      listener.logRecordTo(table, log, text, showSize);
    }
  }

  public void logKeyValue(String key, String value) {
    if (listener != null) {
      listener.logKeyValue(key, value);
    }
  }

  public void writeAttributeValue(String prefix, String uri) { logKeyValue(prefix, uri); }
}
