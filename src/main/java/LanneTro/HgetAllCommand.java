/*
 * Reads an HGETALL reply as field and value pairs, one pair per getKeys call. formatResult exposes
 * the field of a pair and formatKeys exposes its value.
 */
package LanneTro;

import java.util.Hashtable;

class HgetAllCommand extends ArrayReplyReader {
    public HgetAllCommand(String[] args) {
        super(args);
        this.commandType = CommandType.HGETALL;
    }

    @Override
    String[] getKeys(ChunkedReceiver container) throws FunctionException {
        // Each call consumes two reply elements. Once position reaches elementCount, started is
        // set.
        this.position += 2;
        String[] result = new String[2];
        String keyLine = container.readLine();
        // The length line starts with one marker character, so "$5" gives 5. A negative length,
        // such as -1, yields null without reading any bytes.
        int valueLength = FunctionUtil.parseInt(keyLine.substring(1, keyLine.length()), 0);
        if (valueLength < 0) {
            result[0] = null;
        } else {
            result[0] = container.readBytes(valueLength);
        }
        String valueLine = container.readLine();
        int entryValueLength = FunctionUtil.parseInt(valueLine.substring(1, valueLine.length()), 0);
        if (entryValueLength < 0) {
            result[1] = null;
        } else {
            result[1] = container.readBytes(entryValueLength);
        }
        if (this.position >= this.elementCount) {
            this.started = true;
        }
        return result;
    }

    @Override
    String formatResult(String[] data) throws FunctionException {
        return data[0];
    }

    @Override
    String formatKeys(String[] data) {
        return data[1];
    }

    @Override
    String formatValues(String[] data) {
        return null;
    }

    @Override
    Hashtable parseResult(String[] data) {
        Hashtable table = new Hashtable();
        // Maps each even-position entry to the index of the entry after it; for example,
        // {"a","x","b","y"} gives a→1 and b→3.
        for (int i = 0; i < data.length; i += 2) {
            table.put(data[i], i + 1);
        }
        return table;
    }
}
