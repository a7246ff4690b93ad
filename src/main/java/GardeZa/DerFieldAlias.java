/*
 * Subclass of DerFieldB with no members of its own, so it behaves exactly like DerFieldB.
 */
package GardeZa;

class DerFieldAlias extends DerFieldB {}
