/*
 * Builds, for one statement at a time, a table from upper-cased column alias to a ProtocolHandler
 * made by FunctionEvaluator for each column that calls a name listed in
 * ReservedNames.JSON_AGGREGATE_FUNCTIONS. Only a GroupedQuery with columns fills the table. load
 * must run before findPrimary, and each load discards the previous statement's handlers.
 * findSecondary always returns null, and hasEntries tells whether load found any aggregate call.
 */
package LanneTro;

import java.util.Hashtable;

/**
 * Maps column aliases of a GroupedQuery statement to handlers for its JSON aggregate function
 * calls.
 */
class AttributeIndex implements LookupResolver
     {

	private RedisConnection2 context;

      public AttributeIndex(RedisConnection2 c2)
         {
         this.context = c2;
         }

      // keys are upper-cased column aliases

      private Hashtable<String, ProtocolHandler> entries = new Hashtable<String, ProtocolHandler>();

      public void load(AbstractStatement a) throws java.lang.Exception
         {
         // Clearing first means a statement that is not a GroupedQuery, or has no columns, leaves
         // the table empty instead of keeping stale handlers.
         this.entries.clear();

         ExpressionList x = a.getColumns();

         if (a instanceof GroupedQuery && x != null)
               {
               for (int i = 0; x != null && i < x.size(); i++)
                     {
                     QualifiedObject c = (QualifiedObject) x.get(i);

                     if (c instanceof FunctionCall2)
                          {
                          FunctionCall2 f = (FunctionCall2) c;

                          // cache the functions listed in JSON_AGGREGATE_FUNCTIONS

                          for (int ii = 0; ii < ReservedNames.JSON_AGGREGATE_FUNCTIONS.length; ii++)
                               {
                               // Names are compared ignoring case; if two columns share an alias,
                               // the later column's handler replaces the earlier one under the
                               // same key.
                               if (StringUtil.equalsIgnoreCase(f.getName(), ReservedNames.JSON_AGGREGATE_FUNCTIONS[ii]))
                                    {
                                    // The key is upper-cased but the handler receives the alias as
                                    // written, so lookups ignore case while the handler keeps the
                                    // original spelling.
                                    this.entries.put(c.getAlias().toUpperCase(),
                                       FunctionEvaluator.create(this.context, a, f, c.getAlias(), null,
                                          null));
                                    }
                               }
                          }
                     }
               }
         }

     

      @Override
      public ProtocolHandler findPrimary(String n) {
          // Upper-casing mirrors how load stored keys, so "sum1" and "SUM1" find the same handler;
          // an unknown alias gives null.
          String k = n.toUpperCase();

          if (entries.containsKey(k))
                {
                return entries.get(k);
                }


          return null;
          }

       @Override
       public ColumnValue findSecondary(String n)
            {
            return null;
            }

               public boolean hasEntries()
            {
            return this.entries.size() > 0;
            }

     }
