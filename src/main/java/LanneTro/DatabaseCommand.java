/*
 * Handles a statement by resolving its database name through the transport and failing with code
 * 0x14 when no such database exists. Otherwise it executes the statement and writes the result
 * back.
 */
package LanneTro;

class DatabaseCommand extends AbstractRowWriter {

    public DatabaseCommand() {
    }

    @Override
    public void writeRow(TransportHandler transport, 
                          SqlStatement statement, Object[] params) throws ProcException {
        try {
            Object parentName = null;
            String args = transport.getDatabaseName(statement, false);
            StorageDriver database = transport.findDatabase(args);
            if (database == null) {
                throw new ProcException(0x14, RemotingMessages.format("The database '{0}' doesn't exist.", 
                                               new Object[] {args }));
            } else {    
                writeResult(transport, execute(transport, statement, 
                                               0, database, null), (short) 0, true);
            }
        } catch (Exception ex) {
            // Every failure, including the not-found ProcException thrown above, is replaced by a
            // new ProcException with code 0x14 that keeps only the message.
            throw new ProcException(0x14, ExceptionUtil.messageOf(ex));
        }
    }
}
