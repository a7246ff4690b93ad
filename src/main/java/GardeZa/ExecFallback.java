package GardeZa;

/**
 * Runs a select on a table of one of the server's databases: the database named by the
 * statement, or the session's current one, answers it and its rows go to the client.
 */
class ExecFallback extends RowDataWriter
{
    @Override
    public void write(ClientSession session, ParsedStatement statement, Object[] data) throws CodecException
    {
        ValueSource rows;
        try {
            String dbName = session.formatValue(statement, false);
            DatabaseDriver driver = session.createStatement(dbName);
            if (driver == null) {
                throw new CodecException(20, ErrorText.format("The database '{0}' doesn't exist.", new Object[]{dbName}));
            }
            ResultCursor cursor = driver.prepareCursor(statement, new ExecutionContext(), 0);
            rows = new RowCursorAdapter(statement.getBuffer(), cursor, session.getTimestamp());
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(16, ErrorUtil.messageOf(e));
        }
        writeRows(session, rows, (short) 0, false);
    }
}
