/*
 * Declares a package-private subclass of ObjectIdentifier2 with no members of its own.
 */
package LanneTro;

class ExtWrapper extends ObjectIdentifier2 {

  
  
}
