/*
 * Declares a package-private subclass of EcSupport with an empty body.
 */
package LanneTro;

class EcOperationBase extends EcSupport {
}
