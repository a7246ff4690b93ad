/*
 * Holds the schema, catalog, table and column parts of a SQL name, each in its own text buffer.
 * clone gives the copy new buffers holding the same text, so setting a part on one object leaves
 * the other unchanged.
 */
package GardeZa;

public class SqlNames implements Cloneable
{
  private TextBuffer schema = new TextBuffer();
  private TextBuffer catalog = new TextBuffer();
  private TextBuffer table = new TextBuffer();
  private TextBuffer column = new TextBuffer();

  public String getSchema()
  {
    return this.schema.getText();
  }

  public String getCatalog()
  {
    return this.catalog.getText();
  }

  public String getTable()
  {
    return this.table.getText();
  }

  public String getColumn()
  {
    return this.column.getText();
  }

  public void setSchema(String name)
  {
    this.schema.setText(name);
  }

  public void setCatalog(String name)
  {
    this.catalog.setText(name);
  }

  public void setTable(String name)
  {
    this.table.setText(name);
  }

  public void setColumn(String name)
  {
    this.column.setText(name);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // A deep clone, so the copy gets its own TextBuffer fields.
    SqlNames copy = (SqlNames) super.clone();
    copy.schema = copyBuffer(this.schema);
    copy.catalog = copyBuffer(this.catalog);
    copy.table = copyBuffer(this.table);
    copy.column = copyBuffer(this.column);
    return copy;
  }

  private static TextBuffer copyBuffer(TextBuffer source)
  {
    // Only the text is carried over to the new buffer.
    TextBuffer buffer = new TextBuffer();
    buffer.setText(source.getText());
    return buffer;
  }
}
