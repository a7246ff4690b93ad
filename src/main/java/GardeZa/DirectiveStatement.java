package GardeZa;

/**
 * Runs COMMIT: the data source keeps no transaction, so there is nothing to do, and it returns an
 * empty cursor.
 */
class DirectiveStatement extends AbstractDataStatement {

	@Override
	protected ResultCursor runQuery() throws Exception {
		return new ResultSlice(0);
	}

}
