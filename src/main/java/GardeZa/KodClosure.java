/*
 * Declares an empty package-private class with no members.
 */
package GardeZa;

class KodClosure {}
