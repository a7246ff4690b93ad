/*
 * Rewrites query items that use a column alias so they point at the column the alias stands for.
 * rewriteProjection first swaps a typed function item for the aliasList entry with the same
 * alternate name. It then looks up the item's parent table in aliasMap and uses findAlias to pick
 * the alias whose alternate name matches. The replacement it builds depends on currentClause, the
 * clause the inherited QueryVisitor is visiting. rewriteSortItem runs the same rewrite on ORDER BY
 * sources.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Iterator;

class AliasRewriter extends QueryVisitor {
	/**
	 * Keyed by normalized table name. In each entry the alternate name is the alias, and the
	 * primary name and parent give the column that is written out in its place.
	 */
	private Hashtable<String,CloneableList<NamedEntity>> aliasMap;
	private CloneableList<NamedEntity> aliasList;
	
	public AliasRewriter(CloneableList<NamedEntity> aliasList, Hashtable<String,CloneableList<NamedEntity>> aliasMap) {			
		this.aliasList=aliasList;
		this.aliasMap=aliasMap;
	}	
	
	@Override
	protected NamedEntity rewriteProjection(NamedEntity src) throws Exception {
		// Only typed function items are rewritten; any other entity comes back unchanged.
		if (!(src instanceof TypedFunctionItem))
			return src;
		NamedEntity result = src;
		TypedFunctionItem orig = (TypedFunctionItem)src;
		TypedFunctionItem val = (TypedFunctionItem)src;
		// The first entry whose alternate name equals the source's wins and is cast to
		// TypedFunctionItem. If none matches, val stays the source itself.
		Iterator<NamedEntity> aliasIter = aliasList.iterator();
		while (aliasIter.hasNext()) {
			NamedEntity alias = aliasIter.next();
			if (StringUtil.equalsName(alias.getAlternateName(),src.getAlternateName())) {
				val = (TypedFunctionItem)alias;
				break;
			}
		}
			
		// An item with no parent table, or whose normalized table name is not a key of aliasMap,
		// is returned unchanged.
		if (orig.getParent()!=null) {							
			String tableName = StringUtil.normalizeName(orig.getParent().getTableName());
			if (!aliasMap.containsKey(tableName))
				return result;
			// Use of alias found - replace.
			CloneableList<NamedEntity> columnAliases = aliasMap.get(tableName);
			NamedEntity alias = findAlias(val,columnAliases);
			// A matching alias that has no parent also leaves the original item in place.
			if (alias!=null && alias.getParent()!=null) {
				if (currentClause==QueryVisitor.Clause.COLUMNS) {
					// In the column list the rebuilt item keeps the caller-visible name: the
					// original alternate name when hasDistinctNames is true, otherwise the
					// original primary name.
					if (orig.hasDistinctNames())
						result = new TypedFunctionItem(alias.getParent(),alias.getPrimaryName(),orig.getAlternateName());
					else
						result = new TypedFunctionItem(alias.getParent(),alias.getPrimaryName(),orig.getPrimaryName());
				} else if (currentClause==QueryVisitor.Clause.CRITERIA ||
					currentClause==QueryVisitor.Clause.HAVING	) {
					// In criteria and HAVING the item is rebuilt from the alias's parent and
					// primary name only, with no display name.
					result = new TypedFunctionItem(alias.getParent(),alias.getPrimaryName());
				} else
					result = new TypedFunctionItem(orig.getAlternateName());
			}
		}			
		return result;
	}
	
	@Override
	protected SourceSpec rewriteSortItem(SourceSpec src) throws Exception {
		SourceSpec result = src;		
		// Additional alias rewrite for ORDER BY.
		if (currentClause != QueryVisitor.Clause.ORDERBY ||
			!(src.getSource() instanceof NamedEntity))
			return result;
		// Reached only inside ORDER BY with a named source. The new spec keeps the type and the
		// signed and detached flags and swaps only the source.
		NamedEntity proj = (NamedEntity)src.getSource();
		proj = rewriteProjection(proj);
		result = new SourceSpec(proj,src.getType(),src.isSigned(),src.isDetached());
		return result;
	}
	
	private NamedEntity findAlias(NamedEntity projection, CloneableList<NamedEntity> columnAliases) {
		Iterator<NamedEntity> aliasIter = columnAliases.iterator();
		NamedEntity alias = null;
		while (aliasIter.hasNext()) {
			NamedEntity nextAlias = aliasIter.next();
			// The first entry that satisfies matchesName wins; null means the table has no alias
			// for this name.
			if (StringUtil.matchesName(projection.getPrimaryName(),nextAlias.getAlternateName())) {
				alias = nextAlias;
				break;
			}
		}
		return alias;
	}	
	
}
