package GardeZa;

final class RangeOverlapChecker implements PairPredicate
 {
  /**
   * Checks whether the name of either table ref matches the alias of the other
   *
   * @param first the first table ref
   * @param second the second table ref
   * @return true if either is null or the names match; else false
   */
  @Override
  public boolean overlaps(TableRef first, TableRef second)
   {
    // A null reference counts as overlapping, so callers treat unknown refs as a conflict.
    if ((first == null) || (second == null))
     {
       return true;
     }

    // Checked both ways: either name matching the other's alias is enough.
    boolean firstMatches = StringUtil.matches(first.getName(), second.getAlias());
    boolean secondMatches = StringUtil.matches(second.getName(), first.getAlias());
    return firstMatches || secondMatches;
   }
 }
