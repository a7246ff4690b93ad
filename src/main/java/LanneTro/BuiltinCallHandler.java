/*
 * Answers queries on schema rowsets by parsing the statement text into a schema, table and column
 * identifier and calling the SqlServerSchemaRowsets method that matches it. The resulting rows are
 * then streamed back through the transport. Server-wide rowsets are answered without a database,
 * and key and constraint rowsets return no rows. Every other rowset first resolves the named
 * database through the sender. writeRow fills one message buffer with the rows and passes it to
 * writeBlock, which adds the row-count header when there are rows and always ends with the
 * trailer.
 */
package LanneTro;

/**
 * Handler of built-in queries on schema rowsets.
 */
class BuiltinCallHandler extends AbstractRowWriter {
    
    /** The database parameters */
    private TableInfo2 database;

    /**
     * This constructor creates the instance of the BuiltinCall class.
     *
     * @param database the DataBase parameters
     */
    public BuiltinCallHandler(TableInfo2 database) {
        // The fields comment, columns, createdAt, owner and sizeBytes of these parameters are
        // passed to the rowset calls and to the block writer below.
        this.database = database;
    }

    @Override
    public void writeRow(TransportHandler sender, SqlStatement q, Object[] templateValues) throws ProtocolException {
        SqlIdentifier column = null;
        final ValueSource res;
        try {
            // Any parse failure is rethrown as a ProcException with code 16 that carries the
            // exception's message.
            column = SqlNames.parse(q.getSql());
        } catch (Exception ex) {
            throw new ProcException(16, ServiceException.messageOf(ex));
        }
        // A missing or empty schema part is replaced by database.comment, keeping the table and
        // column parts.
        if(column.getSchema()==null || column.getSchema().length()<=0){
            column = new SqlIdentifier(database.comment, column.getTable(), column.getColumn());
        }

        if (SqlNames.matches(column, null, null, SqlServerSchemaRowsets.SERVER_INFO) || SqlNames.matches(column, null, null, SqlServerSchemaRowsets.SERVER_PROPERTIES)) {
            res = SqlServerSchemaRowsets.getServerInfo(database.columns);
        } else if (SqlNames.matches(column, null, null, SqlServerSchemaRowsets.CATALOGS)) {
            res = SqlServerSchemaRowsets.getCatalogs();
        } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.SCHEMAS)) {
            res = SqlServerSchemaRowsets.getSchemas();
        } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.PROCEDURES)) {
            res = SqlServerSchemaRowsets.getProcedures();
        } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.DATA_TYPES)) {
            // templateValues must really be a RestrictionValue[] array, or this cast throws
            // ClassCastException; the same holds for every branch below that casts it.
            res = SqlServerSchemaRowsets.getDataTypes((RestrictionValue[])templateValues);
        } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.TABLE_TYPES)) {
            res = SqlServerSchemaRowsets.getTableTypes();
        } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.PRIMARY_KEYS) || SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.FOREIGN_KEYS) || SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.CONSTRAINTS)) {
            // Primary key, foreign key and constraint rowsets leave res null, so only the empty
            // block is written.
            res = null;
        } else {
            // The schema can still be null here if database.comment was null; only the rowsets
            // below need a database.
            if (column.getSchema() == null) {
                throw new ProcException(16, ErrorCodes4.NULL_DATABASE);
            }
            
            final StorageDriver context;
            try {
                // A failed lookup and a null result are both reported with code 16; the null case
                // names the database that was not found.
                context = sender.getDatabase(column.getSchema());
            } catch (Exception ex) {
                throw new ProcException(16, ServiceException.messageOf(ex));
            }
            
            if (context == null) {
                throw new ProcException(16, RemotingMessages.format("The database '{0}' doesn't exist.", new Object[]{column.getSchema()}));
            }
            
            if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.TABLES)) {
                res = SqlServerSchemaRowsets.getTables(context,(RestrictionValue[])templateValues, database.createdAt, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.VIEWS)) {
                res = SqlServerSchemaRowsets.getViews(context, (RestrictionValue[])templateValues, database.createdAt, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.SYSTEM_TABLES)) {
                res = SqlServerSchemaRowsets.getSystemTables(context, (RestrictionValue[])templateValues, database.createdAt, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.COLUMNS)) {
                res = SqlServerSchemaRowsets.getColumns(context, (RestrictionValue[])templateValues, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.INDEXES)) {
                res = SqlServerSchemaRowsets.getIndexes(context, (RestrictionValue[])templateValues, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.PROCEDURE_PARAMETERS)) {
                res = SqlServerSchemaRowsets.getProcedureParameters(context, (RestrictionValue[])templateValues, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.TABLE_PRIVILEGES)) {
                res = SqlServerSchemaRowsets.getPrivileges(context, (RestrictionValue[])templateValues, column, false);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.COLUMN_PRIVILEGES)) {
                res = SqlServerSchemaRowsets.getPrivileges(context, (RestrictionValue[])templateValues, column, true);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.USERS)) {
                res = SqlServerSchemaRowsets.getUsers(context, database.owner, (RestrictionValue[])templateValues, column);
            } else if (SqlNames.matches(column, null, null,  SqlServerSchemaRowsets.ROLES)) {
                res = SqlServerSchemaRowsets.getRoles(context, database.owner, (RestrictionValue[])templateValues, column);
            }else if (SqlNames.matches(column, null, null, SqlServerSchemaRowsets.STATISTICS)) {
                res = SqlServerSchemaRowsets.getStatistics(this, context, (RestrictionValue[])templateValues, database.sizeBytes);
            } else {
                // Any name not matched above is rejected with code 11.
                throw new ProcException(11, ErrorCodes4.unsupportedColumn(column.getColumn()));
            }
        }

        final MessageBuffer buff = new MessageBuffer();
        int rowCount = 0;
        if (res != null) {
            // writeRows returns how many rows it put into buff; the count stays 0 when res is
            // null.
            rowCount=writeRows(sender, res, buff, true);
        }
        // Nothing more is sent once the sender reports it is done.
        if (!sender.isDone()) {
            writeBlock(sender, buff, (short) 224, rowCount);
        }
    }

    @Override
    public void writeBlock(TransportHandler sender, MessageBuffer buff ,short headerType, int rowCount) throws ProtocolException {
        // With no rows, the leading flag and count header are skipped, so an empty result is just
        // the zero int, the trailer and the final flag.
        if (rowCount != 0) {
            writeBooleanFlag(sender, (short) 4, buff, false);
            TdsCodec.writeHeader(buff, database.sizeBytes, (short) 17, (short) 193, rowCount);
        }

        TdsCodec.writeInt(buff, 0);

        TdsCodec.writeTrailer(buff, database.sizeBytes, (short) 0, (short) 224, 0L);
        writeBooleanFlag(sender, (short) 4, buff, true);
    }
}
