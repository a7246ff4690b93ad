/*
 * Subclass of AuthRequest that adds and overrides nothing.
 */
package LanneTro;

class DefaultHandler2
    extends AuthRequest {

}
