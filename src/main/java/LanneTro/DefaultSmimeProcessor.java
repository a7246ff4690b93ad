/*
 * Declares a public subclass of PathRootFunction that adds no members.
 */
package LanneTro;

public class DefaultSmimeProcessor extends PathRootFunction {
}
