/*
 * Acts as a ConnectionProperties that writes statements into a delimited text file while
 * forwarding transaction and metadata calls to an optional delegate. setContext must supply the
 * configuration before open, which reads the file name, deletes any existing file, opens it for
 * UTF-8 append and resolves the delimiter. A CREATE statement then writes one row of column names,
 * and an INSERT writes one row of parameter values. Rows are buffered and reach the file when
 * close, cancel or closeQuietly closes the writer.
 */
package GardeZa;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

public class CsvFileWriter implements ConnectionProperties {

	private Command config;

	/**
	 * Set by the single-argument execute when there is no delegate; once set, the three-argument
	 * execute inspects its statement instead of the passed query, so after execute(q1) a call
	 * execute(q2, params, n) still looks at q1, and only then are INSERT rows written.
	 */
	private Query connection;

	/**
	 * May be null; the forwarding methods then fall back to neutral values such as empty arrays,
	 * zero rows or no action.
	 */
	private ConnectionProperties delegate;

	private EventSink2 context;

    private BufferedWriter writer = null;

    private String delimiter;


    /**
     * Static, so file operations of all instances in the process are serialized on one lock, while
     * each instance keeps its own writer.
     */
    private static Object FILE_LOCK = new Object();

    private Hashtable<String, OptionSet> handles = new Hashtable<String, OptionSet>();

	public CsvFileWriter(ConnectionProperties delegate) {
		this.delegate = delegate;
	}

	@Override
	public ConfigSource2 getSourceInfo() {
		return config.getConfig();
	}

    @Override
    public void setParent(EventSink2 context) {
    	this.context = context;
    }

    @Override
    public EventSink2 getParent() {
    	return this.context;
    }

    @Override
    public void setContext(RemoteFileService config)
    {
    	this.config = (Command)config;
    }

    @Override
    public boolean hasMoreRows() throws Exception {
		if (delegate != null) {
			return delegate.hasMoreRows();
		}
		// With no delegate the writer always reports that more rows remain.
		return true;
    }

    @Override
    public void setAutoCommit(boolean enabled) throws Exception {
		if (delegate != null) {
			delegate.setAutoCommit(enabled);
		}
    }

    @Override
    public void beginTransaction() throws Exception {
		if (delegate != null) {
			delegate.beginTransaction();
		}
    }

    @Override
    public void commit() throws Exception {
		if (delegate != null) {
			delegate.commit();
		}
    }

    @Override
    public void rollback() throws Exception {
		if (delegate != null) {
			delegate.rollback();
		}
    }

    @Override
    public int getRowCount() throws Exception {
		if (delegate != null) {
			return delegate.getRowCount();
		}
		return 0;
   }

    @Override
    public void setFetchSize(int rowCount) throws Exception {
		if (delegate != null) {
			delegate.setFetchSize(rowCount);
		}
    }

    /**
     * Closes the writer; close does not forward to the delegate, unlike the neighbouring
     * methods.
     */
    @Override
    public void close() throws Exception {
    	closeWriter();
    }

    @Override
    public String[] getCatalogs() throws Exception {
		if (delegate != null) {
			return delegate.getCatalogs();
		}
    	return new String[0];
    }

	@Override
	public ParameterSet[] getSchemas(String tableNamePattern) throws Exception {
		if (delegate != null) {
			return delegate.getSchemas(tableNamePattern);
		}
	    return new ParameterSet[0];
	}


	@Override
	public RowSet[] getTables(String recordname, String rules, String expand) throws Exception {
		if (delegate != null) {
			return delegate.getTables(recordname, rules, expand);
		}
		return new RowSet[0];
	}

	@Override
	public RowSet[] getViews(String params, String recordWhere, String expand) throws Exception {
		if (delegate != null) {
			return delegate.getViews(params, recordWhere, expand);
		}
		return new RowSet[0];
	}

	/**
	 * getColumns and getIndexes return empty arrays without consulting the delegate, even when one
	 * is set.
	 */
	@Override
	public Column[] getColumns(String tableNamePattern, String view, String columnNamePattern) throws Exception {
		return new Column[0];
	}

	@Override
	public ForeignKeyInfo[] getIndexes(String catalog, String schema, String procedureNamePattern) throws Exception {
		return new ForeignKeyInfo[0];
	}

	@Override
	public IndexInfo[] getProcedures(String params, String recordWhere, String columnNamePattern) throws Exception {
	    if (delegate != null) {
	    	return delegate.getProcedures(params, recordWhere, columnNamePattern);
	    }
	    return new IndexInfo[0];
	}

	@Override
	public ProcedureColumnInfo[] getProcedureColumns(String tableNamePattern, String record, String expand) throws Exception {
		if (delegate != null) {
	    	return delegate.getProcedureColumns(tableNamePattern, record, expand);
		}
		return new ProcedureColumnInfo[0];
	}


	@Override
	public ResultCursor execute(Query query) throws Exception {
		if (delegate != null) {
			return delegate.execute(query);
		}
		// Without a delegate the query is only remembered for the later parameterised execute, and
		// no cursor is returned.
		connection = query;
		return null;
	}


	@Override
	public ResultCursor execute(Query query, ExecutionContext params, int fetchSize) throws Exception {
		ParsedStatement parsedSql = (this.connection == null) ? query.getStatement() : this.connection.getStatement();

		// A CREATE takes priority over INSERT; any other statement writes nothing, yet an
		// EmptyCursor(1) is returned either way.
		if (parsedSql.getCreate() != null) {
			writeRows(parsedSql.getCreate());
		} else if (parsedSql.getInsert() != null && this.connection != null) {
			writeParams(params);
		}
		return new EmptyCursor(1);
	}

	@Override
	public void reset() throws Exception {

	}

	@Override
	public void open() throws Exception {
		// The _connection property is the fallback when filename is unset or empty.
		String filename = config.getProperty("filename");
		if (StringUtil.isNullOrEmpty(filename)) {
			filename = config.getProperty("_connection");
		}
    	// Deleting first makes the append-mode writer in openFile start from an empty file, so
    	// each open replaces earlier output.
    	synchronized (FILE_LOCK) {
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}
		}
        openFile(filename);
    	// Named delimiters are matched ignoring case: empty or comma gives ',', tab gives a tab
    	// character, semicolon gives ';', and any other text such as '|' is used as is.
    	String delimiter = config.getProperty("delimiter");
    	if(StringUtil.isNullOrEmpty(delimiter)) {
        	delimiter = ",";
    	}
    	if(delimiter.equalsIgnoreCase("tab")) {
    		delimiter = "\t";
    	}
    	if(delimiter.equalsIgnoreCase("semicolon")) {
    		delimiter = ";";
    	}
    	if(delimiter.equalsIgnoreCase("comma")) {
    		delimiter = ",";
    	}
    	this.delimiter = delimiter;
	}

	@Override
	public void cancel() throws Exception {
		closeWriter();
	}

	@Override
	public ConnectionProperties getInner() throws Exception {
		return delegate;
	}

    public void closeQuietly() {
    	try {closeWriter();} catch(Exception e) {};
    }

    private void writeRows(CreateTableStatement create) throws Exception {
    	CloneableList columns = create.getColumnDefinitions();
    	Vector values = new Vector();
    	// The header row holds the name of each column definition in declaration order.
    	for (int i = 0; i < columns.size(); i++) {
    		values.add(((QueryNode)columns.get(i)).name);
    	}
    	Vector tmp = new Vector();
    	tmp.add(values);
        // toDelimited receives a list of rows, so the single row is wrapped in an outer Vector.
        String data = StringUtil.toDelimited(tmp, delimiter, false);
        // Written without flushing; the BufferedWriter pushes the text to the file when its buffer
        // fills or when it is closed.
        writeText(data, false);
    }

    private int writeParams(ExecutionContext executionContext) throws Exception {
    	Vector values = new Vector();
    	// One row of parameter values, taken in the ExecutionContext's index order.
    	for (int i = 0; i < executionContext.size(); i++) {
    		ParameterDeclaration value = executionContext.get(i);
    		values.add(value.getValue());
    	}
    	Vector tmp = new Vector();
    	tmp.add(values);
        String data = StringUtil.toDelimited(tmp, delimiter, false);
        writeText(data, false);
    	return 1;
    }


    private void openFile(String filename) throws Exception {
       synchronized(FILE_LOCK) {
            // An already open writer is kept, so repeated openFile calls do not open a second
            // stream.
            if (writer == null) {
                OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(filename, true), "UTF-8");
                writer = new BufferedWriter(fileWriter);
            }
       }
    }

    private void writeText(String text, boolean flush) throws Exception {
        synchronized(FILE_LOCK) {
            // Text is silently dropped when no writer is open, before open or after close.
            if ((writer != null) && (text != null)) {
                writer.write(text);
                if (flush) { 
                    writer.flush();
                }
            }
        }
    }

    private void closeWriter() throws Exception {
        synchronized(FILE_LOCK) {
            if (writer != null) {
                writer.close();
            }
            // Clearing the reference lets a later open create a fresh writer.
            writer = null;
        }
    }
}
