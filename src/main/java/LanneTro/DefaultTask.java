/*
 * Declares no members of its own, so all its behavior comes from RegexFunction.
 */
package LanneTro;

public class DefaultTask extends RegexFunction {

}
