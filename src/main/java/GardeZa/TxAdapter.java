/*
 * Package-private subclass of TaggedBytes that adds no members of its own.
 */
package GardeZa;

class TxAdapter extends TaggedBytes {}
