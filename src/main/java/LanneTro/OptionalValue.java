/*
 * Reports whether a value is present and returns that value.
 */
package LanneTro;

interface OptionalValue 
{
  boolean hasValue();
  Object getValue();
}
