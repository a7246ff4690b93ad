package LanneTro;

public class NcharFunction2 extends FunctionBase implements FunctionDescriptor {

    public NcharFunction2() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='NCHAR(integer_expression)' desc='Returns the Unicode character with the specified integer code as defined by the Unicode standard.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='integer_expression' desc='The integer from 0 through 255. ' req=true/><output desc='The Unicode character corresponding to the specified integer code.'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length != 1) {
            throw ErrorFactory2.createError(StringUtil.getName(this), "You must set one parameter.",
                    new Object[0]);
        }

        if (args[0] == null) {
            return "\u0000";
        }

        int chCode = -1;
        try {
            chCode = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            // a value that is not a number leaves the code at -1
        }
        if (chCode < 0 || chCode > 65535) {
            return null;
        }

        char ch = (char) chCode;
        return "" + ch;
    }
}
