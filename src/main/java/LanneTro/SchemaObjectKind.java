package LanneTro;

/**
 * Kinds of schema object, in declaration order.
 */
enum SchemaObjectKind {
  ST_STORED_PROCEDURE,
  ST_TABLE,
  ST_VIEW
}
