package LanneTro;

/**
 * The table a TableBinding holds until one is set. No file calls a member of it, so it declares
 * none.
 */
class TableDefinition {
}
