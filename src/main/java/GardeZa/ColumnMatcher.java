package GardeZa;

/**
 * Checks whether two columns are equivalent.
 */
final class ColumnMatcher {
  public boolean matches(NamedEntity a, NamedEntity b) {
    // Columns of tables that do not match are never equivalent.
    if (!(new RangeOverlapChecker().overlaps(a.getParent(), b.getParent()))) {
      return false;
    }
    // equivalent when one's name matches the other's alias
    boolean same = StringUtil.sameName(a.getPrimaryName(), b.getAlternateName());
    boolean inverted = StringUtil.sameName(b.getPrimaryName(), a.getAlternateName());
    return (same || inverted);
  }
}
