package LanneTro;

/**
 * Executes an UPSERT statement: it runs as the insert command does, and its row statuses are
 * reported as UPSERTED.
 */
class QueryCursor extends DataModificationCommand {
}
