/*
 * Adds nothing to TaggedSequenceCodec; it only gives that codec another type name.
 */
package LanneTro;

class EmptyPlaceholder extends TaggedSequenceCodec {
}
