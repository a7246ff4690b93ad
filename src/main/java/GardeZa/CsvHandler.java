/*
 * Turns CSV text into rows for a table context. The parser calls onMessage for each field and
 * onComplete at each row end; rows are buffered, then handed to the context through its current
 * record and flushRecord. Without a supplied header map, the first row becomes the header, mapping
 * each name to its column index. Callers run initParser, any number of feed calls, then finish;
 * parse does all three. Errors raised inside callbacks are stored and rethrown by the next feed,
 * finish or getItems.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class CsvHandler implements ProgressListener2 {
  private TableAccessor context;

  /**
   * Holds a failure caught in onComplete, which cannot throw, until checkError rethrows it.
   */
  private Exception error;
  private Vector<Object> currentRecord = new Vector<Object>();
  private Vector<Vector<Object>> records = new Vector<Vector<Object>>();
  private HashMap headerMap;
  private CsvReader parser;

  private ArrayList<ConnectionSettings4> items = null;
  public static int MODE_PLAIN = 0;
  public static int MODE_DECODE = 1;
  public static int MODE_REPLACE = 2;

  private String newline = "\r\n";
  private int valueMode = MODE_PLAIN;
  /**
   * Rows are flushed when the buffer size equals this, so the default -1 never matches and all
   * rows wait until finish.
   */
  private int maxRecords = -1;
  private boolean allowEmptyRecords = false;
  private boolean hasHeader = false;

  public CsvHandler(TableAccessor context) throws ApiException2 {
    if (context == null) throw new ApiException2("CSVHandler",
      "The context must be specified for CSVHandler to create items.");
    this.context = context;
  }

  public void parse(String values) throws ApiException2 {
    parse(values, null);
  }
  public void parse(String values, HashMap headerMap) throws ApiException2 {
    initParser(headerMap);
    feed(values.toCharArray());
    finish();
  }

  public void initParser(HashMap headerMap) {
    setHeaderMap(headerMap);
    parser = new CsvReader(this);
  }
  public void feed(char[] values) throws ApiException2 {
    checkError();
    try {
      parser.parse(values);
    } catch (Exception e) {
      throw new ApiException2("CSVHandler", StringUtil.messageOf(e));
    }
  }
  /**
   * The parser finishes before pending rows go to the context, so a last row without a line break,
   * which the parser completes during finish, goes with them.
   */
  public void finish() throws ApiException2 {
    try {
      checkError();
      parser.finish();
      flushRecords();
    } catch (Exception e) {
      if (e instanceof ApiException2) throw (ApiException2)e;
      throw new ApiException2("", StringUtil.messageOf(e));
    }
  }

  public void setMaxRecords(int maxRecords) {
    this.maxRecords = maxRecords;
  }

  public void setHeaderMap(HashMap headerMap) {
    this.headerMap = headerMap;
    // An empty map counts as no header, so the first parsed row is read as the header instead.
    this.hasHeader = (this.headerMap != null && this.headerMap.size() > 0);
  }

  public void setAllowEmptyRecords(boolean allowEmptyRecords) {
    this.allowEmptyRecords = allowEmptyRecords;
  }

  public void setNewline(String newline) {
    this.newline = newline;
  }
  public void setValueMode(int valueMode) {
    this.valueMode = valueMode;
  }

  public ArrayList<ConnectionSettings4> getItems() throws ApiException2 {
    // A non-empty list is returned as built before; an empty one is rebuilt from the current
    // buffer.
    if (items != null && items.size() > 0) return items;

    checkError();
    items = new ArrayList<ConnectionSettings4>();
    for (int i = 0; i < records.size(); i++) {
      ConnectionSettings4 item = context.createRecord();
      item.setHeaderRow(true);
      item.setHeaderMap(headerMap);
      item.setValues(records.get(i));
      items.add(item);
    }
    return items;
  }

  private void checkError() throws ApiException2 {
    if (error != null) {
      if (error instanceof ApiException2) throw (ApiException2)error;
      throw new ApiException2("CSV parsing error.", StringUtil.messageOf(error));
    }
  }

  private void flushRecords() throws ApiException2 {
    for (int i = 0; i < records.size(); i++) {

      // add values
      context.getRecord().setValues(records.get(i));
      context.flushRecord();
    }

    // new list
    records = new Vector<Vector<Object>>();
  }

  public void onMessage(String value) {
    // Value modes apply only once a header exists, so a header row read from the data is kept
    // verbatim. In replace mode with the default newline, "a\r\nb" becomes "a,b".
    if (hasHeader) {
      if (valueMode == MODE_PLAIN) {
        currentRecord.add(value);
      } else if (valueMode == MODE_DECODE) {
        currentRecord.add(StringUtil.unquote(StringUtil.escape(value, newline)));
      } else if (valueMode == MODE_REPLACE) {
        // replaces line endings with commas
        currentRecord.add(value.replace(newline, ","));
      }
    } else {
      currentRecord.add(value);
    }
  }
  public void onComplete() {
    try {
      // For a first row without a header map, names ["id","name"] give the map id→0, name→1, and
      // the row itself is not kept as data.
      if (!hasHeader) {
        headerMap = new HashMap();
        for (int i = 0; i < currentRecord.size(); i++) {
          headerMap.put(currentRecord.get(i), i);
        }
        context.getRecord().setHeaderRow(true);
        context.getRecord().setHeaderMap(headerMap);

        hasHeader = true;
      } else if (currentRecord.size() > 0 || allowEmptyRecords) {
        records.add(currentRecord);
        // With maxRecords 100, the 100th buffered row triggers a flush, which also resets the
        // buffer for the next batch.
        if (records.size() == maxRecords) {
          flushRecords();
        }
      }
      // new record
      currentRecord = new Vector<Object>();
    } catch (Exception e) {
      error = new ApiException2("CSVHandler", StringUtil.messageOf(e));
    }
  }
}
