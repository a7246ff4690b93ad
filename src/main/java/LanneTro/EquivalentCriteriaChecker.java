package LanneTro;

/**
 * Checks whether two columns are equivalent.
 *
 */
final class EquivalentCriteriaChecker
    implements EquivalenceRule {
	@Override
	public boolean isEquivalent(QualifiedObject a, QualifiedObject b) {
        // Columns from schemas that do not match are never equivalent.
        if (!(new NameMatcher().matches(a.getSchema(), b.getSchema()))) {
            return false;
        }
        
        // equivalent when one's name matches the other's alias
        boolean same = StringUtil.namesEqual(a.getName(), b.getAlias());
        boolean inverted = StringUtil.namesEqual(b.getName(), a.getAlias());
        return (same || inverted);
    }
}
