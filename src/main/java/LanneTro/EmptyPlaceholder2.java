/*
 * Package-private class declaring no fields, constructors or methods.
 */
package LanneTro;

class EmptyPlaceholder2
{
}
