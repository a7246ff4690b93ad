/*
 * Wraps a JsonParser behind a flat set of properties and calls, and passes the parser's log
 * messages on to an optional listener. Each setter and action forwards to the parser and rethrows
 * its checked ProtocolException as DriverRuntimeException; because these methods declare no
 * checked exception, that type is unchecked and callers need no try block. Plain getters pass
 * values straight through. The column and value methods edit the parser's own collections in
 * place, so the parser sees every change at once. getTypeName names the same codes 0 to 5 that the
 * TYPE_ constants hold.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class JsonDocument implements LogSink2 {
	
	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_ARRAY = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_NUMBER = 3;
	public static final int TYPE_BOOL = 4;
	public static final int TYPE_NULL = 5;
	
	/**
	 * Created once in the constructor and used by every method below; only dispose checks it for
	 * null.
	 */
	private JsonParser parser = null;
	/**
	 * May stay null; each log method checks it on every call, so messages are dropped until a
	 * listener is set.
	 */
	private LogSink2 listener = null;
	
	public JsonDocument() {
		this(null);
	}
	
	public JsonDocument(LogSink2 listener) {
		this.listener = listener;
		
		// The parser is given this document in both constructor arguments, and the defaults below
		// are set while initializing is true. A ProtocolException during setup is swallowed, so
		// construction goes on with whatever defaults were applied before it.
		try {
			parser = new JsonParser(this, this);
			parser.initializing = true;
			
			parser.setLenient(false);
			parser.setStrictMode(true);
			parser.setDateFormat("");
			parser.setEncoding("");
			parser.setNullValue("");
			parser.setQuoteChar("");
			parser.setTrimValues(false);
			parser.setSkipEmptyLines(true);
			parser.setRootName("");
			parser.setPath("");
			parser.setComment("");
			parser.setEncodingName("");
		} catch (ProtocolException e) {}
		
		// Cleared after the try block, so the flag is reset whether or not setup threw.
		parser.initializing = false;
	}
	
	/**
	 * Takes effect for the next message, because the log methods read the field each time they run
	 * instead of keeping a copy.
	 */
	public void setListener(LogSink2 listener) {
		this.listener = listener;
	}
	
	public boolean isStrictMode() {
		return parser.isStrictMode();
	}
	
	/**
	 * Same pattern as the other setters: the parser may reject the value with a ProtocolException,
	 * which reaches the caller as an unchecked DriverRuntimeException.
	 */
	public void setStrictMode(boolean value) {
		try {
			parser.setStrictMode(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getDateFormat() {
		return parser.getDateFormat();
	}
	
	public void setDateFormat(String value) {
		try {
			parser.setDateFormat(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getEncoding() {
		return parser.getEncoding();
	}
	
	public void setEncoding(String value) {
		try {
			parser.setEncoding(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getNullValue() {
		return parser.getNullValue();
	}
	
	public void setNullValue(String value) {
		try {
			parser.setNullValue(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getQuoteChar() {
		return parser.getQuoteChar();
	}
	
	public void setQuoteChar(String value) {
		try {
			parser.setQuoteChar(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public boolean isTrimValues() {
		return parser.isTrimValues();
	}
	
	public void setTrimValues(boolean value) {
		try {
			parser.setTrimValues(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public boolean isSkipEmptyLines() {
		return parser.isSkipEmptyLines();
	}
	
	public void setSkipEmptyLines(boolean value) {
		try {
			parser.setSkipEmptyLines(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * index must lie between 0 and getColumnCount() - 1; the columns after it move down by one, so
	 * earlier indexes for those columns no longer apply.
	 */
	public void removeColumn(int index) {
		parser.getColumns().removeElementAt(index);
	}
	
	public void clearColumns() {
		parser.getColumns().clear();
	}
	
	/**
	 * Appends a column with default settings at index getColumnCount(); defineColumn is the way to
	 * add a column with a name, type and width.
	 */
	public void addColumn() {
		parser.getColumns().add(new JsonColumn());
	}
	
	public int getColumnCount() {
		return parser.getColumns().size();
	}
	
	public String getColumnName(int index) {
		// The cast assumes every entry is a JsonColumn, which holds for entries added through
		// addColumn.
		JsonColumn col = (JsonColumn) parser.getColumns().elementAt(index);
		return col.getName();
	}
	
	public String getColumnType(int index) {
		JsonColumn col = (JsonColumn) parser.getColumns().elementAt(index);
		return col.getType();
	}
	
	/**
	 * Indexes shift after a removal just as they do for columns.
	 */
	public void removeValue(int index) {
		parser.getValues().removeElementAt(index);
	}
	
	public void clearValues() {
		parser.getValues().clear();
	}
	
	public void appendEmptyValue() {
		parser.getValues().add(new ValueHolder2());
	}
	
	public void appendValue(String value) {
		parser.getValues().add(new ValueHolder2(value));
	}
	
	public int getValueCount() {
		return parser.getValues().size();
	}
	
	public String getValue(int index) {
		// The cast relies on entries coming from appendValue or appendEmptyValue, both of which
		// add ValueHolder2 objects.
		ValueHolder2 v = (ValueHolder2) parser.getValues().elementAt(index);
		return v.getValue();
	}
	
	/**
	 * The ValueHolder2 at index is changed in place; the holder's own setter may throw
	 * ProtocolException, which is wrapped like the parser's.
	 */
	public void setValue(int index, String value) {
		try {
			ValueHolder2 v = (ValueHolder2) parser.getValues().elementAt(index);
			v.setValue(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getRootName() {
		return parser.getRootName();
	}
	
	public void setRootName(String value) {
		try {
			parser.setRootName(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public int getTypeCode() {
		return parser.getTypeCode();
	}
	
	/**
	 * Example: a code of 3 returns "NUMBER", matching TYPE_NUMBER; a code of 7 throws a
	 * ProtocolException inside the try, which leaves as DriverRuntimeException.
	 */
	public String getTypeName() {
		try {
			int code = getTypeCode();
			
			switch (code) {
				case 0:
					return "OBJECT";
				case 1:
					return "ARRAY";
				case 2:
					return "STRING";
				case 3:
					return "NUMBER";
				case 4:
					return "BOOL";
				case 5:
					return "NULL";
				default:
					throw new ProtocolException("The Enum value '" + code + "' is invalid.");
			}
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getPath() {
		return parser.getPath();
	}
	
	public void setPath(String value) {
		try {
			parser.setPath(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * Read-only here; no setter for the header is offered.
	 */
	public String getHeader() {
		return parser.getHeader();
	}
	
	public String getComment() {
		return parser.getComment();
	}
	
	public void setComment(String value) {
		try {
			parser.setComment(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getLocale() {
		return parser.getLocale();
	}
	
	public String getEncodingName() {
		return parser.getEncodingName();
	}
	
	public void setEncodingName(String value) {
		try {
			parser.setEncodingName(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * Unlike the plain getters, this lookup can throw ProtocolException, for instance for a name
	 * the parser does not accept, so it is wrapped.
	 */
	public String getProperty(String property) {
		try {
			return parser.getProperty(property);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void startWriting() {
		try {
			parser.startWriting();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void finishWriting() {
		try {
			parser.finishWriting();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void flushBuffer() {
		try {
			parser.flushBuffer();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * columnIndex is passed as given; its range is checked by the parser, not here.
	 */
	public int getColumnWidth(int columnIndex) {
		try {
			return parser.getColumnWidth(columnIndex);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public String getColumnValue(int columnIndex) {
		try {
			return parser.getColumnValue(columnIndex);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public int getRecordCount() {
		try {
			return parser.getRecordCount();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public boolean hasColumn(String columnName) {
		try {
			return parser.hasColumn(columnName);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void setSeparatorName(String value) {
		try {
			parser.setSeparatorName(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void clearState() {
		try {
			parser.clearState();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void setEscapeChar(String value) {
		try {
			parser.setEscapeChar(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void setCommentPrefix(String value) {
		try {
			parser.setCommentPrefix(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void defineColumn(String name, String type, int width) {
		try {
			parser.defineColumn(name, type, width);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void setLineSeparator(String value) {
		try {
			parser.setLineSeparator(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void defineColumnWidth(String columnName, int width) {
		try {
			parser.defineColumnWidth(columnName, width);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void finish() {
		try {
			parser.finish();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void rewind() {
		try {
			parser.rewind();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void reset() {
		try {
			parser.reset();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void startRecord() {
		try {
			parser.startRecord();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void endRecord() {
		try {
			parser.endRecord();
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * The stream is handed to the parser; this method does not close it.
	 */
	public void readFrom(InputStream stream) {
		try {
			parser.readFrom(stream);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void writeTo(OutputStream stream) {
		try {
			parser.writeTo(stream);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public boolean isNullField(String value) {
		try {
			return parser.isNullField(value);
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	public void dispose() {
		try {
			// Skips the call when no parser exists; otherwise failures are wrapped like every
			// other action.
			if (parser != null) {
				parser.dispose();
			}
		} catch (ProtocolException e) {
			throw new DriverRuntimeException(e);
		}
	}
	
	/**
	 * Each log method forwards only when a listener is set and otherwise drops the message without
	 * an error.
	 */
	public void logInfo(String message) {
		if (listener != null) {
			listener.logInfo(message);
		}
	}
	
	public void logWarning(String message) {
		if (listener != null) {
			listener.logWarning(message);
		}
	}
	
	/**
	 * The level is passed through unchanged; this class gives it no meaning of its own.
	 */
	public void logWithLevel(int level, String message) {
		if (listener != null) {
			listener.logWithLevel(level, message);
		}
	}
	
	public void logError(String message) {
		if (listener != null) {
			listener.logError(message);
		}
	}
	
	public void logTrace(String message) {
		if (listener != null) {
			listener.logTrace(message);
		}
	}
	
	public void logDebug(String message) {
		if (listener != null) {
			listener.logDebug(message);
		}
	}
}
