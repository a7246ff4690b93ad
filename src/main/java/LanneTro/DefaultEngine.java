/*
 * Declares a class that adds nothing of its own to ByteStreamBase.
 */
package LanneTro;

class DefaultEngine extends ByteStreamBase {
}
