/*
 * Turns batches of messages into table rows: each message adds one column value, and onComplete
 * ends the batch. The first batch is taken as column names, mapped lower-cased to their positions,
 * and each later batch is saved as a new row through the accessor. In header mode the map gains
 * rows@next after the last column, and each row gets a running number in that column. A save
 * failure is kept in error, and later rows still go ahead.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Vector;

public class RowBatch implements ProgressListener2 {
    private TableAccessor accessor;
    private HashMap indexMap;
    private Vector rows;
    private boolean headerMode;
    private int rowCounter;
    public ApiException2 error;

    public RowBatch(TableAccessor accessor) {
        this(accessor, false);
    }

    public RowBatch(TableAccessor accessor, boolean headerMode) {
        this.accessor = accessor;
        this.rows = new Vector();
        this.rowCounter = 0;
        this.headerMode = headerMode;
    }

    @Override
    public void onMessage(String obj) {
        rows.add(obj);
    }

    @Override
    public void onComplete() {
        if (!initColumns()) {
            if (headerMode)
                rows.add(((++rowCounter) + ""));
            try {
                ConnectionSettings4 rec = accessor.createRow();
                rec.setNew(true);
                // Map the data.
                rec.setColumnMap(indexMap);
                rec.setValues(rows);
                accessor.saveRow();
            }
            catch (ApiException2 e) {
                error = e;
            }
        }
        rows = new Vector();
    }

    private boolean initColumns() {
        if (null == indexMap) {
            indexMap = new HashMap();
            int col = 0;
            for (Object o : rows) {
                // A repeated column name keeps its last position.
                indexMap.put(o.toString().toLowerCase(), col++);
            }
            if (headerMode) {
                indexMap.put("rows@next", col);
            }
            return true;
        }
        return false;
    }

    public void setHeaderMode(boolean newMode) {
        this.headerMode = newMode;
    }
}
