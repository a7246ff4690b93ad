/*
 * Adds no members; it only inherits everything from ItemOperationBase.
 */
package LanneTro;

class PlainKeyBase extends ItemOperationBase {
}
