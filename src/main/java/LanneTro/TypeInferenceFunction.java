package LanneTro;

import java.util.Hashtable;

/**
 * The CASE function: CASE WHEN c1 THEN r1 ... [ELSE d] END arrives as (null, c1, r1, ..., [d]) and
 * CASE v WHEN x1 THEN r1 ... [ELSE d] END as (v, x1, r1, ..., [d]); an even argument count means the
 * last argument is the ELSE value. Its result type is inferred from its result arguments.
 */
class TypeInferenceFunction extends AbstractFunction {
   public static final String NAME = "CASE";
   private static ValueComparator comparator = new ValueComparator();

   public TypeInferenceFunction() {
      super(NAME, -99, 1, 255);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      if (args.length > 0) {
         boolean hasDefault = args.length % 2 == 0;
         // Last index that can hold a condition or compared value.
         int limit = hasDefault ? args.length - 2 : args.length - 1;
         if (args[0] == null) {
            for (int index = 1; index <= limit; index += 2) {
               // Only a Boolean true matches; null or non-Boolean conditions are skipped.
               if (args[index] instanceof Boolean && (Boolean) args[index]) {
                  return args[index + 1];
               }
            }
         } else {
            Object value = args[0];
            for (int index = 1; index <= limit; index += 2) {
               if (comparator.compare(value, args[index], ComparisonOperator.EQUAL)) {
                  return args[index + 1];
               }
            }
         }
         // With no match the ELSE value is returned if present, otherwise null.
         return hasDefault ? args[args.length - 1] : null;
      } else {
         return null;
      }
   }

   /**
    * Works out a java.sql.Types code for a CASE call from its result arguments; the column info of
    * the call, when present, wins over inference.
    *
    * @param function     the CASE call.
    * @param tables       the columns of each table, keyed by lowercase table name.
    * @param defaultTable the columns of an unqualified column reference.
    */
   public static int inferType(FunctionCall2 function, Hashtable<String, ColumnSet2> tables, ColumnSet2 defaultTable) throws Exception {
      SessionConfig typeInfo = function.getInfo();
      if (typeInfo != null && typeInfo.getSession() != null) {
         return typeInfo.getSession().getSqlType();
      } else if (StringUtil.equalsIgnoreCase(NAME, function.getName())) {
         ExpressionList<AbstractValue> arguments = function.getArguments();
         boolean hasDefault = arguments.size() % 2 == 0;
         int limit = hasDefault ? arguments.size() - 2 : arguments.size() - 1;
         int resultType = -99;

         // Walks the result positions (index + 1) and steps over the condition in between, except
         // on the final pass when a default exists, so the ELSE value is also visited.
         for (int index = 1; index <= limit; ++index) {
            AbstractValue item = arguments.get(index + 1);
            int itemType;
            if (item instanceof ResourceBinding) {
               itemType = combineTypes(resultType, ((ResourceBinding) item).getType().getSqlType());
            } else if (item instanceof ColumnRef3) {
               ColumnRef3 column = (ColumnRef3) item;
               String tableName = column.getTableName();
               ColumnSet2 metaData = StringUtil.isNullOrEmpty(tableName) ? defaultTable : tables.get(tableName.toLowerCase());
               if (metaData != null) {
                  itemType = metaData.getSqlType(column.getColumnName());
               } else {
                  itemType = 12;
               }
            } else if (item instanceof BinaryExpr) {
               if (((BinaryExpr) item).getOperator() == ArithmeticOperator.CONCAT) {
                  itemType = 12;
               } else {
                  itemType = 8;
               }
            } else if (item instanceof FunctionCall2) {
               itemType = inferType((FunctionCall2) item, tables, defaultTable);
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
         // Functions other than CASE without column info fall back to 12.
         return 12;
      }
   }

   // Widens two java.sql.Types codes to a common numeric type; 12 (VARCHAR) when they do not combine.
   private static int combineTypes(int current, int next) {
      if (current == -99) {
         return next;
      } else if (current == next) {
         return next;
      } else if (current == -5) {
         switch (next) {
         case -6:
         case -5:
         case 4:
         case 5:
            return -5;
         case 3:
         case 6:
         case 8:
            return 8;
         default:
            return 12;
         }
      } else if (current != 4 && current != 5 && current != -6) {
         if (current != 8 && current != 6 && current != 3) {
            return 12;
         } else {
            switch (next) {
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
         switch (next) {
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
