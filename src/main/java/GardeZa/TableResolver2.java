/*
 * Resolves a statement's field list into two caches keyed by upper-cased name: formula objects for
 * function and expression columns, and types for named symbols. Call loadFromQuery or
 * loadFromParse before lookupFunction or lookupField, since loading clears both caches and refills
 * them. The walk recurses into nested function arguments and into statements wrapped by identity
 * fields, so their entries join the same caches. Table column lists come from the connection on
 * first need and are kept in the caller's map under the lower-cased table name.
 */
package GardeZa;

import java.util.Hashtable;

/**
 * Resolves the columns and values of a statement's field list.
 */
public class TableResolver2 implements ValueLookup {
	private AbstractCsvConnection context;
	/**
	 * Alternate name, upper-cased, mapped to the formula built for that column; filled only by
	 * collectColumns.
	 */
	private Hashtable<String, EncodedTransform> tableCache = new Hashtable<String, EncodedTransform>();
	private Hashtable<String, TypedValue> valueCache = new Hashtable<String, TypedValue>();
	/**
	 * When set, replaces the capability setting as the last argument of every formula built;
	 * loading never resets it.
	 */
	private String schemaName;

	/**
	 * Creates a new resolver.
	 */
	public TableResolver2(AbstractCsvConnection context) {
		this.context = context;
		this.schemaName = null;
	}

	@Override
	public EncodedTransform lookupFunction(String name) {
		// Upper-casing matches the upper-cased keys, so "total" and "TOTAL" find the same entry;
		// null when absent or before loading.
		name = name.toUpperCase();
		if (tableCache.containsKey(name))
			return tableCache.get(name);

		return null;
	}

	@Override
	public TypedValue lookupField(String name) {
		name = name.toUpperCase();
		if (valueCache.containsKey(name))
			return valueCache.get(name);

		return null;
	}

	/**
	 * Holds across later loads until set again, including back to null.
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public void loadFromParse(ParsedStatement statement, Hashtable<String, ColumnMetaDataList> columns)
			throws Exception {
		loadFromQuery(statement.getBuffer(), columns);
	}

	/**
	 * A null map is replaced by a fresh one, so fetched column lists then last only for this call;
	 * passing a map shares them across calls.
	 */
	public void loadFromQuery(Statement2 statement, Hashtable<String, ColumnMetaDataList> columns) throws Exception {
		if (columns == null)
			columns = new Hashtable<String, ColumnMetaDataList>();

		// Clearing drops the previous statement's names; the column map is left as is.
		tableCache.clear();
		valueCache.clear();

		this.collectColumns(statement, columns);
	}

	private void collectColumns(Statement2 statement, Hashtable<String, ColumnMetaDataList> columns) throws Exception {
		// Only SELECT and subquery statements supply fields; any other statement leaves fields
		// null and adds nothing.
		CloneableList fields = null;
		TableRef tableRef = null;
		String test = "";
		// determine column information
		if (statement instanceof SelectQuery) {
			fields = statement.getFieldList();
			tableRef = statement.getFieldSpec();
		} else if (statement instanceof SubQuery) {

			if (((SubQuery) statement).getStatement() != null) {
				fields = ((SubQuery) statement).getStatement().getFieldList();
				tableRef = ((SubQuery) statement).getStatement().getFieldSpec();
			}
		}
		if (fields != null) {
			String catalog = null;
			String schema = null;
			// Without a table reference the name stays empty, no column list is fetched, and
			// formulas get a null column list.
			String tableName = "";

			// qualify column names using the table name, if there is one
			if (tableRef != null) {
				catalog = tableRef.getCatalog();
				schema = tableRef.getSchema();
				tableName = tableRef.displayName();
			}

			// cycle through the fields and build a formula for each column
			for (int i = 0; fields != null && i < fields.size(); i++) {
				NamedEntity field = (NamedEntity) fields.get(i);
				ColumnMetaDataList col = null;

				if (field instanceof FunctionSymbol || field instanceof ColumnIdentifier) {
					// get the table that matches
					if (!StringUtil.isNullOrEmpty(tableName)) {
						String lookup = tableName.toLowerCase();
						if (columns.containsKey(lookup)) {
							col = columns.get(lookup);
						} else {
							// fetch the column list for the table and cache it
							col = this.context.getColumnList(catalog, schema, tableName);
							// Stored under the lower-cased name so later fields and recursive
							// calls reuse it, e.g. "Orders" and "ORDERS" share one fetch.
							columns.put(lookup, col);
						}
					}

					FunctionSymbol func = null;
					if (field instanceof FunctionSymbol) {
						func = (FunctionSymbol) field;
						// resolve nested function arguments, except DISTINCT, recursively
						for (int j = 0; j < func.getArguments().size(); j++) {
							// Each nested function argument other than DISTINCT becomes a
							// one-field SELECT on the same table and is resolved by recursion,
							// registering its own formula; other argument kinds are not visited
							// here.
							AbstractItem arg = func.getArguments().get(j);
							if (arg instanceof FunctionSymbol) {
								if (!StringUtil.areEqual(((FunctionSymbol) arg).getPrimaryName(), "DISTINCT")) {
									SelectQuery statement2 = new SelectQuery(null);
									CloneableList args2 = new CloneableList<>();
									args2.add((NamedEntity) arg);
									statement2.setFields(args2);
									statement2.setFieldSpec(tableRef);
									// The shared column map means a table's columns are fetched
									// once across the whole recursion.
									this.collectColumns(statement2, columns); // recursion here
								}
							}
						}
					} else if (field instanceof ColumnIdentifier) {
						// The wrapped expression becomes the sole argument of an EXPR function.
						CloneableList args = new CloneableList<>();
						args.add(field.getSuperType());
						String name = null;
						// Only a named wrapper has an alternate name, so an unnamed one builds an
						// EXPR without a name.
						if (field.hasDistinctNames()) {
							name = field.getAlternateName();
						}
						if (!StringUtil.isNullOrEmpty(name)) {
							func = new FunctionSymbol("EXPR", name, args);
						} else {
							func = new FunctionSymbol("EXPR", args);
						}
					} else {
						throw ErrorFactory2.create("Invalid column name '{0}'.", field.getPrimaryName(), new Object[0]);
					}
					// decide how functions get resolved
					if (this.schemaName == null) {
						// With no schema name set, the capability value is read each time,
						// defaulting to an empty string.
						test = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.SourceResolvesFunctions,
								"");
					} else
						test = this.schemaName;

					// build the formula for the column
					tableCache.put(field.getAlternateName().toUpperCase(),
							FormulaFunction.create(context, statement, func, tableName, col, test));
				} else if (field instanceof NamedSymbolExpression) {
					// Named symbols record only their type, read back through lookupField.
					this.valueCache.put(field.getAlternateName().toUpperCase(), field.getType());
				} else if (field instanceof IdentityItem) {
					// The inner statement's fields are resolved into these same caches; a null
					// wrapped node is skipped.
					WrapperNode val = (WrapperNode) ((IdentityItem) field).getSuperType();
					if (val != null)
						collectColumns(val.getInner(), columns); // recursion
				}
			}
		}
	}

}
