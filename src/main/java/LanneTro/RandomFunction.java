/*
 * Template function that returns a pseudo-random integer as a string, drawn from one Random shared
 * by all instances. describe supplies an XML description of its input and output.
 */
package LanneTro;

import java.util.Random;

/**
 * Returns a random number
 * 
 * <p>
 * If no parameter is given, the upper bound is 100.
 */
public class RandomFunction extends BaseFunction2 implements FunctionDescriptor {

    private final static Random random = new Random();

    @Override
    public String describe() {
        return
            "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([integer_value])]' desc='Returns a random integer between 0 and the parameter value.'>"
            + "<ns prefix=Math             name=http://www.vendor.example/formatters/math />"
            + "<input name='value' desc='The optional value that limits the highest possible random integer. Default is 100.' default='100' />"
            + "<output desc='A random integer between 0 and the specified value.'/>"
            + "</rsb:info>";
    }

    @Override
    public String evaluate(String name, String[] inputs) throws FunctionException {
        int value = 100;
        if (inputs != null && inputs.length > 0) {
            // Any first input replaces the default of 100 with whatever parseIntOrDefault returns.
            value = StringUtil.parseIntOrDefault(inputs[0], 100);
        }
        // Random.nextInt excludes its bound, so the default gives 0 to 99; a zero or negative
        // bound makes it throw IllegalArgumentException.
        return StringUtil.intToString(random.nextInt(value));
    }
}
