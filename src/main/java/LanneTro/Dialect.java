package LanneTro;

/**
 * The functions of a session as the query checks see them: the entity resolver of its functions.
 * The checks ask whether a function may be used for a source under the names below, which hand on
 * to isAllowedName.
 */
public interface Dialect extends EntityResolver {

  default boolean supportsFunction(String source, String name) { return isAllowedName(source, name); }

  default boolean namesEqual(String source, String name) { return isAllowedName(source, name); }
}
