/*
 * Serves a database cursor whose replies are token streams built with TdsCodec. The constructor
 * reads the statement text and options, open parses and runs the statement and writes column
 * metadata and output values, fetch and setOption send buffered rows, update inserts, updates or
 * deletes through the cursor's connection, and close commits and releases everything. Rows pulled
 * from queryResult are kept in resultBuffer, which fetchRows and update both grow on demand and
 * address by a 1-based row number. open must run before the other calls, since it sets the
 * identifier, driver, query result, buffer and connection they use.
 */
package LanneTro;

import java.io.IOException;
import java.util.Arrays;

public class Cursor2 extends AbstractRowWriter {
	/**
	 * Shared by every cursor in the process and advanced only through nextCursorId.
	 */
	private static int cursorSequence = 0;
	
	private static int CURSOR_FORWARD = 0x0001;
    private static int CURSOR_KEYSET = 0x0002;
    private static int CURSOR_FETCH = 0x0004;
    private static int CURSOR_DYNAMIC = 0x0008;
    private static int CURSOR_STATIC = 0x0010;
    private static int FLAG_SCROLL = 0x0020;
    private static int FLAG_READ_ONLY = 0x0040;

    private static int CMD_TYPE_1 = 0x01;
    private static int CMD_TYPE_2 = 0x02;
    private static int CMD_TYPE_3 = 0x03;
    private static int CMD_TYPE_4 = 0x04;
    private static int CMD_TYPE_5 = 0x05;
    private static int CMD_TYPE_6 = 0x06;

    private static int FETCH_DIR_1 = 0x01;
    private static int FETCH_DIR_2 = 0x02;
    private static int FETCH_DIR_4 = 0x04;
    private static int FETCH_DIR_8 = 0x08;

    private static int LOCK_MODE_1 = 0x01;
    private static int LOCK_MODE_2 = 0x02;
    private static int LOCK_MODE_4 = 0x04;

    private static final int MAX_INT_VALUE = 0x7fffffff;
    
    public static final int OPTION_0X1    = 0x00000001;
    public static final int OPTION_0X2    = 0x00000002;
    public static final int OPTION_0X4    = 0x00000004;
    public static final int OPTION_0X8    = 0x00000008;
    public static final int OPTION_0X10 = 0x00000010;
    public static final int OPTION_0X20 = 0x00000020;
    public static final int OPTION_0X80 = 0x00000080;
    public static final int OPTION_0X100 = 0x00000100;
    public static final int OPTION_0X200 = 0x00000200;
    public static final int OPTION_0X400 = 0x00000400;
    
    public static final int MODE_0X1 = 0x0001;
    public static final int MODE_0X2 = 0x0002;
    public static final int MODE_0X4 = 0x0004;
    public static final int MODE_0X8 = 0x0008;
    public static final int MODE_0X10 = 0x0010;
    public static final int MODE_0X1000 = 0x1000;
    public static final int MODE_0X2000 = 0x2000;
    public static final int MODE_0X4000 = 0x4000;
    public static final int MODE_0X8000 = 0x8000;
    public static final int MODE_0X10000 = 0x00010000;
    public static final int MODE_0X20000 = 0x00020000;
    public static final int MODE_0X40000 = 0x00040000;
    public static final int MODE_0X80000 = 0x00080000;
    public static final int MODE_0X100000 = 0x00100000;
    
	private TransportHandler messageSender;
	private int cursorId;
	private String cursorName;
	private int scrollOptions;
	private int concurrency;
	private int fetchSize;
	private long baseTime;
	private QueryResult queryResult;
	private ResultBuffer2 resultBuffer;
	private ProtocolChannel connection;
	private StorageDriver driver;
	private SqlIdentifier identifier;
	
	/**
	 * args[0] is not read here; args[1] must hold the statement text that open parses, and args[2]
	 * to args[4] are optional integers where null becomes 0.
	 */
	public Cursor2(TransportHandler messageSender, RestrictionValue[] args) throws ProtocolException {
	    this.messageSender = messageSender;
	    // More than five arguments are rejected; too few, or a value of the wrong type, fails
	    // inside the try and is reported as the same 0x10 error code.
	    if (args.length > 5) {
	    	throw new ProtocolException(0x10, "Parameters are invalid.");
	    }
	    try {
	        // baseTime is read once here and passed to every later token write of this cursor.
	        this.baseTime = this.messageSender.getBaseTime();
	        this.cursorId = nextCursorId();
	        this.cursorName = (String)args[1].value;
	        if (args.length > 2) {
		        this.scrollOptions = args[2].value == null ? 0 : (Integer)args[2].value;
		    }
	        if (args.length > 3) {
	        	this.concurrency = args[3].value == null ? 0 : (Integer)args[3].value;	           
	        }
	        if (args.length > 4) {
	        	 this.fetchSize = args[4].value == null ? 0 : (Integer)args[4].value;   
	        }
	    } catch (Exception e) {
	    	throw new ProtocolException(0x10, StringUtil.getMessage(e));
	    }
	}
	
	public void open() throws ProtocolException {
		try {
			// The cursor name is the SQL text itself; its table reference fixes the catalog,
			// schema and table that update later writes to.
			SqlStatement statement = SqlStatement.parse(this.cursorName, TdsDaemon.sharedPool);
			this.identifier = statement.getQuery().getTable();
			this.driver = this.messageSender.getDriver(this.identifier.getCatalog());
			if (this.driver == null) {
				throw new ProtocolException(0, RemotingMessages.format("The database '{0}' doesn't exist.", new Object[] {this.identifier.getCatalog()}));
			}
			// Index columns of the target table supply the key columns from which FilterBuilder
			// forms each buffered row's key, which update then uses as its WHERE clause.
			ColumnInfo2[] columns = this.driver.getIndexes(null, this.identifier.getSchema(), this.identifier.getName());
			this.queryResult = this.driver.execute(statement, null, 0);
			this.resultBuffer = new ResultBuffer2(new FilterBuilder(FilterBuilder.keyColumns(columns), this.queryResult.getMetadata()));
			this.connection = this.driver.getConnection();
			MessageBuffer tokenBuffer = new MessageBuffer();
			ResultSetAdapter rvs = new ResultSetAdapter(statement.getQuery(), this.queryResult, this.baseTime);
			// Order matters: column metadata with the extra ROWSTAT column, then the table name,
			// then the per-column flags, then the done token and output values.
			this.writeRowStatusHeader(this.messageSender, rvs, tokenBuffer);
			this.writeTableName(this.messageSender, this.identifier, tokenBuffer);
			this.writeColumnFlags(this.messageSender, rvs, tokenBuffer);
			
			TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc1, 0L);
			TdsCodec.writeReturnStatus(tokenBuffer, 0);
	        DataType type = DataType.ofInt((short)0x04);
	        // The first output value is this cursor's id, so the client can name the cursor in
	        // later calls.
	        TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x00, null, (byte)0x01, 0, (short)0x00, type, this.cursorId);
	        // When both option bits are set, MODE_0X20000 wins and the value 2 is sent; when
	        // neither is set, no value for this slot is written at all.
	        if ((this.scrollOptions & MODE_0X20000) > 0) {
	        	TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x02, null, (byte)0x01, 0, (short)0x00, type, 2);
	        } else if ((this.scrollOptions & MODE_0X10000) > 0) {
	        	TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x02, null, (byte)0x01, 0, (short)0x00, type, 1);
	        }
	        TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x03, null, (byte)0x01, 0, (short)0x00, type, 4);
	        TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x04, null, (byte)0x01, 0, (short)0x00, type, MAX_INT_VALUE);
	        TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);
	        
	        writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);
		} catch (Exception e) {
			throw new ProtocolException(0, StringUtil.getMessage(e));
		}
	}
	
	/**
	 * The connection is set to null right after closing so the finally block does not close it a
	 * second time.
	 */
	public void close() throws ProtocolException {
		try {
			connection.commit();
			connection.close();
			this.connection = null;
			
			MessageBuffer tokenBuffer = new MessageBuffer();
	    	TdsCodec.writeReturnStatus(tokenBuffer, 0);
	        TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);
	        writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);  
	        
	        this.queryResult.close();
	        this.resultBuffer.clear();
		} catch (Exception e) {
			throw new ProtocolException(0, StringUtil.getMessage(e));
		} finally {
			// The finally block repeats the cleanup so the query result, buffer and connection are
			// released even when commit or a reply write throws partway.
			if (this.queryResult != null) {
				try {
					this.queryResult.close();
				} catch (Exception e) {
				}
			}
			if (this.resultBuffer != null) {
				this.resultBuffer.clear();
			}
			if (this.connection != null) {
				try {
					this.connection.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void setOption(RestrictionValue[] args) throws ProtocolException {	    
	    // Only command type 1 is accepted; a null or non-integer args[1] throws before the check.
	    int type = (Integer)args[1].value;
	    if (Cursor2.CMD_TYPE_1 != type) {
	    	throw new ProtocolException(0x10, "Parameters are invalid.");
	    }
	    MessageBuffer tokenBuffer = new MessageBuffer();
    	TdsCodec.writeReturnStatus(tokenBuffer, 0);
        TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x81, (short)224, 0L);
        try {
        	// Replies by sending one row starting at row 1, that is, the first buffered or next
        	// pulled row.
        	this.fetchRows(1, 1);
        } catch (Exception e) {
        	throw new ProtocolException(0, StringUtil.getMessage(e));
        }
	}

	public void fetch(RestrictionValue[] args) throws Exception {
		// Missing values count as 0, so a null direction falls through to the unsupported case.
		int fetchDirection = args[1].value == null ? 0 : (Integer)args[1].value;
		int startRow = args[2].value == null ? 0 : (Integer)args[2].value;
		int rowCount = args[3].value == null ? 0 : (Integer)args[3].value;
		
		// MODE_0X10 is 0x10, so the masked value is 0 or 16 and the test holds exactly when that
		// bit is set.
		if ((fetchDirection & MODE_0X10) > 1) {
			this.fetchRows(startRow, rowCount);
			// After fetching, the position is moved to the first fetched row (startRow 3 gives
			// index 2), which is the row a later update with row 1 acts on.
			if (startRow - 1 < this.resultBuffer.getRowCount()) {
				this.resultBuffer.setPosition(startRow - 1);
			}
		} else if ((fetchDirection & OPTION_0X100) > 0) {
			DataType type2 = DataType.ofInt((short)0x04);
	        MessageBuffer tokenBuffer = new MessageBuffer();       
	        
	        TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc1, 0L);
			TdsCodec.writeReturnStatus(tokenBuffer, 0);
			TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x00, null, (byte)0x01, 0, (short)0x00, type2, startRow);
			TdsCodec.writeReturnValue(tokenBuffer, this.baseTime, (short)0x01, null, (byte)0x01, 0, (short)0x00, type2, rowCount);
	        TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);
	        
	        writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);
		} else {
			throw new ProtocolException(0, "Not support TDS Exception");
		}
	}
	
	public void update(RestrictionValue[] args) throws Exception {	  
	    MessageBuffer tokenBuffer = new MessageBuffer();
	    int fetchDirection = (Integer)args[1].value;
	    int row = (Integer)args[2].value;
        // Accepted commands are 4 (insert), 0x21 (CURSOR_FORWARD with FLAG_SCROLL) and 0x22
        // (CURSOR_KEYSET with FLAG_SCROLL); anything else is rejected before any parameter is
        // built.
        if (fetchDirection != CURSOR_FETCH
        		&& fetchDirection != (CURSOR_FORWARD | FLAG_SCROLL)
        		&& fetchDirection != (CURSOR_KEYSET | FLAG_SCROLL)) {
        	throw new ProtocolException(0, "Unsupported cursor command.");
        }

		ExpressionList<ColumnRef3> columnRefs = new ExpressionList<ColumnRef3>();
		ParameterList parameters = new ParameterList();
		String columnName;
		// Column values start at the fifth argument and are bound as @p_0, @p_1, ...
		for (int i = 4, k = 0; i < args.length; i++, k++) {
			// The first character of each argument name is dropped to get the column name, so
			// "@price" targets column price.
			columnName = args[i].name.substring(1);
			Object value = args[i].value;
			String aliasVal = "p_" + k;
			parameters.add(new ColumnRef(aliasVal, value));
			
			ResourceBinding rb = new ResourceBinding("@" + aliasVal);
			columnRefs.add(new ColumnRef2(columnName, rb));
		}
		
		// An insert uses only the bound column values and reports one affected row regardless of
		// the result of execute.
		if (fetchDirection == CURSOR_FETCH) {
			InsertStatement2 statement = new InsertStatement2(null);
			statement.setColumns(columnRefs);
			statement.setTable(this.identifier);
			int[] nodes = new int[1];
			nodes[0] = 1;
			this.connection.execute(new SqlStatement(statement), parameters);
			TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc3, nodes[0]);
		} else if (fetchDirection == (CURSOR_FORWARD | FLAG_SCROLL)
				|| fetchDirection == (CURSOR_KEYSET | FLAG_SCROLL)) {
			Provider provider = null;
			// Row 1 means the current position, which is then advanced; any other row is a 1-based
			// index into the buffer.
			if (row == 1) {
				provider = this.resultBuffer.getRowValues(this.resultBuffer.getPosition());
				this.resultBuffer.next();
			} else {
				// Rows missing from the buffer are pulled first: with 3 buffered rows and row 5,
				// loss is 2, so up to two more rows are added before index 4 is read.
				if (row >= this.resultBuffer.getRowCount()) {
					int loss = row - this.resultBuffer.getRowCount();
					while (loss > 0 && this.queryResult.next()) {
						this.resultBuffer.addRow(this.queryResult);
						loss--;
					}
				}
	        	provider = this.resultBuffer.getRowValues(row - 1);
			}
        	
        	// When no such row exists, a done token with a zero count is sent and nothing is
        	// executed.
        	if (null == provider) {
        		TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc5, 0L);
        		TdsCodec.writeReturnStatus(tokenBuffer, 0);
        	    TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);
        		writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);
        		return;
        	}
	        
        	AbstractStatement statement = null;
			// Only the forward bit separates the two scroll commands, so 0x21 becomes an UPDATE
			// and 0x22 a DELETE.
			if ((fetchDirection & CURSOR_FORWARD) != 0) {
				statement = new UpdateStatement(null);
			} else {
				statement = new DeleteStatement(null);
			}
			statement.setColumns(columnRefs);
			statement.setTable(this.identifier);
			// The row key becomes the WHERE clause, and its parameters are appended after the @p_
			// column values so both sets bind in one call.
			if (provider.getKey() instanceof Expression) {
				statement.setWhere((Expression)provider.getKey());
				ParameterList result = FilterBuilder.getParameters(provider.getKey());
				for(int j = 0; j < result.size(); j++) {
					parameters.add(result.get(j));					
				}
			}
			int[] nodes = new int[1];
			this.connection.execute(new SqlStatement(statement), parameters);
			nodes[0] = 1;
			TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc5, nodes[0]);
		}
		TdsCodec.writeReturnStatus(tokenBuffer, 0);
	    TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);	        
	    writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);
	}
	
	@Override
	public void writeRow(TransportHandler messageSender, SqlStatement stmt, Object[] values) throws ProtocolException {
	}
	
	public int getCursorId() {
		return this.cursorId;
	}
	
	private void fetchRows(int startRow, int rowCount) throws Exception {
		// startRow is 1-based; row i of the request is buffer index startRow - 1 + i.
		int count = rowCount;
		MessageBuffer tokenBuffer = new MessageBuffer();	
		tokenBuffer.writeByte((byte)0x81);
		tokenBuffer.writeShort(0xffff);
		
		int rowIndex = 0;
		Object[] rowData;
		
		while (count > 0) {
			int curIndex = startRow - 1 + rowIndex;
			// Pull further rows from the query result until the requested row is buffered
			if (curIndex >= this.resultBuffer.getRowCount()) {
				// The loop pulls count + loss rows, enough for this row and all remaining ones: at
				// index 5 with 3 buffered rows and count 2, it pulls 4 rows to reach 7, covering
				// indexes 5 and 6.
				int loss = curIndex - this.resultBuffer.getRowCount();
				while (count + loss > 0) {
					if (this.queryResult.next()) {
						this.resultBuffer.addRow(this.queryResult);
					} else {
						break;
					}
					loss--;
				}
			}
			// Stops early when the query has no more rows, so rowIndex holds the number of rows
			// actually sent and is reported in the done token.
			if (curIndex < this.resultBuffer.getRowCount()) {
				rowData = this.resultBuffer.getRow(curIndex);
			} else {
				break;
			}

			tokenBuffer.writeByte((byte)0xd1);
			this.writeRowValues(messageSender.getHeader(), rowData, tokenBuffer);
			
			writeFlag(this.messageSender, (short)4, tokenBuffer, 0);
			rowIndex++;
			count--;
		}
		TdsCodec.writeDoneInProc(tokenBuffer, this.baseTime, (short)0x11, (short)0xc1, rowIndex);
		TdsCodec.writeReturnStatus(tokenBuffer, 0);
	    TdsCodec.writeDoneProc(tokenBuffer, this.baseTime, (short)0x00, (short)224, 0L);
        
		writeBooleanFlag(this.messageSender, (short)4, tokenBuffer, true);
	}
	
    private void writeRowStatusHeader(TransportHandler messageSender, ValueSource rvs, MessageBuffer tokenBuffer) throws IOException, ProtocolException {
    	// Copies the result columns and appends an INT4 column named ROWSTAT, which writeRowValues
    	// fills with 1 for every row.
    	Column3[] customColumns = Arrays.copyOf(rvs.getAttributes(), rvs.getAttributes().length + 1);
    	Column3 ci = new Column3();
		ci.name = "ROWSTAT";
		ci.type = DataType.INT4.typeCode;
		ci.length = (int)DataType.INT4.length;
		ci.key = false;
		ci.precision = DataType.INT4.precision;
		ci.scale = DataType.INT4.scale;
    	customColumns[customColumns.length - 1] = ci;
    	this.writeColumnMetadata(messageSender, rvs.getHeader(), customColumns, tokenBuffer);
    }
	
	private void writeRowValues(Collation se, Object[] values, MessageBuffer tokenBuffer) throws Exception {
		// Values are indexed against the inherited column arrays, so a row must not be longer than
		// those arrays; the ROWSTAT value is appended after the loop rather than taken from
		// values.
		int valueCount = values.length;
		for (int j = 0; j < valueCount; j++) {
			if (columnTypes[j] == 0x63 || columnTypes[j] == 0x23 || columnTypes[j] == 0x22) {
				tokenBuffer.writeUnsignedShort(0xffff);
				continue;
			}
			Object value = values[j];
			TdsCodec.writeValue(tokenBuffer, this.baseTime, columnTypes[j], se, 
					columnLengths[j], (short)columnPrecisions[j], (short)columnScales[j], value);				
		}
		TdsCodec.writeValue(tokenBuffer, this.baseTime, DataType.INT4.typeCode, se,
				(int)DataType.INT4.length, DataType.INT4.precision, DataType.INT4.scale, 1);
	}
	
	private void writeTableName(TransportHandler messageSender, SqlIdentifier identifier, MessageBuffer tokenBuffer) throws ProtocolException {
		// The table name is sent as three parts in catalog, schema, name order.
		String[] fqn = new String[] {identifier.getCatalog(), identifier.getSchema(), identifier.getName()};
		TdsCodec.writeTableName(tokenBuffer, this.messageSender.getBaseTime(), fqn);  
		writeBooleanFlag(messageSender, (short)4, tokenBuffer, false);
	}
	
	private void writeColumnFlags(TransportHandler messageSender, ValueSource rvs, MessageBuffer tokenBuffer) throws ProtocolException {
		try {
			Column3[] columns = rvs.getAttributes();
			MessageBuffer messageBuffer;
			Column3 ci;
			int fe;
			int columnCount = columns.length;	
			tokenBuffer.writeByte((byte)0xa5);
			messageBuffer = new MessageBuffer();
			for (int i = 0; i < columnCount; i++) {
				ci = columns[i];
				// Columns are numbered from 1, and key columns get flag 0x08 so the client can
				// tell which columns identify a row.
				fe = (ci.key ? 0x08 : 0x00);
				TdsCodec.writeColumnInfo(messageBuffer, (byte)(i+1), (byte)0x01, (byte)fe);
			}
			// The entry at columnCount + 1 matches the ROWSTAT column that writeRowStatusHeader
			// appends after the result columns.
			TdsCodec.writeColumnInfo(messageBuffer, (byte)(columnCount+1), (byte)0x00, (byte)0x14);
			byte[] buffer = messageBuffer.toByteArray(); 
			// The per-column entries are built in a separate buffer first because their total
			// length must be written before them.
			tokenBuffer.writeShort(buffer.length);
			tokenBuffer.writeBytes(buffer);   
			writeBooleanFlag(messageSender, (short)4, tokenBuffer, false);	        
		} catch (Exception e) {
			throw new ProtocolException(0, StringUtil.getMessage(e));
		}
	}
	
	/**
	 * Ids run from 1 upward; when the counter reaches 0xFFFFFF it returns 0 instead and then
	 * continues from 1.
	 */
	private static int nextCursorId() {
		cursorSequence++;
		if (cursorSequence == 0xFFFFFF)
			cursorSequence = 0;
		return cursorSequence;
	}
}
