package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Query normalizer API.
 */
public final class QueryNormalizer {
  /**
   * Names used for normalization operations.
   */
  private final static String CRITERIA_SUBQUERY =
    "normalizeCriteriaSubQuery";
  private final static String TABLE_EXPR_QUERY =
    "normalizeTableExprWithQuery";
  private final static String NESTED_QUERY_NAME =
    "normalizeNestedQueryTableName";
  private final static String IMPLICIT_JOIN =
    "normalizeImplicitJoin";
  private final static String NESTED_JOIN =
    "normalizeNestedJoin";
  private final static String NORMALIZE =
    "normalize";

  /**
   * Normalization error of the last call to {@link #normalize}.
   */
  private NormalizeException error;

  /**
   * Normalizes the given SQL statement and keeps the errors in the instance.
   *
   * @param options The normalization options.
   * @param stmt    The SQL statement that needs to be normalized.
   * @return The normalized SQL statement.
   */
  public Statement2 normalize(
    NormalizeOptions options, Statement2 stmt) {
    ArrayList<Exception> errors = new ArrayList<Exception>();
    // Normalize the statement.
    Statement2 result = applyAll(options, stmt, errors);
    // Check for errors.
    if (errors.size() > 0) {
      // error is set when something fails and cleared otherwise, so a successful later call does
      // not keep the error of an earlier failing one.
      error = new NormalizeException(NORMALIZE, errors);
    } else {
      error = null;
    }
    // Return the normalized statement.
    return result;
  }

  /**
   * Returns the normalization error or {@code null} if no error occurred.
   *
   * @return The normalization error or {@code null} if no error occurred.
   */
  public Exception getError() {
    return error;
  }

  /**
   * Normalizes the given SQL statement.
   *
   * @param options The normalization options.
   * @param stmt    The SQL statement that needs to be normalized.
   * @return The normalized SQL statement.
   * @throws Exception
   */
  public static Statement2 normalizeOrThrow(
    NormalizeOptions options, Statement2 stmt) throws Exception {
    // Normalize the statement.
    ArrayList<Exception> errors = new ArrayList<Exception>();
    Statement2 result = applyAll(options, stmt, errors);
    // Throw an exception if any error occurs.
    if (errors.size() > 0) {
      // Every error from every option is gathered before this single exception is thrown.
      throw new NormalizeException(NORMALIZE, errors);
    }
    // Return the normalized statement.
    return result;
  }

  /**
   * Normalizes the given SQL statement.
   *
   * @param options The normalization options.
   * @param stmt    The SQL statement to normalize.
   * @param errors  The normalization error container.
   * @return The normalized statement.
   */
  private static Statement2 applyAll(
    NormalizeOptions options, Statement2 stmt, List<Exception> errors) {
    Statement2 result = stmt;
    // Prepare the list of normalization options.
    ArrayList<ExpressionParser> options2 = collectOptions(options);
    // Only queries with fields and a table expression are normalized.
    boolean process = stmt instanceof AbstractRowSource && hasContent(stmt);
    // Apply the normalization options to the statement.
    if (process) {
      // The options run in list order, and each one sees the previous result. A failing option is
      // recorded and the loop goes on with the last good statement.
      for (int i = 0; i < options2.size(); i++) {
        try {
          // Content is checked before each option, because an earlier option may leave the
          // statement without fields or a table.
          if (hasContent(result)) {
            result = applyOption(options2.get(i), result);
          }
        } catch (Exception ex) {
          errors.add(ex);
        }
      }
    }
    // Return the updated statement.
    return result;
  }

  /**
   * Applies the given normalization option to the statement.
   *
   * @param option The normalization option to apply to the statement.
   * @param stmt   The SQL statement to normalize.
   * @return The normalized SQL statement.
   * @throws Exception
   */
  private static Statement2 applyOption(
    ExpressionParser option, Statement2 stmt) throws Exception {
    Statement2 result = stmt;
    if (ExpressionParser.ImplicitCrossJoin == option) {
      result = applyJoinType((AbstractRowSource) result, JoinType.CROSS);
    } else if (ExpressionParser.ImplicitNaturalJoin == option) {
      result = applyJoinType((AbstractRowSource) result, JoinType.NATURAL);
    } else if (ExpressionParser.ImplicitCommaJoin == option) {
      result = applyJoinType((AbstractRowSource) result, JoinType.COMMA);
    } else if (ExpressionParser.ImplicitInnerJoin == option) {
      result = applyJoinType((AbstractRowSource) result, JoinType.INNER);
    } else if (ExpressionParser.EquiInnerJoin == option) {
      result = mergeEquiJoins((AbstractRowSource) result);
    } else if (ExpressionParser.TableExprWithQuery == option &&
      hasSubQuery(stmt.getFieldSpec())) {
      result = normalizeTableQuery((AbstractRowSource) result);
    } else if (ExpressionParser.CriteriaInJoin == option) {
      result = convertCriteriaInJoin((AbstractRowSource) result);
    } else if (ExpressionParser.ResolveTableAlias == option) {
      result = resolveTableAliases((AbstractRowSource) result);
    } else if (ExpressionParser.CriteriaWithSubQuery == option) {
      result = applyJoinTypeWithFilter((AbstractRowSource) result, JoinType.INNER);
    } else if (ExpressionParser.CriteriaWithNot == option) {
      result = negateCriteria((AbstractRowSource) result);
    } else if (ExpressionParser.Criteria == option) {
      result = normalizeCriteria((AbstractRowSource) result);
    } else if (ExpressionParser.FixUniqueAlias == option) {
      result = resolveAliases((AbstractRowSource) result);
    } else if (ExpressionParser.OperationExpression == option) {
      result = rewriteSpecial((AbstractRowSource) result);
    } else if (ExpressionParser.AppendNestedQueryTableName == option) {
      result = appendNestedTable((AbstractRowSource) result);
    } else if (ExpressionParser.RightJoin == option) {
      result = convertRightJoin((AbstractRowSource) result);
    } else if (ExpressionParser.MinimizeCriteria == option) {
      result = minimizeCriteria((AbstractRowSource) result);
    } else if (ExpressionParser.ConstantColumn == option) {
      result = convertAggregates((AbstractRowSource) result);
    } else if (ExpressionParser.FormulaAlias == option) {
      // FormulaAlias first gives unique function calls their names as aliases, then names every
      // field that is still unnamed.
      result = normalizeSubQueries(assignUniqueAliases((AbstractRowSource) result));
    } else if (ExpressionParser.NestedJoin == option) {
      result = flattenNestedJoins((AbstractRowSource) result);
    } else if (ExpressionParser.Distinct == option) {
      result = normalizeDistinct((AbstractRowSource) result);
    } else if (ExpressionParser.Count_Distinct == option) {
      result = normalizeCountDistinct((AbstractRowSource) result);
    } else if (ExpressionParser.PredictTrue == option) {
      result = rebuildFilter((AbstractRowSource) result);
    } else if (ExpressionParser.SemiAntiJoin == option) {
      result = applyJoinTypeWithFilter((AbstractRowSource) result, JoinType.LEFT_SEMI);
    }
    // Return the statement.
    return result;
  }

  /**
   * Assigns a column name to each unnamed field of the query, or of both
   * parts of a set query.
   */
  private static Statement2 normalizeSubQueries(AbstractRowSource query)
    throws Exception {
    // Handle the query depending on how it is defined.
    if (query instanceof SelectQuery) {
      SelectQuery selectQuery = (SelectQuery) query;
      assignColumnNames(selectQuery.getFieldList());
    } else if (query instanceof ChainedFilter) {
      ChainedFilter setQuery = (ChainedFilter) query;
      normalizeSubQueries(setQuery.getFirst());
      normalizeSubQueries(setQuery.getSecond());
    }
    // Return the normalized query.
    return query;
  }

  /**
   * When an expression is not associated with a column name, a column
   * name is automatically generated.
   *
   * @param fieldList The list of expressions to process.
   */
  public static void assignColumnNames(
    CloneableList<NamedEntity> fieldList)
    throws Exception {
    NamedEntity field;
    // Process all fields in the expression list.
    int columnIndex = 0;
    for (int i = 0; i < fieldList.size(); i++) {
      field = fieldList.get(i);
      // Set the item name.
      if (field instanceof NamedSymbolExpression) {
        // Only unnamed fields get a name. The counter increases once per generated name, giving
        // Column0, Column1 and so on in field order.
        if (null == field.getAlternateName()) {
          String itemName = "Column" + columnIndex++;
          NamedSymbolExpression nse = (NamedSymbolExpression) field;
          fieldList.set(i, new NamedSymbolExpression(itemName,
            (CellReference) nse.getExpression()));
        }
      } else if (field instanceof ColumnIdentifier) {
        if (null == field.getAlternateName()) {
          String itemName = "Column" + columnIndex++;
          ColumnIdentifier nse = (ColumnIdentifier) field;
          fieldList.set(i, new ColumnIdentifier(itemName,
            (BinaryExpression2) nse.getSuperType()));
        }
      } else if (field instanceof IdentityItem &&
        null == field.getAlternateName()) {
        String itemName = "Column" + columnIndex++;
        IdentityItem nse = (IdentityItem) field;
        fieldList.set(i, new IdentityItem(itemName,
          (WrapperNode) nse.getOperand()));
      }
    }
  }

  public static void normalize(CloneableList<NamedEntity> fieldList) throws Exception { assignColumnNames(fieldList); }

  public static NamedEntity normalize(NamedEntity item, CloneableList<NamedEntity> fields) throws Exception { return resolveProjection(item, fields); }

  public static CloneableList<NamedEntity> normalize(AbstractItem node, CloneableList<NamedEntity> fields, FileStore filter, String tableName) throws Exception { return expandNodes(node, fields, filter, tableName); }

  /**
   * Appends a counter to the alternate name of a column or function call
   * when other fields of the same table use the same alternate name.
   */
  private static void disambiguateNames(
    CloneableList<NamedEntity> fieldList,
    TableRef tableExpr) throws Exception {
    if (fieldList == null) {
      return;
    }
    NamedEntity item1;
    String name;
    int uniqueNameCount;
    // The list is scanned backward so a renamed item at position i does not change the count for
    // items before it, which still compare against their original names.
    for (int i = fieldList.size() - 1; i >= 0; i--) {
      item1 = fieldList.get(i);
      // Only columns and function calls are processed.
      if (!(item1 instanceof TypedFunctionItem) ||
        item1 instanceof StarColumn) {
        if (!(item1 instanceof FunctionSymbol)) {
          continue;
        }
      }
      name = item1.getAlternateName();
      uniqueNameCount = 0;
      // Two fields clash when their alternate names are equal and they belong to the same table. A
      // field without a parent is taken to belong to tableExpr. The count is the number of other
      // clashing fields.
      if (null != name) {
        for (int k = 0; k < fieldList.size(); k++) {
          NamedEntity itemk = fieldList.get(k);
          // Ignore the expression that is the base.
          if (k == i) {
            continue;
          }
          // The two expressions must have an alternate name.
          if (null == itemk.getAlternateName()) {
            continue;
          }
          // The two alternate names must be the same.
          boolean sameName = false;
          if (name.equals(itemk.getAlternateName())) {
            // The context tables must be the same.
            if (null != itemk.getParent() &&
              null != item1.getParent()) {
              if (itemk.getParent().getAlias().equalsIgnoreCase(
                item1.getParent().getAlias())) {
                sameName = true;
              }
            } else if (null != itemk.getParent()) {
              if (itemk.getParent().getAlias().equalsIgnoreCase(
                tableExpr.getAlias())) {
                sameName = true;
              }
            } else if (null != item1.getParent()) {
              if (item1.getParent().getAlias().equalsIgnoreCase(
                tableExpr.getAlias())) {
                sameName = true;
              }
            } else {
              sameName = true;
            }
          }
          if (sameName) {
            uniqueNameCount++;
          }
        }
      }
      if (uniqueNameCount > 0) {
        // The item is not unique and its name needs to be readjusted.
        String alternateName = name + uniqueNameCount;
        if (item1 instanceof TypedFunctionItem) {
          item1 = new TypedFunctionItem(item1.getParent(),
            item1.getPrimaryName(),
            alternateName, item1.getOuter());
        } else if (item1 instanceof FunctionSymbol) {
          item1 = new FunctionSymbol(item1.getPrimaryName(),
            alternateName, ((FunctionSymbol) item1).getArguments(),
            ((FunctionSymbol) item1).getReturnType());
        }
        // Update the field list.
        fieldList.set(i, item1);
      }
    }
  }

  /**
   * This method expands a node by resolving identifiers in existing
   * fields.
   *
   * @param node      The node to expand.
   * @param fields    The query projections.
   * @param filter    The filter to match a column reference.
   * @param tableName The table name.
   * @return The expanded projections.
   */
  public static CloneableList<NamedEntity> expandNodes(
    AbstractItem node, CloneableList<NamedEntity> fields,
    FileStore filter, String tableName) throws Exception {
    CloneableList<NamedEntity> result =
      new CloneableList<NamedEntity>();
    // Process the node content based on its type.
    if (node instanceof FunctionSymbol) {
      FunctionSymbol fc = (FunctionSymbol) node;
      // Do not expand a function matching the table name specified.
      if (!filter.isSameName(tableName, fc.getPrimaryName())) {
        // Process the function arguments.
        for (AbstractItem arg : fc.getArguments()) {
          if (arg instanceof TypedFunctionItem) {
            result.add(resolveProjection((NamedEntity) arg, fields));
          } else if (arg instanceof NamedSymbolExpression) {
            result.add((NamedEntity) arg);
          } else if (arg instanceof ColumnIdentifier ||
            arg instanceof FunctionSymbol) {
            for (NamedEntity cref : expandNodes((NamedEntity) arg, fields, filter,
              tableName)) {
              result.add(resolveProjection(cref, fields));
            }
          } else if (arg instanceof BinaryExpression2) {
            ColumnIdentifier fc2 = new ColumnIdentifier(null,
              (BinaryExpression2) arg);
            for (NamedEntity cref : expandNodes(fc2, fields, filter,
              tableName)) {
              result.add(resolveProjection(cref, fields));
            }
          } else {
            for (NamedEntity cref : expandNodes(arg, fields, filter,
              tableName)) {
              result.add(resolveProjection(cref, fields));
            }
          }
        }
      } else {
        result.add(fc);
      }
    } else if (node instanceof ColumnIdentifier) {
      BinaryExpression2 fargs
        = (BinaryExpression2) ((ColumnIdentifier) node).getSuperType();
      // The left side is added as expanded, while the right side is also resolved against the
      // projections.
      if (fargs.getLeft() instanceof NamedEntity) {
        // Process the left side.
        for (NamedEntity cref : expandNodes(
          (NamedEntity) fargs.getLeft(), fields,
          filter, tableName)) {
          result.add(cref);
        }
      }
      if (fargs.getRight() instanceof NamedEntity) {
        // Process the right side.
        for (NamedEntity cref : expandNodes(
          (NamedEntity) fargs.getRight(), fields,
          filter, tableName)) {
          result.add(resolveProjection(cref, fields));
        }
      }
    } else if (node instanceof TypedFunctionItem) {
      // Process the content of the column reference.
      result.add(resolveProjection((TypedFunctionItem) node, fields));
    } else if (node instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) node;
      // Process the content of the left and the right sides.
      for (NamedEntity cref : expandNodes(ce.getLeft(),
        fields, filter, tableName)) {
        result.add(resolveProjection(cref, fields));
      }
      for (NamedEntity cref : expandNodes(ce.getRight(),
        fields, filter, tableName)) {
        result.add(resolveProjection(cref, fields));
      }
    } else if (node instanceof LogicalExpression) {
      LogicalExpression bc = (LogicalExpression) node;
      // Process the content of the left and the right sides.
      for (NamedEntity cref : expandNodes(bc.getLeft(),
        fields, filter, tableName)) {
        result.add(resolveProjection(cref, fields));
      }
      for (NamedEntity cref : expandNodes(bc.getRight(),
        fields, filter, tableName)) {
        result.add(resolveProjection(cref, fields));
      }
    } else if (node instanceof NegatedCondition) {
      NegatedCondition bc = (NegatedCondition) node;
      for (NamedEntity cref : expandNodes(bc.getInner(),
        fields, filter, tableName)) {
        result.add(resolveProjection(cref, fields));
      }
    }
    return result;
  }

  /**
   * Collects the column references in the specified expression list.
   *
   * @param expr The expression list to collect column references from.
   * @return The collected column references.
   */
  public static CloneableList<NamedEntity> collectColumnRefs(
    CloneableList<NamedEntity> expr) {
    CloneableList<NamedEntity> result =
      new CloneableList<NamedEntity>();
    for (NamedEntity clause : expr) {
      if (clause instanceof TypedFunctionItem) {
        result.add(clause);
      }
    }
    // Return the column references.
    return result;
  }

  /**
   * Updates the content of the column reference using the projection
   * that matches it.
   *
   * @param item   The column expression to process.
   * @param fields The expression list defining the column projections.
   * @return The resolved expression.
   */
  public static NamedEntity resolveProjection(
    NamedEntity item, CloneableList<NamedEntity> fields) throws Exception {
    NamedEntity result = item;
    // Process the node content based on its type.
    if (item instanceof FunctionSymbol) {
      FunctionSymbol fc = (FunctionSymbol) item;
      boolean changed = false;
      CloneableList<AbstractItem> args = new CloneableList<AbstractItem>();
      // Process the function arguments.
      for (AbstractItem arg : fc.getArguments()) {
        if (arg instanceof NamedEntity) {
          NamedEntity resolved =
            resolveProjection((NamedEntity) arg, fields);
          args.add(resolved);
          if (resolved != arg) {
            changed = true;
          }
        } else if (arg instanceof BaseExpression) {
          BaseExpression resolved =
            rewriteCondWithProjections((BaseExpression) arg, fields);
          args.add(resolved);
          if (resolved != arg) {
            changed = true;
          }
        } else {
          args.add(arg);
        }
      }
      // If no argument changed, the original call is returned, so callers can detect a change by
      // identity.
      if (!changed) {
        return fc;
      }
      result = new FunctionSymbol(fc.getPrimaryName(),
        fc.getAlternateName(),
        args, fc.getReturnType());
    } else if (item instanceof ColumnIdentifier) {
      ColumnIdentifier fc = (ColumnIdentifier) item;
      BinaryExpression2 fargs
        = (BinaryExpression2) fc.getSuperType();
      AbstractItem left = fargs.getLeft();
      AbstractItem right = fargs.getRight();
      if (left instanceof NamedEntity) {
        left = resolveProjection((NamedEntity) left, fields);
      }
      if (right instanceof NamedEntity) {
        right = resolveProjection((NamedEntity) right, fields);
      }
      result = new ColumnIdentifier(fc.getAlternateName(),
        new BinaryExpression2(fargs.getOperator(), left, right));
    } else if (!(item instanceof StarColumn)) {
      if (item instanceof TypedFunctionItem) {
        TypedFunctionItem cref = (TypedFunctionItem) item;
        // An unaliased column is replaced by the first projection it matches. An aliased column
        // only loses its alias.
        if (!cref.hasDistinctNames()) {
          // Find the first projection matching this column reference.
          ColumnMatcher ci = new ColumnMatcher();
          NamedEntity nitem = null;
          for (NamedEntity fitem : fields) {
            if (ci.matches(cref, fitem)) {
              nitem = fitem;
              break;
            }
          }
          // A matched column keeps the caller's table qualifier when it has one. Otherwise it
          // takes the projection's table.
          if (nitem instanceof TypedFunctionItem) {
            if (null != cref.getParent()) {
              return new TypedFunctionItem(cref.getParent(),
                nitem.getPrimaryName());
            }
            return new TypedFunctionItem(nitem.getParent(),
              nitem.getPrimaryName());
          }
          // An aliased function projection is copied without its alias, so the reference evaluates
          // to the expression itself.
          if (nitem instanceof FunctionSymbol &&
            nitem.hasDistinctNames()) {
            return new FunctionSymbol(nitem.getPrimaryName(),
              ((FunctionSymbol) nitem).getArguments(),
              ((FunctionSymbol) nitem).getReturnType());
          }
          if (null != nitem) {
            result = nitem;
          }
          return result;
        }
        // Recreate the column reference without its alternate name.
        result = new TypedFunctionItem(cref.getParent(),
          cref.getPrimaryName());
      } else if (item instanceof NamedSymbolExpression ||
        item instanceof IdentityItem) {
        // Scalar and identity expressions are kept as they are.
      }
    }
    return result;
  }

  /**
   * Rebuilds the filter of the query through a criteria builder.
   *
   * @param query The query containing all predicates.
   * @return The rewritten query.
   * @throws Exception
   */
  private static AbstractRowSource rebuildFilter(AbstractRowSource query)
    throws Exception {
    AbstractRowSource result = query;
    BaseExpression filter = query.getFilter();
    if (null == filter) {
      return result;
    }
    CriteriaBuilder builder = new CriteriaBuilder();
    builder.visit(filter);
    // Assign the new filter to the query.
    result.setFilter((BaseExpression) builder.getResult());
    return result;
  }

  /**
   * Handles a DISTINCT query, wrapping it into an outer query when it
   * contains aggregate items.
   *
   * @param query The SQL statement to convert.
   * @return The converted statement.
   * @throws Exception
   */
  private static AbstractRowSource normalizeDistinct(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery selectQuery = (SelectQuery) query;
      // With aggregates, the query is split in two. The inner query computes the fields, and the
      // outer query selects the aggregates by alias and groups by every outer field.
      if (selectQuery.isDistinct() &&
        anyAggregate(selectQuery.getFieldList())) {
        // Rewrite the top query.
        CloneableList<NamedEntity> outerList =
          new CloneableList<NamedEntity>();
        CloneableList<NamedEntity> innerList =
          new CloneableList<NamedEntity>();
        for (NamedEntity node : selectQuery.getFieldList()) {
          if (node instanceof FunctionSymbol) {
            innerList.add(node);
            outerList.add(new TypedFunctionItem(node.getAlternateName()));
            continue;
          }
          innerList.add(node);
          outerList.add(node);
        }
        CloneableList<AbstractItem> groupList =
          new CloneableList<AbstractItem>();
        for (NamedEntity node : outerList) {
          groupList.add(node);
        }
        // Create the inner query.
        SelectQuery innerQuery = new SelectQuery(innerList,
          selectQuery.getKeyInfo(), selectQuery.getFilter(),
          selectQuery.fetchRows(), selectQuery.getSortKeys(),
          selectQuery.isStreaming(), selectQuery.getFieldSpec(),
          selectQuery.getTypes(), selectQuery.isEmptyResult(),
          selectQuery.getLimitExpr(), selectQuery.getOffsetExpr(),
          false, selectQuery.getOwner());
        // Wrap the inner query with a table expression.
        TableRef tableWrapper = new TableRef(innerQuery,
          selectQuery.getFieldSpec().getAlias());
        // Wrap the table expression with the top query.
        selectQuery.setFields(outerList);
        selectQuery.setAttributes(groupList, selectQuery.isStreaming());
        selectQuery.setFieldSpec(tableWrapper);
        // DISTINCT is cleared after the grouping is added, so the duplicate removal is done only
        // once.
        selectQuery.setDistinct(false);
        return selectQuery;
      }
      // Without aggregates, DISTINCT becomes grouping on every field. Aliased fields are grouped
      // by their alias.
      if (selectQuery.isDistinct()) {
        // Without aggregates, the selected fields are added to the sort
        // keys and the DISTINCT option is reset.
        CloneableList<AbstractItem> groupList =
          selectQuery.getSortKeys();
        for (NamedEntity node : selectQuery.getFieldList()) {
          if (node.hasDistinctNames()) {
            groupList.add(new TypedFunctionItem(node.getAlternateName()));
            continue;
          }
          groupList.add(node);
        }
        selectQuery.setDistinct(false);
        selectQuery.setAttributes(groupList, selectQuery.isStreaming());
      }
      // Process nested queries if any.
      TableRef tableWrapper = selectQuery.getFieldSpec();
      // The loop walks the base table and then each joined table, normalizing any nested query in
      // place. A parenthesized group is wrapped in a temporary star select just to visit it.
      while (true) {
        if (tableWrapper.hasNestedRef()) {
          normalizeDistinct(tableWrapper.getNestedRef());
        } else if (tableWrapper.hasParent()) {
          TableRef tableWrapper2 = tableWrapper.getParent();
          SelectQuery selectQuery2 = new SelectQuery(null);
          selectQuery2.setFieldSpec(tableWrapper2);
          CloneableList<NamedEntity> fields =
            new CloneableList<NamedEntity>();
          fields.add(new StarColumn());
          selectQuery2.setFields(fields);
          normalizeDistinct(selectQuery2);
        }
        // Process all join clauses if any.
        if (!tableWrapper.hasRowSource()) {
          return selectQuery;
        }
        tableWrapper = tableWrapper.getRowSource().getTable();
      }
    }
    return query;
  }

  /**
   * Converts COUNT(DISTINCT(X)) into COUNT_DISTINCT(X).
   *
   * @param query The SQL statement to convert.
   * @return The converted statement.
   * @throws Exception
   */
  private static AbstractRowSource normalizeCountDistinct(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery selectQuery = (SelectQuery) query;
      if (anyAggregate(selectQuery.getFieldList())) {
        // Scan the field list.
        for (int i = 0; i <
          selectQuery.getFieldList().size(); i++) {
          NamedEntity field =
            selectQuery.getFieldList().get(i);
          // The field must be a COUNT function.
          if (field instanceof FunctionSymbol &&
            StringUtil2.sameName("COUNT", field.getPrimaryName())) {
            FunctionSymbol fnItem = (FunctionSymbol) field;
            // COUNT is expected to have at least one argument, because get(0) throws on an empty
            // list.
            AbstractItem fnArg = fnItem.getArguments().get(0);
            if (fnArg instanceof FunctionSymbol) {
              FunctionSymbol fnGroup = (FunctionSymbol) fnArg;
              if (StringUtil2.sameName("DISTINCT",
                fnGroup.getPrimaryName())) {
                // Create the new COUNT_DISTINCT(X) and update the field list.
                FunctionSymbol countDistinct = new FunctionSymbol(
                  "COUNT_DISTINCT",
                  fnItem.getAlternateName(), fnGroup.getArguments());
                selectQuery.getFieldList().set(i, countDistinct);
              }
            }
          }
        }
      }
      // Process nested queries if any.
      TableRef tableWrapper = selectQuery.getFieldSpec();
      while (true) {
        if (tableWrapper.hasNestedRef()) {
          normalizeCountDistinct(tableWrapper.getNestedRef());
        } else if (tableWrapper.hasParent()) {
          TableRef tableWrapper2 = tableWrapper.getParent();
          SelectQuery selectQuery2 = new SelectQuery(null);
          selectQuery2.setFieldSpec(tableWrapper2);
          CloneableList<NamedEntity> fields =
            new CloneableList<NamedEntity>();
          fields.add(new StarColumn());
          selectQuery2.setFields(fields);
          normalizeCountDistinct(selectQuery2);
        }
        // Process all join clauses if any.
        if (!tableWrapper.hasRowSource()) {
          return selectQuery;
        }
        tableWrapper = tableWrapper.getRowSource().getTable();
      }
    }
    return query;
  }

  /**
   * Makes the alternate names of the fields unique.
   *
   * @param query The SQL query to normalize.
   * @return The normalized SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource resolveAliases(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery selectQuery = (SelectQuery) query;
      CloneableList<NamedEntity> fieldList =
        selectQuery.getFieldList();
      selectQuery.getKeyInfo();
      selectQuery.getFilter();
      selectQuery.fetchRows();
      selectQuery.getSortKeys();
      selectQuery.getReferences();
      selectQuery.getTypes();
      selectQuery.isEmptyResult();
      selectQuery.getLimitExpr();
      selectQuery.getOffsetExpr();
      // Update the list of fields, as the identifiers can be ambiguous.
      disambiguateNames(fieldList, selectQuery.getFieldSpec());
      selectQuery.setFields(fieldList);
      return selectQuery;
    }
    return query;
  }

  /**
   * Uses the function name as alias of each function call that has no
   * alias and whose name is used only once in the projection.
   *
   * @param query The SQL query containing the function calls.
   * @return The normalized statement.
   * @throws Exception
   */
  private static AbstractRowSource assignUniqueAliases(AbstractRowSource query)
    throws Exception {
    CloneableList<NamedEntity> fields =
      query.getFieldList();
    // Collect the function calls.
    ArrayList<FunctionSymbol> fn =
      new ArrayList<FunctionSymbol>();
    for (int i = 0; i < fields.size(); i++) {
      NamedEntity node = fields.get(i);
      if (node instanceof FunctionSymbol) {
        fn.add((FunctionSymbol) node);
      }
    }
    // Update the function call aliases.
    for (int i = 0; i < fields.size(); i++) {
      NamedEntity node = fields.get(i);
      if (!(node instanceof FunctionSymbol)) {
        continue;
      }
      FunctionSymbol fnItem = (FunctionSymbol) node;
      if (fnItem.hasDistinctNames()) {
        continue;
      }
      // Count the number of function calls with the same name.
      int count = 0;
      for (int k = 0; k < fn.size(); k++) {
        if (StringUtil2.sameName(fn.get(k).getPrimaryName(),
          fnItem.getPrimaryName())) {
          count++;
        }
      }
      // The function name becomes the alias only if the function appears once in the projection.
      // Names are compared with sameName, so two calls of the same name stay unaliased.
      if (1 == count) {
        fields.set(i, new FunctionSymbol(
          fnItem.getPrimaryName(),
          fnItem.getPrimaryName(),
          fnItem.getArguments(),
          fnItem.getReturnType()));
      }
    }
    return query;
  }

  /**
   * Rewrites the operation expressions of the query.
   *
   * @param query The SQL query to convert.
   * @return The normalized SQL query.
   * @throws Exception
   */
  private static AbstractRowSource rewriteSpecial(AbstractRowSource query)
    throws Exception {
    SpecialNodeRewriter ec =
      new SpecialNodeRewriter();
    SqlText uc = new SqlText(query);
    ec.rewriteStatement(uc);
    return uc.getRowSource();
  }

  /**
   * Appends the child table expression with the given join type and
   * condition at the end of the join chain of the table expression.
   *
   * @param tableExpr The table expression to update.
   * @param joinType  The type of the join clause.
   * @return The updated table expression.
   */
  private static TableRef attachJoin(
    TableRef tableExpr,
    TableRef childExpr, JoinType joinType, BaseExpression joinClause)
    throws Exception {
    TableRef result;
    // The new join is attached to the end of the existing chain. Every link on the path is copied,
    // so the input chain is not changed.
    if (null != tableExpr.getRowSource()) {
      JoinRef jc = tableExpr.getRowSource();
      TableRef child = attachJoin(jc.getTable(),
        childExpr, joinType, joinClause);
      JoinRef jcx = new JoinRef(
        jc.getJoinType(), child, jc.getCondition(), jc.getJoinOption(),
        jc.getFlags());
      result = new TableRef(
        tableExpr.getCatalog(),
        tableExpr.getSchema(),
        tableExpr.getName(),
        tableExpr.getAlias(),
        jcx,
        tableExpr.getParent(),
        tableExpr.getNestedRef(),
        tableExpr.getOwner());
    } else {
      JoinRef jc = new JoinRef(
        joinType, childExpr, joinClause);
      result = new TableRef(
        tableExpr.getCatalog(),
        tableExpr.getSchema(),
        tableExpr.getName(),
        tableExpr.getAlias(),
        jc,
        tableExpr.getParent(),
        tableExpr.getNestedRef(),
        tableExpr.getOwner());
    }
    return result;
  }

  /**
   * Extracts from the filter the join conditions of each pair of
   * consecutive table expressions. The result has n-1 entries, where n is
   * the number of table expressions.
   *
   * @param filter     The complete filter to process.
   * @param tableExprs The table expressions involved in this join.
   * @return The join conditions.
   */
  private static ComparisonExpression[] buildJoinConds(
    BaseExpression[] filter,
    CloneableList<TableRef> tableExprs) {
    // For n tables there are n-1 joins. Index k holds the condition between tables k and k+1, so
    // three tables give two entries: [t0-t1, t1-t2]. If tableExprs is empty, the size is -1 and
    // the array allocation throws.
    ComparisonExpression[] joins = new ComparisonExpression[
      tableExprs.size() - 1];
    int i = 0;
    while (i + 1 < tableExprs.size()) {
      int index = i;
      TableRef leftTable = tableExprs.get(i);
      i++;
      // The same one-element filter array is shared by every pair, so each extracted condition is
      // no longer there for the pairs that follow.
      joins[index] = extractJoinCond(filter, leftTable,
        tableExprs.get(i));
    }
    return joins;
  }

  /**
   * Extracts a join condition for the two tables from the filter. The
   * condition found is removed from the filter and returned to the caller.
   *
   * @param filter      The predicate condition to process.
   * @param first_table The left table expression of the join clause.
   * @param last_table  The right table expression of the join clause.
   * @return The condition.
   */
  private static ComparisonExpression extractJoinCond(
    BaseExpression[] filter,
    TableRef first_table, TableRef last_table) {
    ComparisonExpression result = null;
    boolean check = false;
    BaseExpression cntrExpr = filter[0];
    if (cntrExpr instanceof LogicalExpression) {
      LogicalExpression ce2 = (LogicalExpression) cntrExpr;
      if (ce2.getOperator() == LogicalOperator.And) {
        AbstractItem left = ce2.getLeft();
        AbstractItem right = ce2.getRight();
        if (left instanceof BaseExpression) {
          check = QueryUtil.pairMatches(
            (BaseExpression) left,
            first_table, last_table);
        }
        // The left conjunct links the two tables, so the search goes into it. Whatever is left of
        // it is ANDed back with the right side, so no other predicate is lost from the filter.
        if (check) {
          // filter is a one-element array so the recursive call can hand back the remaining
          // predicate. A null entry means the whole conjunct was used up as the join condition.
          filter[0] = (BaseExpression) left;
          ComparisonExpression found =
            extractJoinCond(filter, first_table, last_table);
          if (null != filter[0]) {
            filter[0] = new LogicalExpression(
              filter[0], LogicalOperator.And,
              right);
          } else {
            filter[0] = (BaseExpression) right;
          }
          return found;
        }
        if (right instanceof BaseExpression) {
          check = QueryUtil.pairMatches(
            (BaseExpression) right,
            first_table, last_table);
        }
        if (check) {
          filter[0] = (BaseExpression) right;
          ComparisonExpression found =
            extractJoinCond(filter, first_table, last_table);
          if (null != filter[0]) {
            filter[0] = new LogicalExpression(
              left, LogicalOperator.And, filter[0]);
          } else {
            filter[0] = (BaseExpression) left;
          }
          return found;
        }
        // No conjunct links the two tables, so the original AND node goes back into the filter
        // unchanged and the method returns null.
        filter[0] = cntrExpr;
      }
    } else if (cntrExpr instanceof ComparisonExpression &&
      QueryUtil.matchesJoinCondition(
        (ComparisonExpression) cntrExpr,
        first_table, last_table)) {
      result = (ComparisonExpression) cntrExpr;
      // The whole filter was one comparison and it became the join condition. A null entry tells
      // the caller that nothing is left of the filter.
      filter[0] = null;
    }
    return result;
  }

  /**
   * Moves the join conditions of INNER joins into the filter.
   *
   * @param query The SQL statement to convert.
   * @return The converted statement.
   * @throws Exception
   */
  private static AbstractRowSource convertCriteriaInJoin(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      CloneableList<NamedEntity> projections =
        queryExpr.getFieldList();
      BaseExpression keyInfo = queryExpr.getKeyInfo();
      BaseExpression filter = queryExpr.getFilter();
      CloneableList<SourceSpec> orderItems =
        queryExpr.fetchRows();
      CloneableList<AbstractItem> sortKeys =
        queryExpr.getSortKeys();
      TableRef tableExpr =
        queryExpr.getFieldSpec();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      CloneableList<JoinRef> joinList =
        queryExpr.getJoinClauses();
      // Check that all joins are INNER joins.
      boolean hasInners = true;
      if (null != joinList) {
        for (JoinRef jc : joinList) {
          if (JoinType.INNER != jc.getJoinType()) {
            hasInners = false;
            break;
          }
        }
      }
      // Skip the conversion when a join is not an INNER join.
      if (!hasInners) {
        return query;
      }
      // Complex join chains are left as they are, even when every join is INNER.
      if (!QueryUtil.isJoinSimple(tableExpr.getRowSource())) {
        return query;
      }
      // Move the join conditions into the filter.
      TableRef[] tableExprList = new TableRef[]{tableExpr};
      BaseExpression[] filterList = new BaseExpression[]{filter};
      pushJoinConds(tableExprList, filterList);
      // Resolve the expressions with the alias of the table expression.
      TableRef tableAlias =
        new TableRef(tableExpr.getAlias());
      CloneableList<TableRef> rewriteProjections =
        new CloneableList<TableRef>();
      rewriteProjections.add(tableAlias);
      resolveProjections(rewriteProjections, projections);
      CloneableList<SourceSpec> orderItems2 = resolveOrderItems(orderItems,
        rewriteProjections);
      CloneableList<AbstractItem> sortKeys2 = resolveNodes(sortKeys,
        rewriteProjections);
      // The key info is rewritten against the same alias as the filter, but join conditions are
      // not moved into it.
      BaseExpression filter1 =
        rewriteCriteria(rewriteProjections, keyInfo);
      // filterList[0] now holds the original filter ANDed with any join comparisons pulled out by
      // pushJoinConds.
      BaseExpression filter2 =
        rewriteCriteria(rewriteProjections, filterList[0]);
      // Set the node properties.
      queryExpr.setFields(projections);
      queryExpr.setKeyInfo(filter1);
      queryExpr.setFilter(filter2);
      queryExpr.setResultRows(orderItems2);
      queryExpr.setAttributes(sortKeys2, queryExpr.isStreaming());
      queryExpr.setFieldSpec(tableExprList[0]);
      return queryExpr;
    }
    return query;
  }

  /**
   * Converts all RIGHT join into their equivalent LEFT join syntax.
   *
   * @param query The SQL statement to convert.
   * @return The converted statement.
   * @throws Exception
   */
  private static AbstractRowSource convertRightJoin(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      queryExpr.getFieldList();
      queryExpr.getKeyInfo();
      queryExpr.getFilter();
      queryExpr.fetchRows();
      queryExpr.getSortKeys();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      CloneableList<TableRef>
        tableExprList = queryExpr.getReferences();
      // Process each table expression.
      boolean dirty = false;
      for (int i = 0; i < tableExprList.size(); i++) {
        TableRef tableExpr = tableExprList.get(i);
        if (hasRightJoin(tableExpr)) {
          dirty = true;
          tableExprList.set(i,
            rewriteRightJoin(flattenJoinChain(tableExpr)));
        }
      }
      if (dirty) {
        queryExpr.setReferences(tableExprList);
        return queryExpr;
      }
      return query;
    }
    return query;
  }

  /**
   * Flattens the nested join clauses of the table expressions.
   */
  private static AbstractRowSource flattenNestedJoins(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      queryExpr.getFieldList();
      queryExpr.getKeyInfo();
      queryExpr.getFilter();
      queryExpr.fetchRows();
      queryExpr.getSortKeys();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      CloneableList<TableRef>
        tableExprList = queryExpr.getReferences();
      // Process each table expression.
      boolean dirty = false;
      TableRef tableExpr;
      for (int i = 0; i < tableExprList.size(); i++) {
        tableExpr = tableExprList.get(i);
        if (tableExpr.hasParent()) {
          TableRef flattened = flattenNestedRef(tableExpr);
          tableExprList.set(i, flattened);
          dirty = true;
          tableExpr = flattened;
        }
        if (QueryUtil.containsParentRef(tableExpr)) {
          if (QueryUtil.canMergeJoin(tableExpr)) {
            tableExprList.set(i,
              flattenNestedRef(tableExpr));
            dirty = true;
          } else {
            // Generate an error for an unsupported nested join clause.
            failUnsupported(NESTED_JOIN, query);
          }
        }
      }
      if (dirty) {
        queryExpr.setReferences(tableExprList);
        return queryExpr;
      }
      return query;
    }
    return query;
  }

  /**
   * Rebuilds the join chain of the table expression by attaching each
   * joined table one after the other to the base table.
   */
  private static TableRef flattenJoinChain(TableRef tableExpr)
    throws Exception {
    if (tableExpr != null && tableExpr.getRowSource() != null) {
      TableRef baseExpr;
      if (tableExpr.hasParent()) {
        baseExpr = tableExpr.getParent();
      } else if (tableExpr.hasNestedRef()) {
        baseExpr = new TableRef(tableExpr.getNestedRef(),
          tableExpr.getAlias());
      } else {
        baseExpr = new TableRef(tableExpr.getCatalog(),
          tableExpr.getSchema(),
          tableExpr.getName(),
          tableExpr.getAlias());
      }
      JoinRef joinClause = tableExpr.getRowSource();
      do {
        // Process the right side.
        TableRef table2 = joinClause.getTable();
        TableRef t = new TableRef(
          table2.getCatalog(), table2.getSchema(),
          table2.getName(), table2.getAlias(),
          null, table2.getParent(), table2.getNestedRef(),
          table2.getOwner());
        // A base that already has joins is wrapped as a group before the next link is attached, so
        // the links nest in their original order.
        if (baseExpr.hasRowSource()) {
          baseExpr = new TableRef(null, baseExpr);
        }
        baseExpr = attachJoin(baseExpr,
          t, joinClause.getJoinType(), joinClause.getCondition());
        // Go to the next chained table expression.
        joinClause = table2.getRowSource();
      } while (joinClause != null);
      return baseExpr;
    }
    return tableExpr;
  }

  /**
   * Rebuilds the table expression without nested join clauses, starting
   * with its parent table expression.
   */
  private static TableRef flattenNestedRef(
    TableRef tableExpr) throws Exception {
    TableRef baseExpr;
    if (tableExpr.hasParent()) {
      baseExpr = flattenNestedRef(tableExpr.getParent());
    } else {
      baseExpr = new TableRef(
        tableExpr.getCatalog(),
        tableExpr.getSchema(),
        tableExpr.getName(),
        tableExpr.getAlias(),
        null, null,
        tableExpr.getNestedRef(),
        tableExpr.getOwner());
    }
    // If the join cannot be flattened, only the first link is attached, as it is.
    if (QueryUtil.canMergeJoin(tableExpr)) {
      CloneableList<JoinRef> chain =
        new CloneableList<JoinRef>();
      if (tableExpr.hasRowSource()) {
        chain.add(tableExpr.getRowSource());
        SourceUtil.addJoins(
          chain, tableExpr.getRowSource().getTable());
      }
      for (int traverseIndex = 0; traverseIndex < chain.size();
           traverseIndex++) {
        JoinRef jc = chain.get(traverseIndex);
        // Use the innermost parent of the right side.
        TableRef table2;
        // A parenthesized right side is reduced to its innermost parent, and the intermediate
        // levels are dropped.
        for (table2 = jc.getTable(); table2.hasParent();
             table2 = table2.getParent()) {
        }
        baseExpr = attachJoin(baseExpr, new TableRef(
          table2.getCatalog(), table2.getSchema(),
          table2.getName(), table2.getAlias(),
          null, null, table2.getNestedRef(),
          table2.getOwner()),
          jc.getJoinType(), jc.getCondition());
      }
    } else {
      JoinRef jc = tableExpr.getRowSource();
      baseExpr = attachJoin(baseExpr,
        jc.getTable(), jc.getJoinType(), jc.getCondition());
    }
    return baseExpr;
  }

  /**
   * Rewrites the table expression so that a RIGHT JOIN becomes a LEFT JOIN
   * with swapped sides. Parent table expressions are processed first.
   */
  private static TableRef rewriteRightJoin(TableRef tableExpr)
    throws Exception {
    if (tableExpr != null && (tableExpr.hasRowSource() ||
      tableExpr.hasParent())) {
      TableRef result = tableExpr;
      if (result.hasParent()) {
        TableRef baseTable = result.getParent();
        TableRef baseTable2 = rewriteRightJoin(baseTable);
        // The reference is rebuilt only when the parent rewrite returned a new object.
        if (baseTable != baseTable2) {
          result = new TableRef(
            result.getCatalog(),
            result.getSchema(),
            result.getName(),
            result.getAlias(),
            result.getRowSource(),
            baseTable2,
            result.getNestedRef(),
            result.getOwner());
        }
      }
      if (result.getRowSource() != null) {
        JoinRef jc = result.getRowSource();
        // A RIGHT join is turned around: the joined table becomes the base, and the former base is
        // attached as a LEFT join with the same condition.
        if (JoinType.RIGHT == jc.getJoinType()) {
          TableRef jcTable1 = jc.getTable();
          if (jcTable1.hasParent()) {
            jcTable1 = rewriteRightJoin(jcTable1);
          }
          TableRef t;
          if (result.hasParent()) {
            TableRef leftTable = result.getParent();
            t = new TableRef(null, leftTable);
          } else if (result.hasNestedRef()) {
            t = new TableRef(result.getNestedRef(),
              result.getName(),
              result.getAlias());
          } else if (result.hasOwner()) {
            t = new TableRef(result.getOwner());
          } else {
            t = new TableRef(
              result.getCatalog(),
              result.getSchema(),
              result.getName(),
              result.getAlias(),
              null,
              result.getParent(),
              result.getNestedRef(),
              result.getOwner());
          }
          JoinRef jc2 = new JoinRef(
            JoinType.LEFT, t, jc.getCondition(),
            jc.getJoinOption(), jc.getFlags());
          result = new TableRef(
            jcTable1.getCatalog(), jcTable1.getSchema(),
            jcTable1.getName(), jcTable1.getAlias(),
            jc2, jcTable1.getParent(),
            jcTable1.getNestedRef(),
            jcTable1.getOwner());
        }
      }
      return result;
    }
    return tableExpr;
  }

  /**
   * Detects whether the table expression uses a RIGHT JOIN clause.
   */
  private static boolean hasRightJoin(TableRef tableExpr) {
    boolean result = false;
    if (tableExpr != null && tableExpr.hasRowSource()) {
      if (tableExpr.hasParent()) {
        result = hasRightJoin(tableExpr.getParent());
      }
      // Both the parent group and the join chain are searched, depth first.
      if (!result && tableExpr.hasRowSource()) {
        JoinRef jc = tableExpr.getRowSource();
        if (JoinType.RIGHT == jc.getJoinType()) {
          result = true;
        } else {
          result = hasRightJoin(jc.getTable());
        }
      }
    }
    return result;
  }

  /**
   * Resolves the column references of the join condition.
   *
   * @param joinClause The join clause to process.
   * @param left       The table references used for the resolution.
   * @return The updated join clause.
   * @throws Exception
   */
  private static JoinRef resolveJoinRef(
    JoinRef joinClause,
    CloneableList<TableRef> left)
    throws Exception {
    JoinRef result = joinClause;
    if (joinClause.getCondition() != null) {
      BaseExpression filter = rewriteCriteria(
        left, joinClause.getCondition());
      result = new JoinRef(joinClause.getJoinType(),
        joinClause.getTable(), filter,
        joinClause.getJoinOption(), joinClause.getFlags());
    }
    return result;
  }

  /**
   * Resolves the ORDER BY items without table reference.
   *
   * @param items  The ORDER BY items to process.
   * @param tables The context tables.
   * @return The converted ORDER BY items.
   * @throws Exception
   */
  private static CloneableList<SourceSpec> resolveOrderItems(
    CloneableList<SourceSpec> items,
    CloneableList<TableRef> tables)
    throws Exception {
    CloneableList<SourceSpec> result =
      new CloneableList<SourceSpec>();
    for (SourceSpec item : items) {
      if (item.getSource() instanceof NamedEntity) {
        NamedEntity node = (NamedEntity) item.getSource();
        if (null == node.getParent()) {
          node = rewriteProjection(tables, node);
          result.add(new SourceSpec(node, item.getType(),
            item.isSigned(),
            item.isDetached()));
          continue;
        }
        result.add(item);
        continue;
      }
      result.add(item);
    }
    return result;
  }

  /**
   * Resolves the nodes without table reference.
   *
   * @param items  The list of nodes to process.
   * @param tables The context tables.
   * @return The converted nodes.
   * @throws Exception
   */
  private static CloneableList<AbstractItem> resolveNodes(
    CloneableList<AbstractItem> items,
    CloneableList<TableRef> tables)
    throws Exception {
    CloneableList<AbstractItem> result =
      new CloneableList<AbstractItem>();
    for (AbstractItem item : items) {
      if (item instanceof NamedEntity) {
        NamedEntity node = (NamedEntity) item;
        if (null == node.getParent()) {
          result.add(rewriteProjection(tables, node));
          continue;
        }
        result.add(item);
        continue;
      }
      result.add(item);
    }
    return result;
  }

  /**
   * Moves the join conditions that are not local to their join into the
   * filter, and rebuilds the join chain.
   *
   * @param tableExprList The table expression list.
   * @param filterList    The filter condition to extend.
   */
  static private void pushJoinConds(
    TableRef[] tableExprList,
    BaseExpression[] filterList) throws Exception {
    TableRef firstTable = tableExprList[0];
    TableRef newTable = tableExprList[0];
    BaseExpression predicate = filterList[0];
    // The filter slot is cleared so it only gathers the moved comparisons. The original predicate
    // is ANDed back in front of them at the end.
    filterList[0] = null;
    TableRef leftTable = firstTable;
    Vector<TableRef> chain =
      new Vector<TableRef>();
    for (JoinRef joinClause = leftTable.getRowSource();
         joinClause != null;
         joinClause = leftTable.getRowSource()) {
      BaseExpression filter1 = joinClause.getCondition();
      // Join conditions that are not local to their join are split. The non-local comparisons move
      // into filterList[0] and the local part stays on the join.
      if (!QueryUtil.isColumnComparison(filter1)) {
        BaseExpression[] filterList2 = new BaseExpression[]{filter1};
        splitConds(filterList2, filterList);
        joinClause = new JoinRef(
          joinClause.getJoinType(), joinClause.getTable(),
          filterList2[0], joinClause.getJoinOption(),
          joinClause.getFlags());
      }
      chain.add(new TableRef(
        leftTable.getCatalog(),
        leftTable.getSchema(),
        leftTable.getName(),
        leftTable.getAlias(), joinClause,
        leftTable.getParent(),
        leftTable.getNestedRef(),
        leftTable.getOwner()));
      leftTable = joinClause.getTable();
    }
    if (chain.size() > 0) {
      newTable = chain.get(0);
      // Chain the table expressions from the end.
      for (int i = chain.size() - 1; i >= 1; i--) {
        TableRef tableExpr1 = chain.get(i);
        TableRef tableExpr0 = chain.get(i - 1);
        JoinRef jcd0 = tableExpr0.getRowSource();
        newTable = new TableRef(
          tableExpr0.getCatalog(),
          tableExpr0.getSchema(),
          tableExpr0.getName(),
          tableExpr0.getAlias(),
          new JoinRef(
            jcd0.getJoinType(), tableExpr1,
            jcd0.getCondition(), jcd0.getJoinOption(),
            jcd0.getFlags()),
          tableExpr0.getParent(),
          tableExpr0.getNestedRef(),
          tableExpr0.getOwner());
      }
    }
    tableExprList[0] = newTable;
    // The original predicate comes first: predicate AND moved. If nothing was moved, the filter is
    // the original predicate unchanged.
    if (null != predicate) {
      if (null != filterList[0]) {
        filterList[0] = new LogicalExpression(predicate,
          LogicalOperator.And, filterList[0]);
      } else {
        filterList[0] = predicate;
      }
    }
  }

  /**
   * Moves the comparisons of the first condition that are not local
   * into the second condition.
   *
   * @param filter    The condition to split.
   * @param join_cond The condition receiving the moved comparisons.
   * @throws Exception
   */
  private static void splitConds(
    BaseExpression[] filter, BaseExpression[] join_cond)
    throws Exception {
    BaseExpression writeClause = filter[0];
    BaseExpression resultClause = filter[0];
    BaseExpression writeDummy = join_cond[0];
    BaseExpression resultDummy = join_cond[0];
    if (writeClause instanceof LogicalExpression) {
      // Both operands of a BinaryCondition are cast to BaseExpression. A non-boolean operand
      // throws ClassCastException here.
      LogicalExpression be = (LogicalExpression) filter[0];
      BaseExpression left = (BaseExpression) be.getLeft();
      BaseExpression[] left2 = new BaseExpression[]{left};
      boolean dirtyLeft = false;
      boolean dirtyRight = false;
      if (!QueryUtil.isColumnComparison(left)) {
        splitConds(left2, join_cond);
        dirtyLeft = true;
      }
      BaseExpression right = (BaseExpression) be.getRight();
      BaseExpression[] right2 = new BaseExpression[]{right};
      if (!QueryUtil.isColumnComparison(right)) {
        splitConds(right2, join_cond);
        dirtyRight = true;
      }
      // Build the expression where the moved conditions were removed.
      if (dirtyLeft || dirtyRight) {
        // When both halves were moved entirely, the clause becomes null, which tells the caller to
        // drop it. Otherwise the remaining halves are joined again with the original operator.
        if (null != left2[0] && null != right2[0]) {
          resultClause =
            new LogicalExpression(left2[0],
              be.getOperator(), right2[0]);
          resultDummy = join_cond[0];
        } else if (null != left2[0]) {
          resultClause = left2[0];
          resultDummy = join_cond[0];
        } else if (null != right2[0]) {
          resultClause = right2[0];
          resultDummy = join_cond[0];
        } else {
          resultClause = null;
          resultDummy = join_cond[0];
        }
      }
    } else if (writeClause instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) writeClause;
      if (!QueryUtil.isColumnComparison(ce)) {
        resultClause = null;
        // Moved comparisons pile up as AND chains on the receiving condition, in the order they
        // are found: left subtree before right.
        if (null != resultDummy) {
          resultDummy = new LogicalExpression(
            writeDummy,
            LogicalOperator.And, ce);
        } else {
          resultDummy = ce;
        }
      }
    }
    filter[0] = resultClause;
    join_cond[0] = resultDummy;
  }

  /**
   * Converts an implicit join of the table list into a join chain of the
   * given type.
   *
   * @param query The SQL query to transform.
   * @return The updated SQL query.
   * @throws Exception
   */
  private static AbstractRowSource applyJoinType(
    AbstractRowSource query, JoinType joinType)
    throws Exception {
    if (QueryUtil.isMultiTableSelect(query)) {
      SelectQuery stmt = (SelectQuery) query;
      stmt.getFieldList();
      stmt.getKeyInfo();
      BaseExpression filter = stmt.getFilter();
      stmt.fetchRows();
      stmt.getSortKeys();
      CloneableList<TableRef> contextList = stmt.getReferences();
      stmt.getTypes();
      stmt.isEmptyResult();
      stmt.getLimitExpr();
      stmt.getOffsetExpr();
      // Normalize the nested queries.
      CloneableList<TableRef> tokens = stmt.getReferences();
      TableRef token;
      for (int i = 0; i < tokens.size(); i++) {
        token = tokens.get(i);
        // Nested queries are normalized before the outer chain is built. The rebuilt reference
        // drops the parent, which is passed as null.
        if (token.hasNestedRef()) {
          AbstractRowSource query2 = applyJoinType(
            token.getNestedRef(), joinType);
          tokens.set(i, new TableRef(
            token.getCatalog(), token.getSchema(),
            token.getName(), token.getAlias(),
            token.getRowSource(), null,
            query2, token.getOwner()));
        }
      }
      boolean isCross = false;
      if (joinType == JoinType.INNER) {
        isCross = QueryUtil.allPairsMatch(filter, contextList);
      }
      // An INNER join needs join conditions in the filter.
      if (!(joinType == JoinType.INNER && isCross ||
        joinType != JoinType.INNER)) {
        failUnsupported(IMPLICIT_JOIN, query);
      }
      // Extract the join conditions from the filter.
      ComparisonExpression[] join_cond = null;
      // isCross can only be true for INNER, so the other join types keep their full filter.
      if (isCross) {
        BaseExpression[] filterList = new BaseExpression[]{filter};
        join_cond = buildJoinConds(filterList, contextList);
        filter = filterList[0];
      }
      // Convert the table list into a join clause.
      token = stmt.getReferences()
        .get(stmt.getReferences().size() - 1);
      if (token.hasNestedRef()) {
        token = new TableRef(applyJoinType(
          token.getNestedRef(), joinType),
          token.getName(), token.getAlias());
      }
      // The chain is built from the last table back to the first. token always holds the right
      // side built so far, so [a, b, c] becomes a JOIN (b JOIN c), and join_cond[i - 1] is the
      // condition between tables i-1 and i.
      for (int i = contextList.size() - 1; i >= 1; i--) {
        TableRef leftClause = contextList.get(i - 1);
        if (leftClause.hasNestedRef()) {
          leftClause = new TableRef(applyJoinType(
            leftClause.getNestedRef(), joinType),
            leftClause.getName(), leftClause.getAlias());
        }
        boolean outer = joinType == JoinType.LEFT ||
          joinType == JoinType.RIGHT ||
          joinType == JoinType.FULL;
        // For LEFT, RIGHT and FULL joins, a right side that already has its own join is wrapped as
        // a parenthesized table expression. This keeps the outer join bound to the whole group and
        // not only to its first table.
        if (token.hasRowSource() && outer) {
          token = new TableRef(null, token);
        }
        token = attachJoin(
          leftClause, token, joinType,
          (join_cond == null) ? null : join_cond[i - 1]);
      }
      CloneableList<TableRef> newContextList =
        new CloneableList<TableRef>();
      newContextList.add(token);
      stmt.setReferences(newContextList);
      stmt.setFilter(filter);
      return stmt;
    }
    // A query without an implicit join can still host one inside the nested query of its table
    // expression, and only that nested query is rewritten.
    if (query instanceof SelectQuery &&
      hasSubQuery(query.getFieldSpec())) {
      TableRef tableExpr =
        ((SelectQuery) query).getFieldSpec();
      if (tableExpr.hasNestedRef()) {
        AbstractRowSource query2 = applyJoinType(
          tableExpr.getNestedRef(), joinType);
        // Update the table expression hosting the nested query.
        tableExpr = new TableRef(
          null, null,
          tableExpr.getName(),
          tableExpr.getAlias(),
          tableExpr.getRowSource(),
          null,
          query2,
          null);
      }
      query.setFieldSpec(tableExpr);
      return query;
    }
    return query;
  }

  /**
   * Rebuilds a chain of INNER joins using the join conditions found in
   * the filter.
   *
   * @param query The SQL statement to transform.
   * @return The updated SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource mergeEquiJoins(AbstractRowSource query)
    throws Exception {
    if (!(query instanceof SelectQuery)) {
      return query;
    }
    // Check if there are only INNER joins.
    boolean equiJoins = true;
    CloneableList<JoinRef> joinClauses =
      query.getJoinClauses();
    // Create the list of tables.
    CloneableList<TableRef> tableRefs =
      new CloneableList<TableRef>();
    TableRef firstTable =
      query.getFieldSpec();
    // Each table is copied without its join and parent, so the chain is rebuilt from flat single
    // tables.
    tableRefs.add(new TableRef(
      firstTable.getCatalog(),
      firstTable.getSchema(),
      firstTable.getName(),
      firstTable.getAlias(),
      null, null,
      firstTable.getNestedRef(),
      firstTable.getOwner()));
    // getJoinClauses must not return null here, because the loop does not check for it.
    for (JoinRef clause : joinClauses) {
      // A join that is not INNER, or a joined table with a parent (a parenthesized group), stops
      // the merge, and the query comes back unchanged.
      if (clause.getJoinType() != JoinType.INNER ||
        clause.getTable().hasParent()) {
        equiJoins = false;
        break;
      }
      TableRef t = clause.getTable();
      tableRefs.add(new TableRef(
        t.getCatalog(),
        t.getSchema(),
        t.getName(),
        t.getAlias(),
        null, null,
        t.getNestedRef(),
        t.getOwner()));
    }
    if (!equiJoins) {
      return query;
    }
    // The rebuild only happens when the filter covers every table. Otherwise the joins are not
    // touched.
    boolean isCross = QueryUtil.allPairsMatch(query.getFilter(), tableRefs);
    if (!isCross) {
      return query;
    }
    SelectQuery queryExpr = (SelectQuery) query;
    queryExpr.getFieldList();
    queryExpr.getKeyInfo();
    BaseExpression filter = queryExpr.getFilter();
    queryExpr.fetchRows();
    queryExpr.getSortKeys();
    queryExpr.getTypes();
    queryExpr.isEmptyResult();
    queryExpr.getLimitExpr();
    queryExpr.getOffsetExpr();
    // Extract the join conditions from the filter.
    ComparisonExpression[] join_cond = null;
    // isCross is always true here because of the check above.
    if (isCross) {
      BaseExpression[] filterList = new BaseExpression[]{filter};
      join_cond = buildJoinConds(filterList, tableRefs);
      filter = filterList[0];
    }
    // Convert the table refs into a join clause.
    TableRef token =
      tableRefs.get(tableRefs.size() - 1);
    if (token.hasNestedRef()) {
      token = new TableRef(applyJoinType(
        token.getNestedRef(), JoinType.INNER),
        token.getName(), token.getAlias());
    }
    // The chain is rebuilt right to left, the same way as in applyJoinType, with condition i-1
    // linking tables i-1 and i.
    for (int i = tableRefs.size() - 1; i >= 1; i--) {
      TableRef leftClause =
        tableRefs.get(i - 1);
      if (leftClause.hasNestedRef()) {
        leftClause = new TableRef(applyJoinType(
          leftClause.getNestedRef(), JoinType.INNER),
          leftClause.getName(), leftClause.getAlias());
      }
      token = attachJoin(
        leftClause, token, JoinType.INNER,
        (join_cond == null) ? null : join_cond[i - 1]);
    }
    queryExpr.setFieldSpec(token);
    queryExpr.setFilter(filter);
    return queryExpr;
  }

  /**
   * Resolves the table references of the query, including nested queries.
   *
   * @param query The SQL query to transform.
   * @return The updated SQL query.
   * @throws Exception
   */
  private static AbstractRowSource resolveTableAliases(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      CloneableList<NamedEntity> projections =
        queryExpr.getFieldList();
      BaseExpression filter1 = queryExpr.getKeyInfo();
      BaseExpression filter2 = queryExpr.getFilter();
      CloneableList<SourceSpec> orderList =
        queryExpr.fetchRows();
      CloneableList<AbstractItem> groupList =
        queryExpr.getSortKeys();
      CloneableList<TableRef> contextList =
        queryExpr.getReferences();
      CloneableList<TableRef> tables =
        QueryUtil.collectSourceTables(query);
      CloneableList<NamedEntity> projectionList2 =
        rewriteAllProjections(projections, tables);
      BaseExpression filter12 = rewriteCondWithTables(filter2, tables);
      BaseExpression whereFilter12 = rewriteCondWithTables(filter1, tables);
      CloneableList<AbstractItem> nested2 =
        rewriteAllNodes(groupList, tables);
      CloneableList<SourceSpec> orderList2 =
        rewriteOrderItems(orderList, tables);
      // Process all nested queries, including the table expressions.
      for (int i = 0; i < contextList.size(); i++) {
        TableRef tableExpr = contextList.get(i);
        if (tableExpr.hasNestedRef()) {
          resolveTableAliases(tableExpr.getNestedRef());
        }
        contextList.set(i, rewriteTableRef(tableExpr, tables));
      }
      // Set the node properties.
      query.setFields(projectionList2);
      query.setFilter(filter12);
      ((SelectQuery) query).setKeyInfo(whereFilter12);
      ((SelectQuery) query).setReferences(contextList);
      ((SelectQuery) query).setAttributes(nested2, query.isStreaming());
      query.setResultRows(orderList2);
      return query;
    }
    return query;
  }

  /**
   * Removes the NOT operators of the filter by negating the criteria.
   *
   * @param query The SQL statement to transform.
   * @return The updated SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource negateCriteria(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      queryExpr.getFieldList();
      queryExpr.getKeyInfo();
      BaseExpression filter2 = queryExpr.getFilter();
      queryExpr.fetchRows();
      queryExpr.getSortKeys();
      queryExpr.getReferences();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      queryExpr.setFilter(simplifyNot(filter2));
      return queryExpr;
    }
    return query;
  }

  /**
   * Puts the column first in comparisons between a literal and a column.
   *
   * @param query The SQL statement to transform.
   * @return The updated SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource normalizeCriteria(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      queryExpr.getFieldList();
      queryExpr.getKeyInfo();
      BaseExpression filter2 = queryExpr.getFilter();
      queryExpr.fetchRows();
      queryExpr.getSortKeys();
      queryExpr.getReferences();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      query.setFilter(convertComparisons(filter2));
      return query;
    }
    return query;
  }

  /**
   * Simplifies the filter conditions by removing constant parts.
   *
   * @param query The SQL statement to transform.
   * @return The updated SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource minimizeCriteria(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      queryExpr.getFieldList();
      BaseExpression filter1 = queryExpr.getKeyInfo();
      BaseExpression filter2 = queryExpr.getFilter();
      queryExpr.fetchRows();
      queryExpr.getSortKeys();
      queryExpr.getReferences();
      queryExpr.getTypes();
      queryExpr.isEmptyResult();
      queryExpr.getLimitExpr();
      queryExpr.getOffsetExpr();
      boolean n1 = false;
      BaseExpression filter12 = (BaseExpression)
        minimizeNode(filter2);
      if (filter12 != filter2) {
        n1 = true;
      }
      BaseExpression whereFilter12 = (BaseExpression)
        minimizeNode(filter1);
      // The rewritten filter and key info are stored together, so when either one changes both
      // setters run.
      if (whereFilter12 != filter2) {
        n1 = true;
      }
      if (n1) {
        queryExpr.setFilter(filter12);
        queryExpr.setKeyInfo(whereFilter12);
        return queryExpr;
      }
      return query;
    }
    return query;
  }

  /**
   * Minimizes a filter condition.
   *
   * @param node The node to minimize.
   * @return The minimized node, or {@code null} when nothing remains.
   * @throws Exception
   */
  private static AbstractItem minimizeNode(AbstractItem node) throws Exception {
    AbstractItem result = node;
    if (node instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) node;
      AbstractItem cl = be.getLeft();
      AbstractItem cr = be.getRight();
      if (LogicalOperator.And == be.getOperator()) {
        if (cl.isEmpty()) {
          // An empty node is a constant. Under AND, a true constant drops out and a false one
          // makes the whole AND a FALSE comparison, so no row matches.
          if (cl.getType().asBoolean(true)) {
            result = minimizeNode(cr);
          } else {
            result = new ComparisonExpression(null, CompareOperator.FALSE, null);
          }
        } else if (cr.isEmpty()) {
          if (cr.getType().asBoolean(true)) {
            result = minimizeNode(cl);
          } else {
            result = new ComparisonExpression(null, CompareOperator.FALSE, null);
          }
        } else {
          AbstractItem left2 = minimizeNode(cl);
          AbstractItem right3 = minimizeNode(cr);
          if (left2 != null && right3 != null) {
            result = new LogicalExpression(
              left2, LogicalOperator.And,
              right3);
          } else if (left2 != null) {
            result = left2;
          } else if (right3 != null) {
            result = right3;
          } else {
            result = null;
          }
        }
      } else if (LogicalOperator.Or == be.getOperator()) {
        if (cl.isEmpty()) {
          // Under OR, a true constant makes the whole condition null and a false one drops out in
          // favour of the other side.
          if (cl.getType().asBoolean(false)) {
            result = null;
          } else {
            result = minimizeNode(cr);
          }
        } else if (cr.isEmpty()) {
          if (cr.getType().asBoolean(false)) {
            result = null;
          } else {
            result = minimizeNode(cl);
          }
        } else {
          AbstractItem left2 = minimizeNode(cl);
          AbstractItem right3 = minimizeNode(cr);
          if (left2 != null && right3 != null) {
            result = new LogicalExpression(
              left2, LogicalOperator.Or,
              right3);
          } else {
            result = null;
          }
        }
      }
    } else if (node instanceof NegatedCondition) {
      AbstractItem cl2 = ((NegatedCondition) node).getInner();
      // NOT of a true constant becomes a FALSE comparison. NOT of a false constant returns null,
      // the same as an always-true result.
      if (cl2.isEmpty()) {
        if (cl2.getType().asBoolean(true)) {
          result =
            new ComparisonExpression(
              null, CompareOperator.FALSE,
              null);
        } else {
          result = null;
        }
      } else {
        AbstractItem rnw = minimizeNode(cl2);
        // The negation is rebuilt only when the inner node changed and did not vanish. A vanished
        // inner keeps the original NOT node.
        if (rnw != cl2 && rnw != null) {
          result = new NegatedCondition(rnw);
        }
      }
    } else if (node instanceof ComparisonExpression &&
      ((ComparisonExpression) node).isAlwaysTrue()) {
      // Comparisons that are always true are removed, with null standing for no condition.
      result = null;
    }
    return result;
  }

  /**
   * Rewrites comparisons between a literal and a column so that the
   * column comes first.
   *
   * @param filter A filter.
   * @return The updated predicate.
   * @throws Exception
   */
  private static BaseExpression convertComparisons(
    BaseExpression filter) throws Exception {
    BaseExpression result = filter;
    if (filter instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) filter;
      AbstractItem cl = be.getLeft();
      AbstractItem cr = be.getRight();
      if (cl instanceof BaseExpression) {
        cl = convertComparisons((BaseExpression) cl);
      }
      if (cr instanceof BaseExpression) {
        cr = convertComparisons((BaseExpression) cr);
      }
      // AND/OR nodes are always rebuilt, even when neither side changed.
      result = new LogicalExpression(cl, be.getOperator(), cr);
    } else if (filter instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) filter;
      // Only literal-first comparisons against a plain column are flipped. The operator is
      // mirrored, so 5 < c becomes c > 5. Other operators stay as they are.
      if ((ce.getRight() instanceof TypedFunctionItem)
        && (ce.getLeft() instanceof CellReference)) {
        switch (ce.getOperator()) {
          case EQUAL:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.EQUAL, ce.getLeft());
            break;
          case BIGGER_EQUAL:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.SMALLER_EQUAL,
                ce.getLeft());
            break;
          case BIGGER:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.SMALLER, ce.getLeft());
            break;
          case SMALLER_EQUAL:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.BIGGER_EQUAL,
                ce.getLeft());
            break;
          case SMALLER:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.BIGGER, ce.getLeft());
            break;
          case NOT_EQUAL:
            result =
              new ComparisonExpression(ce.getRight(),
                CompareOperator.NOT_EQUAL, ce.getLeft());
            break;
          default:
            break;
        }
      }
    }
    return result;
  }

  /**
   * Removes all NOT clauses whenever possible.
   *
   * @param filter A filter.
   * @return The updated predicate.
   * @throws Exception
   */
  private static BaseExpression simplifyNot(
    BaseExpression filter) throws Exception {
    BaseExpression result = filter;
    if (filter instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) filter;
      AbstractItem cl = be.getLeft();
      AbstractItem cr = be.getRight();
      if (cl instanceof BaseExpression) {
        cl = simplifyNot((BaseExpression) cl);
      }
      if (cr instanceof BaseExpression) {
        cr = simplifyNot((BaseExpression) cr);
      }
      result = new LogicalExpression(cl, be.getOperator(), cr);
    } else if (filter instanceof NegatedCondition) {
      result = pushNegation(
        (BaseExpression) ((NegatedCondition) filter).getInner());
    }
    return result;
  }

  /**
   * Returns the negation of the given criterion.
   *
   * @param filter A filter.
   * @return The negated predicate.
   * @throws Exception
   */
  private static BaseExpression pushNegation(
    BaseExpression filter) throws Exception {
    BaseExpression result = filter;
    // Key pairs, nested selects and LIKE, IN, FALSE and custom comparisons have no direct
    // opposite, so they stay wrapped in NOT.
    if (filter instanceof ReferenceNode) {
      result = new NegatedCondition(filter);
    } else if (filter instanceof WrapperNode) {
      result = new NegatedCondition(filter);
    } else if (filter instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) filter;
      AbstractItem cl = be.getLeft();
      AbstractItem cr = be.getRight();
      LogicalOperator newOp;
      if (be.getOperator() == LogicalOperator.And) {
        newOp = LogicalOperator.Or;
      } else {
        newOp = LogicalOperator.And;
      }
      // De Morgan: NOT(a AND b) becomes NOT a OR NOT b. The result is simplified again so the new
      // NOT nodes are pushed down as well.
      result = simplifyNot(
        new LogicalExpression(new NegatedCondition(cl),
          newOp, new NegatedCondition(cr)));
    } else if (filter instanceof NegatedCondition) {
      // A double negation cancels out. The inner part is simplified because it may still contain
      // NOTs.
      result = simplifyNot(
        (BaseExpression) ((NegatedCondition) filter).getInner());
    } else if (filter instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) filter;
      switch (ce.getOperator()) {
        // Each comparison is replaced by its complement, so NOT(a >= b) becomes a < b and NOT(a IS
        // b) becomes a IS NOT b.
        case EQUAL:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.NOT_EQUAL, ce.getRight());
          break;
        case BIGGER_EQUAL:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.SMALLER, ce.getRight());
          break;
        case BIGGER:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.SMALLER_EQUAL, ce.getRight());
          break;
        case SMALLER_EQUAL:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.BIGGER, ce.getRight());
          break;
        case SMALLER:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.BIGGER_EQUAL, ce.getRight());
          break;
        case NOT_EQUAL:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.EQUAL, ce.getRight());
          break;
        case IS_NOT:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.IS, ce.getRight());
          break;
        case IS:
          result = new ComparisonExpression(ce.getLeft(),
            CompareOperator.IS_NOT, ce.getRight());
          break;
        case FALSE:
        case LIKE:
        case IN:
        case CUSTOM:
          result = new NegatedCondition(filter);
          break;
        default:
          break;
      }
    }
    return result;
  }

  /**
   * Converts the criteria with sub queries of the filter into joins of
   * the given type.
   *
   * @param query    The SQL statement to convert.
   * @param joinType The join type to use.
   * @return The converted statement.
   * @throws Exception
   */
  private static AbstractRowSource applyJoinTypeWithFilter(
    AbstractRowSource query,
    JoinType joinType) throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr =
        (SelectQuery) query;
      CloneableList<NamedEntity> fields =
        queryExpr.getFieldList();
      BaseExpression filter1 = queryExpr.getFilter();
      TableRef tableExpr =
        queryExpr.getFieldSpec();
      CloneableList<TableRef> contextList =
        queryExpr.getReferences();
      TableRef[] cr1 =
        new TableRef[]{tableExpr};
      BaseExpression[] filterList = new BaseExpression[]{filter1};
      resolveSubQueryCriteria(
        fields,
        cr1,
        filterList, joinType);
      tableExpr = cr1[0];
      BaseExpression whereClause = filterList[0];
      // The remaining filter is only re-qualified when the rewrite changed it. This is checked by
      // identity against the query's current filter.
      if (whereClause != queryExpr.getFilter()) {
        // Resolve the remaining filter with the new table alias.
        CloneableList<TableRef> filterTables =
          new CloneableList<TableRef>();
        filterTables.add(new TableRef(tableExpr.getAlias()));
        whereClause = rewriteCriteria(filterTables, whereClause);
      }
      // Only the first table reference is replaced, so any other entries in the reference list
      // keep their old join chains.
      contextList.set(0, tableExpr);
      queryExpr.setReferences(contextList);
      queryExpr.setFilter(whereClause);
      return queryExpr;
    }
    return query;
  }

  /**
   * Collects the table expressions hosting nested queries.
   *
   * @param tableExpr  The table expression to process.
   * @param tableExprs The list receiving the table expressions.
   * @throws Exception
   */
  private static void collectTableRefs(
    TableRef tableExpr,
    CloneableList<TableRef> tableExprs) throws Exception {
    if (tableExpr == null) {
      return;
    }
    if (hasSubQuery(tableExpr)) {
      if (tableExpr.hasNestedRef()) {
        tableExprs.add(tableExpr);
      }
      if (tableExpr.hasRowSource()) {
        JoinRef jc = tableExpr.getRowSource();
        TableRef table2;
        // Nested-query tables along the join chain are collected, including those inside
        // parenthesized groups.
        do {
          table2 = jc.getTable();
          if (table2.hasNestedRef()) {
            tableExprs.add(table2);
          }
          if (table2.hasParent()) {
            collectTableRefs(table2.getParent(), tableExprs);
          }
          jc = table2.getRowSource();
        } while (table2.hasRowSource());
      }
    }
  }

  /**
   * Locates the table expression of a column expression.
   *
   * @param cr         The column expression.
   * @param tableExprs The list of available table references.
   * @return The table expression found, or {@code null}.
   * @throws Exception
   */
  private static TableRef findTableRef(
    NamedEntity cr,
    CloneableList<TableRef> tableExprs)
    throws Exception {
    TableRef tableExpr = null;
    String tableAlias = null;
    if (cr.getParent() != null) {
      tableAlias = cr.getParent().getAlias();
    }
    for (TableRef tableExpr2 : tableExprs) {
      boolean found = false;
      TableRef tableExpr3 = null;
      if (tableExpr2.hasNestedRef()) {
        // A subquery table matches by alias. An unqualified column matches it when the nested
        // query projects that column.
        if (StringUtil2.sameAlias(tableExpr2.getAlias(), tableAlias)) {
          found = true;
          tableExpr3 = tableExpr2;
        } else if (null == tableAlias && QueryUtil.findMatch(cr,
          tableExpr2.getNestedRef().getFieldList()) != null) {
          // The projection belongs to the nested query.
          found = true;
          tableExpr3 = tableExpr2;
        }
      } else if (StringUtil2.sameAlias(tableExpr2.getAlias(), tableAlias)) {
        found = true;
        tableExpr3 = tableExpr2;
      } else {
        // An unqualified column falls back to a plain table only when it is the only table in the
        // list.
        if (1 != tableExprs.size()) {
          continue;
        }
        // Use the table reference when it is the only one.
        found = true;
        tableExpr = tableExpr2;
      }
      if (!found) {
        continue;
      }
      if (null == tableExpr) {
        if (isPlainRef(tableExpr3)) {
          tableExpr = new TableRef(
            tableExpr3.getName(),
            tableExpr3.getAlias());
        } else if (tableExpr3.hasNestedRef()) {
          // A subquery table is cloned, so the resolved column does not share the table node.
          tableExpr = (TableRef) tableExpr3.clone();
        }
      }
      break;
    }
    return tableExpr;
  }

  /**
   * Resolves the column references of the query against the table
   * expressions hosting nested queries.
   *
   * @param query The SQL statement to process.
   * @return The updated SQL statement.
   * @throws Exception
   */
  private static AbstractRowSource appendNestedTable(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr = (SelectQuery) query;
      CloneableList<NamedEntity> fields =
        queryExpr.getFieldList();
      BaseExpression filter1 = queryExpr.getKeyInfo();
      BaseExpression filter2 = queryExpr.getFilter();
      CloneableList<SourceSpec> orderList =
        queryExpr.fetchRows();
      CloneableList<AbstractItem> groupList =
        queryExpr.getSortKeys();
      CloneableList<TableRef> contextList =
        queryExpr.getReferences();
      if (anySubQuery(contextList)) {
        TableRef baseTable =
          queryExpr.getFieldSpec();
        CloneableList<TableRef> columnList =
          new CloneableList<TableRef>();
        for (TableRef tableRef : contextList) {
          collectTableRefs(tableRef, columnList);
        }
        if (query.isEmptyQuery() && query.isSpecial()) {
          // Replace an unqualified star column by a star column per table.
          StarColumn star = null;
          for (int i = 0; i < fields.size(); i++) {
            NamedEntity field = fields.get(i);
            // Only the first unqualified star is replaced, by one qualified star per table, before
            // the projections are resolved.
            if (field instanceof StarColumn && null == field.getParent()) {
              star = (StarColumn) field;
              break;
            }
          }
          if (null != star) {
            fields.remove(star);
            for (TableRef t : QueryUtil.collectSourceTables(query)) {
              fields.add(new StarColumn(
                new TableRef(t.getAlias())));
            }
          }
        }
        resolveProjections(columnList, fields);
        // Rebuild the join chain of the base table expression.
        JoinRef jc = baseTable.getRowSource();
        TableRef baseTable2 = new TableRef(
          baseTable.getCatalog(),
          baseTable.getSchema(),
          baseTable.getName(),
          baseTable.getAlias(),
          null, baseTable.getParent(), baseTable.getNestedRef(),
          baseTable.getOwner());
        TableRef t2;
        // The base join chain is rebuilt link by link. Nested queries are normalized in place and
        // each join condition is resolved against the subquery tables.
        for (; null != jc; jc = t2.getRowSource()) {
          t2 = jc.getTable();
          if (t2.hasNestedRef()) {
            appendNestedTable(t2.getNestedRef());
          }
          BaseExpression filterq2 =
            rewriteCriteria(columnList, jc.getCondition());
          baseTable2 = attachJoin(baseTable2,
            new TableRef(t2.getCatalog(),
              t2.getSchema(),
              t2.getName(),
              t2.getAlias(), null, t2.getParent(),
              t2.getNestedRef(), t2.getOwner()),
            jc.getJoinType(), filterq2);
        }
        contextList.set(0, baseTable2);
        CloneableList<SourceSpec> orderList2 = resolveOrderItems(
          orderList, columnList);
        CloneableList<AbstractItem> groupList2 = resolveNodes(groupList,
          columnList);
        BaseExpression whereFilter12 = rewriteCriteria(columnList, filter1);
        BaseExpression filter12 = rewriteCriteria(columnList, filter2);
        queryExpr.setFields(fields);
        queryExpr.setKeyInfo(whereFilter12);
        queryExpr.setResultRows(orderList2);
        queryExpr.setAttributes(groupList2, queryExpr.isStreaming());
        queryExpr.setReferences(contextList);
        queryExpr.setFilter(filter12);
        return queryExpr;
      }
      return query;
    }
    return query;
  }

  /**
   * Converts the criteria with sub queries into join clauses of the
   * table expression.
   *
   * @param fields    The column projections to update.
   * @param tableExpr The table expression to extend.
   * @param filter    The filter condition to update.
   * @param joinType  The join type to use.
   * @throws Exception
   */
  private static void resolveSubQueryCriteria(
    CloneableList<NamedEntity> fields, TableRef[] tableExpr,
    BaseExpression[] filter, JoinType joinType)
    throws Exception {
    BaseExpression cr = filter[0];
    // Key pairs and comparisons take the else branch. Only comparisons whose right side is a
    // WrapperNode (a scalar subquery) are rewritten. Key pairs and other comparisons stay as
    // they are.
    if (!(cr instanceof ReferenceNode) &&
      !(cr instanceof ComparisonExpression)) {
      if (cr instanceof WrapperNode) {
        AbstractRowSource query = ((WrapperNode) cr).getInner();
        CloneableList<TableRef> richTable =
          new CloneableList<TableRef>();
        TableRef t = tableExpr[0];
        richTable.add(new TableRef(
          t.getName(), t.getAlias()));
        richTable.add(new TableRef(
          query.getFieldSpec().getName(),
          query.getFieldSpec().getAlias()));
        boolean fullQualified =
          QueryUtil.allPairsMatch(query.getFilter(), richTable);
        // The subquery is turned into a join only when it has no aggregates, no sort keys and a
        // plain table, and when its filter covers both tables. Anything else fails with
        // CRITERIA_SUBQUERY.
        boolean rw = !anyAggregate(query.getFieldList()) &&
          query.getSortKeys().size() == 0 &&
          isPlainRef(query.getFieldSpec()) &&
          fullQualified;
        if (!rw) {
          failUnsupported(CRITERIA_SUBQUERY, query);
        }
        tableExpr[0] = attachJoin(t,
          query.getFieldSpec(), joinType,
          query.getFilter());
        // A nested-select criterion is used up completely by the new join, so nothing is left of
        // it in the filter.
        filter[0] = null;
      } else if (cr instanceof LogicalExpression) {
        LogicalExpression be = (LogicalExpression) cr;
        AbstractItem left = be.getLeft();
        BaseExpression[] left2 =
          new BaseExpression[]{(BaseExpression) left};
        AbstractItem right = be.getRight();
        BaseExpression[] right2 =
          new BaseExpression[]{(BaseExpression) right};
        resolveSubQueryCriteria(fields,
          tableExpr, left2, joinType);
        resolveSubQueryCriteria(fields,
          tableExpr, right2, joinType);
        if (null != left2[0] && null != right2[0]) {
          filter[0] = new LogicalExpression(
            left2[0], be.getOperator(),
            right2[0]);
        } else if (null != left2[0]) {
          filter[0] = left2[0];
        } else if (null != right2[0]) {
          filter[0] = right2[0];
        } else {
          filter[0] = null;
        }
      }
    } else {
      TableRef table = tableExpr[0];
      ComparisonExpression ce = (ComparisonExpression) cr;
      if (ce.getRight() instanceof WrapperNode) {
        AbstractRowSource query =
          ((WrapperNode) ce.getRight()).getInner();
        boolean rw = !anyAggregate(query.getFieldList()) &&
          query.getSortKeys().size() == 0 &&
          isPlainRef(query.getFieldSpec());
        if (!rw) {
          failUnsupported(CRITERIA_SUBQUERY, query);
        }
        // Make the aliases of both tables different.
        String left_alias = table.getAlias();
        String right_alias = query.getFieldSpec().getAlias();
        // When the outer table and the subquery table share an alias, suffixes 1 and 2 are added
        // so the join condition can tell them apart. For example, t and t become t1 and t2.
        if (left_alias.equals(right_alias)) {
          left_alias = left_alias + "1";
          right_alias = right_alias + "2";
        }
        TableRef right_table = new TableRef(
          query.getFieldSpec().getCatalog(),
          query.getFieldSpec().getSchema(),
          query.getFieldSpec().getName(),
          right_alias);
        // The left table reuses the alias as its name here. Its real name is kept on the rebuilt
        // reference at 2474.
        TableRef left_table = new TableRef(
          table.getCatalog(),
          table.getSchema(),
          left_alias,
          left_alias);
        CloneableList<TableRef> richTable =
          new CloneableList<TableRef>();
        richTable.add(left_table);
        TableRef t2 = new TableRef(
          right_table.getCatalog(), table.getSchema(),
          right_alias, right_alias);
        CloneableList<TableRef> rightTable =
          new CloneableList<TableRef>();
        rightTable.add(t2);
        // Create the join condition.
        ComparisonExpression filter3 =
          new ComparisonExpression(
            rewriteProjection(richTable, (NamedEntity) ce.getLeft()),
            ce.getOperator(), ce.getEscape(),
            rewriteProjection(rightTable,
              query.getFieldList().get(0)));
        JoinRef jcd = new JoinRef(
          joinType, right_table,
          filter3);
        tableExpr[0] = new TableRef(
          table.getCatalog(),
          table.getSchema(),
          table.getName(),
          left_alias,
          jcd, table.getParent(),
          table.getNestedRef(),
          table.getOwner());
        // The subquery's own filter takes the place of the original criterion, with its columns
        // qualified by the renamed right alias.
        filter[0] = rewriteCriteria(rightTable,
          query.getFilter());
        resolveProjections(richTable, fields);
      }
    }
  }

  /**
   * Updates the field list by resolving all column names.
   *
   * @param tableExpr The table expressions used for the resolution.
   * @param fields    The projection list to resolve.
   * @throws Exception
   */
  private static void resolveProjections(
    CloneableList<TableRef> tableExpr,
    CloneableList<NamedEntity> fields) throws Exception {
    for (int i = 0; i < fields.size(); i++) {
      fields.set(i, rewriteProjection(tableExpr, fields.get(i)));
    }
  }

  /**
   * Resolves the column references without table reference of the
   * criteria.
   *
   * @param columnList The table expressions used for the resolution.
   * @param filter     The criteria to process.
   * @return The updated criteria.
   * @throws Exception
   */
  private static BaseExpression rewriteCriteria(
    CloneableList<TableRef> columnList,
    BaseExpression filter) throws Exception {
    BaseExpression result = filter;
    if (filter instanceof ReferenceNode) {
      ReferenceNode ke = (ReferenceNode) filter;
      NamedEntity oref = rewriteProjection(
        columnList, (NamedEntity) ke.getOperand());
      result = new ReferenceNode(oref,
        ke.getFirstValue(), ke.getSecondValue(), ke.getOperator());
    } else if (!(filter instanceof WrapperNode)) {
      if (filter instanceof NegatedCondition) {
        NegatedCondition ne = (NegatedCondition) filter;
        result = new NegatedCondition(rewriteCriteria(
          columnList, (BaseExpression) ne.getInner()));
      } else if (filter instanceof LogicalExpression) {
        LogicalExpression et = (LogicalExpression) filter;
        AbstractItem left = et.getLeft();
        AbstractItem right = et.getRight();
        if (left instanceof BaseExpression) {
          left = rewriteCriteria(
            columnList, (BaseExpression) left);
        }
        if (right instanceof BaseExpression) {
          right = rewriteCriteria(
            columnList, (BaseExpression) right);
        }
        result = new LogicalExpression(
          left, et.getOperator(), right);
      } else if (filter instanceof ComparisonExpression) {
        ComparisonExpression ce = (ComparisonExpression) filter;
        AbstractItem left = ce.getLeft();
        AbstractItem right = ce.getRight();
        if (left instanceof NamedEntity) {
          NamedEntity clause = (NamedEntity) left;
          // Only unqualified operands of comparisons are resolved, so existing qualifiers stay as
          // they are.
          if (clause.getParent() == null) {
            left = rewriteProjection(columnList, clause);
          }
        }
        if (right instanceof NamedEntity) {
          NamedEntity clause = (NamedEntity) right;
          if (clause.getParent() == null) {
            right = rewriteProjection(columnList, clause);
          }
        }
        result = new ComparisonExpression(left,
          ce.getOperator(), ce.getEscape(), right);
      }
    }
    return result;
  }

  /**
   * Resolves a column expression without table reference using the
   * given table expressions.
   *
   * @param columnList The table expressions used for the resolution.
   * @param cr         The column expression to rewrite.
   * @return The updated expression.
   * @throws Exception
   */
  private static NamedEntity rewriteProjection(
    CloneableList<TableRef> columnList,
    NamedEntity cr)
    throws Exception {
    NamedEntity result = cr;
    if (cr instanceof TypedFunctionItem) {
      if (null == cr.getParent()) {
        TableRef tableExpr =
          findTableRef(cr, columnList);
        if (null != tableExpr) {
          if (cr instanceof StarColumn) {
            result = new StarColumn(tableExpr);
          } else {
            TypedFunctionItem cname = (TypedFunctionItem) cr;
            result = cname.hasDistinctNames()
              ? new TypedFunctionItem(tableExpr,
              cname.getPrimaryName(),
              cname.getAlternateName())
              : new TypedFunctionItem(tableExpr,
              cname.getPrimaryName());
          }
        }
      }
    } else if (cr instanceof FunctionSymbol) {
      FunctionSymbol uc = (FunctionSymbol) cr;
      for (int i = 0; i < uc.getArguments().size(); i++) {
        AbstractItem expr = uc.getArguments().get(i);
        if (expr instanceof NamedEntity) {
          NamedEntity expr2 = rewriteProjection(
            columnList, (NamedEntity) expr);
          // Function arguments are replaced in place, so the original call node is changed.
          uc.getArguments().set(i, expr2);
        }
      }
    } else if (cr instanceof ColumnIdentifier) {
      ColumnIdentifier nc = (ColumnIdentifier) cr;
      BinaryExpression2 ao = (BinaryExpression2)
        nc.getSuperType();
      AbstractItem left = ao.getLeft();
      AbstractItem right = ao.getRight();
      if (left instanceof NamedEntity) {
        left = rewriteProjection(
          columnList, (NamedEntity) left);
      }
      if (right instanceof NamedEntity) {
        right = rewriteProjection(
          columnList, (NamedEntity) right);
      }
      result = new ColumnIdentifier(nc.getAlternateName(),
        new BinaryExpression2(ao.getOperator(), left, right));
    }
    return result;
  }

  /**
   * Returns true when the nested query can be merged with the top-level
   * query.
   *
   * @param baseQuery  The top level SQL query.
   * @param nestedExpr The nested query to merge.
   * @return The result of the check.
   */
  private static boolean canMerge(
    AbstractRowSource baseQuery, AbstractRowSource nestedExpr) {
    // A nested query can only be merged when it is a plain select and the base query has no
    // filter, or only a nested-select filter. At least one side must also have no joins. A limit
    // must not meet an aggregated, grouped or special base. The nested query must not be DISTINCT
    // and must read at most one table.
    boolean isQuery = nestedExpr instanceof SelectQuery;
    boolean whereIsEmpty = baseQuery.getFilter() == null ||
      baseQuery.getFilter() instanceof WrapperNode;
    boolean nestedWithoutJoins = !hasJoinClauses(nestedExpr);
    boolean baseWithoutJoins = !baseQuery.getFieldSpec().hasRowSource();
    boolean canAppend = nestedWithoutJoins || baseWithoutJoins;
    boolean basePlain = !anyAggregate(baseQuery.getFieldList()) &&
      0 == baseQuery.getSortKeys().size();
    boolean nestedPlain = !anyAggregate(nestedExpr.getFieldList()) &&
      0 == nestedExpr.getSortKeys().size();
    boolean canAppend2 = false;
    boolean onlyOneTable = true;
    // A LIMIT inside the subquery changes the meaning once it is lifted into an aggregated or
    // special outer query, so such merges are refused.
    boolean lr = nestedExpr.getLimitExpr() != null &&
      (baseQuery.isSpecial() || !basePlain);
    boolean v = nestedExpr.isDistinct();
    if (nestedExpr instanceof SelectQuery) {
      onlyOneTable = ((SelectQuery) nestedExpr)
        .getReferences().size() <= 1;
    }
    // Plain means no aggregates and no sort keys. If only the base is plain, the merge also needs
    // the base to have no joins and an empty filter. If only the nested query is plain, it is
    // enough.
    if (basePlain && nestedPlain) {
      canAppend2 = true;
    } else if (basePlain) {
      if (baseWithoutJoins && whereIsEmpty) {
        canAppend2 = true;
      }
    } else if (nestedPlain) {
      canAppend2 = true;
    }
    return isQuery &&
      canAppend &&
      canAppend2 &&
      onlyOneTable &&
      !lr && !v;
  }

  /**
   * Replaces the aggregates over a single literal by the literal, except
   * SUM, COUNT and COUNT_BIG.
   *
   * @param query The query to transform.
   * @return The transformed statement.
   * @throws Exception
   */
  private static AbstractRowSource convertAggregates(
    AbstractRowSource query)
    throws Exception {
    // A query without a table is replaced by a new select that only carries its fields, so its
    // other clauses are dropped.
    if (QueryUtil.isNoTableQuery(query)) {
      SelectQuery queryExpr = new SelectQuery(null);
      queryExpr.setFields(query.getFieldList());
      return queryExpr;
    }
    CloneableList<NamedEntity> fields =
      query.getFieldList();
    for (int i = 0; i < fields.size(); i++) {
      NamedEntity node = fields.get(i);
      if (node instanceof FunctionSymbol) {
        FunctionSymbol fn = (FunctionSymbol) node;
        String fname = fn.getPrimaryName();
        boolean keepAggregate =
          StringUtil2.sameName("SUM",
            StringUtil2.normalizeName(fname)) ||
            StringUtil2.sameName("COUNT",
              StringUtil2.normalizeName(fname)) ||
            StringUtil2.sameName("COUNT_BIG",
              StringUtil2.normalizeName(fname));
        // SUM, COUNT and COUNT_BIG keep their aggregate because they depend on the row count. Any
        // other aggregate over a literal becomes that literal under the same alias.
        if (!keepAggregate &&
          FunctionUtil2.isAggregate(fname) &&
          fn.getArguments().get(0) instanceof CellReference) {
          fields.set(i,
            new NamedSymbolExpression(
              fn.getAlternateName(),
              (CellReference) fn.getArguments().get(0)));
        }
      }
    }
    return query;
  }

  /**
   * Merges the nested queries of the table expression into the query.
   *
   * @param query The query to merge.
   * @return The resulting query.
   * @throws Exception
   */
  private static AbstractRowSource normalizeTableQuery(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      SelectQuery queryExpr =
        (SelectQuery) query;
      if (hasSubQuery(query.getFieldSpec())) {
        if (query.getFieldSpec().hasNestedRef()) {
          // An unmergeable subquery in the base table raises TABLE_EXPR_QUERY. This differs from
          // mergeSubQuery, which silently returns the query.
          if (canMerge(query,
            query.getFieldSpec().getNestedRef())) {
            queryExpr = mergeSubQuery(
              (SelectQuery) query,
              query.getFieldSpec());
          } else {
            failUnsupported(TABLE_EXPR_QUERY, query);
          }
        }
        // Check if a joined table hosts a nested query.
        boolean joinWithQuery = hasJoinClauses(query) &&
          hasSubQuery(query.getFieldSpec()
            .getRowSource().getTable());
        // Only the first joined table is checked for a subquery. A merge needs that table to have
        // no joins inside its subquery and no parent.
        if (joinWithQuery) {
          TableRef lastTable = query.getFieldSpec()
            .getRowSource().getTable();
          if (!hasJoinClauses(lastTable.getNestedRef()) &&
            !lastTable.hasParent()) {
            TableRef baseTable = queryExpr.getFieldSpec();
            queryExpr = mergeTableQueries(queryExpr,
              new TableRef[]{baseTable});
          } else {
            failUnsupported(TABLE_EXPR_QUERY, query);
          }
        }
      }
      return queryExpr;
    }
    return query;
  }

  /**
   * Returns true when the specified table reference uses a sub query.
   *
   * @param tableExpr The table expression to process.
   * @return The result of the check.
   * @throws Exception
   */
  private static boolean hasSubQuery(TableRef tableExpr)
    throws Exception {
    boolean hasSubQueries = false;
    if (null == tableExpr) {
      return hasSubQueries;
    }
    // A reference has a subquery if it hosts one itself, or if its parent or any joined table
    // does, at any depth.
    if (tableExpr.getNestedRef() != null) {
      hasSubQueries = true;
    } else if (tableExpr.getParent() != null) {
      hasSubQueries = hasSubQuery(tableExpr.getParent());
    }
    if (!hasSubQueries) {
      // Iterate along the linked list of table expressions.
      TableRef tableExpr2;
      for (JoinRef joinExprClause = tableExpr.getRowSource();
           joinExprClause != null;
           joinExprClause = tableExpr2.getRowSource()) {
        tableExpr2 = joinExprClause.getTable();
        if (hasSubQuery(tableExpr2)) {
          return true;
        }
      }
      return hasSubQueries;
    }
    return hasSubQueries;
  }

  /**
   * Returns true when one of the table expressions uses a sub query.
   *
   * @param tableExprs The list of table expressions.
   * @return The result of the check.
   * @throws Exception
   */
  private static boolean anySubQuery(
    CloneableList<TableRef> tableExprs)
    throws Exception {
    boolean any = false;
    for (TableRef table : tableExprs) {
      if (hasSubQuery(table)) {
        any = true;
        break;
      }
    }
    return any;
  }

  private static AbstractRowSource noopNormalize(AbstractRowSource query)
    throws Exception {
    if (query instanceof SelectQuery) {
      if (hasSubQuery(query.getFieldSpec())) {
        return query;
      }
      return query;
    }
    return query;
  }

  /**
   * Returns the second value when it is a literal and the first is not a
   * literal or has a larger integer value; otherwise the first value.
   *
   * @param parent1 The first value.
   * @param parent0 The second value.
   * @return The value kept.
   * @throws Exception
   */
  private static AbstractItem preferColumn(
    AbstractItem parent1, AbstractItem parent0)
    throws Exception {
    AbstractItem result = parent1;
    if (parent0 instanceof CellReference) {
      if (parent1 instanceof CellReference) {
        int leftLevel = parent1.getType().asInt(-1);
        if (parent0.getType().asInt(-1) < leftLevel) {
          result = parent0;
        }
      } else {
        result = parent0;
      }
    }
    return result;
  }

  /**
   * Resolves the join conditions of the table expression and of its
   * parents and joined tables.
   *
   * @param tableExpr  The table expression to process.
   * @param columnList The table expressions used for the resolution.
   * @throws Exception
   */
  private static TableRef rewriteTableRef(
    TableRef tableExpr,
    CloneableList<TableRef> columnList)
    throws Exception {
    TableRef result = tableExpr;
    if (!isPlainRef(tableExpr)) {
      if (tableExpr.hasParent()) {
        TableRef tableExprParent =
          rewriteTableRef(tableExpr.getParent(), columnList);
        tableExpr = new TableRef(
          tableExpr.getCatalog(),
          tableExpr.getSchema(),
          tableExpr.getName(),
          tableExpr.getAlias(),
          tableExpr.getRowSource(),
          tableExprParent,
          tableExpr.getNestedRef(),
          tableExpr.getOwner());
        result = tableExpr;
      }
      if (tableExpr.hasRowSource()) {
        JoinRef joinClause =
          tableExpr.getRowSource();
        BaseExpression filter = rewriteCondWithTables(
          joinClause.getCondition(), columnList);
        TableRef table1 = rewriteTableRef(joinClause.getTable(),
          columnList);
        JoinRef newJoinClause = new JoinRef(
          joinClause.getJoinType(),
          table1, filter, joinClause.getJoinOption(),
          joinClause.getFlags());
        result = new TableRef(
          tableExpr.getCatalog(),
          tableExpr.getSchema(),
          tableExpr.getName(),
          tableExpr.getAlias(),
          newJoinClause,
          tableExpr.getParent(),
          tableExpr.getNestedRef(),
          tableExpr.getOwner());
      }
    }
    return result;
  }

  /**
   * Integrates the sub query defined in the table expression into the
   * top-level query.
   *
   * @param queryExpr The base query to merge the sub query into.
   * @param tableExpr The table expression hosting the sub query.
   * @return The updated query.
   * @throws Exception
   */
  private static SelectQuery mergeSubQuery(
    SelectQuery queryExpr, TableRef tableExpr)
    throws Exception {
    CloneableList<NamedEntity> columnList1 =
      queryExpr.getFieldList();
    CloneableList<NamedEntity> cl1 =
      new CloneableList<NamedEntity>();
    for (NamedEntity node : columnList1) {
      cl1.add(node);
    }
    BaseExpression keyInfo1 = queryExpr.getKeyInfo();
    BaseExpression filter1 = queryExpr.getFilter();
    CloneableList<SourceSpec> orderList1 =
      queryExpr.fetchRows();
    CloneableList<AbstractItem> groupList1 =
      queryExpr.getSortKeys();
    queryExpr.isEmptyResult();
    AbstractItem limit1 = queryExpr.getLimitExpr();
    AbstractItem offset1 = queryExpr.getOffsetExpr();
    queryExpr.getTypes();
    TableRef baseTable =
      queryExpr.getFieldSpec();
    // Retrieve the sub query.
    AbstractRowSource nestedExpr2 =
      tableExpr.getNestedRef();
    AbstractRowSource normalizedStmt2 =
      nestedExpr2;
    // A query without a table gets a placeholder table name so later steps that read its field
    // spec do not meet null.
    if (QueryUtil.isNoTableQuery(nestedExpr2)) {
      if (null == nestedExpr2.getFieldSpec()) {
        nestedExpr2.setFieldSpec(new TableRef("NO_TABLE_QUERY_TABLE"));
      }
    } else {
      // Any error from the nested normalization is dropped, and the nested query goes on
      // unnormalized. The canMerge check below then decides whether a merge still happens.
      try {
        normalizedStmt2 = normalizeTableQuery(nestedExpr2);
      } catch (Exception ex) {
      }
      // When the nested query cannot be merged, the base query is returned unchanged, without an
      // error.
      if (!canMerge(queryExpr, normalizedStmt2)) {
        return queryExpr;
      }
    }
    AbstractRowSource normalizedStmt = resolveTableAliases(normalizedStmt2);
    CloneableList<NamedEntity> columnList2 = normalizedStmt.getFieldList();
    // The hosting table reference is rebuilt only when normalization produced a new nested
    // statement object. Identity decides this.
    if (nestedExpr2 != normalizedStmt) {
      tableExpr = new TableRef(
        normalizedStmt, tableExpr.getName(),
        tableExpr.getAlias());
    }
    CloneableList<NamedEntity> fields = rewriteProjectionsFor(
      columnList1, tableExpr);
    // If the nested query has joins, the outer fields and clauses are rewritten by the merger. The
    // parts are then read back because the merger changes queryExpr in place.
    if (hasJoinRows(normalizedStmt)) {
      Hashtable<String, CloneableList<NamedEntity>>
        nestedColumnList = new Hashtable<String,
          CloneableList<NamedEntity>>();
      nestedColumnList.put(
        StringUtil2.normalizeName(tableExpr.getAlias()),
        columnList2);
      AliasRewriter pr = new AliasRewriter(
        cl1, nestedColumnList);
      queryExpr.setFields(fields);
      pr.rewriteStatement(new SqlText(null, queryExpr, DialectKind.SELECT));
      // Read back the updated parts.
      fields = queryExpr.getFieldList();
      filter1 = queryExpr.getFilter();
      keyInfo1 = queryExpr.getKeyInfo();
      orderList1 = queryExpr.fetchRows();
      groupList1 = queryExpr.getSortKeys();
    }
    // The nested query's own clauses are re-aliased to the base table only when the nested query
    // has no joins.
    if ((normalizedStmt.getFilter() != null ||
      normalizedStmt.fetchRows().size() > 0 ||
      normalizedStmt.getSortKeys().size() > 0) &&
      !hasJoinClauses(normalizedStmt)) {
      // Rewrite the sub query to reference the table of the top query.
      new TableAliasRewriter(new TableRef(baseTable.getAlias(),
        baseTable.getAlias())).rewriteStatement(
        new SqlText(null, normalizedStmt, DialectKind.SELECT));
    }
    CloneableList<NamedEntity> psl1 =
      collectProjections(tableExpr);
    // The outer filter is resolved against the nested projections first, then ANDed with the
    // nested filter: outer AND nested.
    BaseExpression filter2 =
      joinConds(
        rewriteCondWithProjections(filter1, psl1),
        normalizedStmt.getFilter());
    // The key info combines a clone of the outer key info with the nested one, so the two queries
    // do not share the same node.
    BaseExpression keyInfo2 =
      andConds(
        keyInfo1,
        ((SelectQuery) normalizedStmt).getKeyInfo());
    for (int i = 0; i < orderList1.size(); i++) {
      SourceSpec oie = orderList1.get(i);
      AbstractItem nr2 = oie.getSource();
      if (nr2 instanceof TypedFunctionItem) {
        NamedEntity orite = resolveProjection((NamedEntity) nr2, psl1);
        if (orite != nr2) {
          orderList1.set(i, new SourceSpec(
            orite,
            oie.getType(), oie.isSigned(),
            oie.isDetached()));
        }
      }
    }
    CloneableList<SourceSpec> orderList2 = appendOrderItems(
      orderList1, normalizedStmt.fetchRows(), tableExpr);
    for (int i = 0; i < groupList1.size(); i++) {
      AbstractItem nr2 = groupList1.get(i);
      if (nr2 instanceof TypedFunctionItem) {
        NamedEntity orite = resolveProjection((NamedEntity) nr2, psl1);
        if (orite != nr2) {
          groupList1.set(i, orite);
        }
      }
    }
    CloneableList<AbstractItem> groupList2 = appendNodes(
      groupList1, normalizedStmt.getSortKeys());
    // Of the two limits, a literal nested limit wins over a non-literal outer one. Between two
    // literals the smaller integer wins, for example 10 and 5 give 5.
    AbstractItem limit2 = preferColumn(limit1, normalizedStmt.getLimitExpr());
    // A nested query with an implicit join brings its whole reference list into the outer query.
    // This is refused when the outer base table already has joins.
    if (QueryUtil.isMultiTableSelect(normalizedStmt)) {
      // The base table expression cannot have joins.
      if (baseTable.hasRowSource()) {
        failUnsupported(
          "resolveMainTableWithQuery", queryExpr);
      }
      CloneableList<TableRef> references =
        ((SelectQuery) normalizedStmt).getReferences();
      queryExpr.setFields(fields);
      queryExpr.setKeyInfo(keyInfo2);
      queryExpr.setFilter(filter2);
      queryExpr.setResultRows(orderList2);
      queryExpr.setAttributes(groupList2, queryExpr.isStreaming());
      queryExpr.setReferences(references);
      return queryExpr;
    }
    TableRef baseTable2 = baseTable;
    // Only tables whose names start with NESTED_QUERY are replaced by the nested query's base
    // table. Other base tables keep their own reference.
    if (baseTable.getName().startsWith("NESTED_QUERY")) {
      TableRef baseQueryTable = normalizedStmt.getFieldSpec();
      if (baseTable.getRowSource() == null) {
        // If the nested query has joins, its base table alias is kept. Otherwise the outer alias
        // is kept so outer column references still resolve.
        String baseQueryAlias = hasJoinRows(normalizedStmt)
          ? baseQueryTable.getAlias()
          : baseTable.getAlias();
        baseTable2 = new TableRef(
          baseQueryTable.getCatalog(),
          baseQueryTable.getSchema(),
          baseQueryTable.getName(),
          baseQueryAlias,
          baseQueryTable.getRowSource(),
          baseQueryTable.getParent(),
          baseQueryTable.getNestedRef(),
          baseTable.getOwner());
      } else {
        JoinRef baseTableJoinClause =
          baseTable.getRowSource();
        BaseExpression nestedFilter = rewriteCondWithProjections(
          baseTableJoinClause.getCondition(), psl1);
        if (nestedFilter != baseTableJoinClause.getCondition()) {
          baseTableJoinClause = new JoinRef(
            baseTableJoinClause.getJoinType(),
            baseTableJoinClause.getTable(),
            nestedFilter,
            baseTableJoinClause.getJoinOption(),
            baseTableJoinClause.getFlags());
        }
        baseTable2 = new TableRef(
          baseQueryTable.getCatalog(),
          baseQueryTable.getSchema(),
          baseQueryTable.getName(),
          baseTable.getAlias(),
          baseTableJoinClause,
          baseTable.getParent(),
          null, baseTable.getOwner());
      }
    }
    queryExpr.setFields(fields);
    queryExpr.setKeyInfo(keyInfo2);
    queryExpr.setFilter(filter2);
    queryExpr.setResultRows(orderList2);
    queryExpr.setAttributes(groupList2, queryExpr.isStreaming());
    queryExpr.setFieldSpec(baseTable2);
    queryExpr.setLimitExpr(limit2);
    // The offset always comes from the outer query. The nested offset is not carried over.
    queryExpr.setOffsetExpr(offset1);
    return queryExpr;
  }

  /**
   * Merges the nested queries of the joined tables into the query.
   *
   * @param queryExpr  The base top level query.
   * @param queryExprs The table expression holding the join chain.
   * @return The resulting query.
   */
  private static SelectQuery mergeTableQueries(
    SelectQuery queryExpr, TableRef[] queryExprs)
    throws Exception {
    TableRef tableExpr = queryExprs[0];
    JoinRef joinClause = tableExpr.getRowSource();
    TableRef baseTable = new TableRef(
      tableExpr.getCatalog(), tableExpr.getSchema(),
      tableExpr.getName(), tableExpr.getAlias(),
      null, null,
      tableExpr.getNestedRef(),
      tableExpr.getOwner());
    TableRef joinedTable;
    for (; null != joinClause; joinClause = joinedTable.getRowSource()) {
      joinedTable = joinClause.getTable();
      if (joinedTable.hasNestedRef()) {
        AbstractRowSource nestedQuery2 =
          joinedTable.getNestedRef();
        // Joined subqueries are merged only when they have no filter. Any other case fails with
        // TABLE_EXPR_QUERY.
        boolean noFilter = null == nestedQuery2.getFilter();
        if (canMerge(queryExpr, nestedQuery2) && noFilter) {
          queryExpr = mergeSubQuery(queryExpr, joinedTable);
          // After the merge, the joined entry becomes a plain table named after the nested query's
          // table, and its join condition is resolved against the nested projections.
          TableRef table2 = new TableRef(
            joinedTable.getCatalog(),
            joinedTable.getSchema(),
            nestedQuery2.getTableName(),
            joinedTable.getAlias());
          CloneableList<NamedEntity> columnList10 =
            collectProjections(joinedTable);
          BaseExpression p = rewriteCondWithProjections(
            joinClause.getCondition(), columnList10);
          baseTable = attachJoin(baseTable, table2,
            joinClause.getJoinType(), p);
        } else {
          failUnsupported(TABLE_EXPR_QUERY, queryExpr);
        }
      } else {
        // A joined table without a nested query is appended to the chain built so far.
        baseTable = attachJoin(baseTable, new TableRef(joinedTable.getCatalog(), joinedTable.getSchema(),
          joinedTable.getName(), joinedTable.getAlias(), null, joinedTable.getParent(),
          joinedTable.getNestedRef(), joinedTable.getOwner()), joinClause.getJoinType(), joinClause.getCondition());
      }
    }
    queryExprs[0] = baseTable;
    queryExpr.setFieldSpec(queryExprs[0]);
    return queryExpr;
  }

  /**
   * Appends the ORDER BY items of the nested query to the ORDER BY items
   * of the query.
   *
   * @param order_list  The ORDER BY list of a query.
   * @param append_list The ORDER BY list to append.
   * @param tableExpr   The table expression hosting the nested query.
   * @return The updated ORDER BY list.
   * @throws Exception
   */
  private static CloneableList<SourceSpec> appendOrderItems(
    CloneableList<SourceSpec> order_list,
    CloneableList<SourceSpec> append_list,
    TableRef tableExpr)
    throws Exception {
    // The nested base alias is mapped to the hosting table's alias before the nested order items
    // are added after the outer ones.
    TableRef tableExprClone =
      new TableRef(
        tableExpr.getNestedRef()
          .getFieldSpec().getAlias(),
        tableExpr.getAlias());
    for (int i = 0; i < append_list.size(); i++) {
      SourceSpec oi = append_list.get(i);
      RewriterBase cr = new ContextRewriter(
        tableExprClone);
      if (cr.transform(oi.getSource())) {
        AbstractItem cref = cr.getResult();
        oi = new SourceSpec(cref, oi.getType(),
          oi.isSigned(),
          oi.isDetached());
      }
      order_list.add(oi);
    }
    return order_list;
  }

  /**
   * Appends the nodes of {@code append_list} to {@code items}.
   *
   * @param items       The list of items to append to.
   * @param append_list The list of items to append.
   * @return The updated list of nodes.
   * @throws Exception
   */
  private static CloneableList<AbstractItem>
  appendNodes(
    CloneableList<AbstractItem> items,
    CloneableList<AbstractItem> append_list)
    throws Exception {
    for (AbstractItem item : append_list) {
      items.add(item);
    }
    return items;
  }

  /**
   * Resolves the table references of the column expressions.
   *
   * @param items       The column expressions to rewrite.
   * @param columnList6 The table expressions used for the resolution.
   * @return The updated list.
   * @throws Exception
   */
  private static CloneableList<NamedEntity> rewriteAllProjections(
    CloneableList<NamedEntity> items,
    CloneableList<TableRef> columnList6)
    throws Exception {
    CloneableList<NamedEntity> result = items;
    for (int i = 0; i < items.size(); i++) {
      items.set(i, rewriteProjectionRef(items.get(i), columnList6));
    }
    return result;
  }

  /**
   * Resolves the table references of the column expressions of the list.
   *
   * @param items       The nodes to rewrite.
   * @param columnList6 The table expressions used for the resolution.
   * @return The updated list.
   * @throws Exception
   */
  private static CloneableList<AbstractItem> rewriteAllNodes(
    CloneableList<AbstractItem> items,
    CloneableList<TableRef> columnList6)
    throws Exception {
    CloneableList<AbstractItem> result = items;
    for (int i = 0; i < items.size(); i++) {
      AbstractItem cr2 = items.get(i);
      if (cr2 instanceof NamedEntity) {
        items.set(i, rewriteProjectionRef((NamedEntity) cr2,
          columnList6));
      }
    }
    return result;
  }

  /**
   * Resolves the table references of the ORDER BY items.
   *
   * @param order_list  The ORDER BY list to process.
   * @param column_list The table expressions used for the resolution.
   * @return The updated list of ORDER BY items.
   * @throws Exception
   */
  private static CloneableList<SourceSpec> rewriteOrderItems(
    CloneableList<SourceSpec> order_list,
    CloneableList<TableRef> column_list)
    throws Exception {
    CloneableList<SourceSpec> result = order_list;
    for (int i = 0; i < order_list.size(); i++) {
      SourceSpec oi = order_list.get(i);
      if (oi.getSource() instanceof NamedEntity) {
        NamedEntity cr0 = rewriteProjectionRef(
          (NamedEntity) oi.getSource(), column_list);
        order_list.set(i, new SourceSpec(cr0, oi.getType(),
          oi.isSigned(),
          oi.isDetached()));
      }
    }
    return result;
  }

  /**
   * Resolves the table references of the column expressions of the
   * predicate.
   *
   * @param filter The predicate to process.
   * @param tables The table expressions used for the resolution.
   * @return The updated predicate.
   * @throws Exception
   */
  private static BaseExpression rewriteCondWithTables(
    BaseExpression filter,
    CloneableList<TableRef> tables)
    throws Exception {
    BaseExpression result = filter;
    if (filter instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) filter;
      AbstractItem left = be.getLeft();
      AbstractItem right = be.getRight();
      if (left instanceof BaseExpression) {
        left = rewriteCondWithTables(
          (BaseExpression) left, tables);
      }
      if (right instanceof BaseExpression) {
        right = rewriteCondWithTables(
          (BaseExpression) right, tables);
      }
      result = new LogicalExpression(
        left, be.getOperator(), right);
    } else if (filter instanceof WrapperNode) {
      WrapperNode ce = (WrapperNode) filter;
    } else if (filter instanceof NegatedCondition) {
      BaseExpression ce = rewriteCondWithTables(
        (BaseExpression) ((NegatedCondition) filter).getInner(),
        tables);
      result = new NegatedCondition(ce);
    } else if (filter instanceof ReferenceNode) {
      ReferenceNode ke = (ReferenceNode) filter;
      AbstractItem oref = ke.getOperand();
      if (oref instanceof NamedEntity) {
        NamedEntity oref2 = rewriteProjectionRef((NamedEntity) oref,
          tables);
        result = new ReferenceNode(
          oref2, ke.getFirstValue(),
          ke.getSecondValue(), ke.getOperator());
      }
    } else if (filter instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) filter;
      AbstractItem left = ce.getLeft();
      AbstractItem right = ce.getRight();
      if (left instanceof NamedEntity) {
        left = rewriteProjectionRef((NamedEntity) left,
          tables);
      }
      if (right instanceof NamedEntity) {
        right = rewriteProjectionRef((NamedEntity) right,
          tables);
      }
      result = new ComparisonExpression(
        left, ce.getOperator(), ce.getEscape(), right);
    }
    return result;
  }

  /**
   * Resolves the column references of the comparisons of the predicate
   * with the given projections.
   *
   * @param filter The predicate to process.
   * @param fields The projections used for the resolution.
   * @return The updated predicate.
   * @throws Exception
   */
  private static BaseExpression rewriteCondWithProjections(
    BaseExpression filter,
    CloneableList<NamedEntity> fields)
    throws Exception {
    BaseExpression result = filter;
    if (filter instanceof LogicalExpression) {
      LogicalExpression be = (LogicalExpression) filter;
      AbstractItem left = be.getLeft();
      AbstractItem right = be.getRight();
      if (left instanceof BaseExpression) {
        left = rewriteCondWithProjections(
          (BaseExpression) left, fields);
      }
      if (right instanceof BaseExpression) {
        right = rewriteCondWithProjections(
          (BaseExpression) right, fields);
      }
      result = new LogicalExpression(
        left, be.getOperator(), right);
    } else if (filter instanceof WrapperNode) {
      WrapperNode ce = (WrapperNode) filter;
    } else if (filter instanceof NegatedCondition) {
      BaseExpression ce = rewriteCondWithProjections(
        (BaseExpression) ((NegatedCondition) filter).getInner(),
        fields);
      result = new NegatedCondition(ce);
    } else if (filter instanceof ReferenceNode) {
      ReferenceNode ke = (ReferenceNode) filter;
    } else if (filter instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression) filter;
      AbstractItem left = ce.getLeft();
      AbstractItem right = ce.getRight();
      if (left instanceof NamedEntity) {
        left = resolveProjection((NamedEntity) left, fields);
      }
      if (right instanceof NamedEntity) {
        right = resolveProjection((NamedEntity) right, fields);
      }
      result = new ComparisonExpression(
        left, ce.getOperator(), ce.getEscape(), right);
    }
    return result;
  }

  /**
   * Returns true when the statement has join clauses.
   *
   * @param stmt The statement to check.
   * @return The result of the check.
   */
  private static boolean hasJoinRows(AbstractRowSource stmt) {
    return stmt != null && stmt.getJoinClauses().size() > 0;
  }

  /**
   * Returns the projections of the nested query of the table expression,
   * resolved against the alias of the table expression.
   *
   * @param tableExpr The table expression hosting the nested query.
   * @return The projections.
   * @throws Exception
   */
  private static CloneableList<NamedEntity> collectProjections(
    TableRef tableExpr) throws Exception {
    CloneableList<NamedEntity> result = new CloneableList<NamedEntity>();
    for (NamedEntity field : tableExpr.getNestedRef().getFieldList()) {
      NamedEntity projection = field;
      // For special nested queries the projections are kept as they are. Otherwise they are
      // re-qualified from the nested base alias to the hosting alias.
      if (!tableExpr.getNestedRef().isSpecial()) {
        TableRef aliasTable = new TableRef(
          tableExpr.getNestedRef().getFieldSpec().getAlias(),
          tableExpr.getAlias());
        RewriterBase resolver = new ContextRewriter(aliasTable);
        resolver.transform(field);
        NamedEntity resolved = (NamedEntity) resolver.getResult();
        if (resolved != null) {
          projection = resolved;
        }
      }
      result.add(projection);
    }
    return result;
  }

  /**
   * Combines two predicates using the logical AND operator.
   *
   * @param dummyFilter The left side of the predicate.
   * @param filter      The right side of the predicate.
   * @return The expression including the two predicates.
   * @throws Exception
   */
  private static BaseExpression joinConds(
    BaseExpression dummyFilter,
    BaseExpression filter)
    throws Exception {
    BaseExpression result = dummyFilter;
    if (dummyFilter != null &&
      filter != null) {
      result = new LogicalExpression(
        dummyFilter,
        LogicalOperator.And,
        filter);
    } else if (dummyFilter != null) {
      result = dummyFilter;
    } else if (filter != null) {
      result = filter;
    }
    return result;
  }

  /**
   * Combines a copy of the first predicate with the second one using the
   * logical AND operator.
   *
   * @param dummyFilter The left side of the predicate.
   * @param filter      The right side of the predicate.
   * @return The expression including the two predicates.
   * @throws Exception
   */
  private static BaseExpression andConds(
    BaseExpression dummyFilter,
    BaseExpression filter)
    throws Exception {
    BaseExpression result = dummyFilter;
    if (filter != null) {
      if (dummyFilter != null) {
        result = new LogicalExpression(
          (AbstractItem) dummyFilter.clone(),
          LogicalOperator.And,
          filter);
      } else {
        result = filter;
      }
    }
    return result;
  }

  /**
   * Rewrites the fields referencing the table expression with the
   * projections of its nested query; star columns are expanded.
   *
   * @param filter    The fields to process.
   * @param tableExpr The table expression hosting the nested query.
   * @return The rewritten fields.
   * @throws Exception
   */
  private static CloneableList<NamedEntity>
  rewriteProjectionsFor(
    CloneableList<NamedEntity> filter,
    TableRef tableExpr)
    throws Exception {
    CloneableList<NamedEntity> selectList =
      new CloneableList<NamedEntity>();
    for (int i = 0; i < filter.size(); i++) {
      NamedEntity cr1 = filter.get(i);
      CloneableList<NamedEntity> projectionList =
        new CloneableList<NamedEntity>();
      boolean scan = false;
      // Only unqualified fields, or fields whose table alias matches the host alias, are
      // rewritten. Other fields are copied as they are.
      if (cr1.getParent() != null) {
        if (StringUtil2.sameAlias(
          StringUtil2.normalizeName(cr1.getParent().getAlias()),
          tableExpr.getAlias())) {
          projectionList =
            tableExpr.getNestedRef().getFieldList();
          scan = true;
        }
      } else {
        projectionList =
          tableExpr.getNestedRef().getFieldList();
        scan = true;
      }
      if (scan) {
        // A star over the subquery is expanded into one field per nested projection. Function
        // calls are copied directly, and other projections are rewritten through a one-column
        // subquery.
        if (cr1 instanceof StarColumn) {
          // Expand the star column.
          for (NamedEntity cr2 : projectionList) {
            if (cr2 instanceof FunctionSymbol) {
              selectList.add(cr2);
              continue;
            }
            CloneableList<NamedEntity> projectionList2 =
              new CloneableList<NamedEntity>();
            projectionList2.add(cr2);
            TableRef tableExpr2;
            if (cr2.getParent() != null) {
              tableExpr2 = cr2.getParent();
            } else {
              TableRef table1 =
                tableExpr.getNestedRef().getFieldSpec();
              tableExpr2 = new TableRef(
                table1.getName(),
                table1.getAlias());
            }
            // Query selecting only this projection.
            SelectQuery queryExpr =
              new SelectQuery(
                projectionList2, null, null,
                new CloneableList<SourceSpec>(), new CloneableList<AbstractItem>(),
                false,
                tableExpr2,
                new CloneableList<CellReference>(),
                false, null, null, false, null);
            TableRef aliasRef2 =
              new TableRef(
                null, null, tableExpr.getName(), tableExpr.getAlias(),
                null, null, queryExpr, null);
            ContextRewriter cbe
              = new ContextRewriter(aliasRef2);
            cbe.transform(cr1);
            selectList.add((NamedEntity) cbe.getResult());
          }
        } else {
          ContextRewriter cbe = new ContextRewriter(tableExpr);
          cbe.transform(cr1);
          selectList.add((NamedEntity) cbe.getResult());
        }
      } else {
        selectList.add(cr1);
      }
    }
    return selectList;
  }

  private static boolean isPlainRef(TableRef tableExpr) {
    return !tableExpr.hasNestedRef() &&
      !tableExpr.hasParent() &&
      !tableExpr.hasRowSource();
  }

  /**
   * Replaces the table reference of a column expression by the matching
   * table expression.
   *
   * @param cr      The column expression to resolve.
   * @param columns The table expressions used for the resolution.
   * @return The resolved expression.
   * @throws Exception
   */
  private static NamedEntity rewriteProjectionRef(
    NamedEntity cr,
    CloneableList<TableRef> columns)
    throws Exception {
    NamedEntity result = cr;
    if (cr instanceof TypedFunctionItem && cr.getParent() != null) {
      TableRef tableExpr = cr.getParent();
      TableRef tableRef =
        findTableRef(cr, columns);
      // A qualified column is given a new table reference only when a different matching table
      // reference is found.
      if (tableRef != null &&
        tableRef != tableExpr) {
        if (cr instanceof StarColumn) {
          result = new StarColumn(tableRef);
        } else {
          result = cr.hasDistinctNames()
            ? new TypedFunctionItem(tableRef,
            cr.getPrimaryName(),
            cr.getAlternateName())
            : new TypedFunctionItem(tableRef,
            cr.getPrimaryName());
        }
      }
    } else if (cr instanceof FunctionSymbol) {
      FunctionSymbol nc = (FunctionSymbol) cr;
      for (int i = 0; i < nc.getArguments().size(); i++) {
        AbstractItem expr = nc.getArguments().get(i);
        if (expr instanceof TypedFunctionItem) {
          NamedEntity expr2 = rewriteProjectionRef(
            (NamedEntity) expr, columns);
          nc.getArguments().set(i, expr2);
        }
      }
    } else if (cr instanceof ColumnIdentifier) {
      ColumnIdentifier nc = (ColumnIdentifier) cr;
      BinaryExpression2 ao = (BinaryExpression2)
        nc.getSuperType();
      AbstractItem left = ao.getLeft();
      AbstractItem right = ao.getRight();
      if (left instanceof NamedEntity) {
        left = rewriteProjectionRef(
          (NamedEntity) left, columns);
      }
      if (right instanceof NamedEntity) {
        right = rewriteProjectionRef(
          (NamedEntity) right, columns);
      }
      result = new ColumnIdentifier(
        nc.getAlternateName(),
        new BinaryExpression2(ao.getOperator(),
          left, right));
    }
    return result;
  }

  /**
   * Returns true when the statement has fields and a table expression.
   *
   * @param stmt The SQL statement to check.
   * @return The result of the check.
   */
  private static boolean hasContent(
    Statement2 stmt) {
    boolean result = true;
    // A statement with no fields or no table expression is not normalized.
    if (stmt.getFieldList().size() == 0) {
      result = false;
    }
    if (stmt.getFieldSpec() == null) {
      result = false;
    }
    return result;
  }

  /**
   * Returns true when the specified statement uses join clauses.
   *
   * @param stmt The statement to check.
   * @return The result of the check.
   */
  private static boolean hasJoinClauses(AbstractRowSource stmt) {
    return stmt != null && stmt.getJoinClauses().size() > 0;
  }

  /**
   * Returns true when there is an aggregate column in the query.
   *
   * @param fields The collection of columns in the SQL query.
   * @return The result of the check.
   */
  private static boolean anyAggregate(
    CloneableList<NamedEntity> fields) {
    boolean aggregate = false;
    for (NamedEntity cce : fields) {
      if (containsAggregate(cce)) {
        aggregate = true;
        break;
      }
    }
    return aggregate;
  }

  /**
   * Returns true if the node contains an aggregate function. An aggregate
   * over a single literal does not count.
   *
   * @param node The node to check.
   * @return The result of the check.
   */
  protected static boolean containsAggregate(AbstractItem node) {
    boolean aggregate = false;
    if (node instanceof FunctionSymbol) {
      FunctionSymbol fn = (FunctionSymbol) node;
      CloneableList<AbstractItem> args = fn.getArguments();
      if (!FunctionUtil2.isAggregate(fn.getPrimaryName())) {
        // Check each nested argument for aggregates.
        for (AbstractItem arg : args) {
          if (containsAggregate(arg)) {
            return true;
          }
        }
        return aggregate;
      }
      boolean literalArgument = false;
      // An aggregate whose only argument is a literal, such as MAX(1), does not count.
      // Non-aggregate functions count if any argument contains one.
      if (1 == args.size() && args.get(0) instanceof CellReference) {
        literalArgument = true;
      }
      if (!literalArgument) {
        aggregate = true;
      }
    }
    return aggregate;
  }

  protected static boolean isAggregate(AbstractItem node) { return containsAggregate(node); }

  /**
   * Throws an error referencing the specified SQL statement.
   *
   * @param message The operation name to report.
   * @param stmt    The unsupported SQL statement.
   * @throws Exception
   */
  private static void failUnsupported(
    String message, Statement2 stmt) throws Exception {
    DialectFactory dialectFactory;
    if (null != stmt.getOwner()) {
      dialectFactory = DialectFactory.forConfig(stmt.getOwner());
    } else {
      dialectFactory = DialectFactory.getDefault();
    }
    // The message contains the statement in its dialect, chosen by its owner, or the default
    // dialect when it has none.
    throw GpgUtil.createException(
      message, "Normalization is not supported for the SQL statement '{0}'.",
      new Object[]{dialectFactory.format(stmt)});
  }

  /**
   * Collects all normalization options currently enabled.
   *
   * @param op The normalization options.
   * @return The list of all enabled normalizations.
   */
  private static ArrayList<ExpressionParser> collectOptions(
    NormalizeOptions op) {
    ArrayList<ExpressionParser> options =
      new ArrayList<ExpressionParser>();
    // Only one implicit-join style is used, with priority comma, natural, cross, inner. The order
    // of additions below is the order the options run in.
    if (op.isImplicitCommaJoin()) {
      options.add(
        ExpressionParser.ImplicitCommaJoin);
    } else if (op.isImplicitNaturalJoin()) {
      options.add(
        ExpressionParser.ImplicitNaturalJoin);
    } else if (op.isImplicitCrossJoin()) {
      options.add(
        ExpressionParser.ImplicitCrossJoin);
    } else if (op.isImplicitInnerJoin()) {
      options.add(
        ExpressionParser.ImplicitInnerJoin);
    }
    if (op.isAppendNestedQueryTableName()) {
      options.add(
        ExpressionParser.AppendNestedQueryTableName);
    }
    if (op.isRightJoin()) {
      options.add(
        ExpressionParser.RightJoin);
    }
    if (op.isNestedJoin()) {
      options.add(
        ExpressionParser.NestedJoin);
    }
    if (op.isEquiInnerJoin()) {
      options.add(
        ExpressionParser.EquiInnerJoin);
    }
    if (op.isTableExprWithQuery()) {
      options.add(
        ExpressionParser.TableExprWithQuery);
    }
    if (op.isConstantColumn()) {
      options.add(
        ExpressionParser.ConstantColumn);
    }
    if (op.isDistinct()) {
      options.add(
        ExpressionParser.Distinct);
    }
    if (op.isCountDistinct()) {
      options.add(
        ExpressionParser.Count_Distinct);
    }
    if (op.isCriteriaInJoin()) {
      options.add(
        ExpressionParser.CriteriaInJoin);
    }
    if (op.isCriteriaWithSubQuery()) {
      options.add(
        ExpressionParser.CriteriaWithSubQuery);
    }
    if (op.isSemiAntiJoin()) {
      options.add(
        ExpressionParser.SemiAntiJoin);
    }
    if (op.isPredictTrue()) {
      options.add(
        ExpressionParser.PredictTrue);
    }
    if (op.isCriteriaWithNot()) {
      options.add(
        ExpressionParser.CriteriaWithNot);
    }
    if (op.isCriteria()) {
      options.add(
        ExpressionParser.Criteria);
    }
    if (op.isMinimizeCriteria()) {
      options.add(
        ExpressionParser.MinimizeCriteria);
    }
    if (op.isFormulaAlias()) {
      options.add(
        ExpressionParser.FormulaAlias);
    }
    if (op.isFixUniqueAlias()) {
      options.add(
        ExpressionParser.FixUniqueAlias);
    }
    if (op.isOperationExpression()) {
      options.add(
        ExpressionParser.OperationExpression);
    }
    if (op.isResolveTableAlias()) {
      options.add(
        ExpressionParser.ResolveTableAlias);
    }
    return options;
  }
}
