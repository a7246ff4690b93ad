/*
 * Declares an empty class with no fields, methods or behavior.
 */
package LanneTro;

class EmptyMarker
{
}
