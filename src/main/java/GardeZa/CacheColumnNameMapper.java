package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Rewrites queries so that column and table names fit within a maximum length.
 */
class CacheColumnNameMapper extends QueryVisitor {
	// Removed from column names unless the connection allows vowels
	private static final String[] VOWELS = new String[] {"a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y"};
  private boolean allowVowels;
	private int maxLength;
  private Hashtable<String, Hashtable<String, String>> renamedColumns;
	private String tableName;
	private boolean keepNames;
	
  // Aliases for tables whose names were truncated, keyed by the lower case original name
  private Hashtable<String, TableRef> extraColumns = new Hashtable<String, TableRef>();
  
  private boolean inColumnsClause = false;
	
	private boolean truncateNames = false;
	

	/**
	 * Column names are renamed up front from the metadata and the top-level field list, so the
	 * rename map is fixed for the life of the mapper.
	 */
	public CacheColumnNameMapper(Hashtable<String, ColumnMetaDataList> oldMetadata, AbstractFieldNode topLevel,
                               boolean keepNames, String tableName, ConnectionState props, boolean truncateNames)
				throws ApiException2 {
    
    // Connection settings are read once here; later changes to props do not affect this mapper.
    this.allowVowels = props.columnNameIncludeVowels;
		this.maxLength = props.columnNameMaxSize;
    this.keepNames = keepNames;
    this.renamedColumns = buildRenameMap(oldMetadata, topLevel);
    this.tableName = tableName;
    this.truncateNames = truncateNames;
  }
  
  
  /*
   * Returns the aliases collected for truncated table names.
   */
	public Hashtable<String, TableRef> getExtraColumns() {
		return this.extraColumns;
  }


	/*
	 * Rewrites a table reference with a truncated name and the mapper's table name. Its row source
	 * and parent are rewritten as well.
	 */
  @Override
	protected TableRef rewriteTableRef(TableRef table) throws Exception {
		String newTable = null;
		
		// Only alias tables when truncating names.
		if(this.truncateNames) {
			String oldTable = table.getName();
			newTable = truncateName(oldTable);
			
			// If table was truncated, alias the original to the table name
			if(!StringUtil.namesEqual(newTable, oldTable)) {
				String oldTableName = table.getName().toLowerCase();			
				if(!extraColumns.containsKey(oldTableName)) {
    			extraColumns.put(oldTableName, new TableRef(null, tableName, newTable, null, null, null, null, null));
				}
  		}
		}
		else {
			newTable = table.getName();
		}		
		
		// Tables are rebuilt only when names are not kept and there is a catalog, a schema or a
		// shortened name. Otherwise the base visitor handles the reference unchanged.
		if(!this.keepNames && 
				(!StringUtil.isNullOrEmpty(table.getCatalog()) || !StringUtil.isNullOrEmpty(table.getSchema()) ||
         !StringUtil.namesEqual(newTable, table.getName()))) {			
			JoinRef source = table.getRowSource();			
			if(source != null) { 
				TableRef oldSubSource = source.getTable();
				// The join source's table goes through the same rewrite, so nested references are
				// shortened and moved under this mapper's table name as well.
				TableRef newSubSource = rewriteTableRef(oldSubSource);
				
				source = new JoinRef(source.getJoinType(), newSubSource, source.getCondition(), source.getNext(), source.getFlags());			
			}
			
			TableRef parent = table.getParent();
			if(parent != null) {
				parent = rewriteTableRef(parent);
			}
			
			if (table.isAliased()) {
				// The catalog is dropped and tableName takes the schema position, so every
				// rewritten reference points at the single mapper table.
				return new TableRef(null, this.tableName, newTable, table.getAlias(), source, parent, table.getNestedRef(), table.getOwner());
			}
			else {
				return new TableRef(null, this.tableName, newTable, null, source, parent, table.getNestedRef(), table.getOwner());
			}
		}
		
		return super.rewriteTableRef(table);
	}
  
  
  /*
   * Rewrite a NamedEntity to have a short name if applicable. If keepNames is true, the primary
   * name is kept and the alternate name is set to the unique short name.
   */
  @Override
	protected NamedEntity rewriteProjection(NamedEntity projection) throws Exception {
    // Star columns and non-column projections are delegated to the base visitor. The flag marks
    // that anything rewritten inside them belongs to the columns clause.
    if(!(projection instanceof TypedFunctionItem) || (projection instanceof StarColumn)) {
			boolean wasInColumnsClause = this.inColumnsClause;
			this.inColumnsClause = true;
      NamedEntity replacement = super.rewriteProjection(projection);
			this.inColumnsClause = wasInColumnsClause;
			return replacement;
    }
    
		// The starting alias is the alternate name when names are kept and differ. Otherwise it is
		// the primary name. The rename map below may replace it.
		String alias = projection.hasDistinctNames() && this.keepNames ? projection.getAlternateName() : projection.getPrimaryName();
    String parentId = StringUtil.normalizeName(projection.getParentId());
    
		// Unqualified columns belong to the current node. Its lower case display name matches the
		// key buildRenameMap uses for them.
		if(StringUtil.isNullOrEmpty(parentId)) {
      parentId = this.currentNode.getDisplayName().toLowerCase();
    }
    
    // Rename the column
		if(this.renamedColumns.containsKey(parentId)) {
      Hashtable<String, String> parentTable = this.renamedColumns.get(parentId);
      // The lookup uses the alternate name when keepNames has stored the entry under it.
      String key = projection.hasDistinctNames() && this.keepNames ? projection.getAlternateName() : projection.getPrimaryName();
      if(parentTable.containsKey(key)) {
        alias = parentTable.get(key);
      }
    }
		
    // Rewrite the projection if anything changed
    if(this.keepNames) {
      // When the alternate name already equals the mapped name, the original projection is
      // returned unchanged.
      if(StringUtil.namesEqual(projection.getAlternateName(), alias)) {
				return projection;
			}
			// Only top-level column-clause projections keep an alias. Elsewhere the projection is
			// rebuilt without one.
			if(this.currentClause == Clause.COLUMNS && !this.inColumnsClause) {
				return new TypedFunctionItem(projection.getParent(), projection.getPrimaryName(), alias, projection.getOuter());
			} else {
				return new TypedFunctionItem(projection.getParent(), projection.getPrimaryName(), projection.getOuter());
			}
    } else {    
			// In this branch the parent table name is shortened too, and the shortened name
			// becomes the column's primary name.
			TableRef table = this.truncateColumn(projection.getParent());
			if(this.currentClause == Clause.COLUMNS && !this.inColumnsClause) {
				return new TypedFunctionItem(table, alias, projection.getAlternateName(), projection.getOuter());
      }
      else {
	      return new TypedFunctionItem(table, alias, projection.getOuter());
      }
    }
  }
  
  
  /*
   * Builds a mapping of old names to new names, grouped by table.
   */
	private Hashtable<String, Hashtable<String, String>> buildRenameMap(
      Hashtable<String, ColumnMetaDataList> oldTableMetadata, AbstractFieldNode topLevel) throws ApiException2 {
		Hashtable<String, Hashtable<String, String>> result = new Hashtable<String, Hashtable<String, String>>();
     
    // First, rename all the columns with metadata
    if((oldTableMetadata != null) && (oldTableMetadata.size() > 0)) {
      Enumeration<String> tableNamesMetadata = oldTableMetadata.keys();
      while(tableNamesMetadata.hasMoreElements()) {
        String tableName = tableNamesMetadata.nextElement();
        ColumnMetaDataList columns = oldTableMetadata.get(tableName);
        ArrayList<String> renamedColumns = new ArrayList<String>();
        Hashtable<String, String> tableMapping = new Hashtable<String, String>();
        result.put(tableName, tableMapping);
        
        for(int i = 0; i < columns.getCount(); i++) {
          Column column = columns.getColumn(i);
          // Names are made unique only within a table. Two tables may map different columns to the
          // same short name.
          String newName = uniqueName(renamedColumns, column.getName(), this.maxLength, this.allowVowels);
          renamedColumns.add(newName);
          tableMapping.put(column.getName(), newName);
        }
      }
    }
      
    // Next, handle the columns of the field list.
      
    // Build a mapping of TableName -> names for all the columns in the table
    Hashtable<String, ArrayList<String>> columnsByTable = new Hashtable<String, ArrayList<String>>();
    CloneableList projections = topLevel.getFieldList();
    for(int i = 0; i < projections.size(); i++) {
      NamedEntity projection = (NamedEntity)projections.get(i);
      if((projection instanceof TypedFunctionItem) && !(projection instanceof StarColumn)) {
        String parentId = projection.getParentId();
        String tableName;
        if(StringUtil.isNullOrEmpty(parentId)) {
          tableName = topLevel.getDisplayName().toLowerCase();
        } else {
          tableName = parentId.toLowerCase();
        }
        
        ArrayList<String> columns;
        Hashtable<String, String> hash;
        if(columnsByTable.containsKey(tableName)) {
          columns = columnsByTable.get(tableName);
          // The hash is taken from result, which may already hold metadata mappings for the same
          // lower case table name. A projection whose primary name is already mapped is skipped.
          hash = result.get(tableName);
        } else {
          hash = result.get(tableName);
          if(hash == null) {
            hash = new Hashtable<String, String>();
            result.put(tableName, hash);
          }
          columns = new ArrayList<String>(hash.values());
          columnsByTable.put(tableName, columns);
        }
        
        // When keeping names and the names differ, map the alternate name instead of the primary name.
        if(projection.hasDistinctNames() && this.keepNames) {
          String uniqueName = uniqueName(columns, projection.getAlternateName(), this.maxLength, this.allowVowels);
          columns.add(uniqueName);
          hash.put(projection.getAlternateName(), uniqueName);
        } else if(!hash.containsKey(projection.getPrimaryName())) {
          String uniqueName = uniqueName(columns, projection.getPrimaryName(), this.maxLength, this.allowVowels);
          columns.add(uniqueName);
          hash.put(projection.getPrimaryName(), uniqueName);
        }
      }
    }
    
    return result;
  }
	
	
	private String truncateName(String name)
  {
		String newName = name;
    
		// Name needs to be truncated	
		if(this.truncateNames && this.maxLength > 0 && newName.length() >= this.maxLength) {  
			// The underscore suffix is preserved and the prefix is cut to fit. For example,
			// "customer_orders" with a maxLength of 10 becomes "cus_orders".
			if(name.lastIndexOf('_') > 0 && name.length() - name.lastIndexOf('_') <= this.maxLength) // Move everything after the last underscore to the end
      {
				String realName = name.substring(0, name.lastIndexOf('_'));
				String addName = name.substring(name.lastIndexOf('_'));
				newName = realName.substring(0, this.maxLength - addName.length()) + addName;
			}
      else {	// Just cut it off at maxLength
				newName = name.substring(0, this.maxLength);
      }
    }
		
		return newName;
	}	
	
	
	/*
	 * Returns a table with a truncated name. If name is not truncated, returns table.
	 */
	private TableRef truncateColumn(TableRef table) {
		String newCol = null;
		TableRef toTableRef = table;
			
		if(table != null) { 
			String oldCol = table.getName();
			
			newCol = truncateName(oldCol);

			// A new TableRef is built only when the name actually changed, so untruncated tables
			// keep their identity.
			if(!StringUtil.namesEqual(newCol, oldCol)) {
				if(table.isAliased()) {
  				toTableRef = new TableRef(table.getCatalog(), table.getSchema(), newCol, table.getAlias(),
                                      table.getRowSource(), table.getParent(), table.getNestedRef(), table.getOwner());
				} else {
          toTableRef = new TableRef(table.getCatalog(), table.getSchema(), newCol, null,
                                    table.getRowSource(), table.getParent(), table.getNestedRef(), table.getOwner());
				}
      }
    }
		return toTableRef;
	}
	
	
	/*
   * Names are limited to <maxlength> - 1 characters and the vowels are removed unless keepVowels is set.
   */
  static String uniqueName(ArrayList<String> usedNames, String oldCompleteName, int maxLength, boolean keepVowels)
      throws ApiException2 {
    String oldName = oldCompleteName;
    
    // Remove all the vowels.
    if(!keepVowels) {
      for(String vowel : VOWELS) {
        oldName = oldName.replace(vowel, "");
      }
    }    
    // A maxLength of -1 means no length limit is applied before the uniqueness check.
    if(maxLength != -1 && oldName.length() > maxLength - 1) {
      oldName = oldName.substring(0, maxLength - 1);
    }
    String newName = oldName;
    int nameLimit = maxLength != -1 ? maxLength - 1 : Integer.MAX_VALUE;
    int maxSubLength = Math.min(nameLimit, oldName.length());
    
    // If the name already exists, remove the last letter and append a number starting from 0
    // until an unused name is found or until there is no room left in the modified name
    // to accommodate additional digits.
    while(nameExists(usedNames, newName)) {
      if(maxSubLength <= 0) {
        throw ErrorFactory2.create("CacheSqlModified",
            "The column [{0}] could not be trimmed to the max column size without " +
            "conflicting with other columns", new Object[] {oldCompleteName});
      }
      
      // Each pass drops one more character, which frees room for one more digit in the counter.
      maxSubLength--;
      newName = oldName.substring(0, maxSubLength);
      // The counter runs only while its digits fit in the freed space, so the result never exceeds
      // maxLength - 1 characters.
      for(int i = 0; (nameLimit - maxSubLength) >= ("" + i).length(); i++) {
        if(!nameExists(usedNames, newName + i)) {
          newName = newName + i;
          return newName;
        }
      }
    }
    
    return newName;
  }


  /*
   * Returns true if the name already exists in the names array list.
   */
  private static boolean nameExists(ArrayList<String> names, String newName) {
    for(int i = 0; i < names.size(); i++) {
      // Comparison uses StringUtil.namesEqual rather than equals, so it follows that method's
      // matching rules.
      if(StringUtil.namesEqual(newName, names.get(i))) {
        return true;
      }
    }
    
    return false;
  }
  
}
