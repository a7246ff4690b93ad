/*
 * Subclass of DialectBase with no members of its own.
 */
package LanneTro;

class DialectKind extends DialectBase
{
}
