/*
 * Reads a SMEMBERS array reply one element per getKeys call, so each row holds a single member
 * string, and position counts the elements read.
 */
package LanneTro;

import java.util.Hashtable;

class SMembersFunction extends ArrayReplyReader
{
    public SMembersFunction(String[] args)
    {
        super(args);
        commandType = CommandType.SMEMBERS;
    }

    String[] getKeys(ChunkedReceiver reader) throws FunctionException
    {
        position++;
        // Once position reaches elementCount, started is set before this last element is read.
        if(position >= elementCount)
        {
            started = true;
        }
        String line = reader.readLine();
        // The first character of the length line is skipped before the number is parsed.
        int dataLen = FunctionUtil.parseInt(line.substring(1, line.length()), 0);
        // A negative length returns a single null column without reading any data.
        if(dataLen < 0)
        {
            return new String[]{null};
        }
        String data = reader.readBytes(dataLen);
        return new String[]{data};
    }

    String formatResult(String[] args) throws FunctionException
    {
        // The result is the number of elements read so far.
        return "" + position;
    }

    String formatKeys(String[] args)
    {
        return args[0];
    }

    String formatValues(String[] args)
    {
        return null;
    }

    Hashtable parseResult(String[] args)
    {
        Hashtable map = new Hashtable();
        for(int i = 0; i < args.length; i++)
        {
            // Maps 1-based string keys to 0-based indices: three args give "1"→0, "2"→1, "3"→2.
            map.put(("" + (i + 1)), i);
        }
        return map;
    }
}
