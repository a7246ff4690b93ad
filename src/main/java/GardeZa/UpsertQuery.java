package GardeZa;

/**
 * An InsertQuery written with the UPSERT keyword instead of INSERT.
 */
public class UpsertQuery extends InsertQuery {
	public UpsertQuery(SqlTranslator owner) {
		super(owner);
		keyword = "UPSERT";
	}

	public UpsertQuery(StatefulParser parser, SqlTranslator owner) throws Exception {
		super(parser, owner);
		keyword = "UPSERT";
	}

	@Override
	public Object clone() {
		UpsertQuery copy = new UpsertQuery(null);
		copy.copyFrom(this);
		return copy;
	}
}
