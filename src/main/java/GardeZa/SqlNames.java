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
    // A shallow clone, so the TextBuffer fields are shared with the copy.
    return super.clone();
  }
}
