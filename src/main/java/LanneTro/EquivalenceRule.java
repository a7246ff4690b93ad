package LanneTro;

/**
 * Decides whether two columns stand for the same column.
 */
interface EquivalenceRule {
	boolean isEquivalent(QualifiedObject a, QualifiedObject b);

	default boolean matches(QualifiedObject a, QualifiedObject b) { return isEquivalent(a, b); }
}
