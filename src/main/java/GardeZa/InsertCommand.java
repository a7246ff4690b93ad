package GardeZa;

/**
 * An InsertQuery whose keyword is fixed to INSERT.
 */
public class InsertCommand extends InsertQuery {
	public InsertCommand(NameMapper map) {
		super(map);

		super.keyword = "INSERT";
	}

	public InsertCommand(SqlTokenizer tok,
			NameMapper map) throws Exception {
		super(tok, map);

		super.keyword = "INSERT";
	}

}
