package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps a slash- and index-style path of the current element, so values can be matched against
 * parameter keys such as "/a/b" or "/a[2]".
 */
public class JsonParamHandler extends JsonStreamHandler {

   // True when a key holds a bracket after its first character, as in "/a[2]/b".
   protected boolean hasAltPath = false;
   // True when a key names one element of an array, as in "/items[0]".
   protected boolean arrayDefaults = false;
   protected StringBuilder altPath = new StringBuilder();
   /**
    * Saved path lengths, one per pushed segment; nesting deeper than 64 pushes overflows this
    * array.
    */
   private int[] altStarts = new int[64];
   // Index of the top entry in altStarts; -1 means nothing has been pushed.
   private int altDepth = -1;

   public JsonParamHandler(TokenStore ctx) throws FunctionException {
      super(ctx);
   }

   @Override
   public void setParams(Hashtable newParams) throws FunctionException {
      super.setParams(newParams);

      if(hasParams) {
         // Scans the keys once so emitValue can skip lookups that cannot match.
         Enumeration i = params.keys();

         while(i.hasMoreElements()) {
            String key = (String)i.nextElement();

            if(!arrayDefaults && key.endsWith("]"))
               arrayDefaults = true;

            if(!hasAltPath && key.indexOf('[') > 0)
               hasAltPath = true;
         }
      }
   }

   @Override
   public void onStartElement(String name) {
      onObjectBegin(name);
   }

   @Override
   public void onEndElement(String name) {
      onObjectEnd(name);
   }

   /**
    * The start of an element: below the base path of the open node the path gets a segment, a
    * member name, an array index or an empty one for an object.
    */
   public void onObjectBegin(String name) {

      // After the first failure, later events are ignored so the stored error is kept.
      if(error != null) return;

      super.onStartElement(name);

      if(!writer.hasParent())
         return;

      try {

         if(altPath.length() > writer.getCurrentPath().length()) {

            if(!inArray && !inObject)
               pushAltPath("/" + name);
            else {
               // The parent container sits two levels above the current depth; an array parent
               // adds an index segment instead of a name.
               int index = reader.getDepth() - 2;

               if(reader.getNameAt(index).equals("["))
                  pushAltPath("[" + reader.getIndex(index) + "]");
               else
                  pushAltPath("");
            }

         }
         else {
            altDepth = -1;
            altPath.setLength(0);
            pushAltPath(currentPath.toString());
         }

      }
      catch(Exception ex) {
         error = ex;
      }

   }

   public void onObjectEnd(String name) {

      if(error != null) return;

      try {
         super.onEndElement(name);

         // Unnamed ends pop nothing, keeping pushes and pops paired.
         if(!StringUtil.isNullOrEmpty(name))
            popAltPath();
      }
      catch(Exception ex) {
         error = ex;
      }

   }

   @Override
   protected void emitValue(String name) throws FunctionException {

      if(arrayDefaults) {
         int index = reader.getDepth() - 1;
         // Appends the index of the value in its array, e.g. "/list" becomes "/list[3]".
         String key = altPath.toString() + "[" + reader.getIndex(index) + "]";

         if(params.containsKey(key))
            writer.addFieldWithPrefix(key, (String)params.get(key), noValue ? null : buffer.toString());
      }

      if(hasAltPath) {
         String key = altPath.toString();

         if(params.containsKey(key)) {
            writer.addFieldWithPrefix(key, (String)params.get(key), noValue ? null : buffer.toString());

            // An indexed key also writes the value of its plain path parameter.
            if(key.indexOf("[") > 0)
               emitParam();

            return;
         }
      }

      if(cacheContent && writer.hasParent())
         writer.addField(altPath.toString(), noValue ? null : buffer.toString());

      emitParam();
   }

   /**
    * Writes the value when the plain path names a parameter.
    */
   private void emitParam() throws FunctionException {
      String key = currentPath.toString();

      if(hasParams && params.containsKey(key))
         writer.addFieldWithPrefix(key, (String)params.get(key), noValue ? null : buffer.toString());
   }

   // Appends a path segment, remembering the path length before it.
   private void pushAltPath(String name) {
      altDepth++;
      altStarts[altDepth] = altPath.length();
      altPath.append(name);
   }

   // Cuts the path back to its length before the last pushed segment.
   private void popAltPath() {
      // Ignores pops with an empty stack instead of reading altStarts[-1].
      if(altDepth < 0)
         return;

      altPath.setLength(altStarts[altDepth]);
      altDepth--;
   }
}
