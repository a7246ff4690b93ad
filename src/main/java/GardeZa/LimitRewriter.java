package GardeZa;

/**
 * Makes the column names of a statement fit a maximum length, leaving the vowels out when asked,
 * and keeps them unique per table: the columns are renamed to the names the cache tables give
 * them (CacheColumnNameMapper).
 */
class LimitRewriter {
	private int maxLength = -1;
	private boolean removeVowels = false;

	/**
	 * The maximum length of a column name; -1 or less for no limit.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * True to leave the vowels out of the column names.
	 */
	public void setRemoveVowels(boolean removeVowels) {
		this.removeVowels = removeVowels;
	}

	/**
	 * Rewrites the statement in place.
	 */
	public boolean rewrite(ParsedStatement statement) throws Exception {
		ConnectionState options = new ConnectionState();
		options.columnNameMaxSize = maxLength > 0 ? maxLength : -1;
		options.columnNameIncludeVowels = !removeVowels;
		CacheColumnNameMapper mapper = new CacheColumnNameMapper(null, statement.getBuffer(), false, null, options, false);
		return mapper.rewriteStatement(statement);
	}
}
