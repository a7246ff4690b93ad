/*
 * Adds nothing to AlphaNumFunction and inherits its behavior unchanged.
 */
package LanneTro;

public class DefaultAdapter extends AlphaNumFunction {

}
