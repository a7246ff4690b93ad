/*
 * Declares a package-private subclass of EcSupport that adds no members.
 */
package LanneTro;

class EmptyRecord extends EcSupport {

}
