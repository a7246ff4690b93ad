/*
 * Distinguishes stored procedures, tables and views as schema objects.
 */
package GardeZa;

enum SchemaObjectType {
  ST_STORED_PROCEDURE,
  ST_TABLE,
  ST_VIEW
}
