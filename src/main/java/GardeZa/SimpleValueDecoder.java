/*
 * Package-private subclass of ValueDecoder that declares no members of its own.
 */
package GardeZa;

class SimpleValueDecoder
  extends ValueDecoder
{}
