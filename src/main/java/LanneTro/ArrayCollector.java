/*
 * Adds no members of its own; all behaviour comes from ChainedCodec.
 */
package LanneTro;

class ArrayCollector extends ChainedCodec {
}
