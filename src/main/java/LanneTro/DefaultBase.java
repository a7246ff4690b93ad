/*
 * Adds nothing to EmptyBaseType and only gives that base a public name.
 */
package LanneTro;

public class DefaultBase extends EmptyBaseType
{
}
