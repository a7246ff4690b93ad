/*
 * Declares no members of its own, so all its behavior comes from IntCodec.
 */
package LanneTro;

class DefaultSession extends IntCodec {

}
