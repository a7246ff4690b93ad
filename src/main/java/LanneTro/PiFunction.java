/*
 * Function taking no arguments: describe returns its metadata markup and evaluate returns Math.PI
 * as a decimal string, raising an error if any argument is passed.
 */
package LanneTro;

/**
 * Returns the pi value.
 */
public class PiFunction extends FunctionBase implements Function4 {

    @Override
    public String describe() {
        return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><output desc='The constant value of pi.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length != 0)
            throw ErrorFactory4.create("LOG", "No parameters are accepted.", new Object[]{});

        return String.valueOf(Math.PI);
    }
}
