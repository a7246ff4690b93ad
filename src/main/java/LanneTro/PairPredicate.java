/*
 * Declares an equality test taking two SqlIdentifier values, first then second.
 */
package LanneTro;

interface PairPredicate {
  boolean isEqual(SqlIdentifier first, SqlIdentifier second);
}
