package LanneTro;

/**
 * Answers T-SQL statements of a TDS session from its variables and options instead of a data
 * source: DECLARE declares a variable of the batch, SET sets a session option and answers with
 * the option's DONE token. A select without a table is answered by the one-row select handler.
 */
class LocalStatementHandler extends AbstractRowWriter {

    private TableInfo2 environment;

    public LocalStatementHandler(TableInfo2 environment) {
        this.environment = environment;
    }

    @Override
    public void writeRow(TransportHandler session, SqlStatement stmt, Object[] coll) throws ProtocolException {
        AbstractStatement selectStmt = stmt.getParsed();
        if (selectStmt instanceof DeclareStatement) {
            storeLiteral(session, (DeclareStatement) selectStmt);
        } else if (selectStmt instanceof SetStatement) {
            storeVariable(session, (SetStatement) selectStmt);
        } else if (selectStmt instanceof AbstractSelectQuery) {
            new ColumnProcedure().writeRow(session, stmt, coll);
        } else {
            // Any statement kind not handled above is rejected with code 16.
            throw new ProtocolException(16, ErrorCodes4.notSupported(stmt.getSql()));
        }
    }

    /**
     * Declares the variable with its type; no value is stored yet.
     */
    private void storeLiteral(TransportHandler session, DeclareStatement expr) throws ProtocolException {
        DataType type = DataType.fromSysname(expr.dataType);
        environment.variables.setVariable(expr.variableName, type);
    }

    /**
     * Sets the option and answers with a DONE token whose command is the one the option gives.
     */
    private void storeVariable(TransportHandler session, SetStatement expr) throws ProtocolException {
        short varStatus = (short) 4;
        short dataType;
        try {
            dataType = environment.options.setOption(expr.option, expr.value);
        } catch (ProcException pe) {
            throw new ProtocolException(pe.getSeverity(), pe.getMessage());
        }
        MessageBuffer packet = new MessageBuffer();
        short status = (short) 0;
        TdsCodec.writeDoneToken(packet, environment.sizeBytes, status, dataType, 0L);
        session.send(varStatus, packet.toByteArray(), 3);
    }
}
