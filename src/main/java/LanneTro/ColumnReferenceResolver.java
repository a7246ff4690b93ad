/*
 * Rewrites a parsed query's clause lists so that column references point at resolved select-list
 * items. At construction the select list is split into plain references (ColumnRef4 and
 * ReferenceNode) and function calls. rewriteList walks each clause list, rewriteExpression
 * resolves single expressions according to the current clause, and rewriteOrder does the same
 * inside ORDER BY entries. A list is rebuilt only when something in it changes; otherwise the
 * original list object is returned.
 */
package LanneTro;

import java.util.Iterator;

class ColumnReferenceResolver extends QueryRewriter
{
  private EntityResolver nameMatcher;
  private ConfigContext settings;
  /**
   * Select-list ColumnRef4 and ReferenceNode items, the candidates passed to resolveColumn and
   * expandColumns.
   */
  private ExpressionList<QualifiedObject> columnList;
  /**
   * Select-list function calls, whose aliases ORDER BY, GROUP BY and HAVING names are matched
   * against.
   */
  private ExpressionList<FunctionCall2> orderItems;
  private SqlStatement query3;

  public boolean resolve(SqlStatement statement) throws Exception { return rewrite(statement); }

  ColumnReferenceResolver(SqlStatement q, EntityResolver nameMatcher, ConfigContext settings)
  {
    this.nameMatcher = nameMatcher;
    this.settings = settings;
    query3 = q;
    collectColumns();
  }

  private void collectColumns() {
    columnList = new ExpressionList<QualifiedObject>();
    orderItems = new ExpressionList();
    for (QualifiedObject o : query3.getQuery().getColumns())
    {
      if ((o instanceof ColumnRef4))
        columnList.add(o);
      else if ((o instanceof FunctionCall2))
        orderItems.add((FunctionCall2)o);
      else if ((o instanceof ReferenceNode)) {
        columnList.add(o);
      }
    }
  }

  private boolean shouldResolve() {
    return !settings.isPassThrough();
  }

  private boolean matches(String tableName, FunctionCall2 col)
  {
    return nameMatcher.isAllowedName(tableName, col.getName());
  }

  protected QualifiedObject rewriteExpression(QualifiedObject expr)
    throws Exception
  {
    // In COLUMNS the expression is returned untouched in pass-through mode.
    if (clause == Clause.COLUMNS) {
      if (shouldResolve())
        expr = QueryNormalizer.resolveColumn(expr, columnList);
    } else if ((clause == Clause.ORDERBY) || (clause == Clause.GROUPBY) || (clause == Clause.HAVING)) {
      boolean foundInAlias = false;
      QualifiedObject alias = null;
      // Only a bare ColumnRef4 can name an alias; matching ignores case and the first match wins.
      // With a select-list function call aliased total, an ORDER BY reference named TOTAL becomes
      // that call itself.
      if ((expr instanceof ColumnRef4)) {
        for (Iterator iter = orderItems.iterator(); iter.hasNext(); ) {
          FunctionCall2 nextAlias = (FunctionCall2)iter.next();
          if ((nextAlias.hasAlias()) && (StringUtil.equalsIgnoreCase(nextAlias.getAlias(), expr.getName())))
          {
            foundInAlias = true;
            alias = nextAlias;
            break;
          }
        }
      }
      if (foundInAlias)
        expr = alias;
      else if (shouldResolve()) {
        expr = QueryNormalizer.resolveColumn(expr, columnList);
        // A resolved item carrying an alias is rebuilt by copyExpression from its parts, without
        // passing the alias to the constructor.
        if (expr.hasAlias()) expr = copyExpression(expr);
      }
    }
    return expr;
  }

  protected ColumnRef rewriteOrder(ColumnRef o)
    throws Exception
  {
    if ((clause == Clause.ORDERBY) && ((o.getExpression() instanceof QualifiedObject)))
    {
      QualifiedObject expr = (QualifiedObject)o.getExpression();
      QualifiedObject rewritten = rewriteExpression((QualifiedObject)o.getExpression());
      // Compared by identity: a new ColumnRef keeping direction, null ordering and collation is
      // built only when the expression object was replaced.
      if (expr != rewritten)
        o = new ColumnRef(rewritten, o.getDirection(), o.getNullOrdering(), o.getCollation());
    }
    return o;
  }

  protected <T> ExpressionList<T> rewriteList(ExpressionList<T> list)
    throws Exception
  {
    ExpressionList result = new ExpressionList();
    boolean isModified = false;
    for (Object o : list) {
      if ((o instanceof QualifiedObject)) {
        QualifiedObject rewritten = rewriteExpression((QualifiedObject)o);
        if (rewritten != o) isModified = true;
        String target = query.getTableName();
        if ((clause == Clause.COLUMNS) && ((rewritten instanceof FunctionCall2))) {
          // A function call the name matcher does not allow for the query's table is replaced by
          // whatever items expandColumns returns, possibly several or none.
          if (!matches(target, (FunctionCall2)rewritten)) {
            for (QualifiedObject item : QueryNormalizer.expandColumns(rewritten, columnList, nameMatcher, target)) {
              result.add(item);
            }
            isModified = true;
          } else {
            result.add(rewritten);
          }
        }
        else if ((clause == Clause.COLUMNS) && ((rewritten instanceof ValueHolder))) {
          result.add(rewritten);
        }
        else if ((!settings.includeReferences()) && (clause == Clause.COLUMNS) && ((rewritten instanceof ReferenceNode)))
        {
          // With references excluded, a select-list ReferenceNode is dropped instead of copied,
          // which still counts as a change.
          isModified = true;
        } else {
          result.add(rewritten);
        }
      }
      else if ((o instanceof ColumnRef)) {
        ColumnRef rewritten = rewriteOrder((ColumnRef)o);
        if (rewritten != o) {
          if (rewritten != null) result.add(rewritten);
          isModified = true;
        } else {
          result.add(o);
        }
      }
      else {
        result.add(o);
      }
    }
    if (isModified) {
      // Removals can leave the select list empty; one ReferenceNode named COLUMN0 bound to the
      // number 1 is then added so a column remains.
      if ((clause == Clause.COLUMNS) && (0 == result.size()))
        result.add(new ReferenceNode("COLUMN0", new ResourceBinding(DataType2.NUMBER, "1")));
      return (ExpressionList<T>)result;
    }
    return list;
  }

  private static QualifiedObject copyExpression(QualifiedObject e) {
    QualifiedObject exprCopy = e;
    if (e.hasAlias()) {
      if ((e instanceof ColumnRef4)) {
        ColumnRef4 n = (ColumnRef4)e;
        exprCopy = new ColumnRef4(n.getTable(), n.getName(), n.getBoundValue());
      } else if ((e instanceof ReferenceNode)) {
        ReferenceNode n = (ReferenceNode)e;
        exprCopy = new ReferenceNode((ResourceBinding)n.getSourceObject());
      }
    }
    return exprCopy;
  }
}
