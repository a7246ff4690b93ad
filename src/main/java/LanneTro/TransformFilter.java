/*
 * Rewrites an SqlIdentifier and decides whether a name is accepted for a given QueryPartKind.
 */
package LanneTro;

interface TransformFilter {
  SqlIdentifier transform(SqlIdentifier name);

  boolean accepts(SqlIdentifier name, QueryPartKind type);
}
