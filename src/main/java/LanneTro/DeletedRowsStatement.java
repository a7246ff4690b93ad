package LanneTro;

/**
 * Runs GETDELETED: the query goes through the select step's checks and rewrites and then to the
 * connection's driver, which answers it with the deleted rows.
 */
class DeletedRowsStatement extends SelectPlanStep {
}
