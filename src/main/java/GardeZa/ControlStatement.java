package GardeZa;

/**
 * Runs KILL QUERY: disables the named query in the registry, if a name is given, and returns an
 * empty cursor.
 */
class ControlStatement extends AbstractDataStatement {

	@Override
	protected ResultCursor runQuery() throws Exception {
		String name = this.query2.getControl().getQueryText();
		if (!StringUtil.isNullOrEmpty(name)) {
			ConnectionRegistry.setEnabled(name, false);
		}
		return new ResultSlice(0);
	}

}
