/*
 * Subclass of Adler32 that adds no members and inherits everything unchanged.
 */
package LanneTro;

class Adler32Derived extends Adler32 {}
