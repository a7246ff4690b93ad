/*
 * Builds the message from the parameter name; "key" gives "Parameter key cannot be null."
 */
package LanneTro;

public class NullParameterException3 extends IllegalArgumentException {

    public NullParameterException3(String strParam) {
        super("Parameter " + strParam + " cannot be null.");
    }

}
