package GardeZa;

/**
 * The table and view lists a connection hands out; the rows and their lookups are those of TableList.
 */
public class TableInfoList extends TableList {

  public TableInfoList(RowSet[] tables) {
    super(tables);
  }

  public TableInfoList() {
    super();
  }
}
