/*
 * Adds nothing to AuthRequest; it serves as a distinct type for RecordCodec's third field.
 */
package LanneTro;

class OptionalSequence extends AuthRequest {
}
