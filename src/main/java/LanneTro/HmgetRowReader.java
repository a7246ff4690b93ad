package LanneTro;

import java.util.Hashtable;

/**
 * Reads an HMGET array reply as one-column rows, one bulk string per field.
 */
class HmgetRowReader extends ArrayReplyReader {
    String[] pendingRow;

    public HmgetRowReader(String[] server) {
        super(server);
        pendingRow = null;
        commandType = CommandType.HMGET;
    }

    @Override
    boolean processAll(ChunkedReceiver container) throws FunctionException {
        boolean more = super.processAll(container);

        // The row is read ahead so that a field the hash lacks (a null value) is skipped; readRow
        // then hands back the buffered row.
        while (more) {
            pendingRow = getKeys(container);
            if( pendingRow != null && pendingRow[0] != null ) return true;
            pendingRow = null;
            more = super.processAll(container);
        }
        return false;
    }

    @Override
    String[] getKeys(ChunkedReceiver container) throws FunctionException {
        if( pendingRow != null ) {
            String[] result = pendingRow;
            pendingRow = null;
            return result;
        }

        position++;

        String[] result = new String[1];
        // Bulk reply header: a type character followed by the length
        String line = container.readLine();
        // Skips the leading type character, so "$5" gives 5 and "$-1" gives -1; lengths below zero
        // yield a null value.
        int len = StringUtil.parseInt(line.substring(1, line.length()), 0);

        if( len < 0 )
            result[0] = null;
        else
            result[0] = container.readBytes(len);

        // Reading stops once the position reaches the array element count.
        if( position >= elementCount ) started = true;
        return result;
    }

    @Override
    String formatResult( String[] row ) throws FunctionException {
        return commandArgs.get(index)[position];
    }

    @Override
    String formatKeys( String[] row ) {
        return row[0];
    }

    @Override
    String formatValues( String[] row ) {
        return null;
    }

    @Override
    Hashtable  parseResult(String[] row) {
        Hashtable idx = new Hashtable();
        String[] fields = commandArgs.get(index);
        // Field 0 is skipped, so field i maps to column i - 1.
        for( int i= 1; i < fields.length; i++ )
            idx.put(fields[i], i - 1);

        return idx;
    }
}
