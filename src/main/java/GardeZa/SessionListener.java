/*
 * Callback interface, extending ArchiveSink, that receives procedure calls, batches of name/value
 * pairs, indexed and named strings, integers, status codes, messages, column metadata, boolean
 * arrays, a row length and blob data with index, amount and flags. Only signatures are declared,
 * so meaning and call order rest with implementations.
 */
package GardeZa;

public interface SessionListener extends ArchiveSink
{
  public void sendProcedure( String procedure, String method, String files[],
                             String mimeTypes[] );

  public void sendBatch( String varNames[], String values[] );

  public void setStringByIndex( int i, String s );

  public void setIntByName( String name, int value, String attrs );

  public void setIndexedString( int i, String s );

  public void setStatus( int code );

  public void setMessage( int type, String msg );

  public void setNamedString( String name, String value );

  public void setBooleanArray( String name, boolean values[] );

  public void setColumnInfo( String catalog, String schema, String table, String column,
                             String dataType, boolean nullable );

  public void setIntValue( String name, int value, String attrs );

  public void setLabeledValue( int tabOrder, String name, String value );

  public void setLength( int iRows );

  public void setBlob( int index, long amount, int blobFlags, byte payload[] );
}
