/*
 * Serves a server-side cursor over one table for a TDS client session. The constructor stores the
 * cursor's SQL text and options and assigns a handle. getBuffer parses the SQL, opens the result
 * set, and replies with metadata and the handle as output parameters. fetch, scroll and execute
 * then send rows or run insert, update and delete commands, and getListener commits and releases
 * everything. getBuffer must run first, because tableSpec, driver, resultSet, rowBuffer and
 * statement2 are set only there.
 */
package GardeZa;

import java.io.IOException;
import java.util.Arrays;

public class ServerCursor extends RowDataWriter {
	/**
	 * Shared by all instances; isExecutable increments it to hand out cursor handles.
	 */
	private static int handleCounter=0;
	
	private static int typeForwardOnly=1;
	
	private static int typeKeyset=2;
	
	private static int typeFastForward=4;
	
	private static int typeDynamic=8;
	
	private static int concurrencyReadOnly=16;
	
	private static int concurrencyScroll=32;
	
	private static int concurrencyFlag=64;
	
	private static int opOpen=1;
	
	private static int opFetch=2;
	
	private static int opClose=3;
	
	private static int opExecute=4;
	
	private static int opPrepare=5;
	
	private static int opUnprepare=6;
	
	private static int fetchFirst=1;
	
	private static int fetchNext=2;
	
	private static int fetchPrior=4;
	
	private static int fetchLast=8;
	
	private static int scrollRead=1;
	
	private static int scrollWrite=2;
	
	private static int scrollBulk=4;
	
	private static final int maxIntValue=2147483647;
	
	public static final int statusOk=1;
	
	public static final int statusError=2;
	
	public static final int statusInfo=4;
	
	public static final int statusWarning=8;
	
	public static final int statusFlag16=16;
	
	public static final int statusFlag32=32;
	
	public static final int statusFlag128=128;
	
	public static final int statusFlag256=256;
	
	public static final int statusFlag512=512;
	
	public static final int statusFlag1024=1024;
	
	public static final int flagBit1=1;
	
	public static final int flagBit2=2;
	
	public static final int flagBit4=4;
	
	public static final int flagBit8=8;
	
	public static final int flagBit16=16;
	
	public static final int flagBit4096=4096;
	
	public static final int flagBit8192=8192;
	
	public static final int flagBit16384=16384;
	
	public static final int flagBit32768=32768;
	
	public static final int flagBit65536=65536;
	
	public static final int flagBit131072=131072;
	
	public static final int flagBit262144=262144;
	
	public static final int flagBit524288=524288;
	
	public static final int flagBit1048576=1048576;
	
	private ClientSession connection;
	
	/**
	 * Set once in the constructor and returned to the client as output parameter 0 in getBuffer's
	 * reply.
	 */
	private int cursorHandle;
	
	/**
	 * Holds the SQL text from params[1], which getBuffer parses to find the table.
	 */
	private String cursorName;
	
	/**
	 * Bits 0x10000 and 0x20000 select output parameter 2 in getBuffer. setOptions code 4 replaces
	 * the whole value.
	 */
	private int cursorOptions;
	
	private int cursorConcurrency;
	
	private int cursorRowCount;
	
	/**
	 * Connection timestamp taken at construction and passed to the TDS tokens this cursor writes.
	 */
	private long cursorTimestamp;
	
	private ResultCursor resultSet;
	
	/**
	 * Rows read so far from resultSet, filled on demand by fetchRows and execute. Its current-row
	 * cursor is moved by scroll and used by execute.
	 */
	private RowBuffer rowBuffer;
	
	/**
	 * Sink from driver.getStatistics through which execute sends its commands; getListener commits
	 * and closes it.
	 */
	private CsvSink statement2;
	
	private DatabaseDriver driver;
	
	private TableRef tableSpec;
	
	/**
	 * params[1] must be a String, and params[2] to params[4], when present, Integers or null,
	 * where null reads as 0. A wrong type or a missing params[1] becomes code 16 carrying the
	 * exception's message.
	 */
	public ServerCursor(ClientSession connection, FlaggedValue[] params) throws CodecException {
		this.connection=connection;
		
		// Checked before the try, so more than five entries fail with this fixed message rather
		// than a wrapped one.
		if (params.length>5) throw new CodecException(16, "Parameters are invalid.");
		
		try {
			cursorTimestamp=this.connection.getTimestamp();
			cursorHandle=isExecutable();
			cursorName=((String) params[1].value);
			if (params.length>2) cursorOptions=((params[2].value==null) ? 0 : ((Integer) params[2].value).intValue());
			if (params.length>3) cursorConcurrency=((params[3].value==null) ? 0 : ((Integer) params[3].value).intValue());
			if (params.length>4) cursorRowCount=((params[4].value==null) ? 0 : ((Integer) params[4].value).intValue());
		} catch (Exception e) {
			throw new CodecException(16, StringUtil.messageOf(e));
		}
	}
	
	/**
	 * Opens the cursor and writes its reply: metadata with an extra ROWSTAT column, the table
	 * name, column info, then the handle and option values as output parameters. Any failure,
	 * including a missing database, reaches the caller as code 0 with the original message.
	 */
	public void getBuffer() throws CodecException {
		try {
			SqlText sqlText=SqlText.parseWith(cursorName, Server.log);
			tableSpec=sqlText.getBuffer().getTableRef();
			// The catalog named in the SQL picks the driver; null means that database does not
			// exist on this connection.
			driver=connection.createStatement(tableSpec.getCatalog());
			if (driver==null) throw new CodecException(0, ErrorText.format("The database '{0}' doesn't exist.", new Object[]{tableSpec.getCatalog()}));
			
			// The target table's column types, read with a null catalog, drive the row filters
			// built over the result rows.
			Column[] baseTypes=driver.listTables(null, tableSpec.getSchema(), tableSpec.getName());
			ExecutionContext executionContext=null;
			resultSet=driver.prepareCursor(sqlText, executionContext, 0);
			rowBuffer=new RowBuffer(new RowFilterBuilder(RowFilterBuilder.columnTypes(baseTypes), resultSet.getRows()));
			statement2=driver.getStatistics();
			int rowColumnKeys=0;
			
			ByteBuilder out=new ByteBuilder();
			RowCursorAdapter adap=new RowCursorAdapter(sqlText.getBuffer(), resultSet, cursorTimestamp);
			// Metadata, table name and column info are written in this order. Each row that
			// writeRow later sends ends with the ROWSTAT value declared here.
			writeRowStatColumn(connection, adap, out);
			writeTableName(connection, tableSpec, out);
			writeColumnInfo(connection, adap, out);
			
			TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 193, 0L);
			TdsProtocol.writeReturnStatus(out, 0);
			ColumnValue2 columnType=ColumnValue2.ofType((short) 4);
			
			// Output parameter 0 carries the cursor handle; rowColumnKeys stays 0 for every
			// parameter.
			TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 0, null, (byte) 1, rowColumnKeys, (short) 0, columnType, Integer.valueOf(cursorHandle));
			
			// 0x20000 is tested first, so with both bits set the value is 2. With neither bit set,
			// parameter 2 is left out of the reply.
			if ((cursorOptions& 0x20000)>0) TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 2, null, (byte) 1, rowColumnKeys, (short) 0, columnType, Integer.valueOf(2)); else if ((cursorOptions& 0x10000)>0) TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 2, null, (byte) 1, rowColumnKeys, (short) 0, columnType, Integer.valueOf(1));
			
			// Parameter 3 is always 4 and parameter 4 is Integer.MAX_VALUE, whatever the options
			// are.
			TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 3, null, (byte) 1, rowColumnKeys, (short) 0, columnType, Integer.valueOf(4));
			
			TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 4, null, (byte) 1, rowColumnKeys, (short) 0, columnType, Integer.valueOf(Integer.MAX_VALUE));
			
			TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
			// Only the last write of each reply passes true; the intermediate writes pass false.
			writeBoolFlag(connection, (short) 4, out, true);
			
			return;
		} catch (Exception e) {
			throw new CodecException(0, StringUtil.messageOf(e));
		}
	}
	
	/**
	 * Closes the cursor: the sink is committed and closed, then the result set is closed and the
	 * buffer cleared.
	 */
	public void getListener() throws CodecException {
		try {
			statement2.commit();
			statement2.close();
			// Cleared so that the finally block does not close the sink a second time after a
			// successful close.
			statement2=null;
			ByteBuilder out=new ByteBuilder();
			
			TdsProtocol.writeReturnStatus(out, 0);
			TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
			writeBoolFlag(connection, (short) 4, out, true);
			resultSet.close();
			rowBuffer.clear();
		} catch (Exception e) {
			throw new CodecException(0, StringUtil.messageOf(e));
		} finally {
			// Runs again on both paths, so that a failure part way still releases the result set,
			// the buffer and a sink left open by a failed commit; close errors are swallowed here.
			if (resultSet!=null) try {
				resultSet.close();
			} catch (Exception err) {
			}
			if (rowBuffer!=null) rowBuffer.clear();
			if (statement2!=null) try {
				statement2.close();
			} catch (Exception err) {
			}
		}
	}
	
	/**
	 * Only operation 1 (opOpen) is accepted; anything else fails with code 16. The row at position
	 * 1 is then sent through fetchRows, and its failures arrive as code 0.
	 */
	public void fetch(FlaggedValue[] params) throws CodecException {
		int operation=((Integer) params[1].value).intValue();
		if (opOpen!=operation) throw new CodecException(16, "Parameters are invalid.");
		ByteBuilder out=new ByteBuilder();
		TdsProtocol.writeReturnStatus(out, 0);
		TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 129, (short) 224, 0L);
		try {
			fetchRows(fetchFirst, 1);
		} catch (Exception e) {
			throw new CodecException(0, StringUtil.messageOf(e));
		}
	}
	
	/**
	 * sp_cursoroption: params[1] is the option code, params[2] its value. Codes 4 (scroll options),
	 * 5 (concurrency) and 6 (row count) set the cursor's value; any other code is rejected.
	 */
	public void setOptions(FlaggedValue[] params) throws CodecException {
		int code;
		int value;
		try {
			// A missing entry or a non-Integer value becomes code 16; a null value reads as 0.
			code=((Integer) params[1].value).intValue();
			value=(params[2].value==null) ? 0 : ((Integer) params[2].value).intValue();
		} catch (Exception e) {
			throw new CodecException(16, "Parameters are invalid.");
		}
		if (code==4) cursorOptions=value; else if (code==5) cursorConcurrency=value; else if (code==6) cursorRowCount=value; else throw new CodecException(16, "Parameters are invalid.");
		// The reply holds only a return status and a done token, with no output parameters.
		ByteBuilder out=new ByteBuilder();
		TdsProtocol.writeReturnStatus(out, 0);
		TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
		writeBoolFlag(connection, (short) 4, out, true);
	}
	
	/**
	 * params[1] selects the action, params[2] a one-based start row and params[3] a row count;
	 * each null reads as 0.
	 */
	public void scroll(FlaggedValue[] params) throws Exception {
		int scrollOperation=(params[1].value==null) ? 0 : ((Integer) params[1].value).intValue();
		int startRow=(params[2].value==null) ? 0 : ((Integer) params[2].value).intValue();
		int rowCount=(params[3].value==null) ? 0 : ((Integer) params[3].value).intValue();
		
		// Bit 0x10 is tested before 0x100, so with both bits set rows are fetched. For example,
		// start 3 and count 2 sends rows 3 and 4, then moves the buffer cursor to index 2 if that
		// row exists.
		if (((scrollOperation& 0x10)>1)) {
			fetchRows(startRow, rowCount);
			if (startRow-1<rowBuffer.size()) rowBuffer.setCursor(startRow-1);
		} else if (((scrollOperation& 0x100)>0)) {
			ColumnValue2 columnType=ColumnValue2.ofType((short) 4);
			ByteBuilder out=new ByteBuilder();
			TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 193, 0L);
			TdsProtocol.writeReturnStatus(out, 0);
			TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 0, null, (byte) 1, 0, (short) 0, columnType, Integer.valueOf(startRow));
			TdsProtocol.writeRpcParam(out, cursorTimestamp, (short) 1, null, (byte) 1, 0, (short) 0, columnType, Integer.valueOf(rowCount));
			TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
			writeBoolFlag(connection, (short) 4, out, true);
		} else throw new CodecException(0, "Not support TDS Exception");
	}
	
	/**
	 * params[1] is the operation and params[2] the row position. Entries from index 4 on give a
	 * column name, whose first character is dropped, and that column's new value.
	 */
	public void execute(FlaggedValue[] params) throws Exception {
		ByteBuilder out=new ByteBuilder();
		int cursorOperation=((Integer) params[1].value).intValue();
		int fetchPosition=((Integer) params[2].value).intValue();
		
		// Accepted operations are 4 (insert), 33 (1|32, update) and 34 (2|32, delete); any other
		// value fails before anything is written.
		if ((cursorOperation!=typeFastForward)&&(cursorOperation!=(typeForwardOnly| concurrencyScroll))&&(cursorOperation!=(typeKeyset| concurrencyScroll))) throw new CodecException(0, "Unsupported cursor command.");
		
		CloneableList expressionList=new CloneableList();
		ExecutionContext executionContext=new ExecutionContext();
		int parameterIndex=0;
		// Each value is bound as p_0, p_1 and so on and assigned through @p_N, so an entry named
		// @Price becomes field Price set to @p_0.
		for (int paramIndex=4; paramIndex<params.length; paramIndex++) {
			String columnName=params[paramIndex].name.substring(1);
			Object value=params[paramIndex].value;
			String paramName="p_"+parameterIndex;
			executionContext.add(new ParameterDeclaration(paramName, value));
			CellReference declRef=new CellReference("@"+paramName);
			expressionList.add(new TypedFunctionItem(columnName, declRef));
			parameterIndex++;
		}
		
		if (cursorOperation==typeFastForward) {
			InsertCommand insertReq=new InsertCommand(null);
			insertReq.setFields(expressionList);
			insertReq.setTableRef(tableSpec);
			int[] affectedRows={
					1};
			statement2.send(new SqlText(insertReq), executionContext);
			// The insert reply reports one affected row whenever send returns without throwing.
			TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 195, affectedRows[0]);
		} else if ((cursorOperation==(typeForwardOnly| concurrencyScroll))||(cursorOperation==(typeKeyset| concurrencyScroll))) {
			ExpressionBase targetRow=null;
			// Position 1 takes the row under the buffer cursor and then advances the cursor. Other
			// positions are one-based: position 5 with 3 buffered rows reads up to 2 more rows
			// while the result set is open, then takes index 4.
			if (fetchPosition==fetchFirst) {
				targetRow=rowBuffer.getRowObject(rowBuffer.getCursor());
				rowBuffer.advance();
			} else {
				if (fetchPosition>=rowBuffer.size()) {
					int remaining=fetchPosition-rowBuffer.size();
					while (remaining>0&&resultSet.isOpen()) {
						rowBuffer.addRow(resultSet);
						remaining--;
					}
				}
				targetRow=rowBuffer.getRowObject(fetchPosition-1);
			}
			// With no row object at that position, the reply reports 0 rows and nothing is sent to
			// the sink.
			if (null==targetRow) {
				TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 197, 0L);
				TdsProtocol.writeReturnStatus(out, 0);
				TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
				writeBoolFlag(connection, (short) 4, out, true);
				return;
			} else {
				AbstractFieldNode opsRq=null;
				// Bit 1 separates the two cases: 33 has it and builds an update, 34 lacks it and
				// builds a delete.
				if ((cursorOperation& typeForwardOnly)!=0) opsRq=new UpdateQuery(null); else opsRq=new DeleteStatement(null);
				opsRq.setFields(expressionList);
				opsRq.setFieldSpec(tableSpec);
				// When the row evaluates to an expression, it becomes the command's filter, and
				// its parameters are appended after the p_N values.
				if (targetRow.evaluate() instanceof BaseExpression) {
					opsRq.setFilter((BaseExpression) targetRow.evaluate());
					ExecutionContext ctx2=RowFilterBuilder.parametersOf(targetRow.evaluate());
					for (int j=0; j<ctx2.size(); j++)
						executionContext.add(ctx2.get(j));
				}
				int[] affectedRows={
						0};
				statement2.send(new SqlText(opsRq), executionContext);
				// The reply reports one row once send returns without throwing.
				affectedRows[0]=1;
				TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 197, affectedRows[0]);
			}
		}
		TdsProtocol.writeReturnStatus(out, 0);
		TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
		writeBoolFlag(connection, (short) 4, out, true);
	}
	
	@Override
	public void write(ClientSession session, ParsedStatement statement, Object[] row) throws CodecException {
	}
	
	/**
	 * Returns the handle assigned in the constructor.
	 */
	public int isClosed() {
		return cursorHandle;
	}
	
	// handles wrap around before reaching 0xFFFFFF
	private static int isExecutable() {
		// Pre-increment makes the first handle 1. When the counter reaches 16777215 it is reset,
		// and that call returns 0.
		handleCounter++;
		if (handleCounter==16777215) handleCounter=0;
		return handleCounter;
	}
	
	/**
	 * Sends up to count rows starting at a one-based position, reading more rows into rowBuffer as
	 * needed. It stops early when the result set runs out, and the done block carries the number
	 * of rows actually sent.
	 */
	private void fetchRows(int position, int count) throws Exception {
		int rowCount=count;
		ByteBuilder out=new ByteBuilder();
		out.writeByte(-127);
		out.writeShortLE(65535);
		int countRow=0;
		while (rowCount>0) {
			// For example, position 3 on the second pass (countRow 1) reads buffer index 3.
			int rowPosition=position-1+countRow;
			if (rowPosition>=rowBuffer.size()) {
				// Reads ahead for the rest of the request at once: with an empty buffer, position
				// 1 and count 2 give rowPosition 0 and remaining 2+0 = 2 rows.
				int remaining=rowCount+(rowPosition-rowBuffer.size());
				while (remaining>0&&resultSet.isOpen()) {
					rowBuffer.addRow(resultSet);
					remaining--;
				}
			}
			// Still being past the buffer here means the result set closed first, so the loop ends
			// with fewer rows.
			if (rowPosition>=rowBuffer.size()) break;
			Object[] rows=rowBuffer.getRow(rowPosition);
			out.writeByte(-47);
			writeRow(connection.getBuffer(), rows, out);
			writeFlag(connection, (short) 4, out, 0);
			countRow++;
			rowCount--;
		}
		TdsProtocol.writeDoneBlock(out, cursorTimestamp, (short) 17, (short) 193, countRow);
		TdsProtocol.writeReturnStatus(out, 0);
		TdsProtocol.writeDoneInProc(out, cursorTimestamp, (short) 0, (short) 224, 0L);
		writeBoolFlag(connection, (short) 4, out, true);
	}
	
	/**
	 * Declares the result's columns plus a trailing non-nullable ROWSTAT column built from
	 * ColumnValue2.ROW_STAT, which matches the extra value writeRow appends to each row.
	 */
	private void writeRowStatColumn(ClientSession session, ValueSource resultSet, ByteBuilder targetStream) throws IOException, CodecException {
		ColumnBinding[] originalColumns=resultSet.getListener();
		ColumnBinding[] extColumns=Arrays.copyOf(originalColumns, originalColumns.length+1);
		ColumnBinding rsCol=new ColumnBinding();
		rsCol.name="ROWSTAT";
		rsCol.tdsType=ColumnValue2.ROW_STAT.typeCode;
		rsCol.length=(int) ColumnValue2.ROW_STAT.length;
		rsCol.nullable=false;
		rsCol.precision=ColumnValue2.ROW_STAT.precision;
		rsCol.scale=ColumnValue2.ROW_STAT.scale;
		extColumns[extColumns.length-1]=rsCol;
		defineColumns(session, resultSet.getBuffer(), extColumns, targetStream);
	}
	
	/**
	 * Writes each column value using the inherited per-column type, precision, scale and radix
	 * arrays, then appends the ROWSTAT value 1.
	 */
	private void writeRow(Asn1Encodable buffer, Object[] row, ByteBuilder targetStream) throws Exception {
		int columnCount=row.length;
		for (int colIndex=0; colIndex<columnCount; colIndex++) {
			// Columns with type code 99, 35 or 34 are written as the short 65535 alone, without
			// their value.
			if ((columnTypes[colIndex]==99)||(columnTypes[colIndex]==35)||(columnTypes[colIndex]==34)) targetStream.writeShort(65535); else {
				Object columnValue=row[colIndex];
				TdsProtocol.writeTypedValue(targetStream, cursorTimestamp, columnTypes[colIndex], buffer, columnPrecisions[colIndex], (short) columnScales[colIndex], (short) columnRadixes[colIndex], columnValue);
			}
		}
		TdsProtocol.writeTypedValue(targetStream, cursorTimestamp, ColumnValue2.ROW_STAT.typeCode, buffer, (int) ColumnValue2.ROW_STAT.length, ColumnValue2.ROW_STAT.precision, ColumnValue2.ROW_STAT.scale, Integer.valueOf(1));
	}
	
	/**
	 * Writes catalog, schema and table name as one three-part name, using the connection's current
	 * timestamp rather than cursorTimestamp.
	 */
	private void writeTableName(ClientSession session, TableRef tableRef, ByteBuilder out) throws CodecException {
		String[] tableName={
				tableRef.getCatalog(),
				tableRef.getSchema(),
				tableRef.getName()};
		TdsProtocol.writeTableNames(out, connection.getTimestamp(), tableName);
		writeBoolFlag(session, (short) 4, out, false);
	}
	
	/**
	 * Writes the byte -91, then a little-endian length and a block of triples. There is one triple
	 * per column, (index+1, 1, 8 if nullable else 0), and a last one (columnCount+1, 0, 20), so
	 * three columns give entries numbered 1 to 4.
	 */
	private void writeColumnInfo(ClientSession session, ValueSource resultSet, ByteBuilder out) throws CodecException {
		try {
			ColumnBinding[] columnBindings=resultSet.getListener();
			int columnCount=columnBindings.length;
			out.writeByte(-91);
			ByteBuilder infoData=new ByteBuilder();
			for (int colIndex=0; colIndex<columnCount; colIndex++) {
				byte tagOrType=(byte) (colIndex+1);
				int flagBits=columnBindings[colIndex].nullable ? 8 : 0;
				byte metaFlags=(byte) flagBits;
				TdsProtocol.writeTriple(infoData, tagOrType, (byte) 1, metaFlags);
			}
			TdsProtocol.writeTriple(infoData, (byte) (1+columnCount), (byte) 0, (byte) 20);
			byte[] encodedInfo=infoData.getTimestamp();
			// The length is taken from the finished block, so all triples must be written before
			// it.
			out.writeShortLE(encodedInfo.length);
			out.writeBytes(encodedInfo);
			
			writeBoolFlag(session, (short) 4, out, false);
		} catch (Exception e) {
			throw new CodecException(0, StringUtil.messageOf(e));
		}
	}
}
