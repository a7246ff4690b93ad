/*
 * Subclass of ObjectIdentifier3 that adds nothing of its own.
 */
package GardeZa;

class XxAdapter extends ObjectIdentifier3 {}
