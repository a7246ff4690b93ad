/*
 * Adds nothing to FileExtensionFunction and inherits all of its behaviour.
 */
package LanneTro;

public class DefaultPacket extends FileExtensionFunction {

}
