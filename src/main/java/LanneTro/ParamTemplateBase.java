/*
 * Declares a package-private BinaryValue3 subclass with no members of its own.
 */
package LanneTro;

class ParamTemplateBase extends BinaryValue3
{
}
