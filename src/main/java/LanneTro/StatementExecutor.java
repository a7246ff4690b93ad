package LanneTro;

class StatementExecutor extends AbstractRowWriter
{
  private TableInfo2 metadataService;
  private StorageDriver rosettaTable;
  private SqlStatement currentStatement;
  private boolean schemaOnly = false;

  /**
   * <p>Constructs the instance.</p>
   *
   * @param metadataService The metadata service
   * @param rosettaTable    The rosetta table
   */
  public StatementExecutor(TableInfo2 metadataService, StorageDriver rosettaTable)
  {
    this.metadataService = metadataService;
    this.rosettaTable = rosettaTable;
  }

  /**
   * Executes the statement and writes its result.
   *
   * @param context   The context
   * @param statement The statement
   * @param definitions      The definitions
   * @throws ProtocolException If an error occurs
   */
  @Override
  public void writeRow(TransportHandler context, SqlStatement statement, Object[] definitions) throws ProtocolException
  {
    currentStatement = statement;
    // One-element array that execute can fill. Its value is the count reported for statements
    // other than queries.
    int[] limitArray = new int[1];
    ParameterList params = new ParameterList();
    if(definitions != null && definitions.length > 0)
    {
      params = new ParameterList();
      for(int i = 0; i < definitions.length; i++)
      {
        RestrictionValue definition = (RestrictionValue) definitions[i];
        String name = definition.name;
        // A value with no name takes the prefix of the column at the same position. Past the end
        // of the column list it keeps the empty name.
        if(StringUtil.isNullOrEmpty(name) && i < currentStatement.getParsed().getColumns().size())
        {
          name = ((ResourceBinding) ((ColumnRef2) currentStatement.getParsed().getColumns().get(i)).getParent()).getPrefix();
        }
        Object value = definition.value;
        params.add(new ParamValue(name, value));
      }
    }

    ValueSource source = execute(context, statement, 0, rosettaTable, limitArray, params);
    MessageBuffer writer = new MessageBuffer();
    try
    {
      int nodeCount = limitArray[0];
      // Rows are written only when the result has columns. Otherwise the count comes from
      // limitArray.
      if(source.getAttributes().length > 0)
      {
        nodeCount = writeRowsInternal(context, source, writer, true, schemaOnly);
      }

      // Nothing more is written once the connection is closed, including after the rows.
      if(!context.isClosed())
      {
        short nodeType = typeOf(currentStatement.getParsed());
        // Only the type typeOf gives queries and unmatched statements keeps the number of rows
        // written. Every other type reports limitArray[0].
        if(nodeType != 193)
        {
          nodeCount = limitArray[0];
        }

        writeBlock(context, writer, nodeType, nodeCount);
      }
    }
    catch(Exception e)
    {
      throw new ProtocolException(4, ServiceException.messageOf(e));
    }
  }

  /**
   * Writes the rows
   *
   * @param context   The context
   * @param source    The source
   * @param writer    The writer
   * @param useStream Whether to use the stream
   * @param schemaOnly Whether to skip writing the column metadata
   * @return The result value
   * @throws ProtocolException If an error occurs
   */
  protected int writeRowsInternal(TransportHandler context, ValueSource source, MessageBuffer writer, boolean useStream, boolean schemaOnly) throws ProtocolException
  {
    int rowCount = 0;
    try
    {
      // The context writer is cleared before any output.
      context.setWriter(null);
      // schemaOnly, set by setSkipMetadata, skips only the column metadata. Rows are still
      // written.
      if (!schemaOnly)
      {
        writeColumnMetadata(context, source.getHeader(), source.getAttributes(), writer);
      }

      // Write out the rows (or queue them for writing)
      rowCount = writeRowsBatch(context, source, writer, useStream);
      if (!context.isClosed())
      {
        writeFlag(context, (short) 4, writer, 0);
      }
    }
    catch (Exception e)
    {
      throw new ProtocolException(16, ServiceException.messageOf(e));
    }
    return rowCount;
  }

  /**
   * Writes a block
   *
   * @param context The context
   * @param writer  The writer
   * @param type    The type
   * @param count   The count
   * @throws ProtocolException If an error occurs
   */
  @Override
  public void writeBlock(TransportHandler context, MessageBuffer writer, short type, int count) throws ProtocolException
  {
    // One sequence number serves as both the header and the trailer of this block.
    long main = context.nextSequence();

    // The result header sits between a false flag and a true flag of type 4. Keep that order.
    writeBooleanFlag(context, (short) 4, writer, false);
    writeResultHeader(writer, main, type, count);
    writeBooleanFlag(context, (short) 4, writer, true);
  }
  
  /**
   * Writes a batch
   *
   * @param context        The context
   * @param statement      The statement
   * @param referenceArray The reference array
   * @throws ProtocolException If an error occurs
   */
  public void writeBatch(TransportHandler context, SqlStatement statement, Object[] referenceArray) throws ProtocolException
  {
    currentStatement = statement;  
    ValueSource source = execute(context, statement, 2, rosettaTable, null);
    
    // Get table references from FROM clause if any
    String[] tableReferences = null;
    try
    {
      AbstractStatement stmt = statement.getParsed();
      SqlIdentifier clause;
      // Without a parsed statement, the result header supplies the reference.
      if (stmt == null)
      {
        clause = source.getHeader();
      }
      else
      {
        clause = stmt.getFromItem();
      }
      
      if (clause != null)
      {
        // Add the columns to the table reference array
        if (clause.getSchema() != null && clause.getTable() != null && clause.getColumn() != null)
        {
          // Uses the longest complete form: schema, table and column; table and column; or column
          // alone. A schema without a table falls back to the shorter forms.
          tableReferences = new String[3];
          tableReferences[0] = clause.getSchema();
          tableReferences[1] = clause.getTable();
          tableReferences[2] = clause.getColumn();
        }
        else if (clause.getTable() != null && clause.getColumn() != null)
        {
          tableReferences = new String[2];
          tableReferences[0] = clause.getTable();
          tableReferences[1] = clause.getColumn();
        }
        else if (clause.getColumn() != null)
        {
          tableReferences = new String[1];
          tableReferences[0] = clause.getColumn();
        }
      }
    }
    catch (Exception e)
    {
      throw new ProtocolException(15, ServiceException.messageOf(e));
    }
    
    // Write an empty batch
    MessageBuffer writer = new MessageBuffer();

    long main = context.nextSequence();

    int columnCount = source.getAttributes().length;
    try
    {
      writeColumnMetadata(context, source.getHeader(), source.getAttributes(), writer);

      if (tableReferences != null)
      {
        TdsCodec.writeNameList(writer, main, tableReferences);
      }

      // One flag byte per column, 8 if nullable and 0 otherwise. columnNullable must cover every
      // column.
      byte[] flagData = new byte[columnCount];
      for(int i = 0; i < columnCount; i++)
      {
        flagData[i] = columnNullable[i] ? (byte)8 : (byte)0;
      }
      TdsCodec.writeFlagBytes(writer, flagData);

      // Write the trailer
      long count = 0;
      // An empty batch always reports 0 rows with the query type.
      short batchType = 193;
      writeResultHeader(writer, main, batchType, count);
      writeBooleanFlag(context, (short) 4, writer, true);
    }
    catch (Exception e)
    {
      throw new ProtocolException(4, ServiceException.messageOf(e));
    }
  }

  /**
   * Writes an empty result
   *
   * @param context The context
   * @throws ProtocolException If an error occurs
   */
  public void writeEmptyResult(TransportHandler context) throws ProtocolException
  {
    long main = context.nextSequence();

    MessageBuffer writer = new MessageBuffer();
    // Same int and trailer as the tail of writeResultHeader, without its header.
    TdsCodec.writeInt(writer, 0);

    TdsCodec.writeTrailer(writer, main, (short)0, (short)224, (long)0);
    writeBooleanFlag(context, (short) 4, writer, true);
  }
  
  public SqlStatement getStatement()
  {
    return currentStatement;
  }

  /**
   * Takes effect on the next writeRow. writeBatch always writes the metadata.
   */
  public void setSkipMetadata(boolean skipMetadata)
  {
    this.schemaOnly = skipMetadata;
  }

  /**
   * Writes the result header
   *
   * @param writer The writer
   * @param main The main
   * @param type The type
   * @param rowCount The row count
   * @throws ProtocolException If an error occurs
   */
  private void writeResultHeader(MessageBuffer writer, long main, short type, long rowCount) throws ProtocolException
  {
    TdsCodec.writeHeader(writer, main, (short) 17, type, rowCount);
    TdsCodec.writeInt(writer, 0);
    TdsCodec.writeTrailer(writer, main, (short)0, (short)224, (long)0);
  }
  
  /**
   * Gets the result type code for the statement.
   *
   * @param statement The statement
   * @return The result value
   */
  private static short typeOf(AbstractStatement statement)
  {
    // Checked in this order, and the first match wins. Null and unmatched statements get 193, the
    // same as GroupedQuery.
    short operationType = 193;
    if(statement instanceof GroupedQuery)
    {
      operationType = 193;
    }
    else if(statement instanceof UpdateStatement)
    {
      operationType = 197;
    }
    else if(statement instanceof InsertStatement2)
    {
      operationType = 195;
    }
    else if(statement instanceof DeleteStatement)
    {
      operationType = 196;
    }
    return operationType;
  }
}
