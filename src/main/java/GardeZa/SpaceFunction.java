/*
 * SQL SPACE function taking exactly one argument and returning that many spaces.
 */
package GardeZa;

import java.sql.Types;

public class SpaceFunction extends FunctionBase {
    public SpaceFunction() {
        super("SPACE", Types.VARCHAR, 1, 1);
    }

    @Override
    public Object evaluate(Object[] params) throws Exception {
        this.checkArgs(params);
        if(params[0] == null) {
            return "";
        } else {
            int i = 0;
            int size = ValueConverter.asInt(params[0], 0);

            String result;
            // Counts size down, adding one space per pass; 3 gives three spaces, zero or negative
            // gives "".
            for(result = ""; i < size; --size) {
                result = result + ' ';
            }

            return result;
        }
    }
}
