/*
 * Copies a formula expression tree, re-binding column references to a given identifier context.
 * copyPrimary resolves each column reference against the alias of the context's subquery through
 * ColumnResolver, and rebindTerm rebuilds the resolved term around the source reference's schema
 * and alias. copyStatement rebuilds logical, binary and negated expressions from operands copied
 * through the inherited copyValue. The inherited mode field changes the result: in FORMULA mode
 * wildcards are not rebound and distinct aliases are dropped from column references.
 */
package LanneTro;

/**
 * Visitor to copy a formula expression, re-binding column context object.
 * */
class FormulaCopier extends ExpressionProcessor {

   /**
    * Read on every copyPrimary call; a null context, or one without a subquery, makes that call
    * throw NullPointerException.
    */
   SqlIdentifier context;

   protected FormulaCopier(SqlIdentifier context) {
      this.context = context;
   }

   @Override
   protected QualifiedObject copyPrimary(ColumnRef2 obj) throws Exception{
      // When resolution yields null, the original reference instance is returned rather than a
      // copy.
      QualifiedObject copy = obj;
      QualifiedObject copiedObj = ColumnResolver.resolve(obj, context.getSubquery().getAlias());
      // Wildcards are rebound only outside FORMULA mode; in FORMULA mode the original wildcard is
      // kept.
      if (obj instanceof WildcardName)  {
         if (mode != Mode.FORMULA && copiedObj != null) {
            copy = rebindTerm(copiedObj, obj);
         }

      } else if (copiedObj != null) {
         copy = rebindTerm(copiedObj, obj);
         // Only column references lose their alias; the rebuilt reference keeps the schema and
         // name from rebindTerm.
         if (mode == Mode.FORMULA && copy.hasDistinctAlias() && copy instanceof ColumnRef2) {
            //drop the alias in formula mode
            copy = new ColumnRef2(copy.getSchema(), copy.getName());
         }

      }
      return copy;
   }

   @Override
   protected Expression copyStatement(Expression expr) throws Exception {
      // Expression kinds not matched below, including WrapperValue and ProtocolRecord, are
      // returned as the same instance, not a copy.
      Expression copy = expr;
      if (expr instanceof LogicalExpression2) {
         LogicalExpression2 logExpr = (LogicalExpression2) expr;
         AbstractValue value1 = copyValue(logExpr.getLeft());
         AbstractValue value2 = copyValue(logExpr.getRight());
         // Only the operands are copied; the operator is reused from the source, as are the
         // modifier and escape in the binary case.
         copy = new LogicalExpression2(value1, logExpr.getOperator(), value2);
      } else if (expr instanceof BinaryExpression2) {
         BinaryExpression2 charExpr = (BinaryExpression2) expr;
         AbstractValue value1 = copyValue(charExpr.getLeft());
         AbstractValue value2 = copyValue(charExpr.getRight());
         copy = new BinaryExpression2(value1, charExpr.getOperator(), charExpr.getModifier(), value2, charExpr.getEscape());
      } else if (expr instanceof NegatedExpression) {
         NegatedExpression negExpr = (NegatedExpression) expr;
         AbstractValue value = copyValue(negExpr.getOperand());
         copy = new NegatedExpression(value);
      } else if (expr instanceof WrapperValue) {
         //left unchanged
      } else if (expr instanceof ProtocolRecord) {
         //left unchanged
      }
      return copy;
   }

   /**
    * The kind of the result follows copiedObj, while alias and schema come from sourceObj; a
    * copiedObj of any other type is returned unchanged.
    */
   private static QualifiedObject rebindTerm(QualifiedObject copiedObj, QualifiedObject sourceObj) throws Exception {
      QualifiedObject rewritten = copiedObj;
      if (copiedObj instanceof ColumnRef2) {
         if (sourceObj != null) {
            if (sourceObj instanceof WildcardName) {
               if (! (copiedObj instanceof WildcardName)) {
                  if (sourceObj.getSchema() != null) {
                     SqlIdentifier ctxSchema = sourceObj.getSchema();
                     // The resolved reference's own schema wins only when its display name differs
                     // from the source schema's; otherwise the source schema is used.
                     ctxSchema = copiedObj.getSchema() != null && !StringUtil.equalsName(copiedObj.getSchema().getDisplayName(), sourceObj.getSchema().getDisplayName()) ? copiedObj.getSchema() : ctxSchema;
                     if (copiedObj.hasDistinctAlias()) {
                        rewritten = new ColumnRef2(ctxSchema, copiedObj.getName(), copiedObj.getAlias());
                     } else {
                        rewritten = new ColumnRef2(ctxSchema, copiedObj.getName());
                     }
                  } else {
                     rewritten = copiedObj;
                  }
               }
               //else: keep original wildcard

            } else {
               SqlIdentifier ctxSchema = copiedObj.getSchema() == null ? sourceObj.getSchema() : sourceObj.getSchema();
               if (sourceObj.hasDistinctAlias()) {
                  //use alias name
                  rewritten = new ColumnRef2(ctxSchema, copiedObj.getName(), sourceObj.getAlias());
               } else {
                  // The source name becomes the alias only when it differs from the resolved name,
                  // for example resolved "AMT" with source "amount" gives name AMT aliased amount;
                  // the comparison is case-sensitive, so "amt" against "AMT" also adds an alias.
                  boolean useAlias = true;
                  String canonAlias = copiedObj.getName();
                  String origName = sourceObj.getName();
                  if (canonAlias.equals(origName)) {
                     useAlias = false;
                  }
                  if (useAlias) {
                     rewritten = new ColumnRef2(ctxSchema, canonAlias, origName);
                  } else {
                     rewritten = new ColumnRef2(ctxSchema, canonAlias);
                  }
               }
            }
         } else {
            //no context, do nothing
            rewritten = (QualifiedObject) copiedObj.clone();
         }

      } else if (copiedObj instanceof FunctionCall2) {
         FunctionCall2 func = (FunctionCall2) copiedObj;
         if (sourceObj != null) {
            //rewrite arguments too
            ExpressionList args = new ExpressionList();
            // One rewriter is reused for every argument, and each result is collected in order, so
            // the rebuilt call keeps the argument order and takes the source alias.
            ContextRewriter rewriter = new ContextRewriter(sourceObj.getSchema());
            for (AbstractValue arg : func.getArguments()) {
               rewriter.visit(arg);
               args.add(rewriter.getResult());
            }
            rewritten = new FunctionCall2(copiedObj.getName(), sourceObj.getAlias(), args);
         } else {
            //no context, do nothing
            rewritten = (QualifiedObject) copiedObj.clone();
         }

      } else if (copiedObj instanceof ReferenceNode) {
         if (sourceObj != null) {
            ReferenceNode refExpr = (ReferenceNode) copiedObj;
            rewritten = new ReferenceNode(sourceObj.getAlias(), (ResourceBinding) refExpr.getSourceObject());
         } else {
            //no context, do nothing
            rewritten = (QualifiedObject) copiedObj.clone();
         }
      } else if (copiedObj instanceof ValueHolder) {
         if (sourceObj != null) {
            //rebind rewriter
            ContextRewriter rewriter = new ContextRewriter(sourceObj.getSchema());
            // The rewriter runs over the whole holder, and only the source object of its result is
            // rewrapped under the source alias.
            rewriter.visit(copiedObj);
            ValueHolder param = (ValueHolder) rewriter.getResult();
            rewritten = new ValueHolder(sourceObj.getAlias(), (BinaryExpr) param.getSourceObject());
         } else {
            //no context, do nothing
            rewritten = (QualifiedObject) copiedObj.clone();
         }
      } else if (copiedObj instanceof SubqueryNode) {
         if (sourceObj != null) {
            SubqueryNode subq = (SubqueryNode) copiedObj;
            // The subquery body is reused, not copied; only the alias changes to the source's.
            rewritten = new SubqueryNode(sourceObj.getAlias(), (WrapperValue) subq.getSourceObject());
         } else {
            //no context, do nothing
            rewritten = (QualifiedObject) copiedObj.clone();
         }
      }

      return rewritten;
   }

}
