/*
 * Declares an abstract command type that adds no members to CipherKeyHolder.
 */
package LanneTro;

public abstract class BaseCommand extends CipherKeyHolder {

}
