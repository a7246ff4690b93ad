/*
 * Rewrites expressions of a parsed query through registered rules. Each expression is classified
 * by where it appears: select list, criteria, group by, having or order by. Rules that match that
 * code, the expression's resolved schema, table and column reference, and its name are applied in
 * order, and then the base rewrite continues. FullMatchRule rebuilds a matching column with its
 * alias text in any clause. TypeRule works only in the select list and gives an unaliased column
 * its own name again.
 */
package LanneTro;

import java.util.ArrayList;

class QueryTransformer extends QueryRewriter {

	public QueryTransformer() {
	}

	public void addFullMatchRule(String schemaCode, String tableCode,
			String columnCode, String codeTo, String textTo) {
		FullMatchRule rule = new FullMatchRule(schemaCode, tableCode,
				columnCode, codeTo, textTo);

		rules.add(rule);
	}

	public void addTypeRule(String schemaCode, String tableCode,
			String columnCode, String codeTo) {
		TypeRule rule = new TypeRule(schemaCode, tableCode, columnCode, codeTo);

		rules.add(rule);
	}

	/**
	 * All rules matching the original expression are collected first. They are then applied in
	 * registration order, each one to the previous rule's result.
	 */
	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject expression)
			throws Exception {
		QueryRule[] matches = matchingRules(classifyContext(expression),
				expression);
		QualifiedObject replacement = expression;

		for (QueryRule rule : matches) {
			replacement = rule.apply(replacement);
		}

		return super.rewriteExpression(replacement);
	}

	/**
	 * Without a resolved reference, rules see null schema, table and column. && binds tighter than
	 * ||, so only one of the two matches calls counts for each rule.
	 */
	private QueryRule[] matchingRules(int code, QualifiedObject object) {
		ArrayList matchingRules = new ArrayList();
		QueryRule rule;
		int n = rules.size();

		SqlIdentifier ref = query.findReference(object.getSchema() == null ? null
				: object.getSchema().getQualifiedName());
		for (int i = 0; i < n; i++) {
			rule = (QueryRule) rules.get(i);
			if (ref == null && rule.matches(code, null, null, null, object.getName())
					|| ref != null
					&& rule.matches(code, ref.getSchema(), ref.getTable(),
							ref.getColumn(), object.getName())) {
				matchingRules.add(rule);
			}
		}

		return (QueryRule[]) matchingRules.toArray(new QueryRule[matchingRules
				.size()]);
	}

	/**
	 * Select-list membership wins over the current clause. Otherwise criteria gives 3, group by 4,
	 * having 5, order by 6 and anything else 0.
	 */
	private int classifyContext(QualifiedObject object) {
		int code = 0;

		if (query.getSelectList().indexOf(object) > -1) {
			code = 1;
		} else if (this.clause == QueryRewriter.Clause.CRITERIA) {
			code = 3;
		} else if (this.clause == QueryRewriter.Clause.ORDERBY) {
			code = 6;
		} else if (this.clause == QueryRewriter.Clause.HAVING) {
			code = 5;
		} else if (this.clause == QueryRewriter.Clause.GROUPBY) {
			code = 4;
		}

		return code;
	}

	class FullMatchRule extends QueryRule {
		public FullMatchRule(String schemaCode, String tableCode,
				String columnCode, String codeTo, String textTo) {
			schema = schemaCode;
			table = tableCode;
			column = columnCode;
			name = codeTo;
			alias = textTo;
		}

		/**
		 * Ignores the context code. Each rule field that is set must equal the matching part of
		 * the reference, and the name must always match.
		 */
		@Override
		protected boolean matches(int code, String schemaCode,
				String tableCode, String columnCode,
				String nameCode) {
			if ((schema != null && !StringUtil.sameText(schemaCode, schema))
					|| (table != null && !StringUtil.sameText(tableCode, table))
					|| (column != null && !StringUtil.sameText(columnCode, column))
					|| (!StringUtil.sameText(nameCode, name))) {
				return false;
			}

			return true;
		}

		/**
		 * Only plain column references, not wildcards, are rebuilt with alias as the second
		 * argument; the existing alias carries over only when it is distinct.
		 */
		@Override
		protected QualifiedObject apply(QualifiedObject qualifiedObject) {
			if (qualifiedObject instanceof ColumnRef2
					&& !(qualifiedObject instanceof WildcardName)) {
				if (qualifiedObject.hasDistinctAlias()) {
					qualifiedObject = new ColumnRef2(qualifiedObject
							.getSchema(), alias, qualifiedObject.getAlias(),
							qualifiedObject.getParent());
				} else {
					qualifiedObject = new ColumnRef2(qualifiedObject
							.getSchema(), alias, qualifiedObject.getParent());
				}
			}

			return qualifiedObject;
		}

		private String schema;
		private String table;
		private String column;
		private String name;
		private String alias;
	}

	class TypeRule extends QueryRule {
		public TypeRule(String schemaCode, String tableCode, String columnCode,
				String codeTo) {
			schema = schemaCode;
			table = tableCode;
			column = columnCode;
			name = codeTo;
		}

		/**
		 * A plain, unaliased column is rebuilt with its own name as both the second and the third
		 * argument.
		 */
		@Override
		protected QualifiedObject apply(QualifiedObject qualifiedObject) {
			if (qualifiedObject instanceof ColumnRef2
					&& !(qualifiedObject instanceof WildcardName)
					&& !qualifiedObject.hasDistinctAlias()) {
				qualifiedObject = new ColumnRef2(qualifiedObject.getSchema(),
						qualifiedObject.getName(), qualifiedObject.getName(),
						qualifiedObject.getParent());
			}

			return qualifiedObject;
		}

		/**
		 * Matches only for code 1, and null rule fields act as wildcards, so TypeRule(null,
		 * orders, null, null) accepts every select-list column whose reference table is orders.
		 */
		@Override
		protected boolean matches(int code, String schemaCode,
				String tableCode, String columnCode,
				String nameCode) {
			if (code == 1
					&& (schema == null || StringUtil.sameText(
							schemaCode, schema))
					&& (table == null || StringUtil.sameText(tableCode, table))
					&& (column == null || StringUtil.sameText(
							columnCode, column))
					&& (name == null || StringUtil.sameText(nameCode, name))) {
				return true;
			}

			return false;
		}

		private String schema;
		private String table;
		private String column;
		private String name;
	}

	private ArrayList rules = new ArrayList();
}
