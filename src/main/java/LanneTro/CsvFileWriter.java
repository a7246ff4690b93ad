/*
 * A connection that writes statements to a delimited text file instead of a database. A CREATE
 * TABLE statement writes a header row of column names. An INSERT, once prepare has stored it,
 * writes one row of its parameter values, and every execute returns a one-row cursor. Transaction
 * and catalog calls go to a delegate connection when one exists. The expected call order is
 * setSession or setConnection, then open, prepare, execute for each row, and finally close.
 */
package LanneTro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

public class CsvFileWriter implements Connection3 {

	/**
	 * The lock is static, so all instances share it and their file deletion, opening, writing and
	 * closing are serialized across them.
	 */
	private static Object lock = new Object();

	private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry> ();
	/**
	 * Set by setSession or setConnection. open and getConfigContext read it, so one of those
	 * setters must be called first.
	 */
	private RedisConnection2 options;
	/**
	 * May be null, in which case each forwarding method falls back to a default value.
	 */
	private Connection3 delegate;
	private ConnectionProperties2 listener;
	private BufferedWriter writer = null;
	/**
	 * The statement saved by prepare when there is no delegate; execute uses it in preference to
	 * its own argument.
	 */
	private CallContext request;
	private String delimiter;

	public CsvFileWriter(Connection3 connection) {
		this.delegate = connection;
	}

	@Override
	public ConfigContext getConfigContext() {
		return this.options.getDriverInfo();
	}

	@Override
	public void setParent(ConnectionProperties2 listener) {
		this.listener = listener;
	}

	@Override
	public ConnectionProperties2 getParent() {
		return this.listener;
	}

	@Override
	public void setSession(RedisSession connection) {
		this.options = (RedisConnection2)connection;
	}

	@Override
	public void setConnection(Connection6 connection) {
		this.options = (RedisConnection2)connection;
	}

	@Override
	public void clearWarnings() throws Exception {
		if (this.delegate != null) {
			this.delegate.clearWarnings();
		}
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		if (this.delegate != null) {
			return this.delegate.getAutoCommit();
		}
		return true;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (this.delegate != null) {
			this.delegate.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void beginTransaction() throws Exception {
		if (this.delegate != null) {
			this.delegate.beginTransaction();
		}
	}

	@Override
	public void commit() throws Exception {
		if (this.delegate != null) {
			this.delegate.commit();
		}
	}

	@Override
	public void rollback() throws Exception {
		if (this.delegate != null) {
			this.delegate.rollback();
		}
	}

	@Override
	public int getTransactionIsolation() throws Exception {
		if (this.delegate != null) {
			return this.delegate.getTransactionIsolation();
		}
		return 0;
	}

	@Override
	public void setTransactionIsolation(int timeout) throws Exception {
		if (this.delegate != null) {
			this.delegate.setTransactionIsolation(timeout);
		}
	}

	@Override
	public void cancel() throws Exception {
	}

	@Override
	public String[] getCatalogs() throws Exception {
		if (this.delegate != null) {
			return this.delegate.getCatalogs();
		}
		return new String[0];
	}

	@Override
	public TableInfo[] getSchemas(String catalog) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getSchemas(catalog);
		}
		return new TableInfo[0];
	}

	@Override
	public TableInfo3[] getTables(String catalog, String schema, String table) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getTables(catalog, schema, table);
		}
		return new TableInfo3[0];
	}

	@Override
	public TableInfo3[] getViews(String catalog, String schema, String table) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getViews(catalog, schema, table);
		}
		return new TableInfo3[0];
	}

	@Override
	public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
		// Column and index metadata are always empty, even when a delegate exists.
		return new ColumnInfo2[0];
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return new IndexInfo[0];
	}

	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schema, String procname) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getProcedures(catalog, schema, procname);
		}
		return new ProcedureInfo[0];
	}

	@Override
	public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procname) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getProcedureParameters(catalog, schema, procname);
		}
		return new ProcedureParamInfo[0];
	}

	@Override
	public QueryResult prepare(CallContext statement) throws Exception {
		// With a delegate the statement goes to the delegate and nothing is stored, so a later
		// INSERT writes no row.
		if (this.delegate != null) {
			return this.delegate.prepare(statement);
		}
		else {
			this.request = statement;
		}
		return null;
	}

	/** A statement run without parameters, as with an empty parameter list. */
	@Override
	public QueryResult execute(CallContext statement) throws Exception {
		return execute(statement, new ParameterList(), -1);
	}

	@Override
	public QueryResult execute(CallContext statement, ParameterList params, int maxRows) throws Exception {
		// A CREATE writes the header whether or not prepare ran, but an INSERT writes a row only
		// after prepare has stored a statement.
		SqlStatement parser = this.request == null ? statement.getNode() : this.request.getNode();
		if (parser.getCreate() != null) {
			writeHeader(parser.getCreate());
		}
		else if (parser.getInsert() != null && this.request != null) {
			writeRow(params);
		}
		return new ListCursor(1);
	}

	@Override
	public void ping() throws Exception {
	}

	@Override
	public void open() throws Exception {
		// The file name comes from the filename property, with _connection as the fallback.
		String fileName = this.options.getProperty("filename");
		if (StringUtil.isEmpty(fileName)) {
			fileName = this.options.getProperty("_connection");
		}
		synchronized (lock) {
			File file = new File(fileName);
			// Any existing file is deleted first, so the append-mode open below starts with an
			// empty file.
			if (file.exists()) {
				file.delete();
			}
		}
		openFile(fileName);
		String delimiter = this.options.getProperty("delimiter");
		if (StringUtil.isEmpty(delimiter)) {
			delimiter = ",";
		}
		// The aliases tab, semicolon and comma are case-insensitive, and an empty setting gives a
		// comma. For example, "TAB" gives "\t", while "|" is used unchanged.
		if (delimiter.equalsIgnoreCase("tab")) {
			delimiter = "\t";
		}
		if (delimiter.equalsIgnoreCase("semicolon")) {
			delimiter = ";";
		}
		if (delimiter.equalsIgnoreCase("comma")) {
			delimiter = ",";
		}
		this.delimiter = delimiter;
	}

	@Override
	public void close() throws Exception {
		closeFile();
	}

	/** Rows are written when they come; the file reaches disk when it is closed. */
	@Override
	public void flush() throws Exception {
		ping();
	}

	@Override
	public void release() throws Exception {
		if (this.delegate != null) {
			this.delegate.release();
		}
	}

	@Override
	public Connection3 getDelegate() throws Exception {
		return this.delegate;
	}

	public void closeQuietly() {
		// Closes the file and discards any error from closing.
		try {
			closeFile();
		}
		catch (Exception exc) {
		}
	}

	private void writeHeader(CreateTableStatement2 command) throws Exception {
		ExpressionList columns = command.getColumnDefinitions();
		Vector vec = new Vector();
		for (int i = 0; i < columns.size(); i++) {
			// Header cells are the column names in definition order, formatted as one row.
			vec.add(((ColumnSpec)columns.get(i)).name);
		}
		Vector rows = new Vector();
		rows.add(vec);
		writeText(StringUtil.formatRows(rows, this.delimiter, false), false);
	}

	private int writeRow(ParameterList params) throws Exception {
		Vector vec = new Vector();
		for (int i = 0; i < params.size(); i++) {
			// The row holds each parameter's value in list order; an empty list gives a row with
			// no cells.
			vec.add(params.get(i).getValue());
		}
		Vector rows = new Vector();
		rows.add(vec);
		writeText(StringUtil.formatRows(rows, this.delimiter, false), false);
		return 1;
	}

	private void openFile(String name) throws Exception {
		synchronized (lock) {
			// A second open on the same instance keeps the existing writer.
			if (this.writer == null) {
				OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(name, true), "UTF-8");
				this.writer = new BufferedWriter(outWriter);
			}
		}
	}

	private void writeText(String text, boolean flush) throws Exception {
		synchronized (lock) {
			// Text written before open or after close is dropped, because the writer is null then.
			if (this.writer != null && text != null) {
				this.writer.write(text);
				if (flush) {
					this.writer.flush();
				}
			}
		}
	}

	private void closeFile() throws Exception {
		synchronized (lock) {
			if (this.writer != null) {
				this.writer.close();
			}
			// The writer is cleared even when it was already null, so calling close again does
			// nothing.
			this.writer = null;
		}
	}
}
