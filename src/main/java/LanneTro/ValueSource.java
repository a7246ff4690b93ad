/*
 * Supplies rows of values: hasMore, getValue by column index, and getHeader and getAttributes
 * describing the result, each able to throw ProtocolException.
 */
package LanneTro;

public abstract  interface ValueSource {
  abstract public boolean hasMore()
    throws ProtocolException;
  abstract public Object getValue(int columnIndex)
    throws ProtocolException;
  abstract public SqlIdentifier getHeader()
    throws ProtocolException;
  abstract public Column3 getAttributes()[]
    throws ProtocolException;
}
