/*
 * Declares a package-private subclass of SequenceEncoderBase that adds no members of its own.
 */
package LanneTro;

class PlainTextFormat extends SequenceEncoderBase {
}
