/*
 * Answers a stored-procedure call: a procedure named sp_oledb_ro_usrname is served from a fixed
 * schema-owner rowset, and any other runs through a statement created on the session, with the
 * statement's listener as its one parameter. The resulting rows, if any, are written as columns
 * into a response body, which writeEnd finishes with done, return-status and done-in-proc tokens.
 */
package GardeZa;

class SpDatabaseHandler extends RowDataWriter
{
  public SpDatabaseHandler(RecordInfo dataspaceInfo)
  {
    m_dataspaceInfo = dataspaceInfo;
  }

  @Override
  public void write(ClientSession session, ParsedStatement stmt, Object[] values) throws CodecException
  {
    SqlProcedureStatement sp = stmt.getExec();

    TableRef name;
    try {
      name = sp.getTableRef();
    }
    catch (Exception err) {
      // Failure to resolve the procedure's table reference becomes CodecException 16 carrying the
      // original message.
      throw new CodecException(16, ErrorUtil.messageOf(err));
    }

    //Execute stored procedure
    ValueSource source = null;

    if (name.getName().equalsIgnoreCase("sp_oledb_ro_usrname"))
    {
      source = SqlSchemaRowsets.getSchemaOwners();
    }
    else
    {
      DatabaseDriver conn = null;
      try
      {
        conn = session.createStatement(session.formatValue(stmt, false));
        // A null statement means the catalog is missing; that exception is caught just below and
        // rewrapped with the same message.
        if (conn==null) {
          throw new CodecException(16, ErrorText.format("The database '{0}' doesn't exist.", new Object[] { name.getCatalog() }));
        }
      }
      catch (Exception e)
      {
        throw new CodecException(16, ErrorUtil.messageOf(e));
      }

      FlaggedValue value = new FlaggedValue();
      if (sp!=null)
      {
        ExecutionHandler db = new ExecutionHandler(m_dataspaceInfo);

        value.value=stmt.getListener();

        FlaggedValue[] params = new FlaggedValue[] { value };

        source = SqlSchemaRowsets.executeQuery(db, conn, params, session.getTimestamp());
      }
    }

    ByteBuilder body=new ByteBuilder();

    int colcount=0;
    if (source!=null) {
      colcount = writeColumns(session, source, body, true);
    }

    // The end tokens are written only while the session is still open.
    if (!session.isClosed()) {
      writeEnd(session, body, (short)224, colcount);
    }
  }
  @Override
  public void writeEnd (ClientSession session, ByteBuilder body, short status, int colcount)
    throws CodecException
  {
    // The done block carrying the column count is emitted only when columns were written.
    if(colcount != 0){
      writeBoolFlag(session, (short)4, body, false);
      TdsProtocol.writeDoneBlock(body, m_dataspaceInfo.size, (short)17, (short)193, colcount);
    }

    TdsProtocol.writeReturnStatus(body, 0);
    TdsProtocol.writeDoneInProc(body, m_dataspaceInfo.size, (short)0, (short)224, 0L);
    writeBoolFlag(session, (short)4, body, true);
  }

  private RecordInfo m_dataspaceInfo=null;
}
