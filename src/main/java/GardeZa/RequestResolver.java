package GardeZa;

import java.io.IOException;
import java.util.Vector;

/**
 * This class resolves references to the Request object.
 */
class RequestResolver extends TempAttributeItem {

   /** Reference to context object. */
   private RequestScope request = null;
   /** Name of this scope. */
   public final static String REQUEST_SCOPE = "_request";

   /** Called to set up the object. */
   public RequestResolver() {
      // The request is captured once at construction, so an instance stays bound to whichever
      // request was current when it was made.
      request = RequestContext2.current();
      itemName = REQUEST_SCOPE;
   }

   /**
    * Creates a new RequestResolver for a given key.
    *
    * @param name The key representing the RequestResolver.
    * @param doExecute not used here.
    */
   @Override
   public RsbItem filter(String name, boolean doExecute) {
      // A fresh instance is returned for every key so each one picks up the request that is
      // current at the time of the call.
      return new RequestResolver();
   }

   /**
    * Resolves request attributes.
    *
    * @param name  The key string representing the attribute value to resolve.
    * @param paramsParsed not used here.
    * @return      The value of the name indexed attribute.
    * @throws ApiException2 if the request body cannot be read.
    */
   @Override
   public String resolveAttribute(String name, boolean paramsParsed) throws ApiException2 {

      String attrName = name;
      String value = null;
      String ns = "";
      // Only the first colon splits the name, so "form:a:b" has namespace "form" and attribute
      // "a:b".
      int pos = name.indexOf(':');

      if (pos != -1) {
         // The namespace is normalized before comparison, while the attribute part is kept exactly
         // as given.
         ns = StringUtil3.normalize(name.substring(0, pos));
         attrName = name.substring(pos + 1);
      }

      if (request != null) {
         RequestInfo ri = request.getRequestInfo();

         // With no namespace, "body" returns the request body and any other name is looked up as a
         // cookie.
         if (ns.equals("")) {
            //an attribute without a leading qualifier
            if (StringUtil3.equalsIgnoreCase(name, "body")) {
               try {
                  return ri.readBody();
               } catch (IOException ioe) {
                  throw new ApiException2("_request.body", "Could not read request body." + ErrorUtil.format(ioe));
               }
            } else {
               //looks the value up by cookie name
               value = ri.getCookie(attrName);
            }
         } else if (ns.equals("qstring") || ns.equals("querystring")) {
            // returns the value of a query parameter
            value = ri.getQueryParam(attrName);
            // An exact-case lookup is tried first; only on a miss are the names scanned
            // case-insensitively, and the first match wins.
            if (value == null) {
               String[] qNames = ri.getQueryParamNames();
               for (int i = 0; i < qNames.length; i++) {
                  if (attrName.equalsIgnoreCase(qNames[i])) {
                     return ri.getQueryParam(qNames[i]);
                  }
               }
            }
         } else if (ns.equals("form")) {
            ErrorResponse fieldInfo = StringUtil3.parseFormField(attrName);

            // A form field spec that cannot be parsed yields null rather than an error.
            if (fieldInfo == null) return null;

            Vector formValues = getFormValues(fieldInfo.requestId);
            if (formValues != null && formValues.size() > 0) {
               int index = 0;
               if (fieldInfo.retryable) {
                  // The spec's index is one-based, so index 1 maps to element 0; without an index
                  // the first value is returned.
                  index = fieldInfo.statusCode - 1;
               }

               // An index of zero or one past the number of values gives null instead of an
               // exception.
               if (index >= 0  && index < formValues.size() ) {
                  return StringUtil2.toText(formValues.get(index));
               } else {
                  return null;
               }
            } else {
               return null;
            }
         } else if (ns.equals("server")) {
            value = ri.getServerVariable(attrName);
            if (value == null) {
               String[] sVars = ri.getServerVariableNames();
               for (int i = 0; i < sVars.length; i++) {
                  if (attrName.equalsIgnoreCase(sVars[i])) {
                     return ri.getServerVariable(sVars[i]);
                  }
               }
            }
         } else if (ns.equals("auth")) {
            if (StringUtil3.equalsIgnoreCase(attrName, "isauthenticated")) {
               // A boolean or path is turned into text by string concatenation, so a null path
               // becomes the text "null".
               value = ri.isAuthenticated() + "";
            }
         } else if (ns.equals("other")) {
            if (StringUtil3.equalsIgnoreCase(attrName, "applicationpath")) {
               value = ri.getApplicationPath() + "";
            }
         }

      }
      // Null means the namespace or attribute was not recognized, or the request has no such
      // value.
      return value;
   }

   /**
    * Finds values based on the key.
    *
    * @return The form values for a "form:" key, or the values found by the base class.
    */
   @Override
   public Vector lookupValues(String key, boolean doExecute) {
      if (request != null && request.getRequestInfo() != null) {
         if (key != null) {
            // Only the prefix test ignores case; the original key is still sliced, so "FORM:x"
            // looks up "x".
            String fKey = StringUtil2.lowerCase(key);

            if (fKey.startsWith("form:")) {
               return getFormValues(key.substring(5));
            }
         }
      }
      return super.lookupValues(key, doExecute);
   }

   /**
    * Finds matching names of attributes given a wildcard expression.
    * @param namePattern A string containing a wildcard expression.
    * @return A possible empty vector containing non-null names.
    */
   @Override
   public Vector listMatches(String namePattern, boolean doExecute) {
      // A null pattern means match everything.
      if (namePattern == null) namePattern = "*";
      Vector matches = new Vector();
      Vector cooks = new Vector();
      String temp = "";
      // "body" is listed without a prefix, matching how resolveAttribute reads it; cookies are not
      // listed.
      String[] body = {"body"};

      if (request != null) {
         // Names are listed in the order query, form, server, body; duplicates from different
         // sources are kept.
         String[] qNames  = request.getRequestInfo().getQueryParamNames();
         for (int i = 0; i < qNames.length; i++) {
             temp = "qstring:" + qNames[i];
            if (WildcardMatch.matchPattern(temp, namePattern) ) {
               matches.add(temp);
            }
         }


         String[] fNames  = request.getRequestInfo().getFormNames();
         for (int i = 0; i < fNames.length; i++) {
            temp = "form:" + fNames[i];
            if (WildcardMatch.matchPattern(temp, namePattern) ) {
               matches.add(temp);
            }
         }

         String[] sNames  = request.getRequestInfo().getServerVariableNames();
         for (int i = 0; i < sNames.length; i++) {
            temp = "server:" + sNames[i];
            if (WildcardMatch.matchPattern(temp, namePattern) ) {
               matches.add(temp);
            }
         }

         for (int i = 0; i < body.length; i++) {
            temp = body[i];
            if (WildcardMatch.matchPattern(temp, namePattern) ) {
               matches.add(temp);
            }
         }
      }
      return matches;
   }

   /**
    * Sets a value on the request. Only "transfer" can be set.
    *
    * @param resolverName An index name representing the item to set.
    * @param itemValue The value to set.
    * @throws ApiException2 if the attribute cannot be set.
    */
   @Override
   public void setValue(String resolverName, String itemValue) throws ApiException2 {
      String name = resolverName;
      String ns = "";
      Object value = null;

      // The namespace is parsed but not used; any prefix followed by "transfer" is accepted.
      int pos = resolverName.indexOf(':');
      if (pos != -1) {
         ns = resolverName.substring(0, pos).toLowerCase();
         name = resolverName.substring(pos + 1);
      }

      // The comparison is case-sensitive, and a missing request makes the call do nothing instead
      // of throwing.
      if (name.equals("transfer")) {
         if (request != null) {
            RequestInfo ri = request.getRequestInfo();
            ri.setTransferValue(itemValue);
         }
      } else {
         throw new ApiException2("rsb:item", "You cannot set this attribute of the http request.");
      }
   }

   /**
    * Returns the values of the first matching form field that has any.
    *
    * @param attrName The name of the form field.
    * @return The values of the form field, or null if not found.
    */
   private Vector getFormValues(String attrName) {

      // A blank field name or a missing request gives null, the same result as a field that is not
      // found.
      if (request != null && request.getRequestInfo() != null && !StringUtil2.isBlank(attrName)) {

         RequestInfo ri = request.getRequestInfo();
         String[] fNames  = ri.getFormNames();
         for (int i = 0; i <fNames.length; i++) {
            // Fields whose value array is empty are skipped, so a later field of the same name can
            // still supply values.
            if (StringUtil2.sameName(attrName, fNames[i])) {
               String[] fieldValues = ri.getFormValueArray(fNames[i]);
               if (fieldValues != null && fieldValues.length > 0) {
                  Vector values = new Vector();
                  for (int j = 0; j < fieldValues.length; j++) {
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
