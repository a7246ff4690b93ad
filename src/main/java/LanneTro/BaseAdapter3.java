/*
 * Declares BaseAdapter3 as an ObjectIdentifierType subclass that adds no members of its own.
 */
package LanneTro;

class BaseAdapter3 extends ObjectIdentifierType {}
