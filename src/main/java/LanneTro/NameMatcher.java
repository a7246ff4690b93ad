package LanneTro;

/**
 * Compares two identifiers (the table a column is qualified with) part by part, without regard to
 * case: schema, table, name and alias. Two absent identifiers are equal; an absent one never equals
 * a present one.
 */
class NameMatcher implements PairPredicate {

    @Override
    public boolean isEqual(SqlIdentifier first, SqlIdentifier second) {
        if (first == null || second == null)
            return first == second;
        return StringUtil.equalsIgnoreCase(first.getSchema(), second.getSchema())
            && StringUtil.equalsIgnoreCase(first.getTable(), second.getTable())
            && StringUtil.equalsIgnoreCase(first.getColumn(), second.getColumn())
            && StringUtil.equalsIgnoreCase(first.getAlias(), second.getAlias());
    }

    public boolean matches(SqlIdentifier first, SqlIdentifier second) { return isEqual(first, second); }
}
