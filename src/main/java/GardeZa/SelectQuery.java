/*
 * Models a select query as a row source. It keeps the field list in transforms, a keyInfo
 * expression, the criteria filter, the result rows, the attributes list returned as sort keys with
 * its strict flag, and the table references. The first reference is the main table, also held in
 * fieldSpec and fieldSpecName. The join list is rebuilt from the main table through
 * SourceUtil.addJoins whenever that table is replaced. findFieldSpec resolves a name or alias
 * against the superclass, the references, their parents and the joins, in that order.
 */
package GardeZa;

public class SelectQuery extends AbstractRowSource
{
    private CloneableList<NamedEntity> transforms;
    private BaseExpression keyInfo;
    private BaseExpression criteria;
    private CloneableList<SourceSpec> subjects;
    private CloneableList<AbstractItem> attributes;
    private CloneableList<TableRef> references;
    private CloneableList<JoinRef> resolvedReferences;
    private boolean negated;
    private boolean strict;
    
    public SelectQuery(final SqlTranslator queryRuntime) {
        super(queryRuntime);
        // Each constructor first sets empty lists and false flags before any arguments are
        // applied.
        this.subjects = new CloneableList<SourceSpec>();
        this.attributes = new CloneableList<AbstractItem>();
        this.references = new CloneableList<TableRef>();
        this.resolvedReferences = new CloneableList<JoinRef>();
        this.negated = false;
        this.strict = false;
    }
    
    public SelectQuery(final SqlTranslator l, final int mode) {
        super(l);
        this.subjects = new CloneableList<SourceSpec>();
        this.attributes = new CloneableList<AbstractItem>();
        this.references = new CloneableList<TableRef>();
        this.resolvedReferences = new CloneableList<JoinRef>();
        this.negated = false;
        this.strict = false;
        // mode is inherited and only set by this constructor.
        this.mode = mode;
    }
    
    /**
     * references must hold at least one entry, since its first element becomes fieldSpec; the list
     * is kept as given.
     */
    public SelectQuery(final CloneableList<NamedEntity> transforms, final BaseExpression keyInfo, final BaseExpression criteria, final CloneableList<SourceSpec> subjects, final CloneableList<AbstractItem> attributes, final boolean strict, final CloneableList<TableRef> references, final CloneableList<CellReference> cellRefs, final boolean negated, final AbstractItem limitExpr, final AbstractItem offsetExpr, final boolean distinct, final SqlTranslator l) {
        super(l);
        this.subjects = new CloneableList<SourceSpec>();
        this.attributes = new CloneableList<AbstractItem>();
        this.references = new CloneableList<TableRef>();
        this.resolvedReferences = new CloneableList<JoinRef>();
        this.negated = false;
        this.strict = false;
        this.transforms = transforms;
        this.keyInfo = keyInfo;
        this.criteria = criteria;
        this.subjects = subjects;
        this.attributes = attributes;
        this.strict = strict;
        this.references = references;
        this.typeList = cellRefs;
        this.fieldSpec = references.get(0);
        this.negated = negated;
        this.limitExpr = limitExpr;
        this.offsetExpr = offsetExpr;
        this.distinct = distinct;
        // Joins are derived from the main table once its value is known.
        SourceUtil.addJoins(this.resolvedReferences, this.fieldSpec);
    }
    
    /**
     * Takes a single main table and starts a new references list holding only it.
     */
    public SelectQuery(final CloneableList<NamedEntity> transforms, final BaseExpression keyInfo, final BaseExpression criteria, final CloneableList<SourceSpec> subjects, final CloneableList<AbstractItem> attributes, final boolean strict, final TableRef fieldSpec, final CloneableList<CellReference> cellRefs, final boolean negated, final AbstractItem limitExpr, final AbstractItem offsetExpr, final boolean distinct, final SqlTranslator l) {
        super(l);
        this.subjects = new CloneableList<SourceSpec>();
        this.attributes = new CloneableList<AbstractItem>();
        this.references = new CloneableList<TableRef>();
        this.resolvedReferences = new CloneableList<JoinRef>();
        this.negated = false;
        this.strict = false;
        this.transforms = transforms;
        this.keyInfo = keyInfo;
        this.criteria = criteria;
        this.subjects = subjects;
        this.attributes = attributes;
        this.strict = strict;
        this.fieldSpec = fieldSpec;
        this.references.add(this.fieldSpec);
        this.typeList = cellRefs;
        this.negated = negated;
        this.limitExpr = limitExpr;
        this.offsetExpr = offsetExpr;
        this.distinct = distinct;
        SourceUtil.addJoins(this.resolvedReferences, this.fieldSpec);
    }
    
    @Override
    public void visit(final ExpressionVisitor visitor) throws Exception {
        // The query itself is visited first, then each field, each reference, keyInfo and
        // criteria; the last two are skipped when null.
        visitor.visit(this);
        for (final NamedEntity expressionNode : this.transforms) {
            expressionNode.visit(visitor);
        }
        for (final TableRef expressionNode2 : this.references) {
            expressionNode2.visit(visitor);
        }
        if (this.keyInfo != null) {
            this.keyInfo.visit(visitor);
        }
        if (this.criteria != null) {
            this.criteria.visit(visitor);
        }
    }
    
    @Override
    public CloneableList<NamedEntity> getFieldList() {
        // A null field list comes back as a new empty list, so callers can iterate without a null
        // check; adding to that list does not change the query.
        return (this.transforms == null) ? new CloneableList<NamedEntity>() : this.transforms;
    }
    
    @Override
    public BaseExpression getFilter() {
        return this.criteria;
    }
    
    @Override
    public void setFilter(final BaseExpression criteria) {
        this.criteria = criteria;
    }
    
    @Override
    public boolean isEmptyResult() {
        // The negated flag is read here and written by setDeferred.
        return this.negated;
    }
    
    @Override
    public void setDeferred(final boolean negated) {
        this.negated = negated;
    }
    
    @Override
    public TableRef getFieldSpec() {
        // The first reference takes precedence over the fieldSpec field, which only answers when
        // references is null or empty.
        if (this.references != null && this.references.size() > 0) {
            return this.references.get(0);
        }
        return this.fieldSpec;
    }
    
    @Override
    public CloneableList<AbstractItem> getSortKeys() {
        return this.attributes;
    }
    
    @Override
    public boolean isStreaming() {
        return this.strict;
    }
    
    @Override
    public void setResultRows(final CloneableList<SourceSpec> subjects) {
        this.subjects = subjects;
    }
    
    @Override
    public CloneableList<SourceSpec> fetchRows() {
        return this.subjects;
    }
    
    @Override
    public TableRef findFieldSpec(final String str) {
        // Lookup order is the superclass result, then each reference by name or alias, then a
        // reference's parent by name or alias, stopping at the first hit; for example
        // findFieldSpec("o") returns a reference named "orders" with alias "o".
        TableRef fieldSpec = super.findFieldSpec(str);
        Label_0225: {
            if (null == fieldSpec && this.getReferences() != null) {
                for (final TableRef fieldSpec2 : this.getReferences()) {
                    if (StringUtil.namesMatch(str, fieldSpec2.getName()) || StringUtil.namesMatch(str, fieldSpec2.getAlias())) {
                        fieldSpec = fieldSpec2;
                        break Label_0225;
                    }
                    // A reference without a parent is skipped for the parent match.
                    if (fieldSpec2.getParent() == null) {
                        continue;
                    }
                    if (!StringUtil.namesMatch(str, fieldSpec2.getParent().getName()) && !StringUtil.namesMatch(str, fieldSpec2.getParent().getAlias())) {
                        continue;
                    }
                    fieldSpec = fieldSpec2.getParent();
                    break Label_0225;
                }
            }
        }
        // Joins are searched only when nothing matched so far, and because this loop does not
        // stop, the last join whose table matches is returned.
        if (null == fieldSpec && this.getJoinClauses() != null) {
            for (final JoinRef joinRef : this.getJoinClauses()) {
                if (joinRef.getTable() == null) {
                    continue;
                }
                if (!StringUtil.namesMatch(str, joinRef.getTable().getName()) && !StringUtil.namesMatch(str, joinRef.getTable().getAlias())) {
                    continue;
                }
                fieldSpec = joinRef.getTable();
            }
        }
        return fieldSpec;
    }
    
    /**
     * The name of the table that the given name or alias refers to; a name that matches no table
     * comes back as it is.
     */
    public String resolveTableName(final String name) {
        final TableRef fieldSpec = findFieldSpec(name);
        return (fieldSpec == null) ? name : fieldSpec.getName();
    }

    @Override
    public CloneableList<JoinRef> getJoinClauses() {
        return this.resolvedReferences;
    }
    
    public void addReference(final TableRef fieldSpec) {
        // Only appends; the joins are not rebuilt until resolveReferences or setReferences runs.
        this.references.add(fieldSpec);
    }
    
    @Override
    public void addFilter(final BaseExpression baseExpression) {
        if (this.criteria == null) {
            this.criteria = baseExpression;
        }
        else {
            // Filters are chained with And: adding b to a gives a And b, and adding c then gives
            // (a And b) And c.
            this.criteria = new LogicalExpression(this.criteria, LogicalOperator.And, baseExpression);
        }
    }
    
    public CloneableList<TableRef> getReferences() {
        return this.references;
    }

    /**
     * Works out the joins again from the references, after they may have been resolved.
     */
    public void resolveReferences() { setReferences(this.references); }
    
    public void setReferences(final CloneableList<TableRef> references) {
        this.references = references;
        // An empty list clears fieldSpec and fieldSpecName; either way the joins are cleared and
        // rebuilt from the new main table.
        if (this.references.size() > 0) {
            this.fieldSpec = this.references.get(0);
            this.fieldSpecName = ((this.fieldSpec != null) ? this.fieldSpec.getName() : null);
        }
        else {
            this.fieldSpec = null;
            this.fieldSpecName = null;
        }
        this.resolvedReferences.clear();
        SourceUtil.addJoins(this.resolvedReferences, this.fieldSpec);
    }
    
    @Override
    public void setFieldSpec(final TableRef fieldSpec) {
        // The new main table goes into slot 0, appended when the list is empty and replacing the
        // old first entry otherwise, so the other references stay in place.
        if (this.references.size() == 0) {
            this.references.add(fieldSpec);
        }
        else {
            this.references.set(0, fieldSpec);
        }
        this.fieldSpec = fieldSpec;
        this.fieldSpecName = ((fieldSpec != null) ? fieldSpec.getName() : null);
        this.resolvedReferences.clear();
        SourceUtil.addJoins(this.resolvedReferences, this.fieldSpec);
    }
    
    public BaseExpression getKeyInfo() {
        return this.keyInfo;
    }
    
    @Override
    public void setFields(final CloneableList<NamedEntity> transforms) {
        this.transforms = transforms;
    }
    
    public void setKeyInfo(final BaseExpression keyInfo) {
        this.keyInfo = keyInfo;
    }
    
    public void setAttributes(final CloneableList<AbstractItem> attributes, final boolean strict) {
        // The strict flag, reported by isStreaming, is always set together with the attributes
        // list.
        this.strict = strict;
        this.attributes = attributes;
    }
    
    @Override
    public Object clone() {
        // A new query without a translator is filled by copyFrom, which replaces each non-null
        // member with the result of its own clone().
        final SelectQuery selectQuery = new SelectQuery((SqlTranslator)null);
        selectQuery.copyFrom(this);
        return selectQuery;
    }
    
    @Override
    protected void copyFrom(final AbstractFieldNode expressionNode) {
        super.copyFrom(expressionNode);
        // The source must be a SelectQuery, or the cast throws ClassCastException.
        final SelectQuery selectQuery = (SelectQuery)expressionNode;
        this.transforms = ((selectQuery.transforms == null) ? null : ((CloneableList<NamedEntity>)selectQuery.transforms.clone()));
        this.keyInfo = ((selectQuery.keyInfo == null) ? null : ((BaseExpression)selectQuery.keyInfo.clone()));
        this.criteria = ((selectQuery.criteria == null) ? null : ((BaseExpression)selectQuery.criteria.clone()));
        this.subjects = ((selectQuery.subjects == null) ? null : ((CloneableList<SourceSpec>)selectQuery.subjects.clone()));
        this.attributes = ((selectQuery.attributes == null) ? null : ((CloneableList<AbstractItem>)selectQuery.attributes.clone()));
        this.references = ((selectQuery.references == null) ? null : ((CloneableList<TableRef>)selectQuery.references.clone()));
        // The join list is cloned as it stands rather than rebuilt from the references.
        this.resolvedReferences = ((selectQuery.resolvedReferences == null) ? null : ((CloneableList<JoinRef>)selectQuery.resolvedReferences.clone()));
        this.negated = selectQuery.negated;
        this.strict = selectQuery.strict;
    }
}
