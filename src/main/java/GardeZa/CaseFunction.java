/*
 * Implements a CASE function: it evaluates at run time and infers its SQL result type at plan
 * time. evaluate walks condition/result pairs after the first argument. It tests each condition as
 * a Boolean when the first argument is null, and otherwise for equality with the first argument
 * through one shared ConditionEvaluator. resolveResultType reads the type of each result position,
 * including the default, and widens the types pairwise through combineTypes.
 */
package GardeZa;

import java.util.Hashtable;

class CaseFunction extends FunctionBase {
   public static final String NAME = "CASE";
   private static ConditionEvaluator evaluator = new ConditionEvaluator();

   public CaseFunction() {
      super("CASE", -99, 1, 255);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      if (args.length > 0) {
         // an even argument count means the last argument is the ELSE value
         boolean hasDefault = args.length % 2 == 0;
         // limit is the index of the last condition. With 5 args (value, c1, r1, c2, r2)
         // hasDefault is false and limit is 4, so conditions 1 and 3 are tested. With 6 args the
         // last is the default and limit is still 4.
         int limit = hasDefault ? args.length - 2 : args.length - 1;
         // A null first argument selects the searched form: only a Boolean true condition matches,
         // and null or non-Boolean conditions are skipped.
         if (args[0] == null) {
            for(int index = 1; index <= limit; index += 2) {
               if (args[index] instanceof Boolean && (Boolean)args[index]) {
                  return args[index + 1];
               }
            }
         } else {
            Object value = args[0];

            for(int index = 1; index <= limit; index += 2) {
               // The first pair whose condition is EQUAL to the value under the evaluator's rules
               // wins; later pairs are never tested.
               if (evaluator.evaluate(value, args[index], CompareOperator.EQUAL)) {
                  return args[index + 1];
               }
            }
         }

         // With no match, the result is the default when one is present and null otherwise.
         return hasDefault ? args[args.length - 1] : null;
      } else {
         return null;
      }
   }

   @Override
   public boolean isDeterministic() {
      return false;
   }

   /**
    * An explicit column type in the function's type info wins. Otherwise only a function named
    * CASE gets inference, and any other function is typed 12 (VARCHAR).
    */
   public static int resolveResultType(FunctionSymbol function, Hashtable<String, ColumnMetaDataList> tables, ColumnMetaDataList defaultTable) throws Exception {
      CipherEngine4 typeInfo = function.getTypeInfo();
      if (typeInfo != null && typeInfo.getColumn() != null) {
         return typeInfo.getColumn().getSqlType();
      } else if (StringUtil.equalsIgnoreCase("CASE", function.getName())) {
         CloneableList arguments = function.getArguments();
         boolean hasDefault = arguments.size() % 2 == 0;
         int limit = hasDefault ? arguments.size() - 2 : arguments.size() - 1;
         int resultType = -99;

         // index+1 reads result positions. Without a default each pass adds 2. With 6 args and a
         // default, the loop reads positions 2 and 4, then only 1 is added, so index 4 reads
         // position 5, the default.
         for(int index = 1; index <= limit; ++index) {
            AbstractItem item = (AbstractItem)arguments.get(index + 1);
            int itemType;
            if (item instanceof CellReference) {
               itemType = combineTypes(resultType, ((CellReference)item).getValue().getTypeCode());
            } else if (item instanceof TypedFunctionItem) {
               TypedFunctionItem column = (TypedFunctionItem)item;
               String tableName = column.getParentId();
               // A column with no table name is looked up in defaultTable; otherwise the
               // lower-cased name keys the tables map, and an unknown table gives VARCHAR.
               ColumnMetaDataList metaData = StringUtil.isNullOrEmpty(tableName) ? defaultTable : tables.get(tableName.toLowerCase());
               if (metaData != null) {
                  itemType = metaData.getColumnType(column.getColumnName());
               } else {
                  itemType = 12;
               }
            } else if (item instanceof BinaryExpression2) {
               // Concatenation yields text; every other binary operator is typed DOUBLE (8).
               if (((BinaryExpression2)item).getOperator() == Operator.CONCAT) {
                  itemType = 12;
               } else {
                  itemType = 8;
               }
            } else if (item instanceof FunctionSymbol) {
               // Nested functions recurse, so an inner CASE is inferred the same way.
               itemType = resolveResultType((FunctionSymbol)item, tables, defaultTable);
            } else {
               itemType = 12;
            }

            // Each inspected result is widened into the type gathered so far.
            resultType = combineTypes(resultType, itemType);
            if (!hasDefault || index + 2 <= limit) {
               ++index;
            }
         }

         return resultType;
      } else {
         return 12;
      }
   }

   // Widens two java.sql.Types codes to a common numeric type; 12 (VARCHAR) when they do not combine.
   private static int combineTypes(int current, int next) {
      // -99 means no type has been gathered yet, so the first item's type is taken as is. A
      // VARCHAR current type falls through to 12 against any different type.
      if (current == -99) {
         return next;
      } else if (current == next) {
         return next;
      } else if (current == -5) {
         switch(next) {
         case -6:
         case -5:
         case 4:
         case 5:
            return -5;
         case -4:
         case -3:
         case -2:
         case -1:
         case 0:
         case 1:
         case 2:
         case 7:
         default:
            return 12;
         case 3:
         case 6:
         case 8:
            return 8;
         }
      } else if (current != 4 && current != 5 && current != -6) {
         // DECIMAL, FLOAT and DOUBLE absorb any numeric type into DOUBLE; any non-numeric current
         // type gives VARCHAR.
         if (current != 8 && current != 6 && current != 3) {
            return 12;
         } else {
            switch(next) {
            case -6:
            case -5:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
               return 8;
            default:
               return 12;
            }
         }
      } else {
         // INTEGER, SMALLINT and TINYINT combine to INTEGER among themselves, to BIGINT with
         // BIGINT and to DOUBLE with decimal or floating types; e.g. (5, -6) gives 4.
         switch(next) {
         case -6:
         case 4:
         case 5:
            return 4;
         case -5:
            return -5;
         case 3:
         case 6:
         case 8:
            return 8;
         default:
            return 12;
         }
      }
   }
}
