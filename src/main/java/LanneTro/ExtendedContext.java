/*
 * Declares a package-private subclass of ObjectIdentifier3 that adds no members of its own.
 */
package LanneTro;

class ExtendedContext extends ObjectIdentifier3 {}
