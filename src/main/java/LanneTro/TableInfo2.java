/*
 * Plain record of one table's details (name, schema, comment, column lists, row count, sizes,
 * path, flags and creation time) plus links to session and option objects; it has no methods, so
 * callers set and read each field directly.
 */
package LanneTro;

import java.util.Date;

class TableInfo2
{
  public String              name;
  public String              schema;
  public Collation      owner;
  public String              comment;
  public CaseInsensitiveList columns[];
  public ConnectionState     index;
  public SessionResources    accessor;
  public SetOptions          options;
  public long                rowCount;
  public SetOptions          writer;
  public Date                createdAt;
  public long                sizeBytes;
  public int                 size;
  public String              path;
  public short               flags;
  /** The variables the current batch declared. */
  public SessionResources    variables;

} // class TableInfo2
