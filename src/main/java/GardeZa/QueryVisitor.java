package GardeZa;

/**
 * Walks through the field tree query structure and makes changes.
 */
public abstract class QueryVisitor {
    public enum Clause {
        NONE, COLUMNS, TABLE, CRITERIA, GROUPBY, HAVING, ORDERBY
    }

    /**
     * Clause
     */
    protected Clause currentClause = Clause.NONE;

    /**
     * AbstractFieldNode
     */
    protected AbstractFieldNode currentNode;

    protected QueryVisitor() {
    }

    /**
     * Executes the method on ParsedStatement.
     *
     * @param  p  ParsedStatement
     *
     * @exception  Exception
     */
    public boolean rewriteStatement(ParsedStatement p)
        throws Exception {
        AbstractFieldNode block = p.getBuffer();

        // Reports only whether something changed; the statement buffer is changed in place.
        return visitBlock(block);
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  t  QueryNode
     *
     * @return  QueryNode
     *
     * @exception  Exception
     */
    protected QueryNode rewriteQueryNode(QueryNode t)
        throws Exception {
        // Hook that changes nothing by default; subclasses return a different instance to replace
        // the node.
        return t;
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  e  NamedEntity
     *
     * @return  NamedEntity
     *
     * @exception  Exception
     */
    protected NamedEntity rewriteProjection(NamedEntity e)
        throws Exception {
        if (e instanceof FunctionSymbol) {
            FunctionSymbol ce = (FunctionSymbol) e;
            CloneableList args = ce.getArguments();
            CloneableList expr_list = new CloneableList();
            boolean changed = false;

            // For each argument.
            for (AbstractItem args_elements : (CloneableList<AbstractItem>) args) {
                AbstractItem newArg = rewriteExpression(args_elements);

                if (newArg != args_elements) {
                    changed = true;
                }

                expr_list.add(newArg);
            }

            if (changed) {
                // A new node is created only when an argument has changed.
                return new FunctionSymbol(ce.getPrimaryName(),
                    ce.getSecondaryName(), expr_list, ce.getReturnType());
            } else {
                return e;
            }
        } else {
            if (e.getOuter() != null) {
                // A new node is created only when the expression has changed.
                AbstractItem old_expression = e.getOuter();
                AbstractItem new_expression = rewriteExpression(old_expression);

                if (old_expression != new_expression) {
                    return new TypedFunctionItem(e.getPrimaryName(),
                        new_expression);
                } else {
                    return e;
                }
            } else {
                return e;
            }
        }
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  t  TableRef
     *
     * @return  TableRef
     *
     * @exception  Exception
     */
    protected TableRef rewriteTableRef(TableRef t)
        throws Exception {
        if (t == null) {
            return t;
        }

        if (t.hasNestedRef() && visitBlock(t.getNestedRef())) {
            // Nested blocks are rewritten in place; a change builds a new TableRef so that it is
            // reported.
            t = new TableRef(t.getCatalog(),
                    t.getSchema(), t.getName(), t.getAlias(),
                    t.getRowSource(), t.getParent(), t.getNestedRef(),
                    t.getOwner());
        }

        if (t.hasParent()) {
            TableRef newParent;
            TableRef oldParent = t.getParent();
            newParent = rewriteTableRef(oldParent);

            // A new node is created only when something has changed.
            if (oldParent != newParent) {
                t = new TableRef(t.getCatalog(),
                        t.getSchema(), t.getName(), t.getAlias(),
                        t.getRowSource(), newParent, t.getNestedRef(),
                        t.getOwner());
            }
        }

        if (t.hasRowSource()) {
            JoinRef newjr;
            JoinRef oldjr = t.getRowSource();
            newjr = rewriteJoinRef(oldjr);

            // A new node is created only when something has changed.
            if (oldjr != newjr) {
                // The second rebuild takes t.getParent() from the TableRef that may have just been
                // rebuilt, so both changes are kept.
                t = new TableRef(t.getCatalog(),
                        t.getSchema(), t.getName(), t.getAlias(), newjr,
                        t.getParent(), t.getNestedRef(), t.getOwner());
            }
        }

        return t;
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  j  JoinRef
     *
     * @return  JoinRef
     *
     * @exception  Exception
     */
    protected JoinRef rewriteJoinRef(JoinRef j)
        throws Exception {
        BaseExpression oldCond = j.getCondition();
        BaseExpression updCond = rewriteCondition(oldCond);
        TableRef oldRef = j.getTable();
        TableRef updRef = rewriteTableRef(oldRef);

        // A new node is created only when something has changed.
        if ((oldCond != updCond) || (oldRef != updRef)) {
            JoinRef retval = new JoinRef(j.getJoinType(),
                    updRef, updCond, j.getJoinOption(), j.getJoinAttribute());

            return retval;
        } else {
            return j;
        }
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  i  AbstractItem
     *
     * @return  AbstractItem
     *
     * @exception  Exception
     */
    protected AbstractItem rewriteExpression(AbstractItem i)
        throws Exception {
        // Order matters if a node is several of these types: NamedEntity comes first, then
        // BaseExpression, then BinaryExpression2.
        if (i instanceof NamedEntity) {
            return rewriteProjection((NamedEntity) i);
        } else if (i instanceof BaseExpression) {
            return rewriteCondition((BaseExpression) i);
        } else if (i instanceof BinaryExpression2) {
            BinaryExpression2 be = (BinaryExpression2) i;
            AbstractItem l = rewriteExpression(be.getLeft());
            AbstractItem r = rewriteExpression(be.getRight());

            // A new node is created only when something has changed.
            if ((l != be.getLeft()) || (r != be.getRight())) {
                return new BinaryExpression2(be.getOperator(), l, r);
            }
        }

        return i;
    }

    /**
     * Rewrites the field tree nodes for sort conditions.
     *
     * @param  s  SourceSpec
     *
     * @return  SourceSpec
     *
     * @exception  Exception
     */
    protected SourceSpec rewriteSortItem(SourceSpec s)
        throws Exception {
        if (null == s) {
            return s;
        }

        AbstractItem oldExpr = s.getSource();
        AbstractItem retval = rewriteExpression(oldExpr);

        if (oldExpr != retval) {
            return new SourceSpec(retval,
                    s.getType(), s.isSigned(), s.isDetached());
        } else {
            return s;
        }
    }

    /**
     * Rewrite the given field tree node.
     *
     * @param  i  BaseExpression
     *
     * @return  BaseExpression
     *
     * @exception  Exception
     */
    protected BaseExpression rewriteCondition(BaseExpression i)
        throws Exception {
        if (i instanceof LogicalExpression) {
            LogicalExpression bce = (LogicalExpression) i;
            AbstractItem l = rewriteExpression(bce.getLeft());
            AbstractItem r = rewriteExpression(bce.getRight());

            // Returning null from a rewrite deletes the operand, and the remaining side takes the
            // place of the whole logical expression; it must be a BaseExpression.
            if (l == null) {
                // The left expression was deleted.
                if (r instanceof BaseExpression) {
                    // Right expression only
                    return (BaseExpression) r;
                } else {
                    throw new Exception(MessageBundle3.getMessage(
                            "Deleting the left or right expression of SqlCondition is not supported."));
                }
            } else if (r == null) {
                // The right expression was deleted.
                if (l instanceof BaseExpression) {
                    // Left expression only
                    return (BaseExpression) l;
                } else {
                    throw new Exception(MessageBundle3.getMessage(
                            "Deleting the left or right expression of SqlCondition is not supported."));
                }
            }

            // A new node is created only when something has changed.
            if ((l != bce.getLeft()) || (r != bce.getRight())) {
                return new LogicalExpression(l, bce.getOperator(), r);
            }
        } else if (i instanceof NegatedCondition) {
            NegatedCondition nce = (NegatedCondition) i;

            AbstractItem operand = nce.getInner();
            AbstractItem rewritten = rewriteExpression(operand);
            if (rewritten == null) {
                // operand was deleted
                return null;
            }

            // A new node is created only when something has changed.
            if (rewritten != nce.getInner()) {
                return new NegatedCondition(rewritten);
            }
        } else if (i instanceof ReferenceNode) {
            ReferenceNode rn = (ReferenceNode) i;
            AbstractItem target = rn.getLeft();
            AbstractItem rwTarget = rewriteExpression(target);

            if (rwTarget == null) {
                throw new Exception(MessageBundle3.getMessage(
                        "Deleting the left or right expression of SqlCondition is not supported."));
            }

            // A new node is created only when something has changed.
            if ((rwTarget != rn.getLeft()) || (false)) {
                return new ReferenceNode(rwTarget,
                        rn.getTarget(), rn.isCyclic(), rn.getOperator());
            }
        } else if (i instanceof WrapperNode) {
            WrapperNode wn = (WrapperNode) i;
            boolean changed = visitBlock(wn.getInner());

            if (changed) {
                // The inner block was changed in place, so the wrapper is rebuilt around the same
                // object, which gives the caller a new identity to detect.
                return new WrapperNode(wn.getInner());
            }
        } else if (i instanceof ComparisonExpression) {
            ComparisonExpression nobce = (ComparisonExpression) i;
            AbstractItem l = rewriteExpression(nobce.getLeft());
            // A null right operand marks the form with one operand, and the escape is
            // passed on without being rewritten.
            if (nobce.getRight() == null) {
                if (l == null) {
                    throw new Exception(MessageBundle3.getMessage(
                            "Deleting the left or right expression of SqlCondition is not supported."));
                }

                if (l != nobce.getLeft()) {
                    return new ComparisonExpression(l,
                            nobce.getOperator(), nobce.getEscape(), null);
                }
            } else {
                AbstractItem m = rewriteExpression(nobce.getRight());
                AbstractItem r = rewriteExpression(nobce.getEscape());
                // Only the two operands may not be deleted; a null escape is
                // accepted.
                if (l == null || m == null) {
                    throw new Exception(MessageBundle3.getMessage(
                            "Deleting the left or right expression of SqlCondition is not supported."));
                }

                if (l != nobce.getLeft() || m != nobce.getRight() || r != nobce.getEscape()) {
                    return new ComparisonExpression(l, nobce.getOperator(), r, m);
                }
            }
        }

        return i;
    }

    /**
     * Rewrites the list of field tree nodes.
     *
     * @param  expr_list  CloneableList<T>
     *
     * @return  CloneableList<T>
     *
     * @exception  Exception
     */
    protected <T> CloneableList<T> rewriteList(CloneableList<T> expr_list)
        throws Exception {
        CloneableList<T> rw_list = new CloneableList();
        boolean changed = false;

        for (T expr : expr_list) {
            T newExpr = rewriteAny(expr);
            if (expr != newExpr) {
                changed = true;
            }

            // Null results are removed from the list, and a removal counts as a change.
            if (newExpr != null) {
                rw_list.add(newExpr);
            }
        }

        if (changed) {
            return rw_list;
        } else {
            // The original list is returned when nothing changed, which lets callers test for
            // changes by identity.
            return expr_list;
        }
    }

    private boolean rewriteQueryBody(AbstractRowSource s)
        throws Exception {
        boolean changed = false;

        if (s instanceof SelectQuery) {
            SelectQuery sr = (SelectQuery) s;

            if (rewriteBlock(sr)) {
                changed = true;
            }

            // currentClause is set before each part so that overrides can tell which clause they
            // are rewriting.
            currentClause = Clause.GROUPBY;

            CloneableList rwGroupBy = (CloneableList) rewriteList(sr.getSortKeys());

            if (rwGroupBy != sr.getSortKeys()) { // for efficiency
                sr.setAttributes(rwGroupBy, sr.isStreaming());
                changed = true;
            }

            currentClause = Clause.HAVING;

            BaseExpression rwHaving = rewriteCondition(sr.getKeyInfo());

            if (rwHaving != sr.getKeyInfo()) {
                sr.setKeyInfo(rwHaving);
                changed = true;
            }
        } else if (s instanceof ChainedFilter) {
            ChainedFilter chain = (ChainedFilter) s;
            AbstractRowSource first = chain.getFirst();
            AbstractRowSource second = chain.getSecond();
            // Both sides are always rewritten, even when the first one changed.
            boolean firstChanged = rewriteQueryBody(first);
            boolean secondChanged = rewriteQueryBody(second);

            changed = firstChanged || secondChanged;
        }

        // Result rows are rewritten for every row source, including chained filters.
        currentClause = Clause.ORDERBY;

        CloneableList rwExpressions = rewriteList(s.fetchRows());

        if (rwExpressions != s.fetchRows()) {
            s.setResultRows(rwExpressions);
            changed = true;
        }

        return changed;
    }

    /**
     * Rewrites the field tree nodes included in the node.
     *
     * @param  block  AbstractFieldNode
     *
     * @return  boolean
     *
     * @exception  Exception
     */
    private boolean rewriteBlock(AbstractFieldNode block)
        throws Exception {
        boolean changed = false;

        // Rewrite the selection columns.
        if (rewriteColumns(block)) {
            changed = true;
        }

        // Rewrite the table specifications.
        if (rewriteTables(block)) {
            changed = true;
        }

        // Rewrite the WHERE clause.
        if (rewriteCriteria(block)) {
            changed = true;
        }

        return changed;
    }

    private boolean rewriteBlockLists(AbstractFieldNode node)
        throws Exception {
        if (node instanceof CreateTableStatement) {
            // Create Table uses a column definition list.
            CreateTableStatement ct = (CreateTableStatement) node;
            CloneableList ex0 = ct.getColumnDefinitions();
            CloneableList newList = rewriteList(ex0);

            if (newList != ex0) {
                ct.setColumns(newList);

                return true;
            }
        } else if (node instanceof ExpressionBlock) {
            AlterSpec list = ((ExpressionBlock) node).getAlterSpec();
            CloneableList l1 = list.getColumns();
            CloneableList l2 = rewriteList(l1);

            if (l2 != l1) {
                list.setColumns(l2);

                return true;
            }
        }

        return false;
    }

    private boolean isListOwner(AbstractFieldNode node) {
        return (node instanceof CreateTableStatement) ||
        (node instanceof ExpressionBlock);
    }

    private boolean rewriteColumns(AbstractFieldNode b)
        throws Exception {
        boolean changed = false;

        currentClause = Clause.COLUMNS;

        CloneableList cl = rewriteList(b.getFieldList());
        if (cl != b.getFieldList()) {
            b.setFields(cl);
            changed = true;
        }

        return changed;
    }

    private boolean rewriteCriteria(AbstractFieldNode b)
        throws Exception {
        boolean changed = false;

        currentClause = Clause.CRITERIA;

        BaseExpression cond = rewriteCondition(b.getFilter());
        if (cond != b.getFilter()) {
            b.setFilter(cond);
            changed = true;
        }

        return changed;
    }

    private boolean rewriteTables(AbstractFieldNode b)
        throws Exception {
        boolean changed = false;

        currentClause = Clause.TABLE;

        if (b instanceof SelectQuery) {
            // Rewrite the table list.
            SelectQuery rb = (SelectQuery) b;
            CloneableList tables = rewriteList(rb.getReferences());

            if (tables != rb.getReferences()) {
                rb.setReferences(tables);
                changed = true;
            }
        } else if (b.getFieldSpec() != null) {
            // Rewrite the single table specification.
            TableRef s = rewriteTableRef(b.getFieldSpec());

            if (s != b.getFieldSpec()) {
                b.setFieldSpec(s);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Saves and restores currentClause and currentNode so that nested blocks do not leak their
     * state to the enclosing one.
     */
    private boolean visitBlock(AbstractFieldNode b)
        throws Exception {
        boolean changed = false;

        // Save the state.
        Clause save_clause = currentClause;
        AbstractFieldNode save_block = currentNode;
        currentNode = b;

        if (b instanceof AbstractRowSource) {
            changed = rewriteQueryBody((AbstractRowSource) b);
        } else {
            changed = rewriteBlock(b);
        }

        if (isListOwner(b)) {
            // This is combined with the earlier result, so changes made before are still
            // reported for list owners.
            changed |= rewriteBlockLists(b);
        }

        // Restore the state.
        currentClause = save_clause;
        currentNode = save_block;

        return changed;
    }

    private <T> T rewriteAny(T nodeObject)
        throws Exception {
        // The order of the checks matters: TableRef and NamedEntity are tested before the general
        // AbstractItem case.
        if (nodeObject instanceof NamedEntity) {
            // Rewrite the named entity.
            NamedEntity ce = (NamedEntity) nodeObject;
            NamedEntity nce = rewriteProjection(ce);

            return (T) nce;
        } else if (nodeObject instanceof TableRef) {
            // Rewrite the table reference.
            TableRef tr = (TableRef) nodeObject;
            TableRef ntr = rewriteTableRef(tr);

            return (T) ntr;
        } else if (nodeObject instanceof AbstractItem) {
            // Rewrite the normal expression.
            AbstractItem ex = (AbstractItem) nodeObject;
            AbstractItem nex = rewriteExpression(ex);

            return (T) nex;
        } else if (nodeObject instanceof SourceSpec) {
            // Rewrite the sort condition expression.
            SourceSpec si = (SourceSpec) nodeObject;
            SourceSpec nsi = rewriteSortItem(si);

            return (T) nsi;
        } else if (nodeObject instanceof QueryNode) {
            // Rewrite the query node.
            QueryNode t = (QueryNode) nodeObject;
            QueryNode nt = rewriteQueryNode(t);

            return (T) nt;
        } else {
            return nodeObject;
        }
    }
}
