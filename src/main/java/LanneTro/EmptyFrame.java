/*
 * Declares no members, so it behaves exactly like OidDecoder under another type.
 */
package LanneTro;

class EmptyFrame extends OidDecoder {
}
