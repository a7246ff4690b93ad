/*
 * Adds nothing to ObjectIdentifier; it is that type under this name.
 */
package GardeZa;

class DefaultNode extends ObjectIdentifier {}
