/*
 * A record consumer that marks each incoming row writable and appends it, in arrival order, to a
 * list.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rows in a list.
 */
class RowCollector implements RecordConsumer {
    private List<MetadataRow> rows = new ArrayList<MetadataRow>();
    private int count = 0;

    @Override
    public void accept(MetadataRow row) throws FunctionException {
        ((ItemView) row).setWritable(true);
        rows.add(row);
        count++;
    }

    /**
     * Returns the backing list itself, so callers see rows added later.
     */
    List<MetadataRow> getRows() {
        return rows;
    }
}
