/*
 * SQL TRIM function: checks for exactly one argument and hands it to a shared TrimFunction2 with
 * no extra parameters.
 */
package LanneTro;

public class TrimFunction extends FunctionBase implements Function4 {
    /**
     * A single static instance serves every TrimFunction object.
     */
    private static final TrimFunction2 trimmer = new TrimFunction2();

    @Override
    public String describe() {
        return "<rsb:info title='TRIM(character_expression)' desc='Returns the character expression with leading and trailing blanks removed.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><output desc='The character expression with leading and trailing blanks removed.'/></rsb:info>";
    }

    @Override
    public String execute(String[] params) throws FunctionException {
        // Calls with zero arguments or with several arguments both throw.
        if (params.length != 1) {
            throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set one parameter.", new Object[0]);
        }

        return trimmer.format(params[0], new String[0]);
    }
}
