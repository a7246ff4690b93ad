package GardeZa;

/**
 * Tests a pair of table refs against each other.
 */
interface PairPredicate
 {
  boolean overlaps(TableRef first, TableRef second);
 }
