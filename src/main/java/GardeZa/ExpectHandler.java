package GardeZa;

/**
 * Runs a statement on a database of the server for the client: prepared with sp_prepare and run
 * later by handle (sp_execute), or run at once with its parameters (sp_executesql, sp_prepexec).
 * The rows go to the client followed by DONE; with NOCOUNT the DONE carries no row count.
 */
class ExpectHandler extends RowDataWriter
{
    private static int lastHandle = 0;
    private static Object lock = new Object();

    private RecordInfo settings;
    private DatabaseDriver driver;
    private ParsedStatement statement;
    private boolean noCount;
    private int handle;

    /**
     * True while the rows answer a remote procedure call (sp_execute, sp_executesql,
     * sp_prepexec), whose reply ends with the return status and DONEPROC; false for a statement of
     * a SQL batch, whose reply ends with DONE.
     */
    private boolean inProc;

    public ExpectHandler(RecordInfo settings, DatabaseDriver driver)
    {
        this.settings = settings;
        this.driver = driver;
    }

    /**
     * The statement last prepared or run.
     */
    public ParsedStatement getStatement()
    {
        return statement;
    }

    public void setNoCount(boolean noCount)
    {
        this.noCount = noCount;
    }

    /**
     * Keeps the statement and answers the client with its handle as the output parameter.
     */
    public void prepare(ClientSession session, ParsedStatement statement, Object[] params) throws CodecException
    {
        this.statement = statement;
        synchronized (lock) {
            this.handle = ++lastHandle;
        }
        long timestamp = session.getTimestamp();
        ByteBuilder out = new ByteBuilder();
        TdsProtocol.writeReturnStatus(out, 0);
        TdsProtocol.writeRpcParam(out, timestamp, (short) 0, null, (byte) 1, 0, (short) 0, ColumnValue2.ofType((short) 4), Integer.valueOf(handle));
        TdsProtocol.writeDoneInProc(out, timestamp, (short) 0, (short) 224, 0L);
        writeBoolFlag(session, (short) 4, out, true);
    }

    /**
     * Drops the prepared statement and answers the client.
     */
    public void unprepare(ClientSession session) throws CodecException
    {
        this.statement = null;
        ByteBuilder out = new ByteBuilder();
        TdsProtocol.writeReturnStatus(out, 0);
        TdsProtocol.writeDoneInProc(out, session.getTimestamp(), (short) 0, (short) 224, 0L);
        writeBoolFlag(session, (short) 4, out, true);
    }

    /**
     * Runs the statement on the database with the values of the parameters, bound by their
     * names, and writes the rows to the client.
     */
    public void execute(ClientSession session, ParsedStatement statement, FlaggedValue[] params) throws CodecException
    {
        inProc = true;
        run(session, statement, params);
    }

    private void run(ClientSession session, ParsedStatement statement, FlaggedValue[] params) throws CodecException
    {
        this.statement = statement;
        ValueSource rows;
        try {
            ExecutionContext context = new ExecutionContext();
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    context.add(new ParameterDeclaration(params[i].name, params[i].value));
                }
            }
            ResultCursor cursor = driver.prepareCursor(statement, context, 0);
            rows = new RowCursorAdapter(statement.getBuffer(), cursor, session.getTimestamp());
        } catch (Exception e) {
            throw new CodecException(16, ErrorUtil.messageOf(e));
        }
        writeRows(session, rows, (short) 0, false);
    }

    @Override
    public void write(ClientSession session, ParsedStatement statement, Object[] data) throws CodecException
    {
        inProc = false;
        run(session, statement, (FlaggedValue[]) data);
    }

    /**
     * Ends the reply. A procedure call gets DONEINPROC with the row count (when there were rows),
     * the return status and DONEPROC, as ExecutionHandler writes them; a batch statement gets DONE.
     * With NOCOUNT the count bit (16) is left out of the status, so no row count is reported.
     */
    @Override
    public void writeEnd(ClientSession session, ByteBuilder buffer, short header, int affectedRows) throws CodecException
    {
        long timestamp = session.getTimestamp();
        writeBoolFlag(session, (short) 4, buffer, false);
        if (inProc) {
            if (affectedRows != 0) {
                TdsProtocol.writeDoneBlock(buffer, timestamp, (short) (noCount ? 1 : 17), (short) 193, affectedRows);
            }
            TdsProtocol.writeReturnStatus(buffer, 0);
            TdsProtocol.writeDoneInProc(buffer, timestamp, (short) 0, (short) 224, 0L);
        } else {
            TdsProtocol.writeDoneToken(buffer, timestamp, (short) (noCount ? 0 : 16), header, affectedRows);
        }
        writeBoolFlag(session, (short) 4, buffer, true);
    }

    /**
     * Forgets the statement; the database stays open in the session.
     */
    public void close()
    {
        this.statement = null;
    }
}
