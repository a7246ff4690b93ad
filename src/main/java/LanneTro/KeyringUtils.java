/*
 * Declares KeyringUtils, a DefaultWriter subclass adding no members of its own.
 */
package LanneTro;

class KeyringUtils extends DefaultWriter {
}
