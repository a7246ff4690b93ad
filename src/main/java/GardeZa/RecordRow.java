package GardeZa;

/**
 * One row of a result the MySQL remoting server builds itself (SHOW output and the like): named
 * fields in a writable item, read back by column name (see RowData).
 */
class RecordRow extends BusItemAdapter {

  public RecordRow() {
    super(new RsbItem(), true);
  }

  public void setField(String name, String value) throws ApiException2 {
    setValue(name, value);
  }
}
