/*
 * Implements a GET-type function that formats to the constant "1" and parses its arguments into a
 * position table.
 */
package LanneTro;

import java.util.Hashtable;

class ArgumentIndexFunction extends SingleValueCodec {

    public ArgumentIndexFunction(String[] functionParts) {
        super(functionParts);
        commandType = CommandType.GET;
    }

    @Override
    String formatResult(String[] functionParts) throws FunctionException {
        return "1";
    }

    @Override
    Hashtable parseResult(String[] functionParts) {
        Hashtable result = new Hashtable();
        // Example: parts {"a","b"} give {"1"=0, "2"=1}; an empty array gives an empty table.
        for (int i = 0; i < functionParts.length; i++) {
            String index = "" + (i + 1);
            result.put(index, i);
        }
        return result;
    }
}
