package LanneTro;

/**
 * Makes the column names of a statement fit a maximum length, leaving the vowels out when strict,
 * and keeps them unique per table: the columns are renamed to the names the cache tables give
 * them, and the tables lose their catalog and schema.
 */
class LimitModifier {
	private int limit = -1;
	private boolean strict = false;

	/**
	 * The maximum length of a column name; -1 or less for no limit.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * True to leave the vowels out of the column names.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Rewrites the statement in place.
	 */
	public boolean apply(SqlStatement statement) throws Exception {
		CacheOptions options = new CacheOptions();
		options.columnNameMaxSize = limit > 0 ? limit : -1;
		options.columnNameIncludeVowels = !strict;
		ColumnNameTranslator translator = new ColumnNameTranslator(null, statement.getParsed(), false, null, options, false);
		return translator.rewrite(statement);
	}
}
