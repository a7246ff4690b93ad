/*
 * Exposes the request bound to the current context as the "_request" item, resolving names such as
 * "qstring:id" or "form:color" against it. The context is captured once when the object is made;
 * filter returns a new instance, which captures it again. getValue splits a name at its first
 * colon and dispatches on the prefix, and getValues and getFormValues gather all values of a form
 * field. getNames lists every name matching a glob, and setValue accepts only "transfer". With no
 * context, getValue returns null and getNames an empty list.
 */
package LanneTro;

import java.io.IOException;
import java.util.Vector;

class RequestVariables extends UnsupportedItem {
   public static final String REQUEST_SCOPE = "_request";
   private ComponentDescriptor requestContext = null;

   public RequestVariables() {
      this.requestContext = RequestContext2.get();
      this.itemName = "_request";
   }

   @Override
   public ODataAnnotations filter(String item, boolean strict) {
      return new RequestVariables();
   }

   @Override
   public String getValue(String item, boolean strict) throws FunctionException {
      String prefix = "";
      String name = item;
      String value = null;
      // 58 is the char code of ':'. Everything before the first colon becomes the normalized
      // prefix and the rest the name, so "server:HTTP_HOST" yields a prefix from "server" and the
      // name "HTTP_HOST".
      int colon = item.indexOf(58);
      if (colon != -1) {
         prefix = PatternMatcher2.normalizeName(item.substring(0, colon));
         name = item.substring(colon + 1);
      }

      if (this.requestContext != null) {
         RequestInfo request = this.requestContext.getConfig();
         // Without a prefix, "body" in any case returns the request body, and any other name goes
         // to getItem.
         if (prefix.equals("")) {
            if (PatternMatcher2.equalsIgnoreCase(item, "body")) {
               try {
                  return request.readBody();
               } catch (IOException e) {
                  throw new FunctionException("_request.body", "Could not read request body." + ExceptionUtil.messageOf(e));
               }
            }

            value = request.getItem(name);
         } else if (!prefix.equals("qstring") && !prefix.equals("querystring")) {
            if (prefix.equals("form")) {
               ColumnInfo3 field = PatternMatcher2.parseIndexedName(name);
               if (field == null) {
                  return null;
               }

               Vector values = this.getFormValues(field.description);
               if (values != null && values.size() > 0) {
                  int index = 0;
                  // When field.required is set, field.index counts from 1, so 2 reads
                  // values.get(1) and 0 gives null; otherwise the first value is returned.
                  if (field.required) {
                     index = field.index - 1;
                  }

                  if (index >= 0 && index < values.size()) {
                     return FunctionUtil.asString(values.get(index));
                  }

                  return null;
               }

               return null;
            }

            if (prefix.equals("server")) {
               value = request.getServerVariable(name);
               if (value == null) {
                  String[] names = request.getServerVariableNames();

                  // fall back to a case-insensitive lookup
                  for(int i = 0; i < names.length; ++i) {
                     if (name.equalsIgnoreCase(names[i])) {
                        return request.getServerVariable(names[i]);
                     }
                  }
               }
            } else if (prefix.equals("auth")) {
               if (PatternMatcher2.equalsIgnoreCase(name, "isauthenticated")) {
                  // Concatenating with "" turns the boolean into "true" or "false".
                  value = request.isAuthenticated() + "";
               }
            } else if (prefix.equals("other")) {
               if (PatternMatcher2.equalsIgnoreCase(name, "applicationpath")) {
                  value = request.getApplicationPath() + "";
               }
            }
         } else {
            // An exact-case query lookup is tried first, and the case-insensitive scan below runs
            // only when it returns null.
            value = request.getQueryValue(name);
            if (value == null) {
               String[] names = request.getQueryNames();

               // fall back to a case-insensitive lookup
               for(int i = 0; i < names.length; ++i) {
                  if (name.equalsIgnoreCase(names[i])) {
                     return request.getQueryValue(names[i]);
                  }
               }
            }
         }
      }

      return value;
   }

   @Override
   public Vector getValues(String item, boolean strict) {
      // Only names starting with "form:" in any case are served here, with the five-character
      // prefix cut off; all others, and any call without a request, go to the base class.
      return this.requestContext != null && this.requestContext.getConfig() != null && item != null && FunctionUtil.toLower(item).startsWith("form:") ? this.getFormValues(item.substring(5)) : super.getValues(item, strict);
   }

   @Override
   public Vector getNames(String pattern, boolean strict) {
      // A null pattern matches everything through "*". Names are added in the order query, form,
      // server, then the fixed "body", each with its prefix, e.g. "qstring:id".
      if (pattern == null) {
         pattern = "*";
      }

      Vector names = new Vector();
      Vector extra = new Vector();
      String prefix = "";
      String[] fixedNames = new String[]{"body"};
      if (this.requestContext != null) {
         String[] queryNames = this.requestContext.getConfig().getQueryNames();

         for(int i = 0; i < queryNames.length; ++i) {
            String name = "qstring:" + queryNames[i];
            if (GlobMatcher.matchGlob(name, pattern)) {
               names.add(name);
            }
         }

         String[] formNames = this.requestContext.getConfig().getFormNames();

         for(int i = 0; i < formNames.length; ++i) {
            String name = "form:" + formNames[i];
            if (GlobMatcher.matchGlob(name, pattern)) {
               names.add(name);
            }
         }

         String[] serverNames = this.requestContext.getConfig().getServerVariableNames();

         for(int i = 0; i < serverNames.length; ++i) {
            String name = "server:" + serverNames[i];
            if (GlobMatcher.matchGlob(name, pattern)) {
               names.add(name);
            }
         }

         for(int i = 0; i < fixedNames.length; ++i) {
            String name = fixedNames[i];
            if (GlobMatcher.matchGlob(name, pattern)) {
               names.add(name);
            }
         }
      }

      return names;
   }

   @Override
   public void setValue(String item, String value) throws FunctionException {
      String prefix = "";
      String name = item;
      Object previous = null;
      int colon = item.indexOf(58);
      if (colon != -1) {
         String scope = item.substring(0, colon).toLowerCase();
         name = item.substring(colon + 1);
      }

      // Only the part after the first colon decides the outcome, so "x:transfer" and "transfer"
      // both reach transfer.
      if (name.equals("transfer")) {
         // With no request context, setting "transfer" does nothing and raises no error.
         if (this.requestContext != null) {
            this.requestContext.getConfig().transfer(value);
         }

      } else {
         throw new FunctionException("rsb:item", "You cannot set this attribute of the http request.");
      }
   }

   /**
    * Returns the values of the first form field that matches by FunctionUtil.namesMatch and has at
    * least one value, copied into a new Vector. Matching fields without values are skipped, and no
    * match or an empty name gives null.
    */
   private Vector getFormValues(String name) {
      if (this.requestContext != null && this.requestContext.getConfig() != null && !FunctionUtil.isEmpty(name)) {
         RequestInfo request = this.requestContext.getConfig();
         String[] formNames = request.getFormNames();

         for(int i = 0; i < formNames.length; ++i) {
            if (FunctionUtil.namesMatch(name, formNames[i])) {
               String[] fieldValues = request.getFormFieldValues(formNames[i]);
               if (fieldValues != null && fieldValues.length > 0) {
                  Vector values = new Vector();

                  for(int j = 0; j < fieldValues.length; ++j) {
                     values.add(fieldValues[j]);
                  }

                  return values;
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }
}
