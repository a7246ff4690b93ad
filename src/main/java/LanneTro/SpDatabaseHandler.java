package LanneTro;

/**
 * Answers an EXEC statement of a SQL batch: sp_oledb_ro_usrname gives the schema owners; any
 * other procedure is run as a schema rowset procedure against the database the statement names
 * or the session's current one.
 */
class SpDatabaseHandler extends AbstractRowWriter
{
  public SpDatabaseHandler(TableInfo2 dataspaceInfo)
  {
    m_dataspaceInfo = dataspaceInfo;
  }

  @Override
  public void writeRow(TransportHandler session, SqlStatement stmt, Object[] values) throws ProtocolException
  {
    StoredProcedureCall sp = stmt.getExec();

    SqlIdentifier name;
    try {
      name = sp.getTable();
    }
    catch (Exception err) {
      throw new ProtocolException(16, ServiceException.messageOf(err));
    }

    //Execute stored procedure
    ValueSource source = null;

    if (name.getColumn().equalsIgnoreCase("sp_oledb_ro_usrname"))
    {
      source = SqlServerSchemaRowsets.getSchemaOwners();
    }
    else
    {
      StorageDriver conn = null;
      try
      {
        conn = session.getDriver(session.process(stmt, false));
        if (conn==null) {
          throw new ProtocolException(16, RemotingMessages.format("The database '{0}' doesn't exist.", new Object[] { name.getSchema() }));
        }
      }
      catch (Exception e)
      {
        throw new ProtocolException(16, ServiceException.messageOf(e));
      }

      RestrictionValue value = new RestrictionValue();
      if (sp!=null)
      {
        BuiltinCallHandler db = new BuiltinCallHandler(m_dataspaceInfo);

        value.value=stmt.getSql();

        RestrictionValue[] params = new RestrictionValue[] { value };

        source = SqlServerSchemaRowsets.executeQuery(db, conn, params, session.currentTime());
      }
    }

    MessageBuffer body=new MessageBuffer();

    int colcount=0;
    if (source!=null) {
      colcount = writeRows(session, source, body, true);
    }

    if (session.isConnected()) {
      writeBlock(session, body, (short)224, colcount);
    }
  }

  /**
   * Writes the row count when rows were sent, then the return status and the DONEPROC token.
   */
  @Override
  public void writeBlock(TransportHandler session, MessageBuffer body, short status, int colcount)
    throws ProtocolException
  {
    if(colcount != 0){
      writeBooleanFlag(session, (short)4, body, false);
      TdsCodec.writeDoneInProc(body, m_dataspaceInfo.sizeBytes, (short)17, (short)193, colcount);
    }

    TdsCodec.writeReturnStatus(body, 0);
    TdsCodec.writeDoneProc(body, m_dataspaceInfo.sizeBytes, (short)0, (short)224, 0L);
    writeBooleanFlag(session, (short)4, body, true);
  }

  private TableInfo2 m_dataspaceInfo=null;
}
