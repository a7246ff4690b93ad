package GardeZa;

/**
 * Excecution Handler
 */
class ExecutionHandler extends RowDataWriter
{
    /*
     * variables
     */
    private RecordInfo settings;


    /*
     * construct a handler
     */
    public ExecutionHandler( RecordInfo settings )
    {
        // set settings
        this.settings = settings;
    }


    /*
     * execute sql statement
     */
    @Override
    public void write( ClientSession session, ParsedStatement statement, Object[] parameters )
            throws CodecException {
        // The statement is parsed once into a table reference, which selects a built-in schema
        // procedure or a database-backed handler.
        TableRef tableRef;
        ValueSource rows = null;

        // parse statement
        try {
            tableRef = SqlParser.parse( statement.getListener() );

        } catch (Exception ex) {
            // Parse failures are reported with error 16.
            throw new CodecException( 16, ErrorUtil.getMessage( ex ) );
        }

        // initialize missing db name with database
        if (tableRef.getCatalog() == null || tableRef.getCatalog().length() <= 0)
            tableRef = new TableRef( settings.comment, tableRef.getSchema(), tableRef.getName() );

        // check for special statements
        // catalog query
        if (TableNames.matches(tableRef, null, null, SqlSchemaRowsets.CATALOGS_PROC2) || 
                TableNames.matches(tableRef, null, null, SqlSchemaRowsets.CATALOGS_PROC)) {
            // add catalog list
            rows = SqlSchemaRowsets.getNamedList(settings.columns);

            // index stats query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.INDEXES_PROC ) ) {
            // return empty
            rows = SqlSchemaRowsets.getEmptyCatalogs();

            // owner query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.INDEXES_PROC2 ) ) {
            // return empty
            rows = SqlSchemaRowsets.getEmptySchemas();

            // statistics query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLE_STATISTICS_PROC ) ) {
            // return empty
            rows = SqlSchemaRowsets.getDummyRowset();

            // data types query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.PROVIDER_TYPES_PROC ) ) {
            // add data types
            rows = SqlSchemaRowsets.getDataTypes( (FlaggedValue[]) parameters );

            // constraints query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.CONSTRAINTS_PROC ) ) {
            // add constraints
            rows = SqlSchemaRowsets.getEmptyResult();

            // reset database query
        } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.RESET_CONNECTION_PROC ) ||
                TableNames.matches( tableRef, null, null, SqlSchemaRowsets.GET_SCHEMA_LOCK_PROC ) ||
                TableNames.matches( tableRef, null, null, SqlSchemaRowsets.RELEASE_SCHEMA_LOCK_PROC ) ) {
            // add empty rowset
            rows = null;

        } else {
            // create statement
            DatabaseDriver callContext;
            String dbName = null;

            // check database
            if ( tableRef.getCatalog() == null ) {
                // throw error
                throw new CodecException( 16, MessageFormatter2.missingDatabase );
            }

            try {
                // create statement
                callContext = session.createStatement( tableRef.getCatalog() );
            }
            catch ( Exception e ) {
                // throw error
                throw new CodecException( 16, ErrorUtil.getMessage( e ) );
            }

            // check statement
            if ( callContext == null )
                // throw error
                throw new CodecException( 16,
                        ErrorText.format( "The database '{0}' doesn't exist.", new Object[]{ tableRef.getCatalog() } ) );

            // get tables
            if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLES_ROWSET ) ) {
                // add tables
                rows = SqlSchemaRowsets.getTableList(callContext, (FlaggedValue[]) parameters, settings.createdAt, tableRef );

                // get tables by type
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLES_PROC ) ) {
                // add tables
                rows = SqlSchemaRowsets.getTablesByType(callContext, (FlaggedValue[]) parameters, settings.createdAt, tableRef );

                // get all tables
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLES_ROWSET2 ) ) {
                // add all tables
                rows = SqlSchemaRowsets.getTables(callContext, (FlaggedValue[]) parameters, settings.createdAt, tableRef );

                // get foreign keys
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.FOREIGN_KEYS_PROC ) ) {
                // add foreign keys
                rows = SqlSchemaRowsets.getForeignKeys(callContext, (FlaggedValue[]) parameters, tableRef );

                // get foreign keys by pk
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.FOREIGN_KEYS_PROC2 ) ) {
                // add foreign keys
                rows = SqlSchemaRowsets.getForeignKeysByFk(callContext, (FlaggedValue[]) parameters, tableRef );

                // get foreign keys by table
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.FOREIGN_KEYS_PROC3 ) ) {
                // add foreign keys
                rows = SqlSchemaRowsets.getAllForeignKeys(callContext, (FlaggedValue[]) parameters, tableRef );

                // get table info
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLES_INFO_PROC ) ) {
                // add table info
                rows = SqlSchemaRowsets.getTablesInfo(callContext, (FlaggedValue[]) parameters, tableRef, false );

                // get 64-bit table info
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.TABLES_INFO_PROC_64 ) ) {
                // add table info
                rows = SqlSchemaRowsets.getTablesInfo(callContext, (FlaggedValue[]) parameters, tableRef, true );

                // get columns
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.COLUMNS_PROC ) ) {
                // add columns
                rows = SqlSchemaRowsets.getColumns(callContext, settings.type, (FlaggedValue[]) parameters, tableRef );

                // get all columns
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.COLUMNS_PROC2 ) ) {
                // add all columns
                rows = SqlSchemaRowsets.getAllColumns(callContext, settings.type, (FlaggedValue[]) parameters, tableRef );

                // execute sql
            } else if ( TableNames.matches( tableRef, null, null, SqlSchemaRowsets.EXECUTE_SQL_PROC ) ) {
                // execute statement
                rows = SqlSchemaRowsets.executeQuery( this, callContext, (FlaggedValue[]) parameters, this.settings.size );

                // unknown object
            } else {
                // throw error
                throw new CodecException( 11, MessageFormatter2.objectNotFound( tableRef.getName() ) );
            }
        }

        // initialize memory stream
        ByteBuilder stream = new ByteBuilder();

        // The row count stays 0 when there are no rows, and that suppresses the row-count token in
        // writeEnd.
        int noOfRows = 0;

        // check rows
        if (rows != null) {
            // add rows
            noOfRows = writeColumns( session, rows, stream, true );
        }

        // check session
        if ( session.isClosed() == false ) {
            // write end of rows
            writeEnd( session, stream, (short) 224, noOfRows );
        }
    }


    /*
     * write the end marker
     */
    @Override
    public void writeEnd( ClientSession session, ByteBuilder stream, short command, int noOfRows )
            throws CodecException {
        // check count
        if( noOfRows != 0 ) {
            // write command response
            writeBoolFlag( session, (short) 4, stream, false );
            TdsProtocol.writeDoneBlock( stream, this.settings.size, (short) 17, (short) 193, noOfRows );
        }

        // write columns
        TdsProtocol.writeReturnStatus( stream, 0 );
        TdsProtocol.writeDoneInProc( stream, this.settings.size, (short) 0, (short) 224, 0L );
        writeBoolFlag( session, (short) 4, stream, true );
    }
}
